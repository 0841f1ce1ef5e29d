/*
 * Shows either a list of featured video highlights or, once a team is picked in the spinner, that
 * team's video search results, and opens the player for a tapped item. Requests go through
 * DataFetcher with dataOnResponse as the callback. It posts both results and failures to _handler,
 * so successRunnable and failureRunnable update views on the main thread. _isMLB chooses which
 * adapter is shown and which JSON layout the click and success handlers read. _paused is cleared
 * in onResume and set in onPause and before playback, and it gates the highlight refresh runnable.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.TeamListAdapter;
import com.brivovex.mobile.android.gameday.adapters.VideoListAdapter;
import com.brivovex.mobile.android.gameday.adapters.VideoSearchListAdapter;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.models.TeamModel;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorialVideoActivity extends BaseIndexActivity {

	Context _ctx;
	String _query;
	LayoutInflater _mInflater;
	/**
	 * Parallel arrays loaded from resources: index i in each one describes the same team.
	 */
	String[] _teams, _teamIds, _teamCodes, _clubIds, _teamShortnames;
	EZJSONObject _currGame;
	TeamListAdapter _teamListAdapter;
	VideoListAdapter _videoListAdapter;
	VideoSearchListAdapter _videoSearchListAdapter;
	Spinner _teamSpinner;
	ListView _videoList;
	ImageButton _searchButton;
	ViewGroup _videoLayout;
	Handler _handler;
	ProgressBar _progressBar;
	/**
	 * _data is the latest response and _oldData the one before it; both are replaced only inside
	 * the runnable that success posts to the main thread.
	 */
	EZJSONObject _data = null;
	EZJSONObject _oldData = null;
	AlertDialog _dialog;
	/**
	 * _lastRequest is overwritten by each new fetch and cancelled on a team change and in
	 * onDestroy.
	 */
	Future _lastRequest, _refreshRequest;
	/**
	 * Written by the failure callback before failureRunnable is posted, and read by that runnable.
	 */
	Exception _lastException;
	
	/**
	 * Starts true, so the refresh runnable does nothing until onResume clears it.
	 */
	boolean _paused = true;
	/**
	 * True while the highlights list is shown, false while a team search is shown.
	 */
	boolean _isMLB;
	
	static String TAG = "EditorialVideoActivity";
	
	

	/*** Reloads the featured highlights unless updates are paused ***/
	private Runnable _refreshData = new Runnable() {
		@Override
		public void run() {
			LogHelper.d(TAG, "inside refreshData ..going to refresh screen");
			// When paused, as after onPause or once playback starts, no request is made and the
			// list keeps its current data.
			if (!_paused) {
				LogHelper.d(TAG, "inside refreshData ..going to load from url");

				// The progress bar goes through _handler because this runnable is run by the
				// scheduler from the team and menu handlers.
				showLoadingInUIThread();
				Map param = new HashMap();
				// Unlike the initial load and the reload button, this refresh passes false as the
				// fifth argument.
				_lastRequest = DataFetcher.fetchData(DataSourceManager.EditorialVideoHighlights, param, dataOnResponse, true, false, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
			}
		}
	};
	
	
	/**
	 * Posts to _handler, which was created on the main thread in onCreate, so the progress bar
	 * changes on that thread whichever thread calls this.
	 */
	private void showLoadingInUIThread(){
		_handler.post(showLoadingRunnable);
	}
	
	/**
	 * Touches the view directly, so callers must already be on the main thread, as onPause and the
	 * posted runnables are.
	 */
	private void hideLoadingInCurrentThread(){
		_progressBar.setVisibility(View.INVISIBLE);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _teams = getResources().getStringArray(R.array.teams);
        _teamIds = getResources().getStringArray(R.array.teamIds);
        _teamCodes = getResources().getStringArray(R.array.teamCodes);
        _clubIds = getResources().getStringArray(R.array.clubIds);
        _teamShortnames = getResources().getStringArray(R.array.teamsShortname);
        
        // Remove app name label.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The title feature request above must stay before setContentView, which Android requires.
        _isMLB = true;
        setContentView(R.layout.videosearch);
        _ctx = this;
        _mInflater = LayoutInflater.from(this);
        // Created on the main thread, so every runnable posted to it runs on the UI thread.
        _handler = new Handler();

        _videoList = (ListView) findViewById(R.id.videolist);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar); 
        _searchButton = (ImageButton) findViewById(R.id.search_button);

        _searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        });

        // Needs _ctx, set above, because the dialog builder is created with it.
        createDialogBox();


        _videoSearchListAdapter = new VideoSearchListAdapter(this, _handler, true);
        _videoListAdapter = new VideoListAdapter(this, _handler, false);
        _videoListAdapter.setShowLink(true);

        GamedayApplication app =(GamedayApplication) getApplicationContext();

        // With postseason enabled, row 0 of the highlights list is a header that opens the series
        // list instead of a video.
        if (app.isPostseasonEnabled()) {
        	_videoListAdapter.setHeaderEnabled(true);
        	_videoListAdapter.setHeaderTitleText("Postseason Videos");
        	_videoListAdapter.setMiniHeaderText(null);
        	_videoListAdapter.setShowLink(true);
        }
        _videoList.setAdapter(_videoListAdapter);

        _videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				LogHelper.d(TAG, "Position of the element clicked:" + position);
				// Header rows never use this tag: the highlights header returns early and the
				// player header leaves both URLs null.
				EZJSONObject media = (EZJSONObject) arg1.getTag();
				String hi_url  = null;
				String low_url  = null;
				JSONArray urls;
				boolean isVideo = true;

				if (_isMLB) {

					if (position == 0 && _videoListAdapter.isHeaderEnabled()) {
						Intent i = new Intent(_ctx, PostSeasonSeriesListActivity.class);
						i.putExtra("source", "video");
						startActivity(i);
						return;
					}
					
					// Highlight items list their streams under url, keyed by playback-scenario;
					// the text of the entry matching the high or low scenario string is kept, and
					// a later match overwrites an earlier one.
					urls = media.optJSONArray("url");
					for (int i = 0; urls != null && i < urls.length(); i++) {
						if (urls.optJSONObject(i).optString("playback-scenario").equals(getString(R.string.videoPlaybackHigh))) {
							hi_url = urls.optJSONObject(i).optString("__text__");
						} else if (urls.optJSONObject(i).optString("playback-scenario").equals(getString(R.string.videoPlaybackLow))) {
							low_url = urls.optJSONObject(i).optString("__text__");
						}
					}
				} else {
					
					// Row 0 in search mode opens the player list for the current team id; isVideo
					// false keeps the unsupported-video dialog below from showing, since no URL is
					// set.
					if (position == 0 && _videoSearchListAdapter.isHeaderEnabled()) {
						isVideo = false;
						LogHelper.d(TAG, "getting player list");
						Intent i = new Intent(_ctx, PlayerListActivity.class );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("query", _query);
						startActivity(i);
					} else {
		        		JSONObject playbacks;
		        		JSONArray locations;

		        		// Search results use a different layout, playbacks.location entries keyed
		        		// by scenario.
		        		playbacks = media.optJSONObject("playbacks");
		        		if (playbacks != null) {
		        			locations = media.optJSONObject("playbacks").optJSONArray("location");
			        		for (int i = 0; locations != null && i < locations.length(); i++) {
		        				if (locations.optJSONObject(i).optString("scenario").equals(getString(R.string.videoPlaybackHigh))) {
	    							hi_url = locations.optJSONObject(i).optString("__text__");
	    						} else if (locations.optJSONObject(i).optString("scenario").equals(getString(R.string.videoPlaybackLow))) {
	    							low_url = locations.optJSONObject(i).optString("__text__");
	    						}
	    					}
		        		}
					}
				}

				// Either URL alone is enough to play; for example, an item with only a low
				// scenario launches the player with hi_url null.
				if (hi_url == null && low_url == null) {
					if (isVideo) {
						_dialog.setMessage("Video not supported");
						_dialog.show();
					}
				} else {

					Intent intent = new Intent(_ctx, VideoPlayerActivity.class);
					intent.putExtra("hi_url", hi_url);
					intent.putExtra("low_url", low_url);

					// pause this runnable from making UI changes
					pauseHighlightUpdates();
					// A stop command is broadcast to the audio service action before the video
					// player starts.
					LogHelper.d(TAG, "Going to send broadcast audioservicecommand");
					Intent i = new Intent("com.brivovex.mobile.android.gameday.audio.audioservicecommand");
					i.putExtra("command", "stop");
					_ctx.sendBroadcast(i);
   					_ctx.startActivity(intent);
   					Tracker.trackVideo(media.optString("id"));

				}
			}
        });

        ((ImageView) findViewById(R.id.reloadbutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload always refetches the highlights feed whatever the spinner shows, and the
				// failure view is hidden until the new result arrives.
				showLoadingInUIThread();
				setFailureViewVisibility(View.INVISIBLE);
				Map<String, String> param = new HashMap<String, String>();
				_lastRequest = DataFetcher.fetchData(DataSourceManager.EditorialVideoHighlights, param, dataOnResponse, true, true, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
			}
        });

        // One TeamModel per entry of _teams, taking the same index from the other four arrays, so
        // those arrays must be at least as long as _teams.
        TeamModel list[] = new TeamModel[_teams.length];
		for (int i = 0; i < _teams.length; i++) {
			TeamModel teamitem = new TeamModel(_teams[i], _teamIds[i], _clubIds[i], _teamCodes[i], _teamShortnames[i]);
			list[i] = teamitem;
		}

		_teamSpinner = (Spinner) findViewById(R.id.spinner);
		_teamListAdapter = new TeamListAdapter(this, _handler, R.layout.teamlistitem, list, "spinner", "MLB.com Featured Videos");
		_teamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_teamListAdapter.setSpinner(_teamSpinner);
		_teamSpinner.setAdapter(_teamListAdapter);
		_teamSpinner.setOnItemSelectedListener(new TeamOnItemSelectedListener());
		
        // fetch data!
		showLoadingInUIThread();
        // Initial highlights load; the result arrives through dataOnResponse.
        setFailureViewVisibility(View.INVISIBLE);
        Map params1 = new HashMap<String, String>();
        _lastRequest = DataFetcher.fetchData(DataSourceManager.EditorialVideoHighlights, params1, dataOnResponse, true, true, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
        
        Tracker.trackShowFeaturedVideoIndex();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		LogHelper.d(TAG, "inside onResume");

		// Only re-enables the refresh runnable; it starts no fetch itself.
		unPauseHighlighUpdates();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		LogHelper.d(TAG, "inside onPause");

		// Stops refreshes and hides the progress bar directly, since onPause runs on the main
		// thread.
		pauseHighlightUpdates();
		hideLoadingInCurrentThread();
	}

	private void createDialogBox() {
			AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
			builder.setTitle("Alert Window");
			// The OK button does nothing beyond the dialog's own dismissal.
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
           });

		  _dialog = builder.create();
   }
	
	public void unPauseHighlighUpdates()
	{
		_paused = false;
	}
	
	public void pauseHighlightUpdates()
	{
		_paused = true;
	}
	
	@Override
	public void onDestroy()
	{
		LogHelper.d(TAG, "inside onDestroy");

		super.onDestroy();
		pauseHighlightUpdates();
		// Pending fetches are cancelled with interruption; _dialog.dismiss below relies on
		// createDialogBox having run in onCreate.
		if (_lastRequest != null) {
			_lastRequest.cancel(true);
		}
		_lastRequest = null;

		if (_refreshRequest != null) {
			_refreshRequest.cancel(true);
		}
		_refreshRequest = null;

		_dialog.dismiss();
		_teamListAdapter = null;
		_videoListAdapter = null;
		_videoSearchListAdapter = null;
		_videoList = null;
		_teamSpinner = null;
		_data = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns to featured highlights: restores the highlights adapter and header, moves the
		// spinner to row 0 and schedules a refresh, which fetches only while updates are not
		// paused.
		if (item.getItemId() == R.id.editorialvideo_menu_item04) {
			_isMLB = true;
			GamedayApplication app =(GamedayApplication) getApplicationContext();
        
        		if (app.isPostseasonEnabled()) {
        			_videoListAdapter.setHeaderEnabled(true);
        			_videoListAdapter.setHeaderTitleText("Postseason Videos");
        			_videoListAdapter.setMiniHeaderText(null);    			
        		}
        		_videoListAdapter.setShowLink(true);
			_videoList.setAdapter(_videoListAdapter);

			// If the spinner was on another team, moving it to row 0 also fires its listener.
			if (_teamListAdapter.getCount() > 0) {
				_teamSpinner.setSelection(0);
			}

			// move to MLB
			ThreadHelper.getScheduler().execute(_refreshData);

			return true;
		}
			else {
				return super.onOptionsItemSelected(item);
			}
	}

// ******** INNER CLASS *********

	public class TeamOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			TeamModel teamitem = (TeamModel) parent.getItemAtPosition(pos);
			// The previous request is cancelled before the new source is chosen.
			if (_lastRequest != null) {
				_lastRequest.cancel(true);
			}
			// Team id 0 selects highlights mode through the refresh runnable; any other id runs a
			// video search for that team id.
			if ("0".equals(teamitem.teamId)) {
				_isMLB = true;
				GamedayApplication app =(GamedayApplication) _ctx.getApplicationContext();
                
                		if (app.isPostseasonEnabled()) {
                			// The list is hidden here and shown again by successRunnable when data
                			// arrives.
                			_videoList.setVisibility(View.INVISIBLE);
                			_videoListAdapter.setHeaderEnabled(true);
                			_videoListAdapter.setHeaderTitleText("Postseason Videos");
                			_videoListAdapter.setMiniHeaderText(null);    			
                		}
                		_videoListAdapter.setShowLink(true);
				_videoList.setAdapter(_videoListAdapter);
				
				ThreadHelper.getScheduler().execute(_refreshData);
			} else {
				_isMLB = false;
				_videoList.setVisibility(View.INVISIBLE);
				_videoSearchListAdapter.setHeaderEnabled(true);
				_videoSearchListAdapter.setHeaderTitleText("Browse by Player");
				_videoSearchListAdapter.setShowLink(true);
				// _query keeps the team id so the player-list header can pass it on.
				_query = teamitem.teamId;
				Map params = new HashMap<String, String>();
				_videoList.setAdapter(_videoSearchListAdapter);

				showLoadingInUIThread();
				LogHelper.d(TAG, "Search by team id:" + _query);
                		params.put("team_id", _query);
                		// Search results use a one-minute cache window, against five minutes for
                		// highlights.
                		_lastRequest = DataFetcher.fetchData(DataSourceManager.SearchVideo, params, dataOnResponse, false, false, DataFetcher.CACHE_CLEAR_DATA_ONE_MINUTE);
                		Tracker.trackTeamVideoSearchResults(_query);
			}
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		  // Do nothing.
		}
	}

// *** end inner class ***

	private void setFailureViewVisibility(int visibility) {
		// The status text and the reload button are always shown or hidden together.
		findViewById(R.id.text_status).setVisibility(visibility);
		findViewById(R.id.reloadbutton).setVisibility(visibility);
	}

	
//****** DATA CALLBACK ******

    private OnResponse dataOnResponse = new OnResponse() { 
        @Override 
        public void failure(Exception e, Map params) { 
        	// Views are touched only through the posted failureRunnable, which reads the exception
        	// stored here.
        	Log.d(TAG, "failure!");
        	_lastException = e;
        	_handler.post(failureRunnable);
        } 
        @Override 
        public void success(Object d, Map params) {
        	Log.d(TAG, "success!");
        	// The swap of _oldData and _data happens inside the posted runnable, so both change on
        	// the main thread just before successRunnable reads them.
        	final EZJSONObject data = (EZJSONObject) d;
        	_handler.post(new Runnable() {
        		public void run() {
        			_oldData = _data;
        			_data = data;
        			successRunnable.run();
        		}
        	});
        } 
    };  
  
    private Runnable successRunnable = new Runnable() { 
    	public void run() { 

    		// Any exception, such as one from views cleared in onDestroy, is caught and only
    		// logged.
    		try { 
    			Log.d(TAG, "successRunnable");

    			_videoList.setVisibility(View.VISIBLE);
    			setFailureViewVisibility(View.INVISIBLE);
    			if (_isMLB) {

    				//Don't reset the adapter if the contents are not different
    				if (_oldData != null && !_oldData.pathArray("highlights.media").toString().equals(_data.pathArray("highlights.media").toString())) {
	    				// The adapter is reset only for a first response or when the
	    				// highlights.media arrays differ as strings; an identical refresh leaves
	    				// the list as it is.
	    				_videoListAdapter.setData(_data);
    				} else if (_oldData == null){
    					_videoListAdapter.setData(_data);
    				}
    				hideLoadingInCurrentThread();

	    			// An empty result shows the status text while the reload button stays hidden.
	    			if (_videoListAdapter.getCount() == 0) {
	    				findViewById(R.id.text_status).setVisibility(View.VISIBLE);
	    			}
	    		} else {
    				// Search data replaces the adapter's contents on every success, with no
    				// comparison against _oldData.
    				_videoSearchListAdapter.setData(_data);
        			hideLoadingInCurrentThread();
        			if (_videoSearchListAdapter.getRecordsCount() == 0) {
        				findViewById(R.id.text_status).setVisibility(View.VISIBLE);
        			}
	    		}


    		} catch (Exception e) {
				LogHelper.e(TAG, "catch exception when return happens when activity off not in front");
    		}


    	}; 
    };  

    
    private Runnable showLoadingRunnable = new Runnable() { 
    	public void run() { 
    		_progressBar.setVisibility(View.VISIBLE);
    	}
    };
    
  
    private Runnable failureRunnable = new Runnable() { 
    	public void run() { 
    		hideLoadingInCurrentThread();
			// A FileNotFoundException shows only the status text with its current wording; other
			// errors replace the text, show the reload button and hide the list.
			if (_lastException instanceof FileNotFoundException) {
				findViewById(R.id.text_status).setVisibility(View.VISIBLE);
			} else {
    			((TextView) findViewById(R.id.text_status)).setText("Unable to load data");
    			setFailureViewVisibility(View.VISIBLE);
    			findViewById(R.id.videolist).setVisibility(View.INVISIBLE);
			}
    	}
    };



    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	
    	LogHelper.d(TAG, "configuration change");
		// Opening a hardware keyboard starts a search, and the change is then passed on to the
		// superclass.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			LogHelper.d(TAG, "keyboard open");
			onSearchRequested();
		}
        super.onConfigurationChanged(newConfig);
    }

}
