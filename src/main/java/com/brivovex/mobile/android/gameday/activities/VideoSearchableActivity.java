/*
 * Shows video search results in a list, fetched in one of four modes chosen by the TYPE extra on
 * the current intent: team id, player id, postseason series, or free text. handleIntent sets up
 * the list adapter's header for the mode and, for search actions, hands the query to
 * loadSearchResults, which cancels any pending request and starts a new fetch. The fetch reports
 * back through dataOnResponse, which stores the result in _data and posts successRunnable or
 * failureRunnable to _handler so the views are updated on the handler's thread. Tapping a row
 * picks the item's high and low playback URLs, broadcasts a stop command for audio, then starts
 * the video player.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.VideoSearchListAdapter;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSearchableActivity extends BaseIndexActivity {
	
	private static final String TAG="VideoSearchableActivity";
	
	ListView _videoList;
	VideoSearchListAdapter _videoSearchListAdapter;
	Context _ctx;
	Activity _activity;
	String _query;
	Handler _handler;
	/**
	 * Pending fetch, kept so that a newer search or onDestroy can cancel it.
	 */
	Future _lastRequest;
	/**
	 * Text placed in the search box when search is reopened; it is reset to empty after each
	 * search action, so the box starts blank.
	 */
	String _queryPrefill;
	AlertDialog _dialog;
	ProgressBar _progressBar;
	/**
	 * Latest results, written by dataOnResponse.success or replaced with an empty object for a
	 * blank postseason query, and read by successRunnable.
	 */
	EZJSONObject _data = null;
	RelativeLayout _searchTabsHeaderLayout;
	ViewGroup _videoLayout;
	ImageButton _searchButton;
	
	public static String TYPE = "TYPE";
	public static String TYPE_TEAM_ID = "TEAMID";
	public static String TYPE_PLAYER_ID = "PLAYERID";
	public static String TYPE_ALL_VIDEOS = "ALLVIDEOS";
	public static String EXTRA_TEAM_NAME = "TEAM_NAME";
	public static String EXTRA_PLAYER_NAME = "PLAYER_NAME";
	public static String EXTRA_SERIES_NAME = "SERIES_NAME";
	public static String TYPE_POSTSEASON_VIDEOS = "POSTSEASON";
	public static String QUERY_POSTSEASON_KEY_VALUE = "postseason_2010";    // post season video search key, used for tracking

	@Override
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		_ctx = this;
		_activity = this;
		setContentView(R.layout.videosearch);

		// The spinner in this layout is hidden on this screen.
		Spinner s = (Spinner) findViewById(R.id.spinner);
		s.setVisibility(View.GONE);
		
		_handler = new Handler();
				
		_searchTabsHeaderLayout = (RelativeLayout)findViewById(R.id.tabsheader);
		_videoList = (ListView)findViewById(R.id.videolist);		
		_progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		_searchButton = (ImageButton)findViewById(R.id.search_button);
		// The dialog has to exist before the item click handler can show it and before onPause
		// dismisses it.
		createDialogBox();

		_videoSearchListAdapter = new VideoSearchListAdapter(this, _handler, true);

		_videoList.setAdapter(_videoSearchListAdapter);
				
		_searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		_videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				LogHelper.d(TAG, "Position of the element clicked:" + position);
				
				// Row 0 is treated as the header whenever the adapter has its header enabled, so
				// tapping that row does nothing.
				if ((position == 0) && (_videoSearchListAdapter.isHeaderEnabled())) {
					return;
				}
				
				// Each row's view carries its media item as its tag.
				EZJSONObject media = (EZJSONObject)view.getTag();

				String hi_url = null;
				String low_url = null;
				JSONObject playbacks  = media.optJSONObject("playbacks");

				if (playbacks != null) {
					JSONArray  locations = media.optJSONObject("playbacks").optJSONArray("location");

					// Scans every playback location and keeps the text of the entry whose scenario
					// matches the high resource string as hi_url, and the one matching the low
					// string as low_url; a later match replaces an earlier one, and a missing
					// location array leaves both null.
					for(int i=0; locations != null && i < locations.length(); i++) {
						if (locations.optJSONObject(i).optString("scenario").equals(getString(R.string.videoPlaybackHigh)))
							hi_url = locations.optJSONObject(i).optString("__text__");
						else if (locations.optJSONObject(i).optString("scenario").equals(getString(R.string.videoPlaybackLow)))
							low_url = locations.optJSONObject(i).optString("__text__");
					}
				}
				LogHelper.d(TAG, "hi_url:" + hi_url);
				LogHelper.d(TAG, "low_url:" + low_url);

				// With neither URL found the item cannot be played, so the shared alert dialog
				// reports it instead.
				if (hi_url == null && low_url == null) {
					_dialog.setMessage("Video not supported");
					_dialog.show();
				} else {
					Intent intent = new Intent(_ctx, VideoPlayerActivity.class);
					intent.putExtra("hi_url", hi_url);
					intent.putExtra("low_url", low_url);

					// stop playing audio if playing
					LogHelper.d(TAG,"Going to send broadcast audioservicecommand");
					// Sent before the player starts so that audio playback listening for this
					// command is asked to stop first.
					Intent i = new Intent("com.brivovex.mobile.android.gameday.audio.audioservicecommand");
					i.putExtra("command", "stop");
					_ctx.sendBroadcast(i);

					_ctx.startActivity(intent);
					Tracker.trackVideoSearchPlayVideo(media.optString("contentId"));
				}
				
			}
		});
				
		ImageView reload = (ImageView)findViewById(R.id.reloadbutton);
		reload.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// Retry reruns the query stored in _query, using the mode of the current intent.
				showLoadingInCurrentThread();
				setFailureViewVisibility(View.INVISIBLE);
				loadSearchResults(_query);
			}
		});
		
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is needed because the mode checks read getIntent(); without it they would
		// still see the previous intent's TYPE.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Puts the screen into a loading state, then sets the adapter header for the mode: team
	 * results get a Browse by Player title with a link plus the team name, player and postseason
	 * results show only their name extra, and text search hides the tab header and separator and
	 * shows Results for the query. Only ACTION_SEARCH intents start a fetch; any other intent
	 * leaves the loading view up.
	 */
	private void handleIntent(Intent intent) {
		showLoadingInCurrentThread();
		setFailureViewVisibility(View.INVISIBLE);
		_videoList.setVisibility(View.INVISIBLE);
		
		if (isTeamSearch()) {
			_videoSearchListAdapter.setHeaderEnabled(true);
			_videoSearchListAdapter.setHeaderTitleText("Browse by Player");
			_videoSearchListAdapter.setShowLink(true);
			_videoSearchListAdapter.setMiniHeaderText(intent.getStringExtra(EXTRA_TEAM_NAME));
		} else if (isPlayerSearch()) {
			_videoSearchListAdapter.setHeaderEnabled(true);
			_videoSearchListAdapter.setHeaderTitleText(null);
			_videoSearchListAdapter.setMiniHeaderText(intent.getStringExtra(EXTRA_PLAYER_NAME));
		} else if (isPostseasonVideoSearch()) {
			_videoSearchListAdapter.setHeaderEnabled(true);
			_videoSearchListAdapter.setHeaderTitleText(null);
			_videoSearchListAdapter.setMiniHeaderText(intent.getStringExtra(EXTRA_SERIES_NAME));

		} else {
			_searchTabsHeaderLayout.setVisibility(View.GONE);
			findViewById(R.id.seperator).setVisibility(View.GONE);
			_videoSearchListAdapter.setHeaderEnabled(true);
			_videoSearchListAdapter.setHeaderTitleText(null);
			_videoSearchListAdapter.setMiniHeaderText("Results for \"" + intent.getStringExtra(SearchManager.QUERY) + "\"");
		}
		
		LogHelper.d(TAG, "Type:" + intent.getStringExtra(TYPE));
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			_query = query;
			_queryPrefill = "";
			loadSearchResults(query);
		}
	}

	@Override
	public boolean onSearchRequested() {
		LogHelper.d(TAG, "inside onSearchRequested");
		startSearch(_queryPrefill, true, null, false);
		return true;
	}

	private void loadSearchResults(String query)  {

		// The previous fetch is cancelled before a new one starts, so an older, slower result is
		// less likely to replace the new list.
		if (_lastRequest != null)
			_lastRequest.cancel(true);		
		
		Map params = new HashMap();

		// A null query or an encoding error leaves queryEncode empty, so the request goes out with
		// an empty value. For example, "red sox" is encoded as "red+sox".
		String queryEncode = "";
		if (query != null) {
			try {
				queryEncode = URLEncoder.encode(query, "UTF-8");
			} catch(Exception e) {
				LogHelper.e(TAG, "trouble encoding url string");
			}
		}

		if (isTeamSearch()) {
			LogHelper.d(TAG,"Search by team id:"+queryEncode);
			params.put("team_id", queryEncode);
			// Team results use the five-minute cache setting, while the other modes use the
			// do-not-cache setting.
			_lastRequest = DataFetcher.fetchData(DataSourceManager.SearchVideo, params, dataOnResponse, false, false, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
			
			Tracker.trackTeamVideoSearchResults(queryEncode);
		} else if (isPlayerSearch()) {
			LogHelper.d(TAG,"Search by player id:"+queryEncode);
			params.put("player_id", queryEncode);
			_lastRequest = DataFetcher.fetchData(DataSourceManager.SearchVideo, params, dataOnResponse, false, false, DataFetcher.CACHE_DONT_CACHE);
			
			Tracker.trackPlayerVideoSearchResults(queryEncode);
		}else if(isPostseasonVideoSearch()){
			LogHelper.d(TAG,"Search Post season videos:");
			// The postseason mode passes the raw query under the queryStringAppended key.
			params.put("queryStringAppended", query);
			
			// A null or blank postseason query skips the request and posts an empty result object,
			// so the list is refreshed from empty data.
			if(query == null || query.trim().length() == 0){
				_data = new EZJSONObject();
				_handler.post(successRunnable);
			}else{
				_lastRequest = DataFetcher.fetchData(DataSourceManager.SearchVideo, params, dataOnResponse, false, false, DataFetcher.CACHE_DONT_CACHE);
				Tracker.trackPlayerVideoSearchResults(QUERY_POSTSEASON_KEY_VALUE);
			}
		} else {
			LogHelper.d(TAG,"Search by text:"+queryEncode);
			params.put("query", queryEncode);
			_lastRequest = DataFetcher.fetchData(DataSourceManager.SearchVideo, params, dataOnResponse, false, false, DataFetcher.CACHE_DONT_CACHE);
			
			Tracker.trackVideoSearchResults(queryEncode);
		}
		
	}

	/**
	 * Both loading helpers change a view directly, so they have to be called on the UI thread.
	 */
	private void showLoadingInCurrentThread() {
		_progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadingInCurrentThread() {
		_progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a single reusable alert whose OK button only closes it; the item click handler sets
	 * its message before each show.
	 */
	private void createDialogBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_ctx).setTitle("Alert Window");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
		});
		_dialog = builder.create();
		
	}	

	@Override
	public void onPause() {
		super.onPause();
		// Hides the progress bar and closes the dialog so neither stays up while the activity is
		// off screen.
		hideLoadingInCurrentThread();
		_dialog.dismiss();
	}
	
	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "inside onDestroy");
		super.onDestroy();

		// Cancels the pending fetch, then clears the dialog, results and query fields as the
		// activity goes away.
		if (_lastRequest != null)
			_lastRequest.cancel(true);
		_lastRequest = null;
			
		_dialog.dismiss();
		_dialog = null;
		
		_data = null;
		_query = null;
		_queryPrefill = null;
	}
	
	//inner class
	private OnResponse dataOnResponse = new OnResponse() {

		// Both callbacks only record data and post a Runnable to _handler, which was created in
		// onCreate, so all view changes happen on that handler's thread.
		public void failure(Exception e, Map params) {
			Log.d(TAG, "failure!");
			_handler.post(failureRunnable);
		}

		public void success(Object data, Map params) {
			Log.d(TAG, "success!");
			_data = (EZJSONObject)data;
			_handler.post(successRunnable);
		}
	};
	
	/**
	 * Shows the list, hides the failure views and the progress bar, and loads _data into the
	 * adapter; when the adapter counts no records, the status text is reused for a No Videos found
	 * message.
	 */
	private Runnable successRunnable = new Runnable() {

		public void run() {
			Log.d(TAG, "successRunnable");
			_videoList.setVisibility(View.VISIBLE);
			setFailureViewVisibility(View.INVISIBLE);
			
			_videoSearchListAdapter.setData(_data);
			hideLoadingInCurrentThread();
			
			if (_videoSearchListAdapter.getRecordsCount() == 0) {
				((TextView)_activity.findViewById(R.id.text_status)).setText("No Videos found");
				findViewById(R.id.text_status).setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Puts the failure message in the shared status text, shows it together with the reload
	 * button, and hides the list.
	 */
	private Runnable failureRunnable = new Runnable() {

		public void run() {
			hideLoadingInCurrentThread();
			((TextView) _activity.findViewById(R.id.text_status)).setText("Unable to load data");
			setFailureViewVisibility(View.VISIBLE);
			_activity.findViewById(R.id.videolist).setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Each mode check compares the current intent's TYPE extra without regard to case, so teamid
	 * matches TEAMID; a missing extra matches no mode, which sends the flow to text search.
	 */
	private boolean isTeamSearch() {
		return TYPE_TEAM_ID.equalsIgnoreCase(_activity.getIntent().getStringExtra(TYPE));
	}
	
	private boolean isPlayerSearch() {
		return TYPE_PLAYER_ID.equalsIgnoreCase(_activity.getIntent().getStringExtra(TYPE));
	}
	
	private boolean isPostseasonVideoSearch() {
		return TYPE_POSTSEASON_VIDEOS.equalsIgnoreCase(_activity.getIntent().getStringExtra(TYPE));
	}
	
	private boolean isAllVideoSearch() {
		return TYPE_ALL_VIDEOS.equalsIgnoreCase(_activity.getIntent().getStringExtra(TYPE));
	}
	
	/**
	 * The status text and the reload button are shown and hidden together as the failure view.
	 */
	private void setFailureViewVisibility(int visibility) {
		findViewById(R.id.text_status).setVisibility(visibility);
		findViewById(R.id.reloadbutton).setVisibility(visibility);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogHelper.d(TAG, "configuration change");
		// Opening a hardware keyboard opens the search box directly.
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            LogHelper.d(TAG, "keyboard open");
            onSearchRequested();
        }
		super.onConfigurationChanged(newConfig);
	}

}
