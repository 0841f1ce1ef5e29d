/*
 * Shows a news headline list for the league or one club, loads it in the background and opens
 * single articles through ArticleController. onCreate builds the views, reads the club and any
 * pending article id from the Intent, and starts the first NewsFeed fetch. Later refreshes run
 * _refreshData on the ThreadHelper scheduler; it fetches only while _paused is false, so each
 * trigger (reload button, team spinner, menu item) unpauses first. Fetch results reach
 * dataOnResponse, which stores the data or exception in fields and posts successRunnable or
 * failureRunnable to _handler, where the views are updated. onDestroy cancels requests, removes
 * posted callbacks and drops references.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.NewsIndexAdapter;
import com.brivovex.mobile.android.gameday.adapters.TeamListAdapter;
import com.brivovex.mobile.android.gameday.controllers.ArticleController;
import com.brivovex.mobile.android.gameday.controllers.TermsAndConditionsController;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.models.NewsItemModel;
import com.brivovex.mobile.android.gameday.models.TeamModel;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.transitions.Transition;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsIndexActivity extends NewsBaseActivity {
	/**
	 * Set by dataOnResponse.failure just before failureRunnable is posted; failureRunnable reads
	 * it to choose between the empty-list message and the error view.
	 */
	Exception _lastException;
	boolean _isMain;
	/**
	 * Starts true, so _refreshData fetches nothing until unPauseNewsUpdates has run.
	 */
	boolean _paused = true;
	Future _future;
	/**
	 * The NewsFeed request in flight; a new refresh cancels it so an older response can't
	 * overwrite a newer one.
	 */
	Future _lastRequest;
	/**
	 * Handoff from dataOnResponse.success to successRunnable and parseNewsIndex.
	 */
	EZJSONObject _data = null;
	static final String POSTSEASON_HEADER = "Postseason News";

	static String TAG = "NewsIndexActivity";
	
	RelativeLayout _slidingLayout;
	TextView _sliderImage;
	TextView _newsTitle;
	String _clubId;
	String _teamName;
	JSONArray _articles;
	EZJSONObject _currGame;
	NewsIndexAdapter _newsIndexAdapter;
	ListView _teamList;
	ListView _newsList;
	ArrayList _articleList;
	
	TeamListAdapter _teamListAdapter;
	LayoutInflater _mInflater;
	ProgressBar _progressBar;
	ArticleController _articleController = new ArticleController();
	boolean _isPostSeasonEnabled;

	Context _ctx;
	/**
	 * Id of an article to open once the list has loaded; showArticle resets it to "" after one
	 * attempt.
	 */
	String _articleId;
	String[] _teams;
	String[] _teamIds;
	String[] _teamCodes;
	String[] _clubIds;
	String[] _teamShortnames;

	String _dialogId;
	/**
	 * -1 means the announcement dialog gets no icon.
	 */
	int _dialogIconResId = -1;
	String _dialogTitle;
	CharSequence _dialogMessage;
	String _dialogButton;
	String _dialogButtonOpen;
	String _dialogButtonOpenUrl;

	/**
	 * Both formats use the New York zone, so parsing and reformatting never shift the clock: a
	 * time part of 19:05:00 displays as 7:05 PM.
	 */
	static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	static SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("MMM dd, h:mm a, 'ET'");

	static {
		UTC_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
		DISPLAY_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
	}

	Handler _handler;

	/**
	 * Runs on a scheduler thread. When paused it does nothing; otherwise it cancels the previous
	 * request and asks for the current _clubId's feed.
	 */
	private Runnable _refreshData = new Runnable() {
		public void run() {
			
			LogHelper.d(TAG, "refreshing data");
			if (!_paused) {
				if (_lastRequest != null) {
					_lastRequest.cancel(true);
				}
				Map params = new HashMap();
				params.put("club", _clubId);
				_lastRequest = DataFetcher.fetchData(DataSourceManager.NewsFeed, params, dataOnResponse, false, false,DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
			}
		}
	};

	/**
	 * Callbacks may arrive off the UI thread, so each one only stores its result and posts a
	 * runnable to _handler.
	 */
	private OnResponse dataOnResponse = new OnResponse() {
		public void failure(Exception e, Map params) {
			LogHelper.d(TAG, "failure!");
			_lastException = e;
			_handler.post(failureRunnable);
		}

		public void success(Object data, Map params) {
			LogHelper.d(TAG, "success!");
			_data = (EZJSONObject) data;
			_handler.post(successRunnable);
		}
	};

	private Runnable successRunnable = new Runnable() {
		public void run() {
			LogHelper.d(TAG, "successRunnable");

			// Clears any earlier failure's status text and reload button before showing fresh
			// data.
			setFailureViewVisibility(View.INVISIBLE);
			findViewById(R.id.text_noarticles).setVisibility(View.INVISIBLE);
			
			parseNewsIndex(_data);
			_newsIndexAdapter.setData(_articleList);

			_newsList.setVisibility(View.VISIBLE);
			hideProgressBar();
			// An empty feed leaves the list visible but shows the no-articles text.
			if (_newsIndexAdapter.getCount() == 0) {
				findViewById(R.id.text_noarticles)
						.setVisibility(View.VISIBLE);
			}

			// A pending article from the Intent is opened only after the list exists, so it can be
			// found by content id.
			if (!("".equals(_articleId)) && (_articleId != null)) {
				showArticle(_articleId);
			}
		}
	};

	private Runnable failureRunnable = new Runnable() {
		public void run() {

			hideLoadingInCurrentThread();

			// A FileNotFoundException is shown as "no articles", not as a load error; any other
			// exception hides the list and shows the status text with the reload button.
			if (_lastException instanceof FileNotFoundException) {
				findViewById(R.id.text_noarticles).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.news_text_status)).setText("Unable to load data");
				setFailureViewVisibility(View.VISIBLE);
				findViewById(R.id.newslist).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Searches the loaded list first and falls back to the article the application holds from the
	 * widget. Any exception is logged rather than thrown. _articleId is cleared either way, so
	 * later refreshes don't reopen the article.
	 */
	public void showArticle(String cid) {
		try {
			NewsItemModel newsItem = null;
			// only the part before "~~" is the content id
			String s = cid.split("~~")[0];
			for (int i=0; newsItem == null && i<_articleList.size(); i++) {
				NewsItemModel tmpItem = (NewsItemModel) _articleList.get(i);
				if (tmpItem.contentid.equals(s)) {
					newsItem = tmpItem;
				}
			}			
			
			// The fallback item has position -1, so it is passed to getArticle as its own argument
			// beside the list.
			if (newsItem == null) {
				EZJSONObject articleObj = ((GamedayApplication) getApplicationContext()).getArticleFromWidget();
				newsItem = parseArticle(articleObj);
			}
				
			if (newsItem != null) {
				_articleController.getArticle(_articleList, newsItem.position, newsItem);
			}				
				
		} catch (Exception e) {
			LogHelper.e(TAG, "show article error", e);
		}
		_articleId = "";
	}

	/**
	 * Builds one NewsItemModel the same way parseNewsIndex builds each list row, but with position
	 * -1 because it is not part of _articleList.
	 */
	public NewsItemModel parseArticle(EZJSONObject currArticle) {
		NewsItemModel newsItem = new NewsItemModel();

		String dateStr = "";

		try {
			Date dateParsed = UTC_FORMAT.parse(currArticle.optString("date"));
			dateStr = DISPLAY_FORMAT.format(dateParsed);
		} catch (ParseException e) {
			LogHelper.e(TAG, e.toString());
		}

		newsItem.title = currArticle.pathString("title.__text__");
		newsItem.subhead = currArticle.pathString("subhead.__text__");
		newsItem.byline = currArticle.pathString("byline.__text__");
		newsItem.date = dateStr;
		newsItem.contentid = currArticle.optString("cid");

		JSONArray pictures = currArticle.pathArray("pictures.picture");
		String imageUrl = "http://news.example";

		String picture = "";
		if (pictures != null) {
			for (int j = 0; j < pictures.length(); j++) {
				// Every picture is checked, so the last medium-thumbnail entry wins; its URL is
				// appended to imageUrl.
				if ("medium-thumbnail".equals(pictures.optJSONObject(j).optString("type"))) {
					picture = ((EZJSONObject) pictures.optJSONObject(j)).pathString("url.__text__");
				}
			}

		}

		// Items without a thumbnail get an empty imgUrl rather than the bare base URL.
		if (picture != null && picture.length() > 0)
			newsItem.imgUrl = imageUrl + picture;
		else
			newsItem.imgUrl = "";

		newsItem.position = -1;

		return newsItem;
	}	

	
	/**
	 * Reads the articles from _data, the field set by dataOnResponse.success, not from the
	 * datalist argument. It builds a new list and assigns it to _articleList only at the end.
	 */
	public void parseNewsIndex(EZJSONObject datalist) {
		JSONArray articles = _data.pathArray("data.item");

		LogHelper.d(TAG, "starting to parse articles");
		ArrayList tmpList = new ArrayList();
		for (int i = 0; i < articles.length(); i++) {
			EZJSONObject currArticle = (EZJSONObject) articles.optJSONObject(i);
			NewsItemModel newsItem = new NewsItemModel();

			String dateStr = "";

			try {
				Date dateParsed = UTC_FORMAT.parse(currArticle.optString("date"));
				dateStr = DISPLAY_FORMAT.format(dateParsed);
			} catch (ParseException e) {
				LogHelper.e(TAG, e.toString());
			}

			newsItem.title = currArticle.pathString("title.__text__");
			newsItem.subhead = currArticle.pathString("subhead.__text__");
			newsItem.byline = currArticle.pathString("byline.__text__");
			newsItem.date = dateStr;
			newsItem.contentid = currArticle.optString("cid");

			JSONArray pictures = currArticle.pathArray("pictures.picture");
			String imageUrl = "http://news.example";

			String picture = "";
			if (pictures != null) {
				for (int j = 0; j < pictures.length(); j++) {
					if ("medium-thumbnail".equals(pictures.optJSONObject(j).optString("type"))) {
						picture = ((EZJSONObject) pictures.optJSONObject(j)).pathString("url.__text__");
					}
				}

			}

			if (picture != null && picture.length() > 0)
				newsItem.imgUrl = imageUrl + picture;
			else
				newsItem.imgUrl = "";

			// The index in this list. The click listener and ArticleController use it to find the
			// article in _articleList.
			newsItem.position = i;

			tmpList.add(newsItem);

		}

		_articleList = tmpList;

	}

	public void unPauseNewsUpdates() {
		_paused = false;
	}

	public void pauseNewsUpdates() {
		_paused = true;
	}

	/**
	 * The widget is paused while this screen is visible and resumed in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();

		((GamedayApplication) getApplicationContext()).pauseWidget();
	}

	@Override
	public void onPause() {
		super.onPause();

		((GamedayApplication) getApplicationContext()).resumeWidget();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy: something");

		_articleController.onDestroy();

		// Removing posted runnables stops them touching views after destruction.
		if (_handler != null) {
			_handler.removeCallbacks(failureRunnable);
			_handler.removeCallbacks(successRunnable);
			_handler.removeCallbacks(_showProgressBarRunnable);
			_handler.removeCallbacks(_hideProgressBarRunnable);
		}

		_handler = null;

		if (_future != null) {
			_future.cancel(true);
		}
		_future = null;

		if (_dialog != null) {
			_dialog.dismiss();
		}
		_dialog = null;
		_currGame = null;
		_newsLayout = null;

		_articleLayout = null;

		if (_newsList != null) {
			_newsList.setOnItemClickListener(null);
		}

		_newsList = null;
		_lastException = null;
		transitionStack = null;
		_articles = null;
		if (_lastRequest != null) {
			_lastRequest.cancel(true);
		}
		_lastRequest = null;
		
		if ( _newsIndexAdapter != null )
			_newsIndexAdapter.finish();
		
		_newsIndexAdapter = null;
		_ctx = null;
		_data = null;
		// A _refreshData run that is still queued sees _paused true and makes no request.
		pauseNewsUpdates();
		_newsTitle = null;
		_articleList = null;
		_mInflater = null;
		successRunnable = null;
		dataOnResponse = null;
		failureRunnable = null;
		newsViewTransition = null;
		successRunnable = null;
		transitionStack = null;
		_showProgressBarRunnable = null;
		_hideProgressBarRunnable = null;
		_progressBar = null;
		_refreshData = null;

		LogHelper.d(TAG, "onDestroy: end");

	}

	public ArticleController getArticleController() {
		return _articleController;
	}

	public void goForward(Transition t) {
		transitionStack.add(t);
		t.forward();
	}

	/**
	 * Undoes the latest pushed transition. With nothing left on the stack, the activity finishes.
	 * Either way the key counts as handled.
	 */
	public boolean goBack() {
		if (transitionStack.size() > 0) {
			LogHelper.d(TAG, "go back");
			Transition t = (Transition) transitionStack.pop();
			t.back();
		} else {
			LogHelper.d(TAG, "finish");
			finish();
		}
		return true;
	}

	/**
	 * Only the back key is consumed. Other keys return false without calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogHelper.d(TAG, "Key Down");
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogHelper.d(TAG, "Back key");
			goBack();
			consumed = true;
		}
		return consumed;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The five team arrays are parallel and read by the same index when the spinner rows are
		// built, so each must have at least as many entries as _teams.
		_teams = getResources().getStringArray(R.array.teams);
		_teamIds = getResources().getStringArray(R.array.teamIds);
		_teamCodes = getResources().getStringArray(R.array.teamCodes);
		_clubIds = getResources().getStringArray(R.array.clubIds);
		_teamShortnames = getResources().getStringArray(R.array.teamsShortname);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LogHelper.d(TAG, "create news activity");

		setContentView(R.layout.newsindex);
		
		_ctx = this;

		// Defaults to the league-wide feed. A club_id extra switches to that club and marks the
		// screen as not main.
		_clubId = "mlb";
		_isMain = true;
		_articleId = "";

		((GamedayApplication) getApplicationContext()).pauseWidget();


		if (getIntent() != null) {
			LogHelper.d(TAG, "has Intent");
			if (getIntent().hasExtra("club_id")) {
				LogHelper.d(TAG, "has club id");
				_clubId = getIntent().getStringExtra("club_id");
				_isMain = false;
			}

			if (getIntent().hasExtra("team_name")) {
				LogHelper.d(TAG, "has team name");
				_teamName = getIntent().getStringExtra("team_name");
			}

			if (getIntent().hasExtra("com.brivovex.mobile.android.gameday.ShowArticle")) {
				LogHelper.d(TAG, "has ArticleId");
				_articleId = getIntent().getStringExtra("com.brivovex.mobile.android.gameday.ShowArticle");
				LogHelper.d(TAG, "cid..................." + _articleId);
			}
		} else {
			LogHelper.d(TAG, "No Intent");
		}

		_mInflater = LayoutInflater.from(getApplicationContext());
		_handler = new Handler();
		// The controller gets the same handler, so its UI work is queued on this activity's
		// thread.
		_articleController.onCreate(this, _handler);
		_articleLayout = (ViewGroup) findViewById(R.id.newsarticlelayout);
		_newsList = (ListView) findViewById(R.id.newslist);
		_newsLayout = (ViewGroup) findViewById(R.id.newsindexlayout);
		_articleList = new ArrayList();

		_newsTitle = (TextView) findViewById(R.id.news_title);
		
		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		createDialogBox();
		
		_newsIndexAdapter = new NewsIndexAdapter(this, _handler);
		_newsList.setVisibility(View.INVISIBLE);

		_isPostSeasonEnabled = ((GamedayApplication)getApplicationContext()).isPostseasonEnabled();		
		
		// The postseason header row appears only on the league-wide list, and only when the
		// application enables it.
		if (_isPostSeasonEnabled && _isMain) {
			LogHelper.d(TAG, "show ps news");
			_newsIndexAdapter.setHeaderEnabled(true);
			_newsIndexAdapter.setHeaderTitleText(POSTSEASON_HEADER);
			_newsIndexAdapter.setMiniHeaderText(null);
			_newsIndexAdapter.setShowLink(true);			
		} else {
			_newsIndexAdapter.setHeaderEnabled(false);
		}		
		
		_newsList.setAdapter(_newsIndexAdapter);

		_newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
				// With the header enabled, row 0 is the header and opens the postseason series
				// list. Other rows carry their NewsItemModel as the view tag.
				if (position == 0 && _newsIndexAdapter.isHeaderEnabled()) {
					Intent i = new Intent(_ctx, PostSeasonSeriesListActivity.class);
					i.putExtra("source", "news");
					startActivity(i);
				} else {				
					LogHelper.d(TAG, "getting article");
					NewsItemModel article = (NewsItemModel) v.getTag();
					if (article == null)
						LogHelper.d(TAG, "article is null");
					else
						_articleController.getArticle(_articleList, article.position);
				}			
			}
		});

		ImageView reloadButton = (ImageView) findViewById(R.id.news_reloadbutton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The progress bar is shown directly because this listener runs on the UI thread.
				showLoadingInCurrentThread();
				setFailureViewVisibility(View.INVISIBLE);
				unPauseNewsUpdates();
				ThreadHelper.getScheduler().execute(_refreshData);
			}
		});

		Spinner s = (Spinner) findViewById(R.id.spinner);
		String source = "spinner";

		// The rows are built from the resource arrays in their original order.
		TeamModel[] list = new TeamModel[_teams.length];

		for (int i = 0; i < _teams.length; i++) {
			TeamModel teamItem = new TeamModel(_teams[i], _teamIds[i], _clubIds[i], _teamCodes[i], _teamShortnames[i]);
			list[i] = teamItem;
		}

		_teamListAdapter = new TeamListAdapter(this, _handler, R.layout.teamlistitem, list, source, "League Headlines");
		_teamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_teamListAdapter.setSpinner(s);

		s.setAdapter(_teamListAdapter);
		// The spinner reports its first row as selected once laid out: it starts on the club asked
		// for, so that report loads that club's headlines.
		for (int i = 0; i < list.length; i++) {
			if (_clubId.equals(((TeamModel) _teamListAdapter.getItem(i)).clubId)) {
				s.setSelection(i);
			}
		}
		s.setOnItemSelectedListener(new TeamOnItemSelectedListener());

		setTitle(_isMain);

		showProgressBar();

		Map params = new HashMap();
		params.put("club", _clubId);
		LogHelper.d(TAG, "make data request....");
		// This is the same NewsFeed request _refreshData makes, except that the fourth argument is
		// true here.
		_lastRequest = DataFetcher.fetchData(DataSourceManager.NewsFeed, params, dataOnResponse, true, false, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);

		LogHelper.d(TAG, "check offseason....");
		// The terms dialog and the announcement apply only in offseason mode. The announcement is
		// skipped while the terms dialog is showing, and it is cleared on the application once
		// shown so it appears only once.
		if (((GamedayApplication) getApplicationContext()).isOffseasonEnabled()) {
			TermsAndConditionsController termsAndConditions = new TermsAndConditionsController();
			termsAndConditions.onCreate(this, _handler);

			if (!termsAndConditions.isAccepted()) {
				termsAndConditions.showDialog();
			}

			JSONObject announcement = ((GamedayApplication) getApplicationContext()).getAnnouncement();

			if (announcement != null && !termsAndConditions.isShowing()) {
				showAnnouncement(announcement);
				((GamedayApplication) getApplicationContext()).setAnnouncement(null);
			}
		}
		LogHelper.d(TAG, "end of create....");
	}

	/**
	 * Switches the feed to the chosen team. A teamId of "0" marks the main list, which may carry
	 * the postseason header. Setting the adapter again makes the list rebuild its rows with the
	 * new header setting before the refresh runs.
	 */
	public class TeamOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			showLoadingInCurrentThread();
			
			TeamModel teamItem = (TeamModel) parent.getItemAtPosition(pos);

			_clubId = teamItem.clubId;
			_newsList.setVisibility(View.INVISIBLE);

			if ("0".equals(teamItem.teamId)) {
				_isMain = true;			
				if (_isPostSeasonEnabled) {
					_newsIndexAdapter.setHeaderEnabled(true);
					_newsIndexAdapter.setHeaderTitleText(POSTSEASON_HEADER);
					_newsIndexAdapter.setMiniHeaderText(null);
					_newsIndexAdapter.setShowLink(true);
				}
			} else {
				_isMain = false;
				_newsIndexAdapter.setHeaderEnabled(false);
			}
			
			_newsList.setAdapter(_newsIndexAdapter);		

			unPauseNewsUpdates();
			// The selection is tracked before the fetch is queued.
			Tracker.trackShowNewsIndex(_clubId);
			ThreadHelper.getScheduler().execute(_refreshData);

		}

		public void onNothingSelected(AdapterView parent) {
		}

	}

	/**
	 * Replaces the Intent and resets club, team name, main flag and title. No fetch is started
	 * here, so the list keeps its current data until the next refresh.
	 */
	public void onNewIntent(Intent intent) {
		LogHelper.d(TAG, "intent...");

		setIntent(intent);
		_clubId = "mlb";
		_teamName = "";
		if (getIntent().hasExtra("club_id")) {
			LogHelper.d(TAG, "has club id");
			_clubId = getIntent().getStringExtra("club_id");
		}
		if (getIntent().hasExtra("team_name")) {
			LogHelper.d(TAG, "has team name");
			_teamName = getIntent().getStringExtra("team_name");
		}
		if (_clubId.equals("mlb"))
			_isMain = true;
		else
			_isMain = false;

		setTitle(_isMain);
	}

	private void setTitle(boolean isMain) {
		LogHelper.d(TAG, "changing buttons");
		// The main list hides the title; a club list shows the team name followed by " News".
		if (isMain) {
			_newsTitle.setVisibility(View.GONE);
		} else {
			_newsTitle.setText(_teamName + " News");
			_newsTitle.setVisibility(View.VISIBLE);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.editorialvideo_menu_item05) {
			LogHelper.d(TAG, "news menu item");
			Tracker.trackShowNewsIndex("mlb");
			unPauseNewsUpdates();
			ThreadHelper.getScheduler().execute(_refreshData);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The status text and reload button are always shown or hidden together.
	 */
	private void setFailureViewVisibility(int visibility) {
		findViewById(R.id.news_text_status).setVisibility(visibility);
		findViewById(R.id.news_reloadbutton).setVisibility(visibility);
	}

	/**
	 * Unpauses before queuing, because _refreshData ignores calls while _paused is true.
	 */
	private void setuprefresh() {
		LogHelper.d(TAG, "set up refresh....");
		unPauseNewsUpdates();
		ThreadHelper.getScheduler().execute(_refreshData);
	}

	/**
	 * Missing fields fall back to defaults, and the open button and its URL default to null.
	 * Nothing is shown when the text is empty. The values wait in the _dialog fields until
	 * _showDialogRunnable runs on the handler thread.
	 */
	public void showAnnouncement(JSONObject ann) {

		_dialogId = ann.optString("id", "0");
		_dialogIconResId = -1;
		_dialogTitle = ann.optString("title", "Alert Window");
		_dialogMessage = ann.optString("text", "");
		_dialogButton = ann.optString("closeButton", "Close");
		_dialogButtonOpen = ann.optString("openButtonTitle", null);
		_dialogButtonOpenUrl = ann.optString("openButtonHref", null);

		if (!"".equals(_dialogMessage)) {
			_handler.post(_showDialogRunnable);
		}
	}

	final Runnable _showDialogRunnable = new Runnable() {
		public void run() {
			showDialogInCorrectThread();
		}
	};

	private void showDialogInCorrectThread() {
		try {

			// _dialog is cleared before createDialogBox, so the setters below don't act on an
			// earlier announcement's dialog.
			_dialog = null;
			createDialogBox();

			if (_dialogIconResId != -1) {
				_dialog.setIcon(_dialogIconResId);
			}

			_dialog.setMessage(_dialogMessage);
			_dialog.setTitle(_dialogTitle);

			if (_dialogButton != null) {
				_dialog.setButton(DialogInterface.BUTTON_POSITIVE, _dialogButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_dialog.dismiss();
					}
				});
			}

			// The open button is added only when both its title and its URL are present.
			if (_dialogButtonOpen != null && _dialogButtonOpenUrl != null) {
				_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, _dialogButtonOpen, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_dialogButtonOpenUrl));
						_ctx.startActivity(i);
						_dialog.dismiss();
					}
				});
			}

			_dialog.show();

			// The id "0" is the default for an announcement without an id, so it is never
			// recorded. Other ids are saved wrapped in pipes: id 7 is saved as "|7|".
			if (!"0".equals(_dialogId)) {
				((GamedayApplication) getApplicationContext()).savePreference("viewed_announcements", "|" + _dialogId + "|", true);
			}

		} catch (Exception e) {
			LogHelper.e(TAG, "dialog error", e);
		}
	}

	/**
	 * These direct setters must be called on the UI thread. The posted versions further down can
	 * be called from any thread.
	 */
	private void showLoadingInCurrentThread() {
		LogHelper.d(TAG, "should be showing progress bar");
		_progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadingInCurrentThread() {
		LogHelper.d(TAG, "should be hiding progress bar");
		_progressBar.setVisibility(View.INVISIBLE);
	}

	private Runnable _showProgressBarRunnable = new Runnable() {
		public void run() {
			// The bar is brought to the front so the list doesn't cover it.
			_progressBar.bringToFront();
			_progressBar.setVisibility(View.VISIBLE);
		}
	};

	private Runnable _hideProgressBarRunnable = new Runnable() {
		public void run() {
			_progressBar.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void showProgressBar() {
		_handler.post(_showProgressBarRunnable);
	}

	@Override
	public void hideProgressBar() {
		_handler.post(_hideProgressBarRunnable);
	}
}
