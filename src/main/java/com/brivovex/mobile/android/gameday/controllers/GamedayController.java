/*
 * Drives the gameday screen for one selected game using three WebViews: the main tab content, a
 * player-card dialog and a preview dialog. Each view loads the same raw HTML page once and then
 * switches what it shows by calling PageController.reinitialize with gameId, loc and view
 * parameters. showGame uses GameFlags to choose between the preview dialog and the tabbed view.
 * The shared WebViewClient marks each page loaded and reruns showGame, so a game chosen before its
 * page finished is shown once it does. The controller object is exposed to each page as
 * NATIVE_GAMEDAY_CONTROLLER, and its public methods post dialog work through the Handler; onCreate
 * must run before any other method.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GamedayController implements Controller {

	private static final String TAG = "GamedayController";
	/**
	 * Set in onCreate; every other method dereferences it, so none may run before onCreate.
	 */
	MainActivity _activity;

	ViewGroup _buttonsView;
	ViewGroup _webLayout;
	/**
	 * _webview holds the tab content inside the activity layout, while the other two live inside
	 * the preview and player-card dialogs.
	 */
	WebView _webview, _playerWebview, _previewWebView;

	TabHost _gamedayTabHost;

	AlertDialog _previewDialog;
	AlertDialog _playerCardDialog;
	ViewGroup _previewLayout;
	ViewGroup _playerLayout;

	/**
	 * Raw HTML read once by getWebViewContents and then reused by all three WebViews.
	 */
	String _webViewContents;
	/**
	 * Each flag is set by onPageFinished for its view; until then PageController does not exist in
	 * that page, so the reinitialize calls guarded by these flags are skipped.
	 */
	boolean _isWebViewLoaded = false, _isPlayerWebviewLoaded = false, _isPreviewWebviewLoaded = false;
	GameFlags _gameFlags;
	/**
	 * One client instance serves all three views and tells them apart by comparing the WebView
	 * reference in onPageFinished.
	 */
	ReusableWebViewClient webViewClient = new ReusableWebViewClient();
	/**
	 * Written by showPlayerCard and read later when the posted runnable runs.
	 */
	String _playerId;

	Handler _handler;
	HighlightsController _highlightsController = new HighlightsController();

	/**
	 * Tag of the tab currently shown; it becomes the view parameter sent to the page and decides
	 * whether unpause resumes highlights. It starts as game to match tab 0.
	 */
	String _currentTabId = "game";
	TextView _nopbp;

	// default game visibility of gamecenter 
	boolean showgametab = true;

	/* (non-Javadoc)
	 * @see com.brivovex.mobile.android.gameday.controllers.Controller#onCreate(android.app.Activity, android.os.Handler)
	 */
	@Override
	public void onCreate(Activity activity, Handler handler) {
		// The cast requires the host activity to be a MainActivity; any other activity throws
		// ClassCastException here.
		_activity = (MainActivity) activity;
		_handler = handler;
		// Looked up before createWebView because the tab listener installed there fires during
		// setup and changes this view's visibility.
		_nopbp = (TextView) _activity.findViewById(R.id.nopbptext);


		// showGame dereferences both dialogs and all three WebViews, so all three are built here
		// before any page-finished callback can call it.
		createWebView(); 
		createPlayerCardWebView();
		createPreviewWebView();

		_highlightsController.onCreate(_activity, _handler);
	}

	/**
	 * Replaces any previous game's flags, so later tab changes and callbacks act on the new game.
	 */
	public void showGame(GameFlags gameFlags, boolean fromWidget) {
		_gameFlags = gameFlags;
		showGame(fromWidget);
	}

	/**
	 * Throws NullPointerException if no game has been shown yet.
	 */
	public EZJSONObject getGame() {
		return _gameFlags.getGame();
	}

	/**
	 * Stops the page heartbeat in each WebView; in a page that has not finished loading,
	 * PageController is not defined yet and the call has no effect.
	 */
	private void pauseWebviews() {
		_playerWebview.loadUrl("javascript:PageController.stopHeartbeat()");
		_previewWebView.loadUrl("javascript:PageController.stopHeartbeat()");
		_webview.loadUrl("javascript:PageController.stopHeartbeat()");
	}

	private void unpauseWebviews() {
		_playerWebview.loadUrl("javascript:PageController.unStopHeartbeat()");
		_previewWebView.loadUrl("javascript:PageController.unStopHeartbeat()");
		_webview.loadUrl("javascript:PageController.unStopHeartbeat()");
	}

	public void pause() {
		pauseWebviews();
		_highlightsController.pauseHighlightUpdates();

	}

	/**
	 * Highlights resume only when the videos tab is current, because the other tabs show the
	 * WebView instead.
	 */
	public void unpause() {
		unpauseWebviews();

		if (_currentTabId.equals("videos")) {
			_highlightsController.unPauseHighlighUpdates();
		}
	}

	private void showGame(){
		showGame(false);
	}

	/**
	 * Games before progress and not in warmup go to the preview dialog, and everything else goes
	 * to the tabbed view. A game that is before progress but in warmup therefore takes the tabbed
	 * path.
	 */
	private void showGame(boolean fromWidget){
		// only show if we have a game
		if (_gameFlags != null) {

			LogHelper.d(TAG, "gameId=" + _gameFlags.getGame().optString("gameday"));
			// Any open dialog is closed first so it does not remain on top of the newly chosen
			// game.
			if (_previewDialog.isShowing()) {
				_previewDialog.dismiss();
			}
			if (_playerCardDialog.isShowing()) {
				_playerCardDialog.dismiss();
			}
			if (_gameFlags.beforeGameProgress() && ! _gameFlags.isGameWarmup()) {
				// If the preview page is still loading, nothing is shown now; onPageFinished for
				// the preview view calls showGame again.
				if (_isPreviewWebviewLoaded) {
					LogHelper.d(TAG, "previewwebview loaded");
					if (! _gameFlags.isGamePostPoned() && ! _gameFlags.isGameCancelled()  && ! _gameFlags.isGameForfeit()) { 
						_previewDialog.setTitle("Preview");
					}
					else {
						// For postponed, cancelled or forfeit games the dialog title is the status
						// text found at status.status.
						_previewDialog.setTitle(_gameFlags.getGame().pathString("status.status"));
					}
					_previewDialog.show();
					// With gameday value X and loc L this sends
					// reinitialize('gameId=gid_X,loc=L,view=preview').
					_previewWebView.loadUrl("javascript:PageController.reinitialize('gameId=gid_" + _gameFlags.getGame().optString("gameday") + 
							",loc=" + _gameFlags.getLoc() 
							+ ",view=preview')");
					if (fromWidget) {
						Tracker.trackGameViewFromWidget("preview", _gameFlags.getGame().optString("gameday"));
					}
					else {
						Tracker.trackGameView("preview", _gameFlags.getGame().optString("gameday"));
					}
				}
			}
			else {
				_nopbp.setVisibility(TextView.GONE);
				// Recomputed on every call so that a disabled game view does not carry over to the
				// next game.
				if(_gameFlags.disableGameView()) {
					showgametab = false;
				} else {
					showgametab = true;
				}
				// The gameday screen is brought forward before the tab content is reloaded for the
				// new game, once: onPageFinished shows the same game again.
				if (_webLayout.getVisibility() != View.VISIBLE) {
					_activity.goForward(_activity.gamedayViewTransition);
				}

				// The videos tab gets its content from HighlightsController rather than the
				// WebView; this path tracks only through trackGameView, even when fromWidget is
				// true.
				if (_currentTabId.equals("videos")) {
					_highlightsController.showHighlightsForGame(_gameFlags.getGame());
					Tracker.trackGameView(_currentTabId, _gameFlags.getGame().optString("gameday"));
				}
				else if (_isWebViewLoaded) {
					// only render the game tab if it is supported by the game
					if(_currentTabId.equals("game") && !showgametab) {
						// Changing the tab fires onTabChanged, which performs the reinitialize and
						// tracking for boxscore, so this branch does neither itself.
						_currentTabId = "boxscore";
						_gamedayTabHost.setCurrentTabByTag(_currentTabId);
					}
					else {
					// Example: with the plays tab current this sends
					// 'gameId=gid_X,loc=L,view=plays'.
					_webview.loadUrl("javascript:PageController.reinitialize('gameId=gid_" + _gameFlags.getGame().optString("gameday") 
							+ ",loc=" + _gameFlags.getLoc()
							+ ",view=" + _currentTabId + "')");
					if (fromWidget) {
						Tracker.trackGameViewFromWidget(_currentTabId, _gameFlags.getGame().optString("gameday"));
					}
					else {
						Tracker.trackGameView(_currentTabId, _gameFlags.getGame().optString("gameday"));
					}
					}
				}
			}
		}
	}

	/**
	 * Where the spinner appears depends on which dialog is open; the player card wins if both are
	 * showing. Dialog updates are posted through _handler so they run on the handler's thread
	 * rather than the caller's.
	 */
	public void showLoading() {
		LogHelper.d(TAG, "showloading");
		if (_playerCardDialog.isShowing()) {
			LogHelper.d(TAG, "showloading for playercard");
			_handler.post(_showPlayerCardLoader);
		}
		else if (_previewDialog.isShowing()) {
			_handler.post(_showPreviewLoader);
		}
		else {
			_activity.showProgressBar();
		}
	}

	/**
	 * Mirrors showLoading, hiding the spinner that showLoading would have shown in the same dialog
	 * state.
	 */
	public void hideLoading() {
		LogHelper.d(TAG, "hideloading");
		if (_playerCardDialog.isShowing()) {
			LogHelper.d(TAG, "hideloading for playercard");
			_handler.post(_hidePlayerCardLoader);
		}
		else if (_previewDialog.isShowing()) {
			_handler.post(_hidePreviewLoader);
		}
		else {
			_activity.hideProgressBar();
		}
	}

	/**
	 * The id is stored before posting, so a second call made before the runnable runs overwrites
	 * it and only the later player is shown.
	 */
	public void showPlayerCard(String player) {
		_playerId = player;
		_handler.post(_showPlayerCardRunnable);
	}

	/**
	 * Closes only the player card; if the preview dialog is open, this method does nothing to it.
	 */
	public void onBack() {
		LogHelper.d(TAG, "onBack");
		if (_playerCardDialog.isShowing()) {
			LogHelper.d(TAG, "close player card");
			_handler.post(_dismissPlayerCardRunnable);
		}
	}

	/**
	 * Counts a new batter only while the game tab is current; it requires _gameFlags to be set.
	 */
	public void track() {
		if (_currentTabId.equals("game")) {
			Tracker.trackNewBatter(_gameFlags.getGame().optString("gameday"));
		}
	}

	/**
	 * Created once per controller and reused for every post.
	 */
	final Runnable _showPlayerCardRunnable = new Runnable() {
		public void run() {
			showPlayerCardInCorrectThread();
		}
	};

	final Runnable _dismissPlayerCardRunnable = new Runnable() {
		public void run() {
			dismissPlayerCardInCorrectThread();
		}
	};

	final Runnable _hidePlayerCardLoader = new Runnable() {
		public void run() {
			_playerCardDialog.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
		}
	};

	final Runnable _hidePreviewLoader = new Runnable() {
		public void run() {
			_previewDialog.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
		}
	};

	final Runnable _showPlayerCardLoader = new Runnable() {
		public void run() {
			_playerCardDialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		}
	};

	final Runnable _showPreviewLoader = new Runnable() {
		public void run() {
			_previewDialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * The dialog and its spinner appear immediately. If the player page has not finished loading,
	 * no card is requested; onPageFinished for this view only sets its flag and does not call this
	 * method again.
	 */
	private void showPlayerCardInCorrectThread() {
		LogHelper.d(TAG, "showPlayerCard, player=" + _playerId);
		_playerCardDialog.show();
		_playerCardDialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		if (_isPlayerWebviewLoaded) {
			// Example: player P gives 'gameId=gid_X,loc=L,view=playerCard,player=P'.
			_playerWebview.loadUrl("javascript:PageController.reinitialize('gameId=gid_" + _gameFlags.getGame().optString("gameday") 
					+ ",loc=" + _gameFlags.getLoc()
					+ ",view=" + "playerCard" 
					+ ",player=" + _playerId
					+ "')");
			Tracker.trackGameView("playercard", _gameFlags.getGame().optString("gameday"));
		}
	}

	private void dismissPlayerCardInCorrectThread() {
		_playerCardDialog.dismiss();
	}

	/**
	 * Builds the preview dialog around its own WebView. Dismissing it calls pause, which stops the
	 * heartbeat in all three pages and pauses highlight updates.
	 */
	private void createPreviewWebView() {
		_previewLayout = (ViewGroup) LayoutInflater.from(_activity).inflate(R.layout.preview, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setIcon(R.drawable.empty);
		builder.setTitle("Preview");
		builder.setView(_previewLayout);
		_previewDialog = builder.create();
		_previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				LogHelper.d(TAG, "dismiss preview");
				pause();
			}
		});


		// common webclient and load
		_previewWebView = (WebView) _previewLayout.findViewById(R.id.previewwebview);
		_previewWebView.setWebViewClient(webViewClient);
		_previewWebView.getSettings().setJavaScriptEnabled(true);
		_previewWebView.addJavascriptInterface(this, "NATIVE_GAMEDAY_CONTROLLER");
		// The cached HTML is loaded with gamedayBaseUrl as the base URL so that relative
		// references in the page resolve against it; about:blank is given as the history URL.
		_previewWebView.loadDataWithBaseURL(_activity.getString(R.string.gamedayBaseUrl), getWebViewContents(), "text/html", "UTF-8", "about:blank");

	}

	private void createPlayerCardWebView() {
		_playerLayout = (ViewGroup) LayoutInflater.from(_activity).inflate(R.layout.playercard, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setIcon(R.drawable.empty);
		builder.setTitle("Player Card");
		builder.setView(_playerLayout);
		_playerCardDialog = builder.create();

		// common webclient and load
		_playerWebview = (WebView) _playerLayout.findViewById(R.id.playerwebview);
		_playerWebview.setWebViewClient(webViewClient);
		_playerWebview.getSettings().setJavaScriptEnabled(true);
		_playerWebview.addJavascriptInterface(this, "NATIVE_GAMEDAY_CONTROLLER");
		_playerWebview.loadDataWithBaseURL(_activity.getString(R.string.gamedayBaseUrl), getWebViewContents(), "text/html", "UTF-8", "about:blank");

		// On dismiss, showOverlay runs in the player page.
		_playerCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				_playerWebview.loadUrl("javascript:showOverlay()");
			}
		});
	}

	/**
	 * Returns the cached HTML or reads the raw resource line by line, appending a newline after
	 * each line. If reading fails it returns an empty string and leaves the cache null, so the
	 * next call tries again.
	 */
	private String getWebViewContents() {
		String contents = "";
		if (_webViewContents != null) {
			contents = _webViewContents;
		}
		else {
			BufferedReader br = null;
			try {
				InputStream istream = _activity.getResources().openRawResource(R.raw.webview);
				br = new BufferedReader(new InputStreamReader(istream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				while ( (line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				// The result is stored in the cache and returned in a single assignment.
				contents = _webViewContents = sb.toString();
			}
			catch (Exception e) {
				LogHelper.e("createPlayerCardWebView", "error", e);
			}
			finally {
				if (br != null) {
					try {
						br.close();
					}
					catch (Exception e) {
						LogHelper.e("createPlayerCardWebView", "error", e);
					}
				}
			}
		}
		return contents;
	}

	/**
	 * Sets up the main WebView and the five tabs. Each tab tag except videos is also the view name
	 * passed to PageController.
	 */
	private void createWebView() {
		_webLayout = (ViewGroup) _activity.findViewById(R.id.weblayout);
		_webview = (WebView) _activity.findViewById(R.id.webview);

		_webview.setWebViewClient(webViewClient);
		_webview.getSettings().setJavaScriptEnabled(true);
		_webview.addJavascriptInterface(this, "NATIVE_GAMEDAY_CONTROLLER");
		_webview.loadDataWithBaseURL(_activity.getString(R.string.gamedayBaseUrl), getWebViewContents(), "text/html", "UTF-8", "about:blank");

		_gamedayTabHost = _activity.getTabHost();

		StateListDrawable sd1 = new StateListDrawable();
		sd1.addState(new int []{android.R.attr.state_selected}, _activity.getResources().getDrawable(R.drawable.tabs_game_selected));
		sd1.addState(new int []{android.R.attr.state_enabled}, _activity.getResources().getDrawable(R.drawable.tabs_game_unselected));
		
		StateListDrawable sd2 = new StateListDrawable();
		sd2.addState(new int []{android.R.attr.state_selected}, _activity.getResources().getDrawable(R.drawable.tabs_box_selected));
		sd2.addState(new int []{android.R.attr.state_enabled}, _activity.getResources().getDrawable(R.drawable.tabs_box_unselected));

		StateListDrawable sd3 = new StateListDrawable();
		sd3.addState(new int []{android.R.attr.state_selected}, _activity.getResources().getDrawable(R.drawable.tabs_video_selected));
		sd3.addState(new int []{android.R.attr.state_enabled}, _activity.getResources().getDrawable(R.drawable.tabs_video_unselected));

		StateListDrawable sd4 = new StateListDrawable();
		sd4.addState(new int []{android.R.attr.state_selected}, _activity.getResources().getDrawable(R.drawable.tabs_plays_selected));
		sd4.addState(new int []{android.R.attr.state_enabled}, _activity.getResources().getDrawable(R.drawable.tabs_plays_unselected));

		StateListDrawable sd5 = new StateListDrawable();
		sd5.addState(new int []{android.R.attr.state_selected}, _activity.getResources().getDrawable(R.drawable.tabs_field_selected));
		sd5.addState(new int []{android.R.attr.state_enabled}, _activity.getResources().getDrawable(R.drawable.tabs_field_unselected));

		// Game, Box, Field and Plays all share the webframe content, and only Videos uses its own
		// videolayout.
		TabHost.TabSpec tab = _gamedayTabHost.newTabSpec("game");    	// Create  a new TabSpec using tab host
		tab.setIndicator("Game", sd1).setContent(R.id.webframe);
		_gamedayTabHost.addTab(tab);

		tab = _gamedayTabHost.newTabSpec("boxscore");    	// Create  a new TabSpec using tab host
		tab.setIndicator("Box", sd2).setContent(R.id.webframe);
		_gamedayTabHost.addTab(tab);

		tab = _gamedayTabHost.newTabSpec("field");    	// Create  a new TabSpec using tab host
		tab.setIndicator("Field", sd5).setContent(R.id.webframe);
		_gamedayTabHost.addTab(tab);

		tab = _gamedayTabHost.newTabSpec("plays");    	// Create  a new TabSpec using tab host
		tab.setIndicator("Plays", sd4).setContent(R.id.webframe);
		_gamedayTabHost.addTab(tab);

		tab = _gamedayTabHost.newTabSpec("videos");    	// Create  a new TabSpec using tab host
		tab.setIndicator("Videos", sd3).setContent(R.id.videolayout);
		_gamedayTabHost.addTab(tab);

		_gamedayTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Highlight updates are paused on every tab change; the videos branch starts them
				// again by showing highlights.
				_highlightsController.pauseHighlightUpdates();

				LogHelper.d(TAG, "tabId=" + tabId);
				_webview.bringToFront();
				_nopbp.setVisibility(TextView.GONE);
				if (tabId.equals("videos")) {
					_currentTabId = tabId;
					pauseWebviews();
					// The null checks matter because this listener already fires during
					// createWebView, before any game is set.
					if (_gameFlags != null) {
						_highlightsController.showHighlightsForGame(_gameFlags.getGame());
					}
				}
				else {
					if (_gameFlags != null) {
						// game tab requested for a game without game view, show preview instead
						if(tabId.equals("game") && !showgametab) {
							// Reached when the Game tab is selected for a game whose game view is
							// disabled: the main WebView shows the preview page and the nopbp text
							// is placed over it.
							_currentTabId = tabId;
							_webview.loadUrl("javascript:PageController.reinitialize('gameId=gid_" + _gameFlags.getGame().optString("gameday") 
									+ ",loc=" + _gameFlags.getLoc()
									+ ",view=" + "preview" 
									+ "')");
							//Bring up the no PBP layer
							_nopbp.setVisibility(TextView.VISIBLE);
							_nopbp.bringToFront();

						} else {
							_currentTabId = tabId;
							_webview.loadUrl("javascript:PageController.reinitialize('gameId=gid_" + _gameFlags.getGame().optString("gameday") 
									+ ",loc=" + _gameFlags.getLoc()
									+ ",view=" + tabId 
									+ "')");
						}
					}

				}
				if(_gameFlags != null)
				Tracker.trackGameView(tabId, _gameFlags.getGame().optString("gameday"));
			}
		});

		// TabHost is already on tab 0 after the first addTab, so switching to tab 1 and back makes
		// the listener run for game.
		_gamedayTabHost.setCurrentTab(1);
		_gamedayTabHost.setCurrentTab(0);
	}

	private class ReusableWebViewClient extends WebViewClient{ 

		public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
			LogHelper.d("webviewclient", "doUpdateVisitedHistory: view =" + view + " url=" + url +" isReload=" + isReload );
		}

		/**
		 * Returning true stops the WebView from navigating to any URL a page tries to open; the
		 * javascript: calls made through loadUrl elsewhere in this class do not depend on this.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogHelper.d("webviewclient", "shouldOverrideUrlLoading");
			return true;
		}


		/**
		 * The player view only records that it has loaded. The main and preview views also rerun
		 * showGame, which does nothing while _gameFlags is null.
		 */
		public void onPageFinished(WebView view, String url) {
			LogHelper.d("webviewclient", "onPageFinished");
			if (view == _playerWebview) {
				_isPlayerWebviewLoaded = true;
			}
			else if (view == _webview) {
				_isWebViewLoaded = true;
				showGame();
			}
			else if (view == _previewWebView) {
				_isPreviewWebviewLoaded = true;
				showGame();
			} 
		}

		public void onLoadResource(WebView view, String url) {
			LogHelper.d("webviewclient", "onLoadResource");
		} 

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogHelper.d("webviewclient", "onPageStarted");
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogHelper.d("webviewclient", "onReceivedError");
		}
	}

	/* (non-Javadoc)
	 * @see com.brivovex.mobile.android.gameday.controllers.Controller#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Listeners are removed first so that dismissing does not call pause or showOverlay on
		// WebViews that are about to be destroyed.
		_previewDialog.setOnDismissListener(null);
		_previewDialog.dismiss();
		_playerCardDialog.setOnDismissListener(null);
		_playerCardDialog.dismiss();

		// After destroy, none of the WebViews can be used again, so this controller needs a new
		// onCreate before any further use.
		_webview.clearCache(true);
		_webview.stopLoading();
		_webview.destroy();

		_gamedayTabHost.destroyDrawingCache();

		_playerWebview.clearCache(true);
		_playerWebview.stopLoading();
		_playerWebview.destroy();

		_previewWebView.clearCache(true);
		_previewWebView.stopLoading();

		_previewWebView.destroy();

		_highlightsController.onDestroy();
	}


}
