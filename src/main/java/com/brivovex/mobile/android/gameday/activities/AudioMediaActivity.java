package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.AudioState;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.MediaFrameworkAudioUrlReqRes;
import com.brivovex.mobile.android.gameday.data.MediaRequest;
import com.brivovex.mobile.android.gameday.data.StatusBean;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.service.AudioMediaServiceImpl;
import com.brivovex.mobile.android.gameday.tracking.ParamsHolder;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioMediaActivity extends Activity {
    private static final String TAG = "AudioMediaActivity";

    static final int ACTION_STOP = 1;
    static final int ACTION_PLAY = 2;
    static final int ACTION_CLOSE = 3;

	/**
	 * Static, so it is shared by every instance of this activity. The close button sets it and
	 * playAudio clears it. The prepare runnable checks it between each blocking step, so a close
	 * during login or URL fetch stops the chain before playback starts.
	 */
	static boolean _closeAudioAction = false;

	
	/**
	 * Override the Audio UI texts
	 */
	public static String TEXT_PAUSED = "Paused";
	public static String TEXT_LOGGING_IN = "Logging In...";
	public static String TEXT_AUTHORIZING = "Authorizing...";
	public static String TEXT_RETRIEVING_AUDIO_DATA = "Retrieving audio data...";
	public static String TEXT_AUTHENTICATION_FAILURE = "Authentication Failure";
	public static String TEXT_DISCONNECTED = "Stopped";
	public static String TEXT_CONNECTING_AUDIO_FEED = "Connecting to feed...";
	
	public static final SimpleDateFormat AUDIO_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	static {
		// Fixed to UTC, so formatted times do not depend on the device's time zone.
		AUDIO_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}
	
	/**
	 * These are the player states which decide the button click behavior
	 */
	static int STATE_PLAYING = 1;
	static int STATE_PAUSED = 2;
	static int STATE_STOPPED = 3;
	static int STATE_CONNECTING = 4;
	
	/**
	 * we will retry the audio, if there are issues with it
	 */
    private static final int MAX_MEDIA_FRAMEWORK_RETRY_COUNT = 3;
	int _retryCount = 0;
	
	/*
	 * UI elements
	 */
    ViewGroup _playerLayout;
	Button _enHomeButton;
	Button _enAwayButton;
	Button _altHomeButton;
	Button _altAwayButton;
	Button _actionButton;
	Button _closeButton;
	TextView _title, _switchAudioTitle;
	TextView _message;
	SeekBar _volumeControl;
	
	/**
	 * The UI Handler object
	 */
    final Handler _handler = new Handler();
    
    /**
     * The default player state is stopped
     */
	int _playerState = STATE_STOPPED;
	
	/**
	 * This is the flag to track whether the end of the audio
	 * has to be tracked or not
	 */
	boolean _wasPlaying = false;
	
	Context _context;
	
	/**
	 * The single thread executor for media processing
	 */
	ExecutorService _mediaExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Identity and media Url Objects
	 */
	MediaRequest.Identity _identity = null;
	
	/**
	 * The object which keeps track of the audio streaming URL
	 */
	MediaFrameworkAudioUrlReqRes _mediaUrlRequest = null;

	/**
	 * The object to keep track of the local shared preferences
	 */
	SharedPreferences _audioMediaAuthSettings;

	
	String _audioPath;
	
	
	/**
	 * The current status code 
	 */
	int _currentAudioStatusCode;

	
    EZJSONObject _currentGame;
	EZJSONObject _switchGame;
	
	EZJSONObject _currentAudio;
	
	String _teamNameText;
	String _latestEventInfoText;

	String _playbackScenario;
	
	/**
	 * on click of the audio buttons (i.e. home, away, alt-home, alt-away)
	 */
	View.OnClickListener _audioButtonsListener = new View.OnClickListener() {
		public void onClick(View v) {
			LogHelper.d(TAG,"Inside onClick()");
			
			// Drops any play still waiting in its 200 ms delay, so rapid clicks end in a single
			// play of the last button pressed.
			_handler.removeCallbacks(_playEnHomeAudioRunnableOnUIThread);
			_handler.removeCallbacks(_playEnAwayAudioRunnableOnUIThread);
			_handler.removeCallbacks(_playAltHomeAudioRunnableOnUIThread);
			_handler.removeCallbacks(_playAltAwayAudioRunnableOnUIThread);
			// All feed buttons stay disabled until prepareButtons or prepareAudioUIForSwitch
			// enables them again.
			_enHomeButton.setEnabled(false);
			_enAwayButton.setEnabled(false);
			_altHomeButton.setEnabled(false);
			_altAwayButton.setEnabled(false);

			
			// if the switch audio title is visible, try switching
			if(_switchAudioTitle.getVisibility() == View.VISIBLE){
				_switchAudioTitle.setVisibility(View.GONE);
				
				_currentGame = _switchGame;
				
				// Produces text such as "AAA @ BBB". Status updates are appended to it.
				_teamNameText = _switchGame.optString("away_name_abbrev")+" @ "+_switchGame.optString("home_name_abbrev");

			}
			
			if ( v == _enHomeButton ) {
				_handler.postDelayed(_playEnHomeAudioRunnableOnUIThread, 200);
			} else if ( v == _enAwayButton ) {
				_handler.postDelayed(_playEnAwayAudioRunnableOnUIThread, 200);
			} else if ( v == _altHomeButton ) {
				_handler.postDelayed(_playAltHomeAudioRunnableOnUIThread, 200);
			} else {
				_handler.postDelayed(_playAltAwayAudioRunnableOnUIThread, 200);
			}
		}
	};
	
	EZJSONObject _enHomeAudio, _enAwayAudio;
	EZJSONObject _altHomeAudio, _altAwayAudio;
	
	/**
	 * Runnable to play EN HOME audio
	 */
	Runnable _playEnHomeAudioRunnableOnUIThread = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"Inside _playEnHomeAudioRunnableOnUIThread");
			playAudio(_enHomeAudio, true);
		}		
	};

	/**
	 * Runnable to play HOME alternate audio
	 */
    Runnable _playAltHomeAudioRunnableOnUIThread = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"Inside _playAltHomeAudioRunnableOnUIThread");
			playAudio(_altHomeAudio, true);
		}		
	};

	/**
	 * Runnable to play AWAY audio
	 */
    Runnable _playEnAwayAudioRunnableOnUIThread = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"Inside _playAwayAudioRunnableOnUIThread");
			playAudio(_enAwayAudio,true);
		}		
	};
	
	/**
	 * Runnable to play ALT AWAY audio
	 */
    Runnable _playAltAwayAudioRunnableOnUIThread = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"Inside _playAltAwayAudioRunnableOnUIThread");
			playAudio(_altAwayAudio,true);
		}	
	};

	/**
	 * Runnable to set system volume on the seekBar on UIThread
	 */
	Runnable _correctVolumeOnUIThreadRunnable = new Runnable() {
		public void run() {
				// Reads the system music volume, so the seek bar follows changes made with the
				// hardware keys.
				_volumeControl.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	};	
	
	/**
	 * Runnable to set system volume on the seekBar in the back ground thread. This keeps
	 * the system sound and our seekbar in sync
	 */
	Runnable _correctVolumeRunnable = new Runnable() {
		// Scheduled once a second from onResume on a background scheduler. It only posts, because
		// the seek bar may be touched only on the UI thread.
		public void run() {
			_handler.post(_correctVolumeOnUIThreadRunnable);
		}
	};
	
	private ScheduledFuture _scheduledFuture;
	
	/**
	 * The play/stop/connect button listener at the bottom
	 */
	View.OnClickListener _actionButtonListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (	_playerState == STATE_STOPPED ||
					_playerState == STATE_PAUSED ) {
				   //play the current audio
				playAudio(_currentAudio,false);
				  
			} else {
				stopAudio();
				stopAudioUI();
			}
		}
	};
	
	View.OnClickListener _closeButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Set first, so a prepare run already in progress stops at its next check instead of
			// starting the stream.
			_closeAudioAction = true;
			_closeButton.setEnabled(false);
			_playerState = STATE_STOPPED;
			_actionButton.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.button_play));
			_actionButton.setVisibility(View.VISIBLE);
			_closeButton.setVisibility(View.INVISIBLE);
			updateAudioStatusText(TEXT_DISCONNECTED);
			prepareButtons();
			stopAudio();
			stopAudioUI();
		}
	};
	
	SeekBar.OnSeekBarChangeListener _volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Flag 0 changes the music volume without showing the system volume panel.
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
		}
	};
	
	/**
	 * The runnable which prepares the audio module for playing
	 * authentication and keeping track of registering the user
	 * against the identity service,
	 * once authenticated then
	 * retrieves the audio URL by calling the media framework service the URL.
	 * 
	 * Then audio is played in the service so that we can continue
	 * playing even if the device screen goes to sleep.
	 */
	Runnable _prepareAudioMediaRunnable = new Runnable() {
		// Runs on _mediaExecutor and blocks on network calls. The identity is kept between runs
		// and only fetched when null. retryOrFail nulls it to force a fresh login.
		public void run() {
			ParamsHolder ph = Tracker.getParamsHolder();
			// check if the user is authenticated. The identity will be null if the user
			// has not been authenticated against the identity web service. Or the user
			// might have been authenticated earlier, in that case the authenticated
			// flag will be present in the shared preferences
			if (_identity == null && !_closeAudioAction) {
				// show logging in message on the UI
				updateAudioStatusText(TEXT_LOGGING_IN);
				// login to the identity web service and then authorize
				_identity = MediaRequest.getInstance().getMediaIdentity(ph.getAndroidDeviceId());
			} 
			// Authorization is skipped once the preference flag is stored, so later sessions go
			// straight to the URL fetch.
			if (_identity != null && !isAudioMediaAuthenticated() && !_closeAudioAction ) {
				Map params = new HashMap();
				params.put("id", _identity.getId());
				params.put("fingerPrint", _identity.getFingerPrint());
				updateAudioStatusText(TEXT_AUTHORIZING);
				// authorize against the identity web service
				try {
					// Any exception here counts as an authorization failure and is reported below
					// as an authentication failure.
					MediaRequest.getInstance().permission(params);
				} catch (Exception e) {
					// can't authorize... nullify the identity helper
					_identity = null;
				}
				if (_identity != null) {
					// A failure to persist the flag is ignored. Playback continues, and
					// authorization simply happens again next time.
					try {
						// if authorized, store the authentication data locally
						storeAuthenticated();
					} catch (Exception e) {
					}
				}
			}

			// if the identity is still null i.e. not authenticated, report
			// an error via _handler
			if (_identity == null  && !_closeAudioAction) {
				_handler.post(authfailureRunnableOnUIThread);
				// Also stops any stream the service may still hold, so a failed login leaves
				// nothing playing.
				stopAudio();

			} else if (!_closeAudioAction) {
				// continue fetching the audio url here
				fetchAudioUrlAndPlay(ph);
			}			
		}
	};
	
	
	/**
	 * Runnable to send failure on the UI Thread
	 */
    private Runnable failureRunnableOnUIThread = new Runnable() {
		public void run() {
			failureUI(StatusBean.getStatusTextByCode(StatusBean.ON_ERROR));
			// Playback end is tracked only if the service had reported playback starting
			// (ON_PREPARED), because _audioStartTime is only set then.
			if (_wasPlaying) {
				Tracker.trackAudioEnd(getFeed(),_currentGame.optString("gameday"),System.currentTimeMillis()-_audioStartTime);
				_wasPlaying = false;
			}
		}		
	};

	long _audioStartTime;
	
	
	Runnable _updateStopStatusOnUIThreadRunnable = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"_updateStopStatusOnUIThreadRunnable:");
			stopAudioUI();
		}
	};

	
	
	 Runnable _updateCompletionStatusOnUIThreadRunnable = new Runnable() {
			public void run() {
				LogHelper.d(TAG,"_updateCompletionStatusOnUIThreadRunnable:");
				stopAudioUI();				
				// Runs after stopAudioUI has posted the status runnable, which reads _titleText
				// only when it runs. Overwriting it here makes the title show the completion text
				// instead of "Stopped".
				_titleText = _teamNameText + " : "+StatusBean.getStatusTextByCode(StatusBean.ON_COMPLETION);
			}
		};

	Runnable _updatePauseStatusOnUIThreadRunnable = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"_updatePauseStatusOnUIThreadRunnable:");
			_playerState = STATE_PAUSED;
			setActionButton(ACTION_PLAY);
			// The listened time is measured from the ON_PREPARED broadcast that set _audioStartTime.
			Tracker.trackAudioEnd( getFeed(), _currentGame.optString("gameday"), System.currentTimeMillis()-_audioStartTime );
			_wasPlaying = false;
		}
	};

	
	 /**
	  * Runnable to update authentication failed on UI Thread
	  */
    private Runnable authfailureRunnableOnUIThread = new Runnable() {
		public void run() {
			failureUI(TEXT_AUTHENTICATION_FAILURE);
		}		
	};

	/**
	 * Runnable to update network failure on UI Thread
	 */
    private Runnable networkfailureRunnableOnUIThread = new Runnable() {
		public void run() {
			failureUI(StatusBean.getStatusTextByCode(StatusBean.ON_NETWORK_ERROR));	
		}		
	};
	
	
    private Runnable _preparePlayUIRunnableOnUIThread = new Runnable() {
		public void run() {
			try	{
				// Shows the stop button while connecting, so the user can abort before the service
				// reports playback.
				_playerState = STATE_CONNECTING;
				setActionButton(ACTION_STOP);	
			} catch (Exception e) {
			}
		}
	};
	
	private Runnable _prepareButtonsUIRunnable = new Runnable() {
		public void run() {
			LogHelper.d(TAG,"setting the buttons");
			prepareButtons();			
		}
	};
	

	
	/**
	 * The reference to the bound audio media service
	 */
    private AudioMediaServiceImpl _mBoundService;
	
    /**
     * The filters that we will receive broadcasts for from the parent
     */
	private IntentFilter mIntentFilter;
	
    
    /**
     * The object to keep track of the selected game
     */
    private JSONObject _selectedGame;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.d(TAG,"Inside onCreate");
		super.onCreate(savedInstanceState);

		// left icon in the title bar
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.audio);

		// Set the app's icon
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.mlb_icon);
		setTitle(R.string.mlb_audio_dialog_title);
		
		_context = this;
		
		_playerLayout = (ViewGroup) findViewById(R.id.PlayerLayout);
		
		_volumeControl = (SeekBar) findViewById(R.id.volume_control);
		
		_audioManager = ( AudioManager ) _context.getSystemService( Context.AUDIO_SERVICE );
		_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		_volumeControl.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		_volumeControl.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		_volumeControl.setOnSeekBarChangeListener(_volumeChangeListener);
		
		/**
		 * The primary english home and away buttons
		 */
		_enHomeButton = (Button) findViewById(R.id.home_button);
		_enAwayButton = (Button) findViewById(R.id.away_button);
		_enHomeButton.setOnClickListener(_audioButtonsListener);
		_enAwayButton.setOnClickListener(_audioButtonsListener);
		
		/**
		 * The secondary ALT home and away buttons
		 */
		_altHomeButton = (Button) findViewById(R.id.alt_home_button);
		_altAwayButton = (Button) findViewById(R.id.alt_away_button);
		_altHomeButton.setOnClickListener(_audioButtonsListener);
		_altAwayButton.setOnClickListener(_audioButtonsListener);
		
		/**
		 * The button which controls play/stop/connect of audio
		 */
		_actionButton = (Button) findViewById(R.id.action_button);
		_actionButton.setOnClickListener(_actionButtonListener);
		
		_closeButton = (Button) findViewById(R.id.close_button);
		_closeButton.setOnClickListener(_closeButtonListener);
		_closeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_stop));
		
		/**
		 * the title text which gives the buttons content
		 */
		_title = (TextView) findViewById(R.id.title);

		_switchAudioTitle = (TextView) findViewById(R.id.switch_audio_title);

		
		/**
		 * message to display if there is any message to show like if no audio is
		 * available etc..
		 */
		_message = (TextView) findViewById(R.id.message);
		
		/**
		 * Setup the audio media shared preferance settings
		 */
		_audioMediaAuthSettings = _context.getSharedPreferences("audiomediaauthsettings", Context.MODE_PRIVATE);
		
		// Intent Filters
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.brivovex.mobile.android.gameday.audio.audioservicestatus");
        
        // Feeds are kept only when their "playback_scenario" matches this value, and it is sent
        // with the URL request.
        _playbackScenario = ((GamedayApplication) getApplication()).getAudioPlaybackScenario();
	}

	String _titleText;
	
	public void failAudio() {
		LogHelper.d(TAG,"Inside failAudio");
	}

	AudioManager _audioManager;


	/**
	 * Puts the audio UI into the stopped state
	 */
	private void stopAudioUI() {
		// Must run on the UI thread, since it changes buttons directly.
		_playerState = STATE_STOPPED;
		setActionButton(ACTION_PLAY);
		updateAudioStatusText(TEXT_DISCONNECTED);
		if ( _wasPlaying) {
			Tracker.trackAudioEnd(getFeed(), _currentGame.optString("gameday"), System.currentTimeMillis()-_audioStartTime);
			_wasPlaying = false;
		}
	}

	
	/**
	 * Prepare the buttons state to show what streams are currently
	 * playing. Button for the current playing stream is disabled
	 */
	private void prepareButtons() {
		LogHelper.d(TAG,"Inside prepareButtons()");

		// A non-null tag means setHomeAndAwayButtons filled the button with a live feed. Untagged
		// buttons stay as they are.
		if ( _enHomeButton.getTag() != null ) {
			_enHomeButton.setEnabled(true);
			// Compared by reference, so this matches only the same feed object that was stored
			// when the buttons were set.
			if ( _currentAudio == _enHomeAudio ) {
				_enHomeButton.setEnabled(false);
			}
		}
		
		if ( _enAwayButton.getTag() != null ) {
			_enAwayButton.setEnabled(true);
			if ( _currentAudio == _enAwayAudio ) {
				_enAwayButton.setEnabled(false);
			}
		}
		
		if ( _altHomeButton.getTag() != null ) {
			_altHomeButton.setEnabled(true);
			if ( _currentAudio == _altHomeAudio ) {
				_altHomeButton.setEnabled(false);
			}
		}
		
		if ( _altAwayButton.getTag() != null ) {
			_altAwayButton.setEnabled(true);
			if ( _currentAudio == _altAwayAudio ) {
				_altAwayButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Invoke this method to play a fresh new live audio
	 * 
	 */
	private void playAudio( EZJSONObject audio, boolean encrypt ) {
		// Called on the UI thread. The blocking work is handed to the executor at the end.
		LogHelper.d(TAG,"Inside playAudio()");
		_currentAudio = audio;
		_retryCount = 0;
		_enHomeButton.setEnabled(false);
		_enAwayButton.setEnabled(false);
		_altHomeButton.setEnabled(false);
		_altAwayButton.setEnabled(false);
		// Cleared here, so a close from an earlier session does not abort this one.
		_closeAudioAction=false;
		// The close button replaces the action button while connecting. The service's
		// ON_PREPARED broadcast later brings back the stop button.
		setActionButton(ACTION_CLOSE);
		_mediaExecutor.execute(_prepareAudioMediaRunnable);
	}

	/**
	 * Store the audio authentication information locally, the purpose is
	 * so that user has not to authenticate each time she comes back to
	 * the app
	 * 
	 */
	private void storeAuthenticated() {
		SharedPreferences.Editor editor = _audioMediaAuthSettings.edit();
		editor.putBoolean("authenticated", true);
		// commit() writes synchronously, which is acceptable here because this runs on the
		// executor thread.
		editor.commit();
	}

	/**
	 * Checks to see if the audio media is authenticated. The authentication
	 * store is per app context and not for the instance of the Activity
	 * 
	 * This is accomplished by storing a boolean flag in the SharedPreferences
	 * 
	 * @return
	 */
	public boolean isAudioMediaAuthenticated() {
		// Stored per application in shared preferences, so the flag survives this activity and app
		// restarts. It is false until storeAuthenticated has run.
		return _audioMediaAuthSettings.getBoolean("authenticated",
				false);
	}
	
	/**
	 * Gets the audio media session key
	 */
	public String getAudioMediaSessionKey() {
		return ((GamedayApplication) _context.getApplicationContext()).getAudioMediaSessionKey();
	}
	
	/**
	 * Fetches the audio URL and starts playing it.
	 * 
	 * @param ph 
	 */
	private void fetchAudioUrlAndPlay(ParamsHolder ph) {
		
		_mediaUrlRequest = new MediaFrameworkAudioUrlReqRes();
		_mediaUrlRequest.setContentId(_currentAudio.optString("content_id"));
		_mediaUrlRequest.setEventId(_currentAudio.optString("calendar_event_id"));
		_mediaUrlRequest.setSubject("LIVE_EVENT_COVERAGE");
		_mediaUrlRequest.setDeviceId(ph.getAndroidDeviceId());
		
		/**
		 * set the playback scenario
		 */
		_mediaUrlRequest.setPlaybackScenario(_playbackScenario);
		
		_mediaUrlRequest.setSessionKey(getAudioMediaSessionKey());
		_mediaUrlRequest.setIdentityPointId(_identity.getId());
		_mediaUrlRequest.setFingerprint(_identity.getFingerPrint());
		
		updateAudioStatusText(TEXT_RETRIEVING_AUDIO_DATA);
		
		// call the openmedia framework service
		_mediaUrlRequest = MediaRequest.getInstance().fetchAudioUrl(_mediaUrlRequest);
		
		if ((_mediaUrlRequest.getUrl() != null) && !("MEDIA_ON".equals(_mediaUrlRequest.getMediaState()))) {
			handleOnCompletion();
		} else if(_mediaUrlRequest.getUrl()==null) {
			retryOrFail();
		} else if ( !_closeAudioAction ) {
			
			_audioPath = _mediaUrlRequest.getUrl();

			// update the status UI to reflect connecting..
			updateAudioStatusText(TEXT_CONNECTING_AUDIO_FEED);

			// The session key is stored application-wide, so the next request sends it through
			// getAudioMediaSessionKey.
			if ( _mediaUrlRequest.getSessionKey() != null ) {
				// store the media framework session key
				((GamedayApplication) _context.getApplicationContext()).storeAudioMediaSessionKey(_mediaUrlRequest.getSessionKey());
			}
			
			_retryCount = 0;
			_handler.post(_preparePlayUIRunnableOnUIThread);
			startServiceToPlayAudio();
		} 
	}

	private void retryOrFail() {
		// Runs on the executor thread. A close suppresses both the failure report and the retry.
		if (!_closeAudioAction && _retryCount >= MAX_MEDIA_FRAMEWORK_RETRY_COUNT) {
				// can't retry any longer, report an error
				_identity = null;
				_handler.post(failureRunnableOnUIThread);
				stopAudio();
		} else if (!_closeAudioAction) {
				_retryCount++;
				// try authentication, authorization and playing again
				_identity = null;
				updateAudioStatusText("Retrying...");
				// Queued behind the current run on the single thread, so the retry starts only
				// after this run returns.
				_mediaExecutor.execute(_prepareAudioMediaRunnable);
		} 
	}

	
	/**
	 * Handles the failure states
	 */
	private void failureUI(String status) {
		// Re-enables the feed buttons, so the user can pick another feed after a failure.
		_playerState = STATE_STOPPED;
		setActionButton(ACTION_PLAY);
		updateAudioStatusText(status);		
		prepareButtons();
	}
	

	/**
	 * This does following
	 * 
	 * 1. Create the audio state with the audio data, to be used by the background audio
	 * streaming service {@link AudioMediaServiceImpl}
	 * 
	 * 2. Start the service and track the start of the audio
	 */
	private void startServiceToPlayAudio() {
		Intent i = new Intent(this, AudioMediaServiceImpl.class);
		AudioState audioState = new AudioState(_currentGame, _currentAudio, _audioPath, _mediaUrlRequest);
		
		((GamedayApplication) _context.getApplicationContext()).getAudioState().reset();
		((GamedayApplication) _context.getApplicationContext()).setAudioState(audioState);
		// Stays false until the service broadcasts ON_PREPARED, so a stream that never starts is
		// not tracked as ended.
		_wasPlaying = false;  // reset here
		
		startService(i);
		Tracker.trackAudioPlay(getFeed(), _currentGame.optString("gameday"));
	}
	
	/**
	 * Gets the feed text
	 * 
	 * @return
	 */
	private String getFeed() {
		String feed = "";
		// Matched by reference to the stored feed objects. Returns an empty string when the
		// current audio is none of the four.
		if ( _currentAudio == _enHomeAudio ) {
			feed = "home";
		} else if ( _currentAudio == _enAwayAudio ) {
			feed = "away";
		} else if ( _currentAudio == _altHomeAudio ) {
			feed = "alt_home";
		} else if ( _currentAudio == _altAwayAudio ) {
			feed = "alt_away";
		} 
		return feed;
	}
	
	
	
	/**
	 * Sets the message provided in UI and hides the player
	 * @param message
	 */
	private void setMessage( String message ) {
		_message.setText(message);
		_message.setVisibility(View.VISIBLE);
		_playerLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns live english audio feed for the perspective requested for the
	 * given game. The audio feed object is returned only when the feed is
	 * active as reflected by the "media_state". In case there are no active
	 * feed, then the method returns null.
	 * 
	 * @param perspective
	 */
	private JSONObject getLiveAudioFeed(JSONObject game, String perspective) {
		// The game must be an EZJSONObject because of the cast. Language matches "ENGLISH" or "EN"
		// in any case, while perspective, media_state and playback scenario must match exactly.
		// The first matching feed in "audio.afeed" wins.
		if (game != null) {
			EZJSONObject ezgame = (EZJSONObject) game;
			JSONArray feeds = ezgame.pathArray("audio.afeed");
			for (int i = 0; i < feeds.length(); i++) {
				
				LogHelper.d(TAG,"The class is:"+feeds.optJSONObject(i).getClass().getName());
				EZJSONObject feed = (EZJSONObject) feeds.optJSONObject(i);
				
				/**
				 * we only support ENGLISH
				 */
				boolean englishFeed = false;
				if("ENGLISH".equalsIgnoreCase(feed.optString("language")) ||
						   "EN".equalsIgnoreCase(feed.optString("language"))) {
					englishFeed = true;
				}
				
				if (feed.optString("perspective").equals(perspective)
						&& "MEDIA_ON".equals(feed.optString("media_state")) && 
						_playbackScenario.equals(feed.optString("playback_scenario")) &&
						englishFeed) {
					return feed;
				}
			}
		}
		return null;
	}
	

	/**
	 * Returns live alternate (non english) audio feed for the perspective
	 * requested for the given game. The audio feed object is returned only
	 * when the feed is active as reflected by the "media_state". In case
	 * there are no active feed, then the method returns null.
	 * 
	 * @param perspective
	 */
	private JSONObject getLiveAltAudioFeed(JSONObject game, String perspective) {
		if (game != null) {
			EZJSONObject ezgame = (EZJSONObject) game;
			JSONArray feeds = ezgame.pathArray("audio.afeed");
			for (int i = 0; i < feeds.length(); i++) {
				EZJSONObject feed = (EZJSONObject) feeds
						.optJSONObject(i);
				
				
				boolean englishFeed = false;
				// Any feed that is not English counts as alternate, including one with no
				// "language" field.
				if("ENGLISH".equalsIgnoreCase(feed.optString("language")) ||
						   "EN".equalsIgnoreCase(feed.optString("language"))) {
					englishFeed = true;
				}
				
				/**
				 * Alternate feed
				 */
				if (feed.optString("perspective").equals(perspective)
						&& "MEDIA_ON".equals(feed.optString("media_state")) && 
						_playbackScenario.equals(feed.optString("playback_scenario")) &&
						 !englishFeed) {
					return feed;
				}
			}
		}
		return null;
	}
	
	public void launchBackGroundPlayer( JSONObject selectedGame ) {
		LogHelper.d(TAG,"Inside launchBackGroundPlayer()");
		// A null game still opens the player. launchPlayer then shows the prompt message, unless
		// audio is already playing.
		if (selectedGame != null) {
			GameFlags gf = new GameFlags(((EZJSONObject)selectedGame));
			if (!gf.hasPlayableAudio(_playbackScenario)) {
				if (gf.isGameScheduled() || gf.isGamePregame()) {
					setMessage("No audio currently available. Check back at start of game for audio");
				} else {
					setMessage("Sorry, this game does not have any audio.");
				}
				return;
			}
		}
		_selectedGame=selectedGame;
		launchPlayer(_selectedGame);
	}
	
	/**
	 * Shows the player for the selected game and starts its audio, or shows
	 * the audio which is already playing
	 * @param selectedGame
	 */
	private void launchPlayer(JSONObject selectedGame) {
		_message.setVisibility(View.INVISIBLE);
		_switchAudioTitle.setVisibility(View.GONE);
		_playerLayout.setVisibility(View.VISIBLE);
        _volumeControl.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		_closeButton.setVisibility(View.VISIBLE);
		_actionButton.setVisibility(View.INVISIBLE);
		
        JSONObject selectedGameHomeAudio = null;
        JSONObject selectedGameAwayAudio = null;
        JSONObject selectedAltGameHomeAudio = null;
        JSONObject selectedAltGameAwayAudio = null;

		if ( selectedGame != null ) {
	        selectedGameHomeAudio = getLiveAudioFeed(selectedGame, "HOME");
	        selectedGameAwayAudio = getLiveAudioFeed(selectedGame, "AWAY");
	        selectedAltGameHomeAudio = getLiveAltAudioFeed(selectedGame, "HOME");
	        selectedAltGameAwayAudio = getLiveAltAudioFeed(selectedGame, "AWAY");
		}
        
		// The service is idle, so a fresh stream is started. Otherwise the screen re-attaches to
		// what the service is already playing or connecting.
		if ( _mBoundService != null && _mBoundService.isPlaying() == false && 
				!_mBoundService.isRetrying() && !_mBoundService.isBuffering() ) {

			if ( selectedGame != null && 
					(selectedGameHomeAudio != null || 
							selectedGameAwayAudio != null ||
								selectedAltGameHomeAudio != null ||
								selectedAltGameAwayAudio != null ) ) {
				_teamNameText = selectedGame.optString("away_name_abbrev")+" @ "+selectedGame.optString("home_name_abbrev");
				setHomeAndAwayButtons(selectedGameHomeAudio,selectedGameAwayAudio,
						selectedAltGameHomeAudio,selectedAltGameAwayAudio,selectedGame);
				_currentGame = (EZJSONObject) selectedGame;
				// Home audio is preferred, and away audio is the fallback.
				if ( selectedGameHomeAudio != null && 
						selectedGameHomeAudio.optString("media_state").equals("MEDIA_ON") ) {
					playAudio((EZJSONObject) selectedGameHomeAudio,true);
				} else {
					playAudio((EZJSONObject) selectedGameAwayAudio,true);
				}
			} else {
				setMessage("To listen to a game, press and hold a live game or press the action button.");
				_mBoundService.removeNotification();
			}
		} else { // Audio is already playing 

		    // Reattaching to live playback, so the action button will stop it.
		    _playerState = STATE_PLAYING;
			 

			loadAudioDetailsFromService();
			// A different game was selected while audio plays. Its feeds are offered as a switch,
			// and the current stream keeps playing until a feed button is clicked.
			if ( selectedGame != null && isSameGameObject(_currentGame, selectedGame ) == false ) {
				
					/**
					 * This is where if there is a switch in game and the old audio is playing
					 * We don't want to confuse the user that the already existing audio is the
					 * one that will be switched to. We want to give an impression that once the 
					 * user clicks on the switch button, the audio will start from the new game.
					 */
					if ( isSameGameObject(_currentGame, selectedGame ) == false ) {
						prepareAudioUIForSwitch(_currentGame, selectedGame, selectedGameHomeAudio,
								selectedGameAwayAudio, selectedAltGameHomeAudio, selectedAltGameAwayAudio);
					}
			} else {
				prepareAudioUI(_currentGame, ACTION_STOP, _latestEventInfoText);
			}
			
		}
		
		String gameId = null;
		if ( selectedGame != null ) {
			gameId = selectedGame.optString("gameday");
		}
		
		Tracker.trackAudioShow(gameId);
	}
	
	private void prepareAudioUIForSwitch(JSONObject currentGame, JSONObject selectedGame, JSONObject selectedGameHomeAudio,
			JSONObject selectedGameAwayAudio, JSONObject altSelectedGameHomeAudio, JSONObject altSelectedGameAwayAudio) {
		
		// This title's visibility is the signal _audioButtonsListener uses to adopt _switchGame.
		_switchAudioTitle.setText("Switch to "+selectedGame.optString("away_name_abbrev")+" @ "+selectedGame.optString("home_name_abbrev"));
		
		setHomeAndAwayButtons(selectedGameHomeAudio, selectedGameAwayAudio, altSelectedGameHomeAudio, altSelectedGameAwayAudio, selectedGame);

		_enHomeButton.setEnabled(true);
		_enAwayButton.setEnabled(true);
		_altHomeButton.setEnabled(true);
		_altAwayButton.setEnabled(true);
		_switchAudioTitle.setVisibility(View.VISIBLE);
		
		setActionButton(ACTION_STOP);
		_titleText = currentGame.optString("away_name_abbrev")+" @ "+currentGame.optString("home_name_abbrev");
		// The latest event text from the service replaces the plain team names when available.
		if ( _latestEventInfoText != null ) {
			_titleText = _latestEventInfoText;
		}
		_title.setText(_titleText);
		_switchGame = (EZJSONObject) selectedGame;
	}
	
	/**
	 * Prepares the audio button UI
	 * @param currentGame
	 * @param action
	 * @param latestInfoText 
	 */
	private void prepareAudioUI(JSONObject currentGame, int action, String latestInfoText ) {
		if ( currentGame != null ) {

			// look up the available audio feeds
			JSONObject enHomeAudio = getLiveAudioFeed(currentGame, "HOME");
			JSONObject enAwayAudio = getLiveAudioFeed(currentGame, "AWAY");
			JSONObject altHomeAudio = getLiveAltAudioFeed(currentGame, "HOME");
			JSONObject altAwayAudio = getLiveAltAudioFeed(currentGame, "AWAY");

			setHomeAndAwayButtons(enHomeAudio,enAwayAudio,altHomeAudio,altAwayAudio,currentGame);
			
			setActionButton(action);
			
			_titleText = currentGame.optString("away_name_abbrev")+" @ "+currentGame.optString("home_name_abbrev");
			
			prepareButtons();
			
			if ( latestInfoText != null) {
				_titleText = _latestEventInfoText;
			}
			

			_title.setText(_titleText);
		}		
	}

	/**
	 * Compares two game objects to see whether they are same
	 * @param game1
	 * @param game2
	 * @return
	 */
	private boolean isSameGameObject(JSONObject game1, JSONObject game2) {
		boolean result = false;
		if ( game1 != null && game2 != null ) {
			String game1Id = game1.optString("id");
			String game2Id = game2.optString("id");
			// Ids are compared without regard to case.
			if ( game1Id != null && game2Id != null && game1Id.equalsIgnoreCase(game2Id)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * sets the action button to Play or Stop
	 * @param action
	 */
	private void setActionButton( int action ) {
		// ACTION_PLAY and ACTION_STOP show the action button and hide close. ACTION_CLOSE does the
		// reverse. Any other value changes nothing.
		switch (action) {
		case ACTION_PLAY:
			_actionButton.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.button_play));
			_actionButton.setVisibility(View.VISIBLE);
			_closeButton.setVisibility(View.INVISIBLE);
			break;  
			
		case ACTION_STOP:
			_actionButton.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.button_stop));
			_actionButton.setVisibility(View.VISIBLE);
			_closeButton.setVisibility(View.INVISIBLE);
			break;
		
		case ACTION_CLOSE:
			_actionButton.setVisibility(View.INVISIBLE);
			_closeButton.setVisibility(View.VISIBLE);
			_closeButton.setEnabled(true);
			break;
		
		default:
			break;
		}
	}

	/**
	 * Set home and away audio buttons from audio feed
	 * @param homeAudio
	 * @param awayAudio
	 * @param altHomeAudio
	 * @param altAwayAudio
	 * @param selectedGame
	 */
	private void setHomeAndAwayButtons(JSONObject homeAudio,JSONObject awayAudio, 
			JSONObject altHomeAudio, JSONObject altAwayAudio, JSONObject selectedGame) {
		
		setHomeAndAwayButtons(homeAudio,awayAudio,selectedGame);
		setHomeAndAwayButtonsForAltFeed(altHomeAudio,altAwayAudio,selectedGame);
	}
	
	/**
	 * Sets home and away audio buttons from audio feed for the selected game
	 * 
	 * @param homeAudio
	 * @param awayAudio
	 */
	private void setHomeAndAwayButtons(JSONObject homeAudio,JSONObject awayAudio,JSONObject selectedGame) {
		// A button is shown only for a feed with "MEDIA_ON". Its tag and stored feed are what
		// prepareButtons and getFeed compare against.
		if ( homeAudio != null && homeAudio.optString("media_state").equals("MEDIA_ON") ) {
			_enHomeButton.setText(selectedGame.optString("home_name_abbrev") + " (" + homeAudio.optString("station") + ")");
			_enHomeButton.setTag(homeAudio);
			_enHomeButton.setOnClickListener(_audioButtonsListener);
			_enHomeAudio = (EZJSONObject) homeAudio;
			_enHomeButton.setVisibility(View.VISIBLE);
		} else {
			_enHomeButton.setVisibility(View.INVISIBLE);
		}
		
		if ( awayAudio != null && awayAudio.optString("media_state").equals("MEDIA_ON") ) {
			_enAwayButton.setText(selectedGame.optString("away_name_abbrev") + " (" + awayAudio.optString("station") + ")");
			_enAwayButton.setTag(awayAudio);
			_enAwayButton.setOnClickListener(_audioButtonsListener);
			_enAwayAudio = (EZJSONObject) awayAudio;
			_enAwayButton.setVisibility(View.VISIBLE);
		} else {
			_enAwayButton.setVisibility(View.INVISIBLE);
		}
	
	}

	/**
	 * Sets home and away alternate audio buttons from audio feed for the selected game
	 * 
	 * @param homeAudio
	 * @param awayAudio
	 */
	private void setHomeAndAwayButtonsForAltFeed(JSONObject homeAudio,JSONObject awayAudio,JSONObject selectedGame) {
		boolean altAudioAvailable = false;
		if ( homeAudio != null && homeAudio.optString("media_state").equals("MEDIA_ON") ) {
			_altHomeButton.setText(selectedGame.optString("home_name_abbrev") + "-ALT (" + homeAudio.optString("station") + ")");
			_altHomeButton.setTag(homeAudio);
			_altHomeButton.setOnClickListener(_audioButtonsListener);
			_altHomeAudio = (EZJSONObject) homeAudio;
			_altHomeButton.setVisibility(View.VISIBLE);
			altAudioAvailable = true;
		} else {
			_altHomeButton.setVisibility(View.INVISIBLE);
		}
		
		if ( awayAudio != null && awayAudio.optString("media_state").equals("MEDIA_ON") ) {
			_altAwayButton.setText(selectedGame.optString("away_name_abbrev") + "-ALT (" +awayAudio.optString("station") + ")");
			_altAwayButton.setTag(awayAudio);
			_altAwayButton.setOnClickListener(_audioButtonsListener);
			_altAwayAudio = (EZJSONObject) awayAudio;
			_altAwayButton.setVisibility(View.VISIBLE);
			altAudioAvailable = true;
		} else {
			_altAwayButton.setVisibility(View.INVISIBLE);
		}
		
		// With no alternate feed at all, both buttons are removed from layout. If only one exists,
		// the other stays INVISIBLE and keeps its space.
		if ( altAudioAvailable == false ) {
			_altHomeButton.setVisibility(View.GONE);
			_altAwayButton.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Needs _mBoundService to be bound. It copies the game, feed and URL that the service is
	 * playing from the shared AudioState.
	 */
	private void loadAudioDetailsFromService() {
		LogHelper.d(TAG,"Inside loadAudioDetailsFromService()");
		AudioState audioState = ((GamedayApplication) _context.getApplicationContext()).getAudioState();
        _currentGame = audioState.getCurrentGame();
        LogHelper.d(TAG,"_currentGame:"+_currentGame);
        _currentAudio = audioState.getCurrentAudio();
        LogHelper.d(TAG,"_currentAudio:"+_currentAudio);
        _teamNameText = audioState.getAudioFeedText();
        LogHelper.d(TAG,"_teamNameText:"+_teamNameText);
        _latestEventInfoText = _mBoundService.getLatestEventInfoText();
        LogHelper.d(TAG,"_latestEventInfoText:"+_latestEventInfoText);
        
        _audioPath = audioState.getAudioUrl();
        LogHelper.d(TAG,"_audioPath:"+_audioPath);
        
        _currentAudioStatusCode = _mBoundService.getStatusCode();
        LogHelper.d(TAG,"_currentAudioStatusCode:"+_currentAudioStatusCode);
	}
	
	public void updateAudioStatusText(String text) {

		// The status is always shown after the team text, for example "AAA @ BBB : Stopped".
		_titleText = _teamNameText+" : "+text;
		
		if (_titleText.equals(_title.getText()) == false) {
			LogHelper.d(TAG,"Updating the UI title text with :"+_titleText);
			// Callable from any thread. The runnable reads _titleText when it runs, so the latest
			// text wins if several updates are posted.
			_handler.post(_updateStatusTextOnUIThreadRunnable);
		} else {
			LogHelper.d(TAG,"Not updating the status on the UI as its the same status:"+_titleText);
		}
	}

	
	Runnable _updateStatusTextOnUIThreadRunnable = new Runnable() {
		public void run() {
				_title.setText(_titleText);
		}
	};
	
	
	Runnable _showActionButtonOnUIThreadRunnable = new Runnable() {
		public void run() {
			setActionButton(ACTION_STOP);
		}
	};
	
	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "inside onDestroy of AudioMediaActivity");
    	super.onDestroy();
    	   
    	if ( _mediaExecutor != null ) {
    		// shutdownNow interrupts a prepare run still in progress and drops any queued retry.
    		_mediaExecutor.shutdownNow();
    	} 
    	
	}
	
	/*
	 * Stops listening for status updates and volume changes, unbinds
	 * from the player service and closes the activity
	 */	
	@Override
	public void onPause() {
		LogHelper.d(TAG,"~~~~~~~~~~~~~~~~~~~~~~inside onPause of the AudioMediaActivity");
		super.onPause();
		// Paired with the registration in onResume.
		unregisterReceiver( mStatusListener );
		// cancel
		if ( _scheduledFuture != null ) {
			_scheduledFuture.cancel(true);
		}
		unbindPlayerService();
		clearAlertNotification();
		// The activity closes whenever it leaves the foreground. Playback continues in the
		// service, and the screen is rebuilt from its state when reopened.
		finish();
	}
	
    /**
     * called each time the activity is brought to the foreground to start playing
     * the content.
     */
	@Override
	public void onResume() {
		LogHelper.d(TAG,"inside onResume of the AudioMediaActivity");
		super.onResume();
		// First run after 1 second, then every second, until cancelled in onPause.
		_scheduledFuture = ThreadHelper.getScheduler().scheduleWithFixedDelay(_correctVolumeRunnable, 1, 1, TimeUnit.SECONDS);
		registerReceiver(mStatusListener, mIntentFilter);	
		clearAlertNotification();
		bindPlayerService();
	}
	
	
	private void clearAlertNotification() {
		  NotificationManager alertManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
		  // The notification id is the value of this string resource.
		  alertManager.cancel(R.string.mlb_audio_service_alert);
	}

	
    /**
     * Binds the player service
     */
	public void bindPlayerService() {
		Intent mpIntent = new Intent(this, AudioMediaServiceImpl.class);
		boolean b = bindService(mpIntent, mConnection, Context.BIND_AUTO_CREATE);
		if (!b) {
			LogHelper.e(TAG,"Binding to service failed " + mConnection);
		} else {
			LogHelper.d(TAG,"Binding successful");
		}
	}
	
	public void unbindPlayerService() {
		unbindService(mConnection);
		// Cleared so code after unbinding sees no service.
		_mBoundService=null;
	}

    /**
     * Manage Service connections.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                    // This is called when the connection with the service has been
                    // established, giving us the service object we can use to
                    // interact with the service.  Because we have bound to a explicit
                    // service that we know is running in our own process, we can
                    // cast its IBinder to a concrete class and directly access it.
                    _mBoundService = ((AudioMediaServiceImpl.LocalBinder)service).getService();
                    // The player is launched only once the service is bound, because launchPlayer
                    // asks the service whether it is already playing.
                    launchBackGroundPlayer(((GamedayApplication)_context.getApplicationContext()).getSelectedGame());
            }

            public void onServiceDisconnected(ComponentName className) {
                    // This is called when the connection with the service has been
                    // unexpectedly disconnected -- that is, its process crashed.
                    _mBoundService = null;
                    mConnection = null;
            }
    };


	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            intent.getAction();
            // the status codes are those of StatusBean
            int statusCode = intent.getIntExtra("status", -1);
                    switch (statusCode) {
                    case StatusBean.ON_ERROR:
                    	_handler.post(failureRunnableOnUIThread);
                    	break;
                    case StatusBean.ON_COMPLETION:
                    	handleOnCompletion();
                    	break;
                    case StatusBean.ON_BUFFERING:
                    	updateAudioStatusText(StatusBean.getStatusTextByCode(StatusBean.ON_BUFFERING));
                    	break;
                    case StatusBean.ON_PREPARED:
                    	// ON_PREPARED marks playback start: it stamps the start time and enables
                    	// end-of-audio tracking.
                    	_audioStartTime = System.currentTimeMillis();
                    	_wasPlaying = true;
                    	updateAudioStatusText(StatusBean.getStatusTextByCode(StatusBean.ON_PREPARED));
                    	_handler.post(_showActionButtonOnUIThreadRunnable);
                    	break;
                    case StatusBean.ON_INITIALIZE:
                    	updateAudioStatusText(StatusBean.getStatusTextByCode(StatusBean.ON_INITIALIZE));
                    	break;
                    case StatusBean.ON_PAUSE:
                    	_handler.post(_updatePauseStatusOnUIThreadRunnable);
                    	break;
                    case StatusBean.ON_NETWORK_ERROR:
                    	handleNetworkError();
                    	break;
                    case StatusBean.ON_NETWORK_CONNECTION_CHECK:
                    	updateAudioStatusText(StatusBean.getStatusTextByCode(StatusBean.ON_NETWORK_CONNECTION_CHECK));
                    	break;
                    case StatusBean.ON_RETRY_CONNECTING_FEED:
                    	updateAudioStatusText(StatusBean.getStatusTextByCode(StatusBean.ON_RETRY_CONNECTING_FEED));
                    	break;
                    case StatusBean.ON_INITIALIZE_COMPLETE:
                    	_handler.post(_prepareButtonsUIRunnable);
                    	break;
                    case StatusBean.ON_INITIALIZE_TIMEOUT:
                    	// ON_INITIALIZE_TIMEOUT reloads the feed from the service before the
                    	// buttons are refreshed.
                    	loadAudioDetailsFromService();
                    	_handler.post(_prepareButtonsUIRunnable);
                    	break;

					default:
                    	break;
                    }
            
		}
	};
	
    
    /**
     * Uses its own short-lived binding, so it works from the executor thread or after
     * _mBoundService is cleared. BIND_AUTO_CREATE creates the service if needed, and the
     * connection unbinds itself once the player is stopped.
     */
    private void stopAudio() {
        LogHelper.d(TAG,"Inside stopAudio()");
        _context.bindService(new Intent(_context,
                AudioMediaServiceImpl.class), new ServiceConnection() {
                    public void onServiceConnected(ComponentName className,
                            IBinder service) {
                        AudioMediaServiceImpl boundService = ((AudioMediaServiceImpl.LocalBinder) service)
                                .getService();
                        boundService.stopAndReleasePlayer();
                        _context.unbindService(this);
                    }
                    public void onServiceDisconnected(ComponentName className) {
                    }
                }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handle on completion and post on the UI Handler
     */
    private void handleOnCompletion() {
    	// Called from the executor thread and from the receiver, so the UI work is posted.
    	_handler.post(_updateCompletionStatusOnUIThreadRunnable);
    }

    /**
     * Handle network error and post on the UI handler
     */
    private void handleNetworkError() {
    	_handler.post(networkfailureRunnableOnUIThread);
    }
}
