/*
 * Plays a live video stream of the currently selected game through a pluggable media plugin and an
 * on-screen VideoView. onCreate builds the layout, works out which home, away, national or
 * multifeed video feeds exist, pauses background data fetching, registers a network-change
 * receiver and creates the plugin chosen by configuration. If the intent carries "hi_url", that
 * string and the configured bitrates go to the plugin, which later reports a "localuri" event.
 * That URI is posted to the main-thread handler and set on the VideoView, whose prepared listener
 * hides the progress bar and starts playback. Tapping the video toggles a popup controller that
 * hides itself after three seconds and whose buttons relaunch TvMediaActivity with another feed or
 * open a multifeed list. onPause tears everything down and calls finish().
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.MultiFeedListAdapter;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.mediaplugin.MediaPlugin;
import com.brivovex.mobile.android.gameday.mediaplugin.MediaPluginCallback;
import com.brivovex.mobile.android.gameday.mediaplugin.NDKMediaPlugin;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.StreamingConfiguration;
import com.meltavex.android.mediaplayer.MediaPluginImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds both the player state and the feed descriptions that the controller popup reads when it is
 * first built.
 */
public class LiveVideoActivity extends Activity {
	private static final String TAG = "LiveVideoActivity";
	private static final String BITRATES = "[800000,500000,300000,128000]";
	private int mContextId;
	private VideoView mVideoView;
	private PopupWindow mPopupWindow;
	/**
	 * Created lazily the first time the feed list is opened and reused afterwards; onPause
	 * dismisses it if it exists.
	 */
	private PopupWindow mMultifeedPopupWindow = null;
    /**
     * Message code for the delayed auto-hide of the controller popup; showVideoControls cancels
     * any pending one before queueing a new one, so only the latest show counts.
     */
    private static final int FADE_OUT = 1;
    /**
     * Built during field initialisation, so it runs on the thread that constructs the activity.
     */
    private VideoControllerHandler mVideoControllerHandler = new VideoControllerHandler();
    private ImageButton mStop;
    ListView mFeedList;
    MultiFeedListAdapter mMultifeedListAdapter;
    ProgressBar _progressBar;
    TextView _loadmessage;
    /**
     * Station names shown as button text; each stays null when its feed is absent.
     */
    String _awayChannel;
    String _homeChannel;
    String _nationalChannel;
    /**
     * Playable multifeed entries loaded by getFeedList; set to null when the JSON lookup throws.
     */
    JSONArray mData;
    EZJSONObject _homeVideoFeed;
    EZJSONObject _awayVideoFeed;
    EZJSONObject _nationalVideoFeed;
    /**
     * Created in onCreate, so posted runnables run on the main thread; this lets the plugin
     * callback and the progress bar helpers touch views.
     */
    Handler _handler;
    MediaPlugin _mediaplugin = null;
	String _playbackScenario;
	/**
	 * Written by the plugin callback and read later by playVideoRunnable.
	 */
	String _localuri;
	Activity _activity;
	ConnectivityReceiver _conReceiver;
	/**
	 * Taken from the "feed" extra and compared with "HOME", "AWAY" and "NATIONAL" to disable the
	 * button of the feed already playing.
	 */
	String mSelectedVideoFeed;
	/**
	 * Resource names in "package:drawable/name" form, resolved by _teamLogoGetter; the home path
	 * is null in the multifeed flow, so no home logo is drawn there.
	 */
	String mAwayImagePath;
	String mHomeImagePath;
	private long bufferCheckTime = 2;
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	TextView mStatusText;
	private ServiceConnection conn;
	String _singleBitRate = "";
	/**
	 * True only when the selected video node is named vfeedmulti; it decides whether the feeds
	 * button is visible.
	 */
	boolean _multifeed;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        _multifeed = false;
		_activity = this;
		// Read before setupUI because setupUI passes it to GameFlags to look up the home, away and
		// national feeds.
		_playbackScenario = ((GamedayApplication)getApplication()).getMLBTVPlaybackScenario();
        setupUI();
        _handler = new Handler();
        // Background data fetching and the widget stay paused while video plays; onPause reverses
        // both.
        DataFetcher.paused = true;
        ((GamedayApplication)getApplication()).pauseWidget();
        //get the network receiver going
		_conReceiver = new ConnectivityReceiver();
		try
		{
			// Registered on the application context, so onPause must unregister on that same
			// context; a registration failure is only logged.
			this.getApplicationContext().registerReceiver(_conReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception e)
		{
			LogHelper.e(TAG, "Unable to register receiver", e);
		}
		// "java" selects MediaPluginImpl; any other value, null included, selects NDKMediaPlugin.
		String plugintype = StreamingConfiguration.getPluginType(_activity);
		//get a mediaplugin
        _mediaplugin = setMediaPlugin(plugintype);

		//initialize it
		_mediaplugin.initialize();
     	//set the callback
		_mediaplugin.setOnSwitchCallback(_mediaplugincallback);
     	// These lookups work only because setupUI has already set the content view.
     	_progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
     	_loadmessage = (TextView)this.findViewById(R.id.mlbtvloadmessage);

        //set loading message
        _loadmessage.setText(R.string.mlbtvSuccessBlurb);
        //Lets play stream
        if (this.getIntent() != null)
        {
           	LogHelper.d(TAG, "has Intent");

        	// Playback starts only when "hi_url" is present; without it the loading message stays
        	// and nothing plays.
        	if (this.getIntent().hasExtra("hi_url"))
        	{
	        	String mediares = this.getIntent().getStringExtra("hi_url");
	        	//stop audio
	    		Intent i = new Intent("com.brivovex.mobile.android.gameday.audio.audioservicecommand");
	    		// Sends the audio service a stop command before video starts.
	    		i.putExtra("command", "stop");
	    		_activity.sendBroadcast(i);
	        	//play video
	        	playVideo(mediares);
        	}
        }

        LogHelper.d(TAG, "onCreate: something");
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    
   
    /**  
     * Creates the media plugin for the given plugin type
     */ 
    public MediaPlugin setMediaPlugin(String plugintype)
    {
    	LogHelper.d(TAG, "Setting media plugin......." + plugintype);
    	MediaPlugin mediaplugin;

    	// For example, a configured type of "java" yields MediaPluginImpl, while "native" or null
    	// falls through to NDKMediaPlugin.
    	if ("java".equals(plugintype))
    	{
    		mediaplugin = new MediaPluginImpl();
    	}
    	else
    	{
    		mediaplugin = new NDKMediaPlugin();
    	}
     	return mediaplugin;
    }
    
   
    //initialize video
    private boolean playVideo(String mediares)
    {
    	boolean result = true;
    	// If the configuration returns no bitrates, "300000" is added so the plugin always
    	// receives at least one rate.
    	ArrayList rates = StreamingConfiguration.getBitRates(_activity);
    	if(rates.size() < 1){
    		rates.add("300000");
    	}

    	LogHelper.d(TAG, "Bitrates passed to plugin......" + rates.toString());
    	try
        {
    		 //base 64 string
    		 LogHelper.d(TAG, mediares);
        	
             //visibility
    		 _loadmessage.setVisibility(View.VISIBLE);
    		 _progressBar.bringToFront();
    		 _progressBar.setVisibility(View.VISIBLE);
      		 //set up hash for video plugin
        	 HashMap videoparams = new HashMap();
        	 // The stream string and the bitrate list reach the plugin under these two keys.
        	 videoparams.put("base64videostring", mediares);
        	 videoparams.put("supportedbitrates", rates);

        	 //tell video plugin to play video
        	 LogHelper.d(TAG, "Play video....");
           	 // The playable local URI is not returned here; it arrives later through the
           	 // "localuri" event of _mediaplugincallback.
           	 _mediaplugin.playVideo(videoparams);
        }
        catch(Exception e)
        {
        	LogHelper.e(TAG,"trouble playing video..." + e);
        	// false only when an exception was thrown; onCreate ignores the result.
        	result = false;
        }
    	return result;
    }
    
    // Start the video view on the local uri provided by the plugin
    private boolean startVideoView(String uripath)
    {
    	boolean result = true;

    	try
        {
    		_loadmessage.setVisibility(View.GONE);
    		// Any current playback is stopped before the view is pointed at a new URI, so a second
    		// "localuri" event replaces the stream.
    		if(mVideoView.isPlaying()){
    			mVideoView.stopPlayback();
    		}
    		// Setting the URI makes the VideoView prepare the stream; playback itself starts in
    		// _videoViewPreparedListener.
    		mVideoView.setVideoURI(Uri.parse(uripath)); 
    	    LogHelper.d(TAG, "local url: " + uripath);
    	 	
        }
        catch(Exception e)
        {
        	LogHelper.e(TAG,"cant play" + e);
        	result = false;
        }
    	return result;
    }
    
    //kill video
    private boolean stopVideo()
    {
    	boolean result = true;
    	LogHelper.d(TAG, "Stop video....");
    	try {
    		// The view is stopped before the plugin; if the view throws, the plugin stop is
    		// skipped and the method returns false.
    		mVideoView.stopPlayback();
    		_mediaplugin.stopVideo();
    	}
        catch(Exception e)
        {
        	LogHelper.e(TAG,"Problem stopping video..." + e);
        	result = false;
        }
    	return result;
    }

    //kill video on pause
    @Override
    protected void onPause() {
    	super.onPause();
    	LogHelper.d(TAG, "onPause.........");
    	try
    	{
    		// Stop comes before cleanup so the plugin is no longer playing when it is cleaned up.
    		stopVideo();
    		if(_mediaplugin != null){
    			_mediaplugin.cleanup();
    		}
    		this.getApplicationContext().unregisterReceiver(_conReceiver);
    	}
		catch (Exception e)
		{
			LogHelper.e(TAG, "Unable to unregister receiver", e);
		}
		hideVideoControls();

		if (mMultifeedPopupWindow != null)
			mMultifeedPopupWindow.dismiss();

		//widget 
		((GamedayApplication)getApplication()).resumeWidget();
		
	    DataFetcher.paused = false;
	    
	    // Pausing always ends the activity, so the registration made in onCreate is undone exactly
	    // once per instance.
	    finish();

    }
    
    /**
     * Sets visibility directly, so it must run on the main thread, unlike showProgressBar, which
     * posts.
     */
    private void showLoadingInCurrentThread()
    {
        LogHelper.d(TAG, "should be showing progress bar");
        _progressBar.setVisibility(View.VISIBLE);
    }
    
    private void hideLoadingInCurrentThread() 
    {
        LogHelper.d(TAG, "should be hiding progress bar");
        _progressBar.setVisibility(View.INVISIBLE);
    }
 
	//Callback from Plugin
	MediaPluginCallback _mediaplugincallback = new MediaPluginCallback () {
		@Override 
		public void onMediaPluginCallback(MediaPlugin mediaplugin, HashMap callbackObject)
		{
			try
			{
				// The plugin identifies each event by its "eventtype" entry; only "localuri"
				// changes state, and the switch events are only logged.
				String eventId = (String) callbackObject.get("eventtype");
			    LogHelper.d(TAG, "received callback: " + eventId);
				//switch down event was received
				if ("switchdown".equals(eventId))
					{
					    LogHelper.d(TAG, "Switchdown..." + eventId);
				 	}
				//switch up event was received
				else if ("switchup".equals(eventId))
					{
					    LogHelper.d(TAG, "Could switchup..." + eventId);
					}
				//if uri was returned
				else if ("localuri".equals(eventId))
				{
					LogHelper.d(TAG, "Received uri..." + eventId);	
					// The URI is read from the same map under "localuri".
					String localuri =  (String) callbackObject.get("localuri");
					String reason =  (String) callbackObject.get("reason");
					_localuri = localuri;
					LogHelper.d(TAG, "callback uri: " + localuri);
					_localuri = localuri;
					
					// Posting moves the VideoView work onto the main thread's queue.
					_handler.post(playVideoRunnable);
				}
				else 
				{
				    LogHelper.d(TAG, "something else..." + eventId);	
				}
			}
			catch (Exception e)
			{
				LogHelper.e(TAG, "Problem with callback event:  " + e);
				// The application context lets the toast be shown through _activity.
				Toast.makeText(_activity.getApplicationContext(), "Problem with callback event", Toast.LENGTH_SHORT).show();
			}
		}
	};

	//When video is loaded, start playback
	MediaPlayer.OnPreparedListener _videoViewPreparedListener =  new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			LogHelper.d(TAG, "Inside prepared listener....");
        	//hide loading state
			hideProgressBar();
        	//start playing
           	mVideoView.start();
           	//give focus
               mVideoView.requestFocus();
		}
    };
    
	//thread to call to play video
    private Runnable playVideoRunnable = new Runnable() {
    	public void run()
    	{	
	    	  // Reads _localuri when it runs, not when it was posted; if two URIs arrive before it
	    	  // runs, both runs use the later one.
	    	  startVideoView(_localuri);
	    }
    };
    
    private Runnable _showProgressBarRunnable = new Runnable() {

        @Override
        public void run() {
        	// Brought to the front so the bar is drawn above the video surface.
        	_progressBar.bringToFront();
            _progressBar.setVisibility(View.VISIBLE);
        }

    };
    
    private Runnable _hideProgressBarRunnable = new Runnable() {

        @Override
        public void run() {
            _progressBar.setVisibility(View.INVISIBLE);
        }

    };
     
    // method helpers to show and hide the loading progress bar
    public void showProgressBar() {
        // Safe to call from any thread because the work goes through _handler.
        _handler.post(_showProgressBarRunnable);
    }
     
    public void hideProgressBar() {
        _handler.post(_hideProgressBarRunnable);
    }
    
	private void setupUI()
    {	
		
		// Every feed starts as null so a feed not found stays null; setButtonImage uses null to
		// hide or repurpose buttons.
		_nationalChannel = null;
		_awayChannel = null;
		_homeChannel = null;
		_nationalVideoFeed = null;
		_awayVideoFeed = null;
		_homeVideoFeed = null;
	
		setContentView(R.layout.livevideoplayer);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		
        mVideoView.setOnPreparedListener(_videoViewPreparedListener);

    	EZJSONObject selectedGame;
    	try {
			selectedGame = getSelectedGame();
	        EZJSONObject selectedVideoNode = getSelectedVideoNode();
	        LogHelper.d(TAG, "The selected video node is " + selectedVideoNode);

	        GameFlags _gameFlags = new GameFlags(selectedGame);

	        // A node named vfeedmulti, in any case, sets only the home feed, so the away button is
	        // later hidden and the home button shows the station without a logo.
	        if (selectedVideoNode.optString("__name__").equalsIgnoreCase("vfeedmulti"))
	        {
				LogHelper.d(TAG, "POst season video flow");
				_multifeed = true;
				_homeVideoFeed = selectedVideoNode;
                if(_homeVideoFeed != null){
                    _homeChannel = _homeVideoFeed.optString("station");
                    mHomeImagePath = null;
                }
	        }
	        else
	        {
                //get home
                _homeVideoFeed = _gameFlags.getVideoBasedOnPrespective("HOME",_playbackScenario);

                if(_homeVideoFeed != null){
                    _homeChannel = _homeVideoFeed.optString("station");
                }
                //get away
                _awayVideoFeed = _gameFlags.getVideoBasedOnPrespective("AWAY",_playbackScenario);

                if(_awayVideoFeed != null){
                    _awayChannel = _awayVideoFeed.optString("station");
                }

                // National is looked up only when neither home nor away is available.
                if(_homeVideoFeed == null && _awayVideoFeed == null){
                    //Find national
                    _nationalVideoFeed = _gameFlags.getVideoBasedOnPrespective("NATIONAL",_playbackScenario);
                    if(_nationalVideoFeed != null){
                        _nationalChannel = _nationalVideoFeed.optString("station");
                    }
                }
                // For an away abbreviation "XY" the name becomes "logo_w_xy" and the path
                // "com.brivovex.mobile.android.gameday:drawable/logo_w_xy".
                String awayfileName = "logo_w_" + selectedGame.optString("away_name_abbrev").toLowerCase();
                mAwayImagePath = "com.brivovex.mobile.android.gameday:drawable/"+awayfileName;

                String homefileName = "logo_w_" + selectedGame.optString("home_name_abbrev").toLowerCase();
                mHomeImagePath = "com.brivovex.mobile.android.gameday:drawable/"+homefileName;
	        }
		} catch (Exception e) {
	        // Any failure is only logged; feeds found before the exception are kept and the rest
	        // stay null.
	        LogHelper.e(TAG, "Error while setting up IU:", e);
		}

        //get the selected feed type
        mSelectedVideoFeed = this.getIntent().getStringExtra("feed");
        
        //touch listener
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				LogHelper.d(TAG, "inside onTouch");

					// Only ACTION_DOWN toggles, and returning true consumes every event, so one
					// tap toggles exactly once.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						toggleVideoControls();
					}

					return true;
			}
			
		});
    }
    
	/**
	 * Getting keypress
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) 
	{
		//get the key pressed
		LogHelper.d("TAG", "click of key down..." + event);
		boolean result = false;
		// Back finishes the activity; every other key returns false without calling super.
		if (keycode == KeyEvent.KEYCODE_BACK) 
		{
			 LogHelper.d(TAG, "onKeyDown");
			 finish();
		     result = true;
		}
		return result;
    }	
	

	/**
     * Create the mediacontroller
     */
    private void makeControllerView()
    {
    	LogHelper.d(TAG,"Inside mlb controller.......");
        LayoutInflater inflater = getLayoutInflater();

		View v = inflater.inflate(R.layout.mlb_media_controller, (ViewGroup) this.findViewById(R.id.mlbcontrollerparentlayoutid));
		setButtonImage(v);
		// The controller popup is full width with its height wrapped to the content.
		mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		//Lets you dismiss by touching outside, similar to back key
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * pop up the media controller
     */
    private void showVideoControls()
    {
        // The controller is built lazily on first show and then reused.
        if (mPopupWindow == null)
        {
        	makeControllerView();
        }
        //do location
        int [] anchorpos = new int[2];
        mVideoView.getLocationOnScreen(anchorpos);
        int x = 0;
        // The vertical offset is the view's on-screen top plus its height minus the popup's
        // reported height, applied with top gravity.
        int y = anchorpos[1] + mVideoView.getHeight() - mPopupWindow.getHeight();
        //show it
        if (mPopupWindow != null)
        	mPopupWindow.showAtLocation(mVideoView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, x, y);

        //fade out 
        int timeout = 3000;
        // The timeout is fixed at 3000 ms, so the check is always true; removing earlier FADE_OUT
        // messages restarts the three-second countdown on every show.
        Message msg = mVideoControllerHandler.obtainMessage(FADE_OUT);
        if (timeout != 0)
        {
            mVideoControllerHandler.removeMessages(FADE_OUT);
            mVideoControllerHandler.sendMessageDelayed(msg, timeout);
        }
    }
    
    /**
     * hides the controls
     */
    private void hideVideoControls()
    {
    	if (mPopupWindow != null && mPopupWindow.isShowing())
		{	
    		mPopupWindow.dismiss();
		}
    }
    
    /**
     * toggles the controls
     */
    private void toggleVideoControls()
    {
    	LogHelper.d(TAG, "toggle");
    	
    	// With no popup built yet, the controls are always shown.
    	if (mPopupWindow != null)
    	{
    		if (mPopupWindow.isShowing())
    			hideVideoControls();
    		else 
    			showVideoControls();
    	}
    	else
    	{
    		showVideoControls();
    	}	
    }
    
    
    private EZJSONObject getSelectedGame() throws Exception {
    	EZJSONObject selectedGame;
    	// The selected game comes from the application object; a failure is declared as Exception
    	// and caught in setupUI.
    	selectedGame = ((GamedayApplication) getApplicationContext()).getSelectedGame();
    	return selectedGame;
    }

    private EZJSONObject getSelectedVideoNode() throws Exception {
    	EZJSONObject selectedVideoNode;
    	selectedVideoNode = ((GamedayApplication) getApplicationContext()).getSelectedVideoNode();
    	return selectedVideoNode;
    }

    /**
     * Sets the images on the buttons and the visibility of Multifeed icon
     */
    private void setButtonImage(View v)
    {
      	Button awayButton = (Button)v.findViewById(R.id.away);
		Button homeButton = (Button)v.findViewById(R.id.home);
		
		Button feedsButton = (Button)v.findViewById(R.id.btnfeedsview);
		// The "up" drawable goes on the right side of the feeds button.
		String path = "com.brivovex.mobile.android.gameday:drawable/up";
		Drawable arrDrawable = _teamLogoGetter.getDrawable(path);
		feedsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrDrawable, null);

		// The feeds button is shown only in the multifeed flow.
		if (_multifeed)
		    feedsButton.setVisibility(View.VISIBLE);
		else
		    feedsButton.setVisibility(View.GONE);
			
		// check for the right media and modify buttons
		
		//if away exists
		if (_awayVideoFeed != null)
		{
			// An away feed gets its team logo, plus its station as text when one exists.
			Drawable drawableAway = _teamLogoGetter.getDrawable(mAwayImagePath);
        	awayButton.setCompoundDrawablesWithIntrinsicBounds(drawableAway,null, null, null);
        	if(_awayChannel != null){
        		awayButton.setText(_awayChannel);
        	}
        	awayButton.setCompoundDrawablePadding(0);
		}
		else
		{		
			// The away button is GONE and frees its space, while a missing home button below is
			// only INVISIBLE and keeps its space.
			awayButton.setVisibility(View.GONE);
		}

		//if home exists
		if (_homeVideoFeed != null)
		{	
			//get image
			if (mHomeImagePath != null)
			{
				Drawable d = _teamLogoGetter.getDrawable(mHomeImagePath);
				homeButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			}
			if(_homeChannel != null){
				homeButton.setText(_homeChannel);
			}
			homeButton.setCompoundDrawablePadding(0);
		}
		else
		{
    		homeButton.setVisibility(View.INVISIBLE);
		}
		//if both are null and national is not null
		if ((_awayVideoFeed == null) && (_homeVideoFeed == null) && (_nationalVideoFeed != null))
		{
			homeButton.setVisibility(View.VISIBLE);
    		if(_nationalChannel != null){
    			homeButton.setText(_nationalChannel);
    		}
		}
		

		//if one of the menu items equal to the one on screen then disable it and change the background
		if ((mSelectedVideoFeed.equals("NATIONAL") && (_nationalVideoFeed != null)) || 
		    (mSelectedVideoFeed.equals("HOME") && (_homeVideoFeed != null)))
		{
			homeButton.setFocusable(false);
			homeButton.setEnabled(false);
			homeButton.setBackgroundResource(R.drawable.mediacontrollerbutton);

		}
		else if (mSelectedVideoFeed.equals("AWAY") && (_awayVideoFeed != null))
		{
			awayButton.setEnabled(false);
			awayButton.setFocusable(false);
			awayButton.setBackgroundResource(R.drawable.mediacontrollerbutton);

		}
		    
		
      	//set buttons 
		mStop = (ImageButton)v.findViewById(R.id.stop);
		// Finishing triggers onPause, which stops the video and the plugin.
		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//stop
				finish();
			}
		});
		
		v.findViewById(R.id.away).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Each switch stops playback, relaunches TvMediaActivity with the chosen feed and
                // "multifeedresult" set, then finishes this activity.
                stopVideo();
				//intent
				Intent i = new Intent(_activity, TvMediaActivity.class);
                i.putExtra("multifeedresult", true);
                i.putExtra("feed", "AWAY");
				startActivity(i);
				//kill self                
				finish();
				
			}
		});
		
		v.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                stopVideo();
				//intent
				Intent i = new Intent(_activity, TvMediaActivity.class);
		        i.putExtra("multifeedresult", true);
		        i.putExtra("feed", "HOME");
                startActivity(i);
				//kill self
				finish();
			}
		});

		// Opens the multifeed list popup in place of the controller.
		feedsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setupMultifeedListView(view);
			}
		});
    }
 
    //feed menu listview
    private void setupMultifeedListView(View view)
    {
		// The controller is hidden so only one popup is showing at a time.
		hideVideoControls();
		
	    if (mMultifeedPopupWindow == null)
	    {
	    	makeMultifeedControllerView();
	    }
	    
        int [] anchorpos = new int[2];
        mVideoView.getLocationOnScreen(anchorpos);
        int y = anchorpos[1] + mVideoView.getHeight() - mMultifeedPopupWindow.getHeight();
        // The list popup is placed at offset 0,0 with top, centre gravity, and its data is
        // reloaded on every open.
        if (mMultifeedPopupWindow != null)
        	mMultifeedPopupWindow.showAtLocation(mVideoView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        //launch data
        getFeedList();
    }

    //setup ListView popup menu
   private void makeMultifeedControllerView()
    {
    	LogHelper.d(TAG,"Inside mlb MultifeedControllerView.......");
        LayoutInflater inflater = getLayoutInflater();

		View v = inflater.inflate(R.layout.mlb_multifeed_media_controller, (ViewGroup) this.findViewById(R.id.mlbmultifeedparentlayoutid));		
		mFeedList = (ListView)v.findViewById(R.id.multifeedlistcontrollerview);
		mStatusText = (TextView) v.findViewById(R.id.text_status);
  
		//intent for on click to call
    	Intent i = new Intent(this, TvMediaActivity.class);
		// The adapter receives the main-thread handler and an Intent targeting TvMediaActivity.
		mMultifeedListAdapter = new MultiFeedListAdapter(this, _activity, _handler, i, false);
		mFeedList.setAdapter(mMultifeedListAdapter);

   		// The height is half the video view's height at the moment the popup is first created.
   		mMultifeedPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT, mVideoView.getHeight()/2, true);
		mMultifeedPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mMultifeedPopupWindow.setFocusable(true);
		mMultifeedPopupWindow.setOutsideTouchable(true);

		//Lets you dismiss by touching outside, similar to back key
		mMultifeedPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		// This second animation style replaces the dialog animation set above.
		mMultifeedPopupWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
    }
   
    private void getFeedList()
    {			
		EZJSONObject selectedGame;
		String videoPlaybackScenario;
		
    	try {
			selectedGame = ((GamedayApplication)_activity.getApplicationContext()).getSelectedGame();
			videoPlaybackScenario = ((GamedayApplication)_activity.getApplication()).getMLBTVPlaybackScenario();
			GameFlags gameFlags = new GameFlags(selectedGame);
			// The playable feeds are recomputed from the selected game and the playback scenario
			// each time the list opens.
			mData = gameFlags.getPlayableMultifeedVideoArray(videoPlaybackScenario);
		} catch (JSONException e) {
	        LogHelper.e(TAG, "Error while fetching playable multi feed:", e);
	        mData = null;
		}

		// check for nulls
		if (mData == null || mData.length() == 0)
		{
			// On null or empty data the status text is shown and the adapter keeps whatever data
			// it had before.
			mStatusText.setVisibility(View.VISIBLE);
		}
		else
		{
			// we are ok
			mStatusText.setVisibility(View.GONE);
			mMultifeedListAdapter.setData(mData);
		}
    }
    
    private Html.ImageGetter _teamLogoGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
        	LogHelper.d("_teamLogoGetter","source="+source);
        	// The source is a full "package:drawable/name" string, so no type or package is
        	// passed; an unknown name gives id 0, and getDrawable then throws
        	// Resources.NotFoundException to the caller.
        	Drawable d = _activity.getResources().getDrawable(_activity.getResources().getIdentifier(source, null, null));
        	// Bounds are set to the drawable's intrinsic size, as the ImageGetter contract
        	// expects.
        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };
    
    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search UI from opening over the video.
        return false;
    }

	private class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogHelper.d(TAG, "Received network change event");
			// Each connectivity change is forwarded to the plugin; the receiver is registered only
			// between onCreate and onPause.
			_mediaplugin.receivedNetworkStateChange();
		}
	}
	
    class VideoControllerHandler extends Handler
    {

        @Override 
        public void handleMessage(Message msg) {
            // FADE_OUT is the only message handled; any other code is ignored.
            switch (msg.what) {
                case FADE_OUT:
                    hideVideoControls();
                    break;
            }
        }
    }

}
