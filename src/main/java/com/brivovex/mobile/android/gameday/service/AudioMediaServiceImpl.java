/*
 * Plays a streamed audio feed as an Android service. Each start request goes to a single-thread
 * executor, which reads the URL and feed text from the application's AudioState, sends pause
 * commands to other music players and prepares a shared MediaPlayer asynchronously. Player
 * callbacks update a MediaState field and broadcast status codes on the audioservicestatus action,
 * and some of these also update an ongoing notification. Errors and completion queue a retry task
 * on the same executor; it waits for the network, fetches a fresh URL and replays up to three
 * times. Phone calls pause and resume playback, and broadcasts from other music players stop it.
 */
package com.brivovex.mobile.android.gameday.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.music.IMediaPlaybackService;
import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.data.AudioState;
import com.brivovex.mobile.android.gameday.data.MediaFrameworkAudioUrlReqRes;
import com.brivovex.mobile.android.gameday.data.MediaRequest;
import com.brivovex.mobile.android.gameday.data.StatusBean;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Bound clients reach the running service through LocalBinder, which returns the static _instance
 * set in onCreate.
 */
public class AudioMediaServiceImpl extends AudioMediaService {
	/**
	 * Parsed from the legacy string SDK field; supportTelephonyCallback compares it with 4 to
	 * choose which phone listener to build.
	 */
	private static final Float ANDROID_SDK_VERSION = Float.parseFloat(Build.VERSION.SDK);

	private NotificationManager mNM = null;
	private String _audioText = null;
	private String _audioStationText = null;
	private String _audioPath = null;
	private String _latestEventInfoText = null;
	private TelephonyManager _telephoneManager = null;
	/**
	 * Set to 0 by a fresh playAudio request and by onPrepared, and incremented by playRetryAudio
	 * before it checks RETRY_MAX_COUNT.
	 */
	private int retryCount = 0;
	private final int RETRY_MAX_COUNT = 3;
	/**
	 * Built by a field initializer while the service is constructed; the static
	 * ANDROID_SDK_VERSION is already set, and onCreate registers this listener later.
	 */
	private PhoneStateListener _phoneStateListener = getPhoneStateListener();
	private ConnectivityManager _connectivity = null;
	static final String TAG = "AudioMediaServiceImpl";
	private MediaFrameworkAudioUrlReqRes _mediaUrlRequest = null;
	/**
	 * Static and shared, so stopPlayer sets it to null after release and the next
	 * createMediaPlayerAndPlayAudio builds a new player.
	 */
	private static MediaPlayer _player = null;
	/**
	 * Runs playAudio, the retry chain and stop requests one at a time, in the order queued.
	 * stopPlayerAndCleanup shuts it down, and onStart creates a new one.
	 */
	ExecutorService _playerExecutor = null;
	private IntentFilter _intentFilter;
	private String _toastText;
	Context _context = null;
	
	/**
	 * True from just before prepareAsync until onPrepared, onError, onCompletion or stopPlayer
	 * clears it. playAudio waits while it is set.
	 */
	boolean dontkill = false;
	private PowerManager.WakeLock _wakeLock = null;
	private WifiManager.WifiLock _wifiLock = null;
	/**
	 * Holds the latest start request, so that a newer onStart, stopPlayer or onDestroy can cancel
	 * it with an interrupt.
	 */
	Future _future = null;
	/**
	 * Created on the thread that constructs the service, so toasts posted from executor threads
	 * show on that thread.
	 */
	final Handler _handler = new Handler();
	/**
	 * Last code passed to notifyChange; getStatusCode returns it.
	 */
	private int _statusCode;
	private MediaState _mediaState;
	
	/**
	 * isRetrying and isBuffering read this state, and the call-idle handler resumes only from
	 * STATE_PAUSED.
	 */
	enum MediaState {
		STATE_UNINITIALISED, STATE_STOPPED, STATE_BUFFERING, STATE_PREPARING, STATE_PLAYING, STATE_PAUSED, STATE_ERROR, STATE_COMPLETED, STATE_RETRYING
	};
	
	/**
	 * Returns the static instance rather than an enclosing object, so getService gives null until
	 * onCreate has run.
	 */
	public static class LocalBinder extends Binder {
		public AudioMediaServiceImpl getService() {
			return _instance;
		}
	}
	// Binder handed out to bound clients.
    private static final IBinder mBinder = new LocalBinder();
    static AudioMediaServiceImpl _instance = null;
	
	private static synchronized AudioMediaServiceImpl getInstance() {
        return _instance;
    }
	
    public boolean getDontKill() { return dontkill; }
    
	/**
	 * Registers the call listener and the broadcast receiver, which onDestroy removes. It creates
	 * the wake and wifi locks without acquiring them; createMediaPlayerAndPlayAudio acquires them.
	 * removeNotification clears any foreground notification left over.
	 */
	@Override
	public void onCreate() {
		LogHelper.d(TAG, "******Inside onCreate()");
		_instance = this;
		_telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String text = (String) getText(R.string.mlb_audio_service);
		dontkill = false;
		_telephoneManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		_connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		_context = this;	
		_intentFilter = new IntentFilter();
		_intentFilter.addAction("com.brivovex.mobile.android.gameday.audio.audioservicecommand");
		_intentFilter.addAction("com.android.music.musicservicecommand");
		_intentFilter.addAction("com.android.music.playstatechanged");
		_intentFilter.addAction("com.htc.music.playstatechanged");
		// The receiver handles four actions. Only "stop" counts on the service's own command
		// action. Commands on the music command action are ignored when their caller extra matches
		// the one stopOtherMediaPlayer sends.
		registerReceiver(_audioIntentReceiver, _intentFilter);
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		_wakeLock = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brivovex.mobile.android.gameday.service.AudioMediaServiceImpl");
		
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		_wifiLock = wm.createWifiLock("com.brivovex.mobile.android.gameday.service.AudioMediaServiceImpl");
		_playerExecutor = Executors.newSingleThreadExecutor();
		removeNotification();
		
	}
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null) {
			LogHelper.d(TAG, "Inside onStart() of the service ~~intent:" + intent + "..startId:" +startId);
			super.onStart(intent, startId);
			if(_playerExecutor == null || _playerExecutor.isShutdown()) {
				_playerExecutor = Executors.newSingleThreadExecutor();
			}
			// cancel previous audio request, if any
			if(_future != null) {
				_future.cancel(true);
			}
			
			// handle the audio request in a separate thread
			_future = _playerExecutor.submit(_playAudioRunnable);
		}
	}
	
	/**
	 * Catches every exception so that a failed playAudio is only logged and the executor keeps
	 * working.
	 */
	Runnable _playAudioRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				playAudio(false);
			} catch (Exception e) {
				LogHelper.e(TAG, "Error while playing audio:" + e);
			}
		}
	};
	/**
	 * Reads _toastText when it runs, so it shows whatever text was last set before the posted task
	 * executes.
	 */
	private Runnable _makeToastRunnable = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(AudioMediaServiceImpl.this, _toastText, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Synchronized on the service, and wait() releases that monitor while it waits. Example: with
	 * dontkill stuck true, the loop runs at timeElapsed 0, 500, …, 8000, which is 17 waits or
	 * about 8.5 seconds, before it gives up.
	 */
	private synchronized void playAudio(boolean isRetry) throws Exception {
		// wait up to 8 seconds for a pending prepare to finish
		long timeElapsed = 0;
		while(dontkill && timeElapsed <=8000) {
			try {
				// An interrupt from _future.cancel(true) lands here, is logged, and ends this
				// cancelled request.
				wait(500);
			} catch (Exception e) {
				LogHelper.e(TAG, "interupt error " + e);
				return;
			} 
			timeElapsed +=500;
		}
		
		// If a prepare is still pending after the wait, this request is dropped.
		// ON_INITIALIZE_TIMEOUT is broadcast; it has no text, so the notification and the latest
		// event text stay as they were.
		if(dontkill) {
			LogHelper.d(TAG, "Dont kill audio!!!!");
			notifyChange(StatusBean.ON_INITIALIZE_TIMEOUT, false);
		} else {
			LogHelper.d(TAG, "inside playAudio play audio for the url " + _audioPath);
			// A retry keeps the stored path, request and counter. Only a fresh request clears an
			// old alert, resets the counter and reloads these values from AudioState.
			if(!isRetry) {
				clearAlertNotification();
				retryCount = 0;
				AudioState audioState = ((GamedayApplication) _context.getApplicationContext()).getAudioState();
				_audioPath = audioState.getAudioUrl();
				_audioText = audioState.getAudioFeedText();
				// Wrapped in parentheses so the notification text reads "<feed> (<station>) :
				// <status>".
				_audioStationText = "(" +  audioState.getAudioStationText() + ")";
				_mediaUrlRequest = audioState.getMediaUrlRequest();

				notifyChange(StatusBean.ON_INITIALIZE, true);
			}
			// Other players are paused before this one prepares. Their command broadcast carries
			// the caller extra, so this service's own receiver ignores it.
			stopOtherMediaPlayer();
			createMediaPlayerAndPlayAudio();
		}
	}
	
	/**
	 * Sends the same pause command, with the caller extra, on both music command actions.
	 */
	private void stopOtherMediaPlayer() {
		LogHelper.d(TAG, "sending stop broadcast");
	    
		android.content.Intent i = new android.content.Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		i.putExtra("caller", "mlbatbat");
		_context.sendBroadcast(i);
		
		i = new android.content.Intent("com.htc.music.musicservicecommand");
		i.putExtra("command", "pause");
		i.putExtra("caller", "mlbatbat");
		_context.sendBroadcast(i);
			
	}
	
	/**
	 * Returns -1 when the package cannot be found or the lookup throws.
	 */
	private static int getHTCMusicVersion(Context ctx) {
		
		PackageManager mPm = ctx.getPackageManager();
		int version = -1;
		try {
			PackageInfo info = mPm.getPackageInfo("com.htc.music", PackageManager.GET_ACTIVITIES);
			version = info.versionCode;
			
		}catch (Exception e) {
		}
		return version;
	}
	
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call the completion
	 * listener. Clearing dontkill lets a waiting playAudio go on, and the retry task is queued
	 * behind any work already on the executor.
	 */
	MediaPlayer.OnErrorListener _audioErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			LogHelper.e(TAG, "error while creating media player :" + what + " with extras " +extra);
			dontkill = false;
			//start a retry chain task
			if(_playerExecutor != null && !_playerExecutor.isShutdown()) {
				_playerExecutor.execute(_checkNetworkStatusAndplayRetryAudioRunnable);
			}
			return true;
		}
	};
	/**
	 * The end of the stream is handled like an error and goes into the retry chain. Only a server
	 * media state other than "MEDIA_ON" ends playback for good.
	 */
	MediaPlayer.OnCompletionListener _audioCompletedListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			LogHelper.d(TAG, "audio onCompletion called");
			dontkill = false;
			//start a retry chain task
			if(_playerExecutor != null && !_playerExecutor.isShutdown()) {
				_playerExecutor.execute(_checkNetworkStatusAndplayRetryAudioRunnable);
			}
		}
	};
	
	MediaPlayer.OnBufferingUpdateListener _audioBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			LogHelper.d(TAG, "beffering: " + percent);
			// At 100 percent it reports ON_PREPARED ("Playing") without touching the notification;
			// anything lower marks the state as buffering unless playback is paused.
			if(percent == 100) {
				// Only a buffering state is promoted to playing, so a paused player stays paused.
				if(_mediaState == MediaState.STATE_BUFFERING) {
					_mediaState = MediaState.STATE_PLAYING;
				}
				notifyChange(StatusBean.ON_PREPARED, false);
			} else {
				if(_mediaState != MediaState.STATE_PAUSED) {
					_mediaState = MediaState.STATE_BUFFERING;
				}
				notifyChange(StatusBean.ON_BUFFERING, false);
			}
				
		}
	};
	
	/**
	 * Only logs, and returns true for every info event.
	 */
	MediaPlayer.OnInfoListener _onInfoListener = new MediaPlayer.OnInfoListener() {
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			LogHelper.d(TAG, "on Info : what:" + what + " and extra:" + extra);
			return true;
		}
	};
	
	/**
	 * ON_PREPARED is broadcast and shown before start() runs. The retry counter is reset here even
	 * if start throws, so each successful prepare gives later failures three fresh attempts.
	 */
	MediaPlayer.OnPreparedListener _audioPreparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			LogHelper.d(TAG, "Inside onPrepared starting the media player");
			notifyChange(StatusBean.ON_PREPARED, true);
			_mediaState = MediaState.STATE_PLAYING;
			try {
				mp.start();
				dontkill = false;
				LogHelper.d(TAG, "player.getDuration():" + mp.getDuration());
				LogHelper.d(TAG, "player.getCurrentPosition():" + mp.getCurrentPosition());
			} catch (IllegalStateException e) {
				LogHelper.e(TAG, "Error while starting player");
				dontkill = false;
			}
			retryCount = 0;
		
		}
	};
	
	/**
	 * Builds the shared player once with all listeners, or stops it if it is playing, then resets
	 * it to idle before setting the data source. Example: after an error on a retry, _player still
	 * exists, so the path is reset, setDataSource, prepareAsync; after stopPlayer it is null, so a
	 * new player is built.
	 */
	private MediaPlayer createMediaPlayerAndPlayAudio() {
		LogHelper.d(TAG, "Going to create media player");
		
		if(_player == null) {
			MediaPlayer player = new MediaPlayer();
			player.setWakeMode(AudioMediaServiceImpl.this, PowerManager.PARTIAL_WAKE_LOCK);
			player.setOnErrorListener(_audioErrorListener);
			player.setOnCompletionListener(_audioCompletedListener);
			player.setOnBufferingUpdateListener(_audioBufferingListener);
			player.setOnPreparedListener(_audioPreparedListener);
			player.setOnInfoListener(_onInfoListener);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(false);
			_player = player;
		} else if(_player != null && isPlaying())  {
			try {
				_mediaState = MediaState.STATE_STOPPED;
				_player.stop();
			} catch (Exception e) {
				LogHelper.e(TAG, "Error while stopping player");
			}
		}
		
		if(_player != null ) {
			try {
				_mediaState = MediaState.STATE_UNINITIALISED;
				_player.reset();
			} catch (Exception e) {
				LogHelper.e(TAG, "Error while resetting player");
			}
		}
		
		// A data source failure is only printed. The player is then still idle, and prepareAsync
		// below throws IllegalStateException.
		try {
			_player.setDataSource(_context, Uri.parse(_audioPath));
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogHelper.d(TAG, "Setting the ON_INITIALIZE_COMPLETE");
		notifyChange(StatusBean.ON_INITIALIZE_COMPLETE, false);
		// prevent network or cpu sleep
		if(_wakeLock != null && !_wakeLock.isHeld()) {
			_wakeLock.acquire();
		}
		if(_wifiLock != null && !_wifiLock.isHeld()) {
			_wifiLock.acquire();
		}
		_mediaState = MediaState.STATE_PREPARING;
		LogHelper.d(TAG, "prepareAsync ..........");
		// Set before prepareAsync, so any playAudio request that arrives meanwhile waits for this
		// prepare.
		dontkill = true;
		try {
			_player.prepareAsync();
		} catch (IllegalStateException e) {
			// Releases the player and locks before rethrowing. In the retry path, playRetryAudio
			// catches the exception and tries again.
			stopPlayer();
			throw e;
		}
		return _player;
	}

	/**
	 * Sets the state first, so isRetrying reports true during the whole network wait.
	 */
	private Runnable _checkNetworkStatusAndplayRetryAudioRunnable = new Runnable() {
		public void run() {
			_mediaState = MediaState.STATE_RETRYING;
			checkNetworkStatusAndplayRetryAudio();
		}
	};
	
	/**
	 * Polls connectivity every 500 ms for up to 18000 ms, so about 36 checks. If no network
	 * appears, playback is torn down and ON_NETWORK_ERROR ("Network Error") is raised as an alert.
	 */
	private synchronized void checkNetworkStatusAndplayRetryAudio() {
		// Synchronized with playAudio, so the two cannot overlap; wait() releases the monitor
		// between checks.
		long timeout = 18000;
		boolean connected = false;
		// This status is shown in the ongoing notification as "Checking network".
		notifyChange(StatusBean.ON_NETWORK_CONNECTION_CHECK, true);
		connected = isNetworkConnected();
		while (timeout > 0 && !connected) {
			try {
				LogHelper.d(TAG, "inside checkNetworkStatusAndplayRetryAudio with timeout " +timeout);
				timeout = timeout - 500;
				connected = isNetworkConnected();
				// An interrupt, for example from shutdownNow, is swallowed, and polling goes on
				// until the timeout or a connection.
				if(!connected) { wait(500);}
			} catch (InterruptedException e) {}
		}
		if(connected) {
			playRetryAudio();
		} else {
			// Cleanup removes the ongoing notification first; the alert is then posted under its
			// own id.
			stopPlayerAndCleanup();
			notifyAlertChange(StatusBean.ON_NETWORK_ERROR);
		}
		
	}
	
	
	/**
	 * The counter rises before the check. With RETRY_MAX_COUNT at 3, calls 1 to 3 try again and
	 * call 4 stops with ON_ERROR. A null URL or a playAudio exception recurses at once and uses up
	 * an attempt without waiting.
	 */
	private void playRetryAudio(){
		LogHelper.e(TAG, "~~~~~~~~~~~~~retrying to connect...retryCount:" + retryCount);
		retryCount++;
		if (retryCount <= RETRY_MAX_COUNT) {
			notifyChange(StatusBean.ON_RETRY_CONNECTING_FEED, true);
			// The previous request is passed back in. A returned session key is stored in the
			// application; otherwise the stored key is put on the request, so later fetches still
			// carry one.
			_mediaUrlRequest = MediaRequest.getInstance().fetchAudioUrl( _mediaUrlRequest);
			if(_mediaUrlRequest.getSessionKey() != null) {
				((GamedayApplication) _context.getApplicationContext()).storeAudioMediaSessionKey(_mediaUrlRequest.getSessionKey());
			} else {
				_mediaUrlRequest.setSessionKey(((GamedayApplication) _context.getApplicationContext()).getAudioMediaSessionKey());
			}
			// A null URL always takes the first branch whatever the media state. A non-null URL
			// with any state other than "MEDIA_ON" ends playback with ON_COMPLETION.
			if(_mediaUrlRequest.getUrl() == null  || "MEDIA_ON".equals( _mediaUrlRequest.getMediaState())) {
				
				if(_mediaUrlRequest.getUrl() == null) {
					// Each recursion spends another attempt, so a run of null URLs ends with
					// ON_ERROR once the counter passes 3.
					playRetryAudio();	
				} else {
					try {
						LogHelper.d(TAG, "~~~~~~~~~~~~~~going to play audio after succesful retry ");
						_audioPath = _mediaUrlRequest.getUrl();
						// Runs on the executor thread that already holds the monitor from
						// checkNetworkStatusAndplayRetryAudio. Java monitors are reentrant, so the
						// synchronized playAudio enters at once.
						playAudio(true);
					} catch (Exception e) {
						playRetryAudio();
					}
				} 
			} else {
				// The alert is raised before cleanup resets AudioState. The alert text uses the
				// fields of this service, not AudioState.
				notifyAlertChange(StatusBean.ON_COMPLETION);
				stopPlayerAndCleanup();
			}
			
			
		} else {
			stopPlayerAndCleanup();
			notifyAlertChange(StatusBean.ON_ERROR);
		}
	}
	
	private Runnable _stopAndReleasePlayerRunnable = new Runnable() {
		public void run() {
			try {
				stopPlayerAndCleanup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Queued behind tasks already on the executor. Once stopPlayerAndCleanup has shut the executor
	 * down, this call does nothing.
	 */
	@Override
	public void stopAndReleasePlayer() {
		if(_playerExecutor != null && !_playerExecutor.isShutdown()) {
			_playerExecutor.execute(_stopAndReleasePlayerRunnable);
		}
	}
	
	/**
	 * After shutdownNow, later error, completion and stop requests cannot be queued until onStart
	 * builds a new executor. Resetting AudioState makes the next request start from empty state.
	 */
	private void stopPlayerAndCleanup() {
		stopPlayer();
		//whenever the player stops...shutdown the executor
		if(_playerExecutor != null && !_playerExecutor.isShutdown()) {
			_playerExecutor.shutdownNow();
		}
		((GamedayApplication) _context.getApplicationContext()).getAudioState().reset();
	}
	
	/**
	 * Stops the player only while it is playing, but releases it in any state. Then it drops the
	 * notification and locks, interrupts the pending request and clears dontkill so a waiting
	 * playAudio can proceed.
	 */
	private void stopPlayer() {
		LogHelper.d(TAG, "inside stopPlayer Going to stop player");
		if (_player != null && isPlaying()) {
			try {
				_mediaState = MediaState.STATE_STOPPED; 
				_player.stop();
			} catch (Exception e) {
				LogHelper.e(TAG, "Error while stopping player");
			}
			
		}
		if (_player != null) {
			try {
				_mediaState = MediaState.STATE_UNINITIALISED;
				_player.release();
			} catch (Exception e) {
				LogHelper.e(TAG, "Error while releasing player");
			}
		}
		_player = null;
		removeNotification();
		// release wake lock
		if (_wakeLock.isHeld()) {
			LogHelper.d(TAG, "Releasing the wake lock");
			_wakeLock.release();
		}
		
		if (_wifiLock.isHeld()) {
			LogHelper.d(TAG, "Releasing the wifi lock");
			_wifiLock.release();
		}
		
		// cancel previous audio request, if any
		if(_future != null) {
			_future.cancel(true);
		}
		dontkill = false;
	}
	
	/**
	 * Exceptions from a player in a state where isPlaying is not allowed count as not playing.
	 */
	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			isPlaying = _player != null && _player.isPlaying();
		} catch (Exception e) {
			LogHelper.e(TAG, "Error while checking playing state");
			isPlaying = false;
		}
		
		return isPlaying;
	}
	
	/**
	 * Does nothing unless the player is playing; the state is set to paused before pause() is
	 * called.
	 */
	public void pauseAudio() throws Exception {
		try {
			if (isPlaying()) {
				_mediaState = MediaState.STATE_PAUSED;
				_player.pause();
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "Error while pause audio :" + e);
			throw e;
		}
	}
	
	/**
	 * The state changes only from paused, but start() is called in every case. A null player
	 * throws, and the call-idle handler then raises ON_ERROR and cleans up.
	 */
	private void restartAudio() throws Exception{
		try {
			if(_player != null && !isPlaying() && _mediaState == MediaState.STATE_PAUSED ) {
				_mediaState= MediaState.STATE_PLAYING;
			}
			_player.start();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Every client gets the same static binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Cleanup runs first because it reads _context to reach AudioState, so _context is cleared
	 * last. The listener is unregistered with LISTEN_NONE before its field is set to null.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();		
		LogHelper.d(TAG, "Inside onDestroy() of Audio SERVICE");
		stopPlayerAndCleanup();
		
		_telephoneManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
		_telephoneManager = null;
		_phoneStateListener = null;
		_connectivity = null;
		dontkill = false;
		unregisterReceiver(_audioIntentReceiver);
		if(_wakeLock != null && _wakeLock.isHeld()) {
			_wakeLock.release();
		}
		if(_wifiLock != null && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
		
		// cancel previous audio request, if any
		if(_future != null) {
			_future.cancel(true);
		}
		
		if(_playerExecutor != null && !_playerExecutor.isShutdown()) {
			LogHelper.d(TAG, "Inside onDestroy() Shutting down the executor");
			_playerExecutor.shutdownNow();
		}
		_context = null;
	}
	
	/**
	 * A stored preference of "0" stops the service: it shows a toast and a "<feed> (<station>) :
	 * Low Memory" alert, then calls stopSelf, which leads to onDestroy. A null or other numeric
	 * value keeps playing; a non-numeric value makes Integer.parseInt throw.
	 */
	@Override
	public void onLowMemory() {

		super.onLowMemory();
		LogHelper.d(TAG, "Inside on Low Memory");
		String pref = ((GamedayApplication)_context.getApplicationContext()).getAudioLowMemorySetting();
		LogHelper.d(TAG, "the preference value is " + pref);
		if(pref != null && Integer.parseInt(pref) == 0) {
			_toastText = "Low memory. Stopping the MLB Audio service.";
			_handler.post(_makeToastRunnable);
			
			LogHelper.d(TAG, "Inside on Low Memory..Stopping the service");
			showAlertNotification(getStatusTextByCode(StatusBean.ON_LOW_MEMORY));
			stopSelf();
		} else {
			LogHelper.d(TAG, "Inside on Low Memory..Do nothing");
		}
		
	}
	
	/**
	 * Goes into the foreground through startForeground, looked up by reflection. Where that method
	 * is missing, it posts the notification and calls setForeground(true). Every update uses the
	 * same id and so replaces the last one, and other reflection failures are ignored.
	 */
	private void showNotification(CharSequence text) {
		LogHelper.d(TAG, "Inside showNotification() with text:" + text);
		Notification notification = new Notification(R.drawable.mlb_icon, text, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        
        notification.setLatestEventInfo(this, getText(R.string.mlb_audio_service_label),
                text, contentIntent);
 
        try {
        	  Class[] setForegroundSignature = new Class[] {
	                  int.class, Notification.class};
	              // use reflection to get the method 'startForeground'
        	  Method setForegroundMethod = Service.class.getMethod(
	           "startForeground", setForegroundSignature);

            setForegroundMethod.invoke(this, R.string.mlb_audio_service,
                    notification);
            return;
        } catch (NoSuchMethodException e) {
            // ok. use the old method then.
        	 mNM.notify(R.string.mlb_audio_service, notification);
            setForeground(true);
        } catch (Exception e) {}
        
	}
	
	/**
	 * The alert uses its own id, so removeNotification leaves it in place; the next fresh
	 * playAudio request clears it. The same text is also shown as a toast, and FLAG_AUTO_CANCEL
	 * dismisses the alert when it is tapped.
	 */
	private void showAlertNotification(String text) {
		text = _audioText + " " + _audioStationText + " : " + text;
		_toastText = text;
		_handler.post(_makeToastRunnable);
		LogHelper.d(TAG, "Inside showAlertNotification() with text:" + text);
		Notification notification = new Notification(R.drawable.mlb_icon, text, System.currentTimeMillis());
        notification.flags |=  Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        
        notification.setLatestEventInfo(this, getText(R.string.mlb_audio_service_alert),
                text, contentIntent);
        
        mNM.notify(R.string.mlb_audio_service_alert, notification);
	}
	
	private void clearAlertNotification() {
		mNM.cancel(R.string.mlb_audio_service_alert);
	}
	
	/**
	 * Example: ON_INITIALIZE gives "<feed> (<station>) : Initializing player". Every call site
	 * that asks notifyChange for a notification update passes a code that has text.
	 */
	private void updateEventInfo(String text) {
		LogHelper.d(TAG, "Going to update notification with the text _audioText:" + _audioText + " and status:" + text );
		CharSequence status = _audioText + " " + _audioStationText +" : " + text;
		showNotification(status);
	}
	
	/**
	 * stopForeground(true) also removes the ongoing notification; where it is missing, the
	 * notification is cancelled by id and setForeground(false) is called.
	 */
	@Override
	public void removeNotification() {
		try {
			Class[] setForegroundSignature = new Class[] { boolean.class };
			// use reflection to get the method 'stopForeground'
			Method setForegroundMethod = Service.class.getMethod(
					"stopForeground", setForegroundSignature);

			setForegroundMethod.invoke(this, true);
			return;
		} catch (NoSuchMethodException e) {
			// ok. use the old method then.
			mNM.cancel(R.string.mlb_audio_service);
			setForeground(false);
		} catch (Exception e) {}
	}
	
	/**
	 * Logs every extra key first. A "stop" command on the service's own action stops playback. A
	 * stop or pause command from any other caller on the music command action stops it too. A
	 * play-state change from either music package binds to that player's service to check whether
	 * it is playing.
	 */
	private BroadcastReceiver _audioIntentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LogHelper.d(TAG, "intent.getAction():" + intent.getAction());
			
			Bundle b = intent.getExtras();
			if (b != null) {
				Set<String> set = b.keySet();
				for (Iterator iterator = set.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					LogHelper.d(TAG, "The keyset is :" + obj.toString());
				}
			}
			
					
			if(intent.getAction().equals("com.brivovex.mobile.android.gameday.audio.audioservicecommand")) {
				String cmd = intent.getStringExtra("command");
				if ("stop".equals(cmd) ) {
					LogHelper.d(TAG, "Stopping the service from the AudioIntentReceiver");
					stopAndReleasePlayer();
				} 
			} else if(intent.getAction().equals("com.android.music.musicservicecommand")) {
				String cmd = intent.getStringExtra("command");
				String calledId = intent.getStringExtra("caller");
				LogHelper.d(TAG, "Received an Broadcast event default music with command " + cmd + " and calledId:" +calledId );
				// The caller value matches the one stopOtherMediaPlayer sends, so this service's
				// own pause broadcast does not stop its own playback.
				if(calledId != null && calledId.equals("mlbatbat")) {
					LogHelper.d(TAG, "This intent is send by our own media player..ignore....");
				} else {
					if ("stop".equals(cmd) || "pause".equals(cmd)) {
						LogHelper.d(TAG, "Stopping the service from the AudioIntentReceiver");
						stopAndReleasePlayer();
					} 
				}
			}  else if(intent.getAction().equals("com.android.music.playstatechanged")) {
				stopDefaultAudioWhenOtherAudioPlays();

			}   else if(intent.getAction().equals("com.htc.music.playstatechanged")) {
				stopHTCAudioWhenOtherAudioPlays();

			} 
				
		}
	};
	
	/**
	 * Broadcasts the code without updating the ongoing notification, then posts the alert and
	 * toast built from the code's text.
	 */
	private void notifyAlertChange(int statusCode) {
		notifyChange(statusCode, false);
		showAlertNotification(getStatusTextByCode(statusCode));
		
	}
	@Override
	public boolean isRetrying() {
		return _mediaState == MediaState.STATE_RETRYING;
	}
	
	@Override
	public boolean isBuffering() {
		return _mediaState == MediaState.STATE_BUFFERING;
	}
	
	/**
	 * Stores the code, keeps "<feed> : <text>" for getLatestEventInfoText (this text has no
	 * station part) and broadcasts the code as the "status" int extra.
	 */
	private void notifyChange(int event, boolean updateNotification) {
		_statusCode = event;
		Intent intent = new Intent("com.brivovex.mobile.android.gameday.audio.audioservicestatus");
		String statusText = getStatusTextByCode(event);
		// Codes with no text (ON_BUFFERING, ON_PAUSE, ON_INITIALIZE_COMPLETE, ON_INITIALIZE_TIMEOUT)
		// keep the previous latest event text. For example, ON_RETRY_CONNECTING_FEED sets it to
		// "<feed> : Reconnecting", and a following ON_BUFFERING leaves that text in place.
		if(statusText != null && !statusText.equals("")) {
			_latestEventInfoText = _audioText + " : " + statusText;
		}
		if(updateNotification) {
			updateEventInfo(statusText);
		}
		intent.putExtra("status", event);
		sendBroadcast(intent);
	}
	
	// maps a broadcast status code to its display text
	private String getStatusTextByCode(int statusCode) {
		switch (statusCode) {
			case StatusBean.ON_ERROR:
				return "Unable to connect";
			case StatusBean.ON_COMPLETION:
				return "Audio no longer available";
			case StatusBean.ON_PREPARED:
				return "Playing";
			case StatusBean.ON_INITIALIZE:
				return "Initializing player";
			case StatusBean.ON_NETWORK_ERROR:
				return "Network Error";
			case StatusBean.ON_NETWORK_CONNECTION_CHECK:
				return "Checking network";
			case StatusBean.ON_RETRY_CONNECTING_FEED:
				return "Reconnecting";
			case StatusBean.ON_LOW_MEMORY:
				return "Low Memory";
			// Codes not listed here map to an empty string, which notifyChange treats as having no
			// text.
			default:
				return "";
		}
	}
	
	@Override
	public int getStatusCode() {
		return _statusCode;
	}
	
	@Override
	public String getLatestEventInfoText() {
		return _latestEventInfoText;
	}

	/**
	 * Levels below 4 get the listener that only stops the service when a call rings.
	 */
	private boolean supportTelephonyCallback() {
		LogHelper.i(TAG, "ANDROID_SDK_VERSION:" +  ANDROID_SDK_VERSION);
		return ANDROID_SDK_VERSION >= 4.0f;
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED. A null manager, as after onDestroy,
	 * counts as no network.
	 */
	private boolean isNetworkConnected() {
		LogHelper.d(TAG, "checking for network connectivity");
		if (_connectivity == null) {
			return false;
		}
		// check and validate connection
		NetworkInfo[] networkInfos = _connectivity.getAllNetworkInfo();
		if (networkInfos != null)
			for (int i = 0; i < networkInfos.length; i++) {
				NetworkInfo.State networkState = networkInfos[i].getState();
				if (networkState == NetworkInfo.State.CONNECTED) {
					LogHelper.d(TAG, "got network connectivity");
					return true;
				}
			}
		return false;
	}
	
	/**
	 * Binding with flags 0 does not create the service, so the check runs only if that player's
	 * service already exists. The connection unbinds itself after one check.
	 */
	private void stopDefaultAudioWhenOtherAudioPlays() {
		bindService(new  Intent().setClassName("com.android.music", "com.android.music.MediaPlaybackService"), new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName comp) {}
			
			@Override
			public void onServiceConnected(ComponentName comp, IBinder binder) {
				IMediaPlaybackService s =  IMediaPlaybackService.Stub.asInterface(binder);
				try {
					if(s.isPlaying()) {
						stopAndReleasePlayer();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				LogHelper.d(TAG, "going to unbind android music service");
				unbindService(this);
			}
		}, 0);
	}
	
	/**
	 * Works like stopDefaultAudioWhenOtherAudioPlays, using the other music package's playback
	 * service interface.
	 */
	private void stopHTCAudioWhenOtherAudioPlays() {
		bindService(new  Intent().setClassName("com.htc.music", "com.htc.music.MediaPlaybackService"), new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName comp) {}
			
			@Override
			public void onServiceConnected(ComponentName comp, IBinder binder) {
				com.htc.music.IMediaPlaybackService s =  com.htc.music.IMediaPlaybackService.Stub.asInterface(binder);
				try {
					if(s.isPlaying()) {
						stopAndReleasePlayer();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				LogHelper.d(TAG, "going to unbind HTC music service");
				unbindService(this);
			}
		}, 0);
	}
	
	/**
	 * Stores the listener in the field and also returns it. On the older path, a ringing call
	 * calls stopSelf, and onDestroy tears everything down. On the newer path, off-hook and ringing
	 * pause playback, and idle resumes it.
	 */
	private PhoneStateListener getPhoneStateListener() {
		if (!supportTelephonyCallback()) {
			_phoneStateListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					LogHelper.i(TAG, "DO nothing");
					switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						LogHelper.i(TAG, "call ringing, stop player");
						stopSelf();
						break;

					}
				}
			};
		} else {
			_phoneStateListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						LogHelper.d(TAG, "call status CALL_STATE_IDLE");
						LogHelper.d(TAG, "Media State is :" + String.valueOf(_mediaState));
						// Example: ringing pauses and sets STATE_PAUSED; answering gives off-hook,
						// where pauseAudio does nothing because the player is not playing; hanging
						// up gives idle, which broadcasts ON_PREPARED and restarts playback.
						if (_mediaState == MediaState.STATE_PAUSED) {
							notifyChange(StatusBean.ON_PREPARED, false);
							try {
								restartAudio();
							} catch (Exception e) {
								LogHelper.d(TAG, "Error while restarting audio after pause");
								notifyAlertChange(StatusBean.ON_ERROR);
								stopPlayerAndCleanup();
							}
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						if(state == TelephonyManager.CALL_STATE_RINGING) {
							LogHelper.d(TAG, "CALL_STATE_RINGING...pause audio");
						} else {
							LogHelper.d(TAG, "call status CALL_STATE_OFFHOOK");
						}
						
						// ON_PAUSE is broadcast before pausing. Pause failures are ignored, so the
						// call goes on without playback being stopped.
						try {
							notifyChange(StatusBean.ON_PAUSE, false);
							pauseAudio();
						} catch (Exception e) {
						}
						break;

					}
				}
			};
		}
		return _phoneStateListener;
	}
}
