/*
 * Runs the tabbed main screen, which switches between a scoreboard layout and a game web layout.
 * It also routes launches from the widget, menus and article extras, and shows terms, announcement
 * and alert dialogs. Screen changes go through goForward, which pushes a Transition and runs
 * forward(), and through goBack and goBackToScoreboard, which pop one and run back(). Four
 * controllers are created in onCreate, and the lifecycle callbacks pause or unpause them according
 * to which layout is visible. Dialog content is staged in shared _dialog* fields first and then
 * rendered by _showDialogRunnable on the handler's thread, so those fields must be set before
 * posting.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.controllers.GamedayController;
import com.brivovex.mobile.android.gameday.controllers.LazyLoaderController;
import com.brivovex.mobile.android.gameday.controllers.ScoreboardController;
import com.brivovex.mobile.android.gameday.controllers.TermsAndConditionsController;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.transitions.Transition;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends TabActivity {
	static final String TAG = "MainActivity";
	/**
	 * Extra key checked in onNewIntent; the value "hardkill" picks the hard kill path, and any
	 * other value takes the soft kill path.
	 */
	public static final String KILL_APP_ACTION = "com.brivovex.mobile.android.gameday.killapp";
	public static final String KILL_APP_ACTION_SOFTKILL = "softkill";
	public static final String KILL_APP_ACTION_HARDKILL = "hardkill";
	/**
	 * Extra key that asks for a game to be shown; the game itself comes from the application
	 * through getGameFromWidget, not from this extra's value.
	 */
	static final String WIDGET_ACTION = "com.brivovex.mobile.android.gameday.ShowGame";
	/**
	 * Extra key that only marks a launch as coming from the widget; it changes tracking and
	 * triggers loadExtrasOnce in onNewIntent.
	 */
	static final String WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET = "com.brivovex.mobile.android.gameday.LoadMainFromWidget";

	/**
	 * Upper bound on how long showAnnouncement waits for the terms dialog: 10 * 60 * 1000 = 600000
	 * ms, counted in one-second polls.
	 */
	static final long DIALOG_TIMEOUT = 10 * 60 * 1000L;
	/**
	 * Request code for the splash screen launched in onCreate, matched again in onActivityResult.
	 */
	public static final int REQUEST_SPLASH = 178;
	private static final Float ANDROID_SDK_VERSION = Float.parseFloat(Build.VERSION.SDK); 
	/**
	 * Dialog staging fields, written by showAnnouncement or showDialog and read later by
	 * showDialogInCorrectThread; a null _dialogButton adds no close button, and the open button
	 * needs both its title and its URL non-null.
	 */
	AlertDialog _dialog;
	String _dialogButton;
	String _dialogButtonOpen;
	String _dialogButtonOpenUrl;
	String _dialogId;
	CharSequence _dialogMessage;
	String _dialogTitle;
	Context _ctx = this;
	ViewGroup _scoreboardLayout;
	ViewGroup _webLayout;
	ProgressBar _progressBar;
	View _summaryView;
	final Handler _handler = new Handler();
	/**
	 * The value -1 means the dialog gets no icon.
	 */
	int _dialogIconResId = -1;
	/**
	 * Holds Transition objects; each goForward pushes one and each goBack pops one and reverses
	 * it, so the depth equals the forward steps not yet undone.
	 */
	Stack transitionStack = new Stack();
	/**
	 * Holds the widget game only while showGameFromWidget runs; it is reset to null immediately
	 * afterwards.
	 */
	EZJSONObject _wgame = null;
	String _gameStr = null;
	/**
	 * _showTerms records that the terms were unaccepted at creation, and _beforeTerms stays true
	 * until the splash result arrives; together they hold showAnnouncement back until the terms
	 * dialog has had its chance.
	 */
	boolean _showTerms=false;
	boolean _beforeTerms = false;
	/**
	 * Pending article id from the ShowArticle extra; the empty string means none, and goToNews
	 * clears it once it has been passed on.
	 */
	String _articleId = "";

	GamedayController _gamedayController = new GamedayController();
	ScoreboardController _scoreboardController = new ScoreboardController();
	TermsAndConditionsController _termsAndConditionsController = new TermsAndConditionsController();
	LazyLoaderController _lazyLoaderController = new LazyLoaderController();

	public MainActivity() {
		LogHelper.d(TAG, "onSomething: constructed");
	}

	/**
	 * Swaps the two layouts; back() pauses the game controller and resumes scoreboard updates, so
	 * only the visible view keeps updating.
	 */
	public Transition gamedayViewTransition = new Transition() {

		@Override
		public void forward() {
			_scoreboardLayout.setVisibility(View.INVISIBLE);
			_webLayout.setVisibility(View.VISIBLE);
			_scoreboardController.pauseUpdate();

		}

		@Override
		public void back() {
			_scoreboardLayout.setVisibility(View.VISIBLE);
			hideProgressBar();
			_webLayout.setVisibility(View.INVISIBLE);
			_gamedayController.pause();
			_scoreboardController.unpauseUpdates();

		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "onSomething: onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The splash screen is launched first; its result in onActivityResult decides between the
		// news screen and the terms dialog.
		startActivityForResult(new Intent(_ctx, SplashScreenActivity.class), REQUEST_SPLASH);
		setContentView(R.layout.main);
		createProgressBar();
		// Initialized before the other controllers so acceptance is known when the terms flags are
		// set.
		_termsAndConditionsController.onCreate(this, _handler);
		if(!_termsAndConditionsController.isAccepted()) {
			_showTerms = true;
			_beforeTerms = true;
		}
		// Resolved here because onPause, resumeApp, isGamedayVisible and the transition all read
		// these layouts' visibility.
		_scoreboardLayout = (ViewGroup) findViewById(R.id.scoreboardlayout);
		_webLayout = (ViewGroup) findViewById(R.id.weblayout);
		_gamedayController.onCreate(this, _handler);
		_scoreboardController.onCreate(this, _handler);
		_lazyLoaderController.onCreate(this, _handler);
		if (getIntent() != null) {
			LogHelper.d(TAG, "has Intent");
			// A widget launch fetches the stored game from the application, shows it in the game
			// view, then drops the reference.
			if (getIntent().hasExtra(WIDGET_ACTION)) {
				LogHelper.d(TAG, "has widget extra");
				_wgame = ((GamedayApplication) getApplicationContext()).getGameFromWidget();
				LogHelper.d(TAG, "Game String: " + _wgame);
				showGameFromWidget(_wgame);
				_wgame = null;
			} else {
				_wgame = null;
			}
			if(getIntent().hasExtra("com.brivovex.mobile.android.gameday.ShowArticle")){
				String cid = getIntent().getStringExtra("com.brivovex.mobile.android.gameday.ShowArticle");
				LogHelper.d(TAG, "cid..................."+ cid);
				_articleId = cid;
			}
			
		} else {
			LogHelper.d(TAG, "No Intent");
		}
		
		// Either widget extra counts as a widget launch; the flag only chooses which start event
		// is tracked.
		boolean callFromWidget = getIntent().hasExtra(WIDGET_ACTION) || getIntent().hasExtra(WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET);
		if(callFromWidget) {
			Tracker.trackAppStartFromWidget();
		} else {
			Tracker.trackAppStart();
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		LogHelper.d(TAG, "onSomething: onDestroy");
		// Closes the last dialog built, if any, before the activity goes away.
		if(null!=_dialog){
			_dialog.dismiss();
			_dialog.cancel();
		}
		_gamedayController.onDestroy();
		_scoreboardController.onDestroy();
		_termsAndConditionsController.onDestroy();
		_lazyLoaderController.onDestroy();
		// Fetch cache is cleared together with the controllers' teardown, and the app end is
		// tracked last.
		DataFetcher.clearCache();
		Tracker.trackAppEnd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Pushes before running forward() so that a later goBack can always undo this step.
	 */
	public void goForward(Transition t) {
		transitionStack.add(t);
		t.forward();

	}

	/**
	 * Always returns true, which consumes the Back key; with an empty stack the task moves to the
	 * background rather than the activity finishing.
	 */
	public boolean goBack() {
		if (transitionStack.size() > 0) {
			Transition t = (Transition) transitionStack.pop();
			t.back();
		} else {

			Tracker.trackAppBackground();
			moveTaskToBack(true);
		}
		return true;

	}

	/**
	 * Undoes at most one transition and, unlike goBack, never backgrounds the task when the stack
	 * is empty.
	 */
	public boolean goBackToScoreboard() {
		if (transitionStack.size() > 0) {
			Transition t = (Transition) transitionStack.pop();
			t.back();
		}
		return true;
	}

	public Handler getHandler() {
		return _handler;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent ke) {

		// Only Back is handled here; every other key returns false as not handled.
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			return goBack();
		}

		return false;
	}

	public void showGame(GameFlags game, boolean fromWidget) {
		showGame(game, fromWidget, -1);
	}

	/**
	 * A negative tab becomes 0; for example showGame(game, false) passes -1 and lands on tab 0,
	 * after the game controller has loaded and unpaused the game.
	 */
	public void showGame(GameFlags game, boolean fromWidget, int tab) {
		_gamedayController.showGame(game, fromWidget);
		_gamedayController.unpause();

		if(tab<0) {tab=0;}
		TabHost th = getTabHost();
		if(th!=null) {
			th.setCurrentTab(tab);
		}
	}

	/**
	 * Null input is ignored, and an exception while building GameFlags is logged, so no game is
	 * shown in that case.
	 */
	public void showGameFromWidget(EZJSONObject gamejo) {
		if (gamejo != null) {
			try {
				showGame(new GameFlags(gamejo), true);
			} catch (Exception e) {
				LogHelper.e(TAG, "cannot parse game", e);
			}
		}
	}
	/**
	 * Adds the pending article id only when it is non-empty, then clears it so later calls open
	 * the plain index.
	 */
	public void goToNews() {
		Intent startNewsIndex = new Intent(this, NewsIndexActivity.class);
		if(!"".equals(_articleId)) {
			startNewsIndex.putExtra("com.brivovex.mobile.android.gameday.ShowArticle", _articleId);
		}
		startActivity(startNewsIndex);
		_articleId = "";
		Tracker.trackShowNewsIndex("mlb");
	}
	public void showAnnouncement(JSONObject ann) {

		long time = 0;
		// Wait while the terms dialog is pending or showing, up to DIALOG_TIMEOUT
		while (!(((GamedayApplication) getApplicationContext())
				.isOffseasonEnabled()) && ((_showTerms && _beforeTerms) || _termsAndConditionsController.isShowing()) && time < DIALOG_TIMEOUT) {
			time += 1000;
			// An interrupted sleep abandons the announcement; a terms dialog shown for 3.5 s ends
			// the loop after four polls, with time at 4000.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				return;
			}
		}

		// Missing keys fall back to defaults; id "0" is never recorded as viewed, and an absent
		// open button title or URL yields null, which leaves the open button out.
		_dialogId = ann.optString("id", "0");
		_dialogIconResId = -1;
		_dialogTitle = ann.optString("title", "Alert Window");
		_dialogMessage = ann.optString("text", "");
		_dialogButton = ann.optString("closeButton", "Close");
		_dialogButtonOpen = ann.optString("openButtonTitle",null);
		_dialogButtonOpenUrl = ann.optString("openButtonHref",null);

		// Empty or missing text means no dialog is posted at all.
		if (!"".equals(_dialogMessage)) {
			_handler.post(_showDialogRunnable);
		}

	}

	/**
	 * Plain alert with an OK button, no icon and no open button; id "0" keeps it out of the viewed
	 * list.
	 */
	public void showDialog(String message) {

		_dialogId = "0";
		_dialogIconResId = -1;
		_dialogMessage = message;
		_dialogTitle = "Alert Window";
		_dialogButton = "OK";
		_dialogButtonOpen=null;
		_dialogButtonOpenUrl=null;
		_handler.post(_showDialogRunnable);
	}
	/**
	 * Unlike the one-argument form, _dialogButton is null here, so this dialog has a title and
	 * icon but no close button.
	 */
	public void showDialog(CharSequence message, String title,
			int iconResId) {
		_dialogId = "0";
		_dialogMessage = message;
		_dialogTitle = title;
		_dialogButton = null;
		_dialogButtonOpen=null;
		_dialogButtonOpenUrl=null;
		_dialogIconResId = iconResId;
		_handler.post(_showDialogRunnable);
	}

	
	/**
	 * Posting this runnable moves dialog building onto the thread that owns _handler, the one that
	 * created the activity.
	 */
	final Runnable _showDialogRunnable = new Runnable() {
		public void run() {
			showDialogInCorrectThread();

		}
	};

	/**
	 * Builds a fresh AlertDialog from the staged fields on every call; any exception is logged and
	 * that dialog is skipped.
	 */
	private void showDialogInCorrectThread() {
		try {
			_dialog = null;
			createDialogBox();
			if (_dialogIconResId != -1) {
				_dialog.setIcon(_dialogIconResId);
			}
			_dialog.setMessage(_dialogMessage);
			_dialog.setTitle(_dialogTitle);
			if(_dialogButton!=null) {
				_dialog.setButton(AlertDialog.BUTTON1, _dialogButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			if(_dialogButtonOpen!=null&&_dialogButtonOpenUrl!=null) {
				// The URL is copied into a final local, so the listener keeps this dialog's URL
				// even if a later dialog overwrites the field.
				final String openUrl=_dialogButtonOpenUrl;
				_dialog.setButton(AlertDialog.BUTTON3, _dialogButtonOpen, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
						_ctx.startActivity(i); 
						dialog.dismiss();
					}
				});
			}
			_dialog.show();
			// Ids are prepended framed by bars; showing id 7 and then id 12 stores "|12||7|", so a
			// search for a bar-framed id matches one id exactly.
			if(!"0".equals(_dialogId)) {
				savePreference("viewed_announcements", "|" + _dialogId + "|", true);
			}
		} catch (Exception exception) {
			LogHelper.e(TAG, "dialog error", exception);
		}
	}

	/**
	 * Also schedules a hide after 5000 ms, so the bar disappears even if hideProgressBar is never
	 * called.
	 */
	public void showProgressBar() {
	    _handler.post(_showProgressBarRunnable);
	    _handler.postDelayed(_hideProgressBarRunnable, TimeUnit.SECONDS.toMillis(5));
	}
	
	public void hideProgressBar() {
		_handler.post(_hideProgressBarRunnable);
	}

	private Runnable _showProgressBarRunnable = new Runnable() {
		@Override
		public void run() {
			_progressBar.bringToFront();
			_progressBar.setVisibility(View.VISIBLE);	
		}
	};
	private Runnable _hideProgressBarRunnable = new Runnable() {
		@Override
		public void run() {
			_progressBar.setVisibility(View.INVISIBLE);
			_progressBar.invalidate();
		}
	};


	private void createDialogBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
		// This placeholder title is always replaced by showDialogInCorrectThread.
		builder.setTitle("Alert Window");
		_dialog = builder.create();
	}


	private void createProgressBar() {
		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}

	/**
	 * The game view counts as visible when the web layout is visible; menu actions use this to
	 * decide whether a current game exists.
	 */
	private boolean isGamedayVisible() {
		return _webLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.scoreboard_menu, menu);

		// Offseason hides item02 and item07 and shows item08; otherwise item07 follows
		// supportsMLBtv(), item02 shows and item08 hides.
		if (((GamedayApplication) getApplicationContext()).isOffseasonEnabled()) {
			menu.findItem(R.id.scoreboard_menu_item02).setVisible(false);
			menu.findItem(R.id.scoreboard_menu_item07).setVisible(false);
			menu.findItem(R.id.scoreboard_menu_item08).setVisible(true);
		} else {
			if(((GamedayApplication)getApplicationContext()).supportsMLBtv()) {
				menu.findItem(R.id.scoreboard_menu_item07).setVisible(true);
			} else {
				menu.findItem(R.id.scoreboard_menu_item07).setVisible(false);
			}

			menu.findItem(R.id.scoreboard_menu_item02).setVisible(true);
			menu.findItem(R.id.scoreboard_menu_item08).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Repeats the visibility rules from onCreateOptionsMenu, so each opening reflects the
		// current offseason and support flags.
		super.onPrepareOptionsMenu(menu);
		LogHelper.d(TAG,"onPrepareOptionsMenu....");
		if (((GamedayApplication) getApplicationContext()).isOffseasonEnabled()) {
			menu.findItem(R.id.scoreboard_menu_item02).setVisible(false);
			menu.findItem(R.id.scoreboard_menu_item07).setVisible(false);
			menu.findItem(R.id.scoreboard_menu_item08).setVisible(true);
		} else {
			if(((GamedayApplication)getApplicationContext()).supportsMLBtv()) {
				menu.findItem(R.id.scoreboard_menu_item07).setVisible(true);
			} else {
				menu.findItem(R.id.scoreboard_menu_item07).setVisible(false);
			}

			menu.findItem(R.id.scoreboard_menu_item02).setVisible(true);
			menu.findItem(R.id.scoreboard_menu_item08).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returns true so the menu opens, after the opening is tracked.
		Tracker.trackMenuOpen();
		return true;
	}
	public void savePreference(String key, String value){
		savePreference(key,value,false);
	}
	/**
	 * With addtovalue true, the new value is prepended to the stored one, or to "" if the key is
	 * absent; commit writes to "trackPreferences" before returning.
	 */
	public void savePreference(String key, String value, boolean addtovalue){
		final SharedPreferences prefs = _ctx.getSharedPreferences("trackPreferences",0);
		if(addtovalue){
			String oldvalue = prefs.getString(key, "");
			value = value + oldvalue;
		}
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.scoreboard_menu_item01) {
			Intent startStandings = new Intent(this,
					EmbeddedWebViewActivity.class);
			startStandings.putExtra("title", "Standings");
			startStandings.putExtra("url", getString(R.string.standingsUrl));
			startStandings.putExtra("hasCloseButton", true);
			startActivity(startStandings);

		} else if (item.getItemId() == R.id.scoreboard_menu_item02) {
			// The audio screen gets the game shown in the game view only while that view is
			// visible; otherwise the selection is cleared to null.
			if (isGamedayVisible()) {
				((GamedayApplication) getApplication())
						.setSelectedGame(_gamedayController.getGame());
			} else {
				((GamedayApplication) getApplication()).setSelectedGame(null);
			}
			Intent startAudio = new Intent(this, AudioMediaActivity.class);
			startActivity(startAudio);


		} else if (item.getItemId() == R.id.scoreboard_menu_item03) {
			Intent startEditorialVideo = new Intent(this,
					EditorialVideoActivity.class);
			startActivity(startEditorialVideo);

		} else if (item.getItemId() == R.id.scoreboard_menu_item04) {
			Intent startNewsIndex = new Intent(this, NewsIndexActivity.class);
			startActivity(startNewsIndex);
			Tracker.trackShowNewsIndex("mlb");
		} else if (item.getItemId() == R.id.scoreboard_menu_item06) {
			startActivity(new Intent(this, MoreActivity.class));
			Tracker.trackShowExtras();

		} else if (item.getItemId() == R.id.scoreboard_menu_item07) {

			// With the game view visible, the TV screen opens only if the game has playable video
			// for the app's scenario and has not ended; its feed is picked from the favourite team
			// id, which is "0" when unset.
			boolean postseasonEnabled = ((GamedayApplication) _ctx.getApplicationContext()).isPostseasonEnabled();

			if (isGamedayVisible()) {

				GameFlags gameFlags = new GameFlags(
						_gamedayController.getGame());
				String vidplaybackScenario = ((GamedayApplication) getApplication()).getMLBTVPlaybackScenario();
				if (gameFlags.hasPlayableVideo(vidplaybackScenario, postseasonEnabled)&& !gameFlags.gameEnd()) {

					((GamedayApplication) getApplication())
							.setSelectedGame(_gamedayController.getGame());					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String favTeamId = prefs.getString(getString(R.string.favTeamId), "0");
					String defaultVideoPrespective = gameFlags.getDefaultVideoPrespective(favTeamId,vidplaybackScenario);
					LogHelper.d(TAG, "defaultVideoPrespective:"+defaultVideoPrespective );

					Intent i = new Intent(this,TvMediaActivity.class);
					i.putExtra("feed",defaultVideoPrespective);
					startActivity(i);
				} else {
					LogHelper.d(TAG, "Either the game does not have any playable video or the game is final");
					showMLBTVUnavailable();
				}
			} else {
				// Without a visible game, postseason mode shows an alert and otherwise the
				// schedule page opens.
				if(postseasonEnabled) {
					showPostseasonTVAlert();
				} else {
					showMLBTVScheduleWebView();
				}
			}


		} else if (item.getItemId() == R.id.scoreboard_menu_item08) {
			Intent startStandings = new Intent(this,
					EmbeddedWebViewActivity.class);
			startStandings.putExtra("title", "Postseason 2010");
			startStandings.putExtra("url", getString(R.string.postseasonUrl));
			startStandings.putExtra("hasCloseButton", true);
			startActivity(startStandings);
		}

		// Returns true for every item id, including ids none of the branches match.
		return true;
	}
	private void showPostseasonTVAlert() {
		String alertMessage = "Watch LIVE companion coverage of every Postseason game*. Choose from 8 stationary camera angles, plus quad mode, with live audio.<BR/>To watch, press and hold a live game or press the action button.<BR/><BR/><small>*Available to U.S. and Canada Residents only</small>";
		
		// The HTML is converted to a Spanned, so its line breaks and small text render in the
		// dialog message.
		Spanned spannedText = Html.fromHtml(alertMessage);
		showDialog(spannedText, "Postseason.TV", R.drawable.mlb_icon);
		
	}
	private void showMLBTVUnavailable() {
		
		// The postseason flag picks the message, and only the postseason version sets an icon.
		boolean postseasonEnabled = ((GamedayApplication) _ctx.getApplicationContext()).isPostseasonEnabled();
		if(postseasonEnabled) {
			showDialog("Sorry, Postseason.TV is not available for this game","Postseason.TV", R.drawable.mlb_icon);
		} else {
			showDialog("Sorry, MLB.TV is not available for this game");
		}
		
	}
	private void showMLBTVScheduleWebView() {
		Intent i = new Intent(_ctx, EmbeddedWebViewActivity.class);
		
		String epgUrl = getString(R.string.mlbtvepgUrl);
		i.putExtra("title", "MLB.TV Schedule");
		i.putExtra("url", epgUrl);
		// Extra passed to the web view activity together with the title and URL.
		i.putExtra("hscroll", true);
		i.putExtra("hasCloseButton", true);
		startActivity(i);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, "Go to Game");

		// Assumes the menu comes from an adapter view whose row tag is a GameFlags; "Go to Game"
		// (id 1) is always added, "Listen Live" (id 2) only when audio is playable.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		GameFlags gameFlags = (GameFlags) info.targetView.getTag();

		if (gameFlags.hasPlayableAudio(((GamedayApplication) getApplication())
				.getAudioPlaybackScenario())) {
			menu.add(0, 2, 0, "Listen Live");
		}

		Tracker.trackGameMenuOpen();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Item ids 1 and 2 match those added in onCreateContextMenu, and any other id falls
		// through to the superclass.
		GameFlags gameFlags = (GameFlags) info.targetView.getTag();
		EZJSONObject game = gameFlags.getGame();
		switch (item.getItemId()) {

		// "Go to Game"
		case 1:

			showGame(gameFlags, false);

			return true;

		// "Listen Live"
		case 2:
			((GamedayApplication) getApplication()).setSelectedGame(game);
			Intent startAudio = new Intent(this, AudioMediaActivity.class);
			startActivity(startAudio);

			return true;

		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses only the controller whose layout is visible, mirroring what resumeApp unpauses.
		if (_webLayout.getVisibility() == View.VISIBLE) {
			_gamedayController.pause();
		}
		if (_scoreboardLayout.getVisibility() == View.VISIBLE) {
			_scoreboardController.pauseUpdate();
		}
		((GamedayApplication)getApplicationContext()).resumeWidget();
	    
		LogHelper.d(TAG, "onSomething: onPause");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogHelper.d(TAG, "onSomething: onStart");
	}

	@Override
	public void onNewIntent(Intent intent) {
		LogHelper.d(TAG, "onSomething: onNewIntent");
		LogHelper.d(TAG, "intent.hasExtra(WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET):"+ intent.hasExtra(WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET));
		boolean callFromWidget = intent.hasExtra(WIDGET_ACTION) || intent.hasExtra(WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET);
		LogHelper.d(TAG, "callFromWidget in new intent:" + callFromWidget);
		// Hard kill looks up killBackgroundProcesses(String) by reflection, runs it for the app
		// package and then kills its own process; NoSuchMethodException falls back to
		// restartPackage, and other errors are only logged.
		if (intent.hasExtra(KILL_APP_ACTION)) {
			if(KILL_APP_ACTION_HARDKILL.equals(intent.getStringExtra(KILL_APP_ACTION))){
				LogHelper.d(TAG, "killing the app by hardkill restartpackage");
				ActivityManager am = (ActivityManager) _ctx.getSystemService(Context.ACTIVITY_SERVICE);
				try {
					LogHelper.d(TAG, "****trying to kill using killBackgroundProcesses 2.2 mwthod");
					Class[] types = new Class[] {String.class};
					Object[] args = new Object[] {"com.brivovex.mobile.android.gameday"};
					Method method = ActivityManager.class.getMethod("killBackgroundProcesses",types);
					method.invoke(am, args);
					android.os.Process.killProcess(android.os.Process.myPid());

				} catch (NoSuchMethodException e) {
					LogHelper.d(TAG, "Using restartPackage");
					ActivityManager am1 = (ActivityManager) _ctx.getSystemService(Context.ACTIVITY_SERVICE);
					am1.restartPackage("com.brivovex.mobile.android.gameday");
				} catch (Exception e) {
					LogHelper.e(TAG, "Error while quit:"+e);
				}

			}
			else{
				// Soft kill resumes the widget, then kills its own process.
				LogHelper.d(TAG, "killing the app by softkill killProcess");
				((GamedayApplication)getApplicationContext()).resumeWidget();
			    android.os.Process.killProcess(android.os.Process.myPid());
			}

		} else {
			// A launcher-category or widget intent loads extras once; every non-kill intent resets
			// the scoreboard to today.
			Set<String> cats = intent.getCategories();
			intent.getExtras();
			if ((cats != null && cats.contains(Intent.CATEGORY_LAUNCHER)) || callFromWidget) {
				LogHelper.d(TAG, "load extras");
				_lazyLoaderController.loadExtrasOnce();
			}
			_scoreboardController.setScoreboardToToday();

			if (intent.hasExtra(WIDGET_ACTION)) {
				// return to the scoreboard before showing the game from the widget
				goBackToScoreboard();
				String gamestr = intent.getStringExtra(WIDGET_ACTION);
				LogHelper.d(TAG, "gamestr from widget: " + gamestr);
				_wgame = ((GamedayApplication) getApplicationContext()).getGameFromWidget();
				if (_wgame != null) {
					showGameFromWidget(_wgame);
				}
				_wgame = null;
			}
			// Article id is only stored here and is used by the next goToNews call.
			if(intent.hasExtra("com.brivovex.mobile.android.gameday.ShowArticle")){
				String cid = intent.getStringExtra("com.brivovex.mobile.android.gameday.ShowArticle");
				LogHelper.d(TAG, "cid..................."+ cid);
				_articleId = cid;
			}
			// Unless the intent carries "frommenu", offseason mode forwards straight to the news
			// index, passing any pending article.
			if(!intent.hasExtra("frommenu")){
				if(((GamedayApplication) getApplicationContext())
					.isOffseasonEnabled()) {
				goToNews();
				}
			}
		}
		
		if(callFromWidget) {
			Tracker.trackAppForegroundFromWidget();
		} else {
			Tracker.trackAppForeground();
		}
	}

	/**
	 * This function gets fired once it returns from Splash screen. The main
	 * purpose is to show Terms&Conditions after splash screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.d(TAG, "onActivityResult");
		// check if it returned from splash screen
		if (requestCode == REQUEST_SPLASH && resultCode == RESULT_OK) {
			LogHelper.d(TAG, "result from splash");
			if (((GamedayApplication) getApplicationContext())
					.isOffseasonEnabled()) {
				goToNews();
			} else {
				if (_showTerms == true) {
					_termsAndConditionsController.showDialog();
				}
			}
			// Clearing this, whatever the season, releases the _beforeTerms condition that
			// showAnnouncement waits on.
			_beforeTerms = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogHelper.d(TAG, "onSomething: onResume");
		resumeApp();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		LogHelper.d(TAG, "onSomething: onRestart");
	}

	private void resumeApp() {
		LogHelper.d(TAG, "calling resumeApp");
		// Clears the fetcher's paused flag, unpauses whichever layout is visible, and asks the
		// application to pause the widget, the reverse of onPause's resumeWidget call.
		DataFetcher.paused = false;
		if (_scoreboardLayout.getVisibility() == View.VISIBLE) {
			_scoreboardController.unpauseUpdates();
		}
		if (_webLayout.getVisibility() == View.VISIBLE) {
			_gamedayController.unpause();
		}
		LogHelper.d(TAG, "send intent for pause");
		((GamedayApplication)getApplicationContext()).pauseWidget();
	}

	@Override
	public void onStop() {
		super.onStop();
		LogHelper.d(TAG, "onSomething: onStop");
	}
}
