package com.brivovex.mobile.android.gameday.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.service.UpdateWidget;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Provide a scoreboard to show MLB game data.
 */

public class MLBWidget extends AppWidgetProvider {
	static Context _context;
	static String TAG = "MLBWidget";
	private static List<JSONObject> _games = null;

	public static final String WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET = "com.brivovex.mobile.android.gameday.LoadMainFromWidget";
	public static final String WIDGET_EXTRA_CHANGE = "com.brivovex.mobile.android.gameday.ChangeGame";
	public static final String WIDGET_EXTRA_NEXT = "next";
	public static final String WIDGET_EXTRA_PREV = "prev";

	private static final String WIDGET_ACTION_SHOW = "com.brivovex.mobile.android.gameday.ShowGame";
	public static final String WIDGET_ACTION_NEWS = "com.brivovex.mobile.android.gameday.ShowArticle";
	public static final String ACTION_CHANGE_GAME = "com.brivovex.mobile.android.gameday.ChangeGame";

	private static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	
	public static final TimeZone NEW_YORK_TIME_ZONE = TimeZone.getTimeZone("America/New_York");
	
private static String _currgameid = null;
private static String _nextgameid = null;
private static String _prevgameid = null;
private static int _pos = 0;
private static GameFlags _currgameflgs = null;
private static String _lastGID;
private static int _lastDay = 0;
private static boolean _offseason = false;

private Exception _lastException = null;
private boolean _paused = false;

/**
 * One shared formatter fixed to New York time, so the header date does not follow the device zone;
 * the pattern gives an abbreviated month, day and four-digit year.
 */
private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy");
private static Html.ImageGetter _favoriteTeamImageGetter;
	static
	{
		DATE_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
		// loads the named drawable at half its intrinsic size
		_favoriteTeamImageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = _context.getResources().getDrawable(_context.getResources().getIdentifier(source, null, null));
				d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
				return d;
			}
		};
	}

	/**
	 * Called when init'ing a new widget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		LogHelper.d(TAG, "onUpdate!!");
		int[] waids;
		// A null id array means every instance of this provider is refreshed.
		if(appWidgetIds == null){
			ComponentName cn = new ComponentName(context, MLBWidget.class);
			waids = appWidgetManager.getAppWidgetIds(cn);
		} else {
			waids = appWidgetIds;
		}
		RemoteViews baseRemoteViews = new RemoteViews(context.getPackageName(), R.layout.mlb_appwidget);
		UpdateWidget.requestUpdate(waids);
		// cause the service to start refreshing
		Intent inti = new Intent(context, UpdateWidget.class);
		inti.setAction("com.brivovex.mobile.android.gameday.widget.UPDATE_ALL");
		context.startService(inti);
	}

	/**
	 * Called when a user action occurs that needs to be widget aware!
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {

		LogHelper.d(TAG, "received update intent!!");
		String action = intent.getAction();
		String navstr;
		if (action == null) {
			LogHelper.d(TAG, "no action");
			ctxt.startService(new Intent(ctxt, UpdateWidget.class));
 
		} else {
			LogHelper.d(TAG, "action: " + action);
			// The next/prev buttons send ACTION_APPWIDGET_UPDATE with this extra, so this check
			// must come before the super call, or a click would be handled as a plain update.
			if (intent.hasExtra(WIDGET_EXTRA_CHANGE)) {
				navstr = intent.getStringExtra(WIDGET_EXTRA_CHANGE);
				LogHelper.d(TAG, "navstr from widget: " + navstr);
				showNext(ctxt, navstr);
				if (!UpdateWidget.getOn()){
					ctxt.startService(new Intent(ctxt, UpdateWidget.class));
				}
			} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED
					.equals(action)) {
				// Zero is taken as "no id supplied", so nothing is deleted or tracked for it.
				int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		        if (widgetId != 0) {
		            onDeleted(ctxt, new int[] { widgetId });
		            LogHelper.d(TAG, "Widget deleted");
		            Tracker.trackRemoveWidget("scoreswidget");
		        }
			} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED
					.equals(action)) {
				LogHelper.d(TAG, "Widget enabled");
				Tracker.trackAddWidget("scoreswidget");
				// we don't need to start the service here, onUpdate
				// will be called, and that's where we start the
				// service
			} else {
				super.onReceive(ctxt, intent);
			}
		}
	}

	/**
	 * Called when we delete widgets.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		LogHelper.d(TAG, "delete appwidget: " + appWidgetIds.toString());
	}

	/**
	 * Called when all widgets are deleted so that we can stop the service.
	 */
	@Override
	public void onDisabled(Context context) {
		// Runs once the last instance is removed, so the refresh service stops with it.
		Intent intentt = new Intent(context, UpdateWidget.class);
		context.stopService(intentt);
		LogHelper.d(TAG, "Stop service, no more widget instances");
		super.onDisabled(context);
	}

	/**
	 * Called when a next/prev click is detected in onReceive, and we should
	 * redraw the widget for the game at the current position.
	 * 
	 * @param context
	 * @param getNext
	 * @return the rebuilt widget views
	 */
	public static RemoteViews changeGame(Context context,
			boolean getNext) {
		LogHelper.d(TAG, "~~~~~~~change game~~~~~~~");
		RemoteViews baseRemoteViews = new RemoteViews(context.getPackageName(), R.layout.mlb_appwidget);
		// Expects _games non-null and _pos in range; showNext checks the list for this before
		// calling.
		EZJSONObject currGame = (EZJSONObject) _games.get(_pos);
		// The date comes from getToday, so the header date rolls over at 10 AM New York time, not
		// at midnight.
		Date today = getToday().getTime();
		createNavDisplay(context, baseRemoteViews, today);
        if(_offseason)
        	createNewsDisplay(context, baseRemoteViews, currGame, today);
        else
        	createGameDisplay(context, baseRemoteViews, currGame, today);
        
        return baseRemoteViews;
	}

	/**
	 * Called on a widget update, such as when we perform our check (or when a user action results in widget UI changes).
	 * 
	 * @param context
	 * @param games
	 * @param cCal
	 * @param offseason
	 * @return the built widget views
	 */
	public static RemoteViews buildUpdate(Context context,
			List<JSONObject> games, Calendar cCal, boolean offseason) {
		boolean sameday = false;
		RemoteViews baseRemoteViews = new RemoteViews(context.getPackageName(), R.layout.mlb_appwidget);
		Date today = cCal.getTime();
		long now = System.currentTimeMillis();
		_offseason = offseason;

		// The message tells apart an empty result from a failed load: a stored service exception
		// wins over the offseason and no-games texts.
		if (games == null || games.size() == 0) {
			if (UpdateWidget.getLastException() == null) {
				if (offseason)
					baseRemoteViews.setTextViewText(R.id.message_text, "No news available");
				else
					baseRemoteViews.setTextViewText(R.id.message_text, "No games scheduled today");
			} else {
				baseRemoteViews.setTextViewText(R.id.message_text, "Unable to load data");
			}
			baseRemoteViews.setViewVisibility(R.id.score_block, View.GONE);
			baseRemoteViews.setViewVisibility(R.id.preview_block, View.GONE);
			baseRemoteViews.setViewVisibility(R.id.news_block, View.GONE);
			baseRemoteViews.setViewVisibility(R.id.message_block, View.VISIBLE);
			baseRemoteViews.setViewVisibility(R.id.nav_block, View.GONE);
			baseRemoteViews.setViewVisibility(R.id.spacer_block, View.VISIBLE);
			
		} else {
			_games = games;
			createNavDisplay(context, baseRemoteViews, today);
 
			sameday = checkIfSameDay(today);
 
			// The last game shown is kept only within one game day; in the offseason, or when the
			// day changes, the list starts again at the first entry.
			if (offseason || !sameday) {
				_lastGID = null; 
				_pos = 0;
			}
			
			if (_lastGID != null) {
				// Restores the game shown last by its "gameday" id after a reload; if several
				// entries share that id, the last one wins, and with no match _pos keeps its
				// previous value, or goes back to 0 when that is past the end of the list.
				for (int j = 0; j < _games.size(); j++) {
					String gid = games.get(j).optString("gameday");
					if(_lastGID.equals(gid))
						_pos = j;
				}
			}
			if (_pos >= _games.size())
				_pos = 0;

			EZJSONObject currGame = (EZJSONObject) _games.get(_pos);
			
			LogHelper.d(TAG, "use game number: " + _pos);
			if(offseason)
				createNewsDisplay(context, baseRemoteViews, currGame, today);
			else 
				createGameDisplay(context, baseRemoteViews, currGame, today);
		}
		return baseRemoteViews;
	}

	/**
	 * Step to the next or previous game, wrapping around at either end, and redraw the widget.
	 * This method will be hit multiple times, depending on how many clicks the user has made to step up or down.
	 * @param ctxt
	 * @param navStr
	 */
	public static void showNext(Context ctxt, String navStr) {

		LogHelper.d(TAG, "~~~~~~show next game~~~~~~~~~");
		
		RemoteViews baseRemoteViews2;
		boolean getNext;

		if (_games == null || _games.size() == 0) {
			return;
		}

		AppWidgetManager wm = AppWidgetManager.getInstance(ctxt);

		ComponentName cn = new ComponentName(ctxt, MLBWidget.class);
		wm.getAppWidgetIds(cn);
		
		if(WIDGET_EXTRA_NEXT.equals(navStr))
			getNext = true;
		else
			getNext = false;
		
		if (getNext) {
			// Wraps forward: with 5 games, position 4 goes to 0.
			_pos = (_pos + 1) % _games.size();
		} else {
			// Going back from 0 first lifts _pos to the size so the modulo never sees a negative
			// number: with 5 games, 0 becomes (5 - 1) % 5 = 4.
			if (_pos == 0)
				_pos = _games.size();
			_pos = (_pos - 1) % _games.size();
		}

		baseRemoteViews2 = changeGame(ctxt, getNext);
		if (baseRemoteViews2 != null) {
			wm.updateAppWidget(new ComponentName(ctxt, MLBWidget.class),
					baseRemoteViews2);
		}
	}

	/**
	 * Create the header display for the nav UI for the next/prev game navigation
	 * @param ctxt
	 * @param baseRem
	 * @param today
	 */
	private static void createNavDisplay(Context ctxt, RemoteViews baseRem, Date today) {
		PendingIntent pint;
		long now = System.currentTimeMillis();
			
		baseRem.setTextViewText(R.id.w_today, DATE_FORMAT.format(today));
		Intent intent = new Intent(ctxt, MainActivity.class);
		LogHelper.d(TAG, "Putting the WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET:");
		// The timestamp in the data URI makes each built intent distinct, so a new PendingIntent
		// is made instead of an older matching one being reused.
		intent.setData(Uri.withAppendedPath(Uri.parse("something" + "://widget/id/"), String.valueOf(now)));
		intent.putExtra(WIDGET_EXTRA_LOAD_MAIN_FROM_WIDGET, true);
		pint = PendingIntent.getActivity(ctxt, 0, intent, 0);
		baseRem.setOnClickPendingIntent(R.id.mlb_icon, pint);

		// set up the down button
		Intent nextIntent = new Intent();
		nextIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		nextIntent.putExtra(WIDGET_EXTRA_CHANGE, WIDGET_EXTRA_NEXT);
		// The next and prev intents share request code 0, so their distinct URI schemes keep them
		// as two PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of any match.
		nextIntent.setData(Uri.withAppendedPath(Uri.parse(WIDGET_EXTRA_NEXT + "://widget/id/"), String.valueOf(now)));
		nextIntent.setClass(ctxt, MLBWidget.class);
		pint = PendingIntent.getBroadcast(ctxt, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		baseRem.setOnClickPendingIntent(R.id.nav_down, pint);

		// up button
		Intent prevIntent = new Intent();
		prevIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		prevIntent.putExtra(WIDGET_EXTRA_CHANGE, WIDGET_EXTRA_PREV);
		prevIntent.setData(Uri.withAppendedPath(Uri.parse(WIDGET_EXTRA_PREV + "://widget/id/"), String.valueOf(now)));
		prevIntent.setClass(ctxt, MLBWidget.class);
		pint = PendingIntent.getBroadcast(ctxt, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		baseRem.setOnClickPendingIntent(R.id.nav_up, pint);
	}
	
	/**
	 * Draw the UI for the scoreboard. This will show the current scoreline for the game.
	 * @param ctxt
	 * @param baseRem
	 * @param currGame
	 * @param today
	 */
	private static void createGameDisplay(Context ctxt, RemoteViews baseRem, EZJSONObject currGame, Date today)
	{
		LogHelper.d(TAG, "~~~~~~create game display~~~~~~~");
		PendingIntent pint;

		if(currGame != null){
			// hand the game to the application for the activity opened from the widget
			((GamedayApplication)ctxt.getApplicationContext()).setGameFromWidget(currGame);
			
			long now = System.currentTimeMillis();
		
			GameFlags gameFlags = new GameFlags(currGame);
			// switch views
			baseRem.setViewVisibility(R.id.message_block, View.GONE);
			baseRem.setViewVisibility(R.id.spacer_block, View.GONE);

			baseRem.setViewVisibility(R.id.nav_block, View.VISIBLE);
			baseRem.setViewVisibility(R.id.news_block, View.INVISIBLE);

			LogHelper.d(TAG, "use game number: " + _pos);
			String gid = currGame.optString("gameday");
			String gidd = currGame.toString();
			LogHelper.d(TAG, "current game id: " + gid);
			// Remembered so buildUpdate can keep showing this game after the next data refresh.
			_lastGID = gid;

			Intent nIntent = new Intent(ctxt, MainActivity.class);
			Intent anIntent1 = new Intent(ctxt, MainActivity.class);
			anIntent1.setAction(WIDGET_ACTION_SHOW);
			anIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			anIntent1.setData(Uri.withAppendedPath(Uri.parse("something" + "://widget/id/"), String.valueOf(now)));
			// The timestamp is appended so the extra differs on every build.
			anIntent1.putExtra(WIDGET_ACTION_SHOW, gid + "~~" + now);
			pint = PendingIntent.getActivity(ctxt, 0, anIntent1, 0);    
			
			String homeTeamName = currGame.optString("home_team_name");
			String awayTeamName = currGame.optString("away_team_name");
	
			// The full name is replaced by the short form on both sides before display.
			if(homeTeamName.equals("Diamondbacks"))
			{
				homeTeamName = "D-backs";
			}
	 
			if(awayTeamName.equals("Diamondbacks"))
			{
				awayTeamName = "D-backs";
			}
 
			// A missing or "0" series number gives no prefix; "3" gives "Gm 3: ".
			String series_num = currGame.optString("series_num", "0");
			String gamenumber = "";
			if(!"0".equals(series_num)) { 
				gamenumber = "Gm " + series_num + ": ";
			}
 
			// The star is added after the name and before the record, so "Mets*" marks a favourite
			// team.
			String homeStar = currGame.optBoolean("isHomeFavTeam") ? "*" : "";
			String awayStar = currGame.optBoolean("isAwayFavTeam") ? "*" : "";
 
			LogHelper.d(TAG, "homeTeam: " +  homeTeamName);
			LogHelper.d(TAG, "awayTeam: " +  awayTeamName);
			
			// These bold strings are built but the titles below use the plain names.
			String homeTeamBold = "<b>" + homeTeamName + "</b>";
			String awayTeamBold = "<b>" + awayTeamName + "</b>";

			// optJSONObject gives null when "status" is missing, and this line then throws,
			// because it is outside any try block.
			String gameStatus = currGame.optJSONObject("status").optString("status");
			String gameInd = currGame.optJSONObject("status").optString("ind");
			String inning = currGame.optJSONObject("status").optString("inning");

			// 1-based position among the loaded games
			baseRem.setTextViewText(R.id.w_index, (_pos + 1) + "/" + _games.size());

			if (gameFlags.beforeGameProgress())
			{
				baseRem.setViewVisibility(R.id.score_block, View.INVISIBLE);
				baseRem.setViewVisibility(R.id.preview_block, View.VISIBLE);
				baseRem.setOnClickPendingIntent(R.id.preview_block, pint);

        String homeRecord = "";
        String awayRecord = "";
        try{
					// The record is set in smaller type after the name, for example 10 wins and 5
					// losses give " (10-5)".
					homeRecord = " <small>(" + currGame.optString("home_win") + "-" + currGame.optString("home_loss") + ")</small>";
					awayRecord = " <small>(" + currGame.optString("away_win") + "-" + currGame.optString("away_loss") + ")</small>";
        }
        catch(Exception e)
        {
        	LogHelper.e(TAG, "error parsing records");
        }
		String gamestatus;
		
		// The first matching flag wins, so a postponed game shows "PPD" even if other flags are
		// also set.
		if(gameFlags.isGamePostPoned())
			gamestatus = "PPD " + gameFlags.getReason();
		else if (gameFlags.isGameWarmup())
			gamestatus = "Warmup";
		else if (gameFlags.isGame2())
			gamestatus = "Game 2";
		else if (gameFlags.isTbd())
			gamestatus = "TBD";
		else if (gameFlags.isGameCancelled())
			gamestatus = "Canc "+gameFlags.getReason();
		else if (gameFlags.isGameForfeit())
			gamestatus = "Forfeit " + gameFlags.getReason();
		else if (gameFlags.isGameCeremony())
			gamestatus = currGame.optString("time") + " " + currGame.optString("ampm") + " " + currGame.optString("time_zone") + "  Ceremony";
		else if (gameFlags.isGameDelayedStart())
			gamestatus = currGame.optString("time") + " " + currGame.optString("ampm") + " " + currGame.optString("time_zone") + "  Del";
		else 
			gamestatus = currGame.optString("time") + " " + currGame.optString("ampm") + " " + currGame.optString("time_zone");
		
		gamestatus = gamenumber + gamestatus;
	
        baseRem.setTextViewText(R.id.pre_home_title, Html.fromHtml(homeTeamName + homeStar +  homeRecord));
        baseRem.setTextViewText(R.id.pre_away_title, Html.fromHtml(awayTeamName + awayStar + awayRecord));
        baseRem.setTextViewText(R.id.pre_status, gamestatus);
			}
 
			else
			{
				baseRem.setViewVisibility(R.id.preview_block, View.INVISIBLE);
				baseRem.setViewVisibility(R.id.score_block, View.VISIBLE);
				baseRem.setOnClickPendingIntent(R.id.score_block, pint);
 
				// write inning half data only while the game is in progress
				if(gameFlags.beforeGameEnd())
				{
					// Rebuilt from the flags, for example the top of inning "7" gives "Top 7"; a
					// delay gives "Top 7 Del".
					gameStatus = "";
					if(gameFlags.isInningTop()){
						gameStatus += "Top ";
					}
					else if(gameFlags.isInningBottom()){
						gameStatus += "Bot ";
					}
					else if(gameFlags.isInningMid()){
						gameStatus += "Mid ";
					}
					else if(gameFlags.isInningEnd()){
						gameStatus += "End ";
					}
					if(gameFlags.isGameDelayed()){
						inning += " Del";
					}
					else if(gameFlags.isGameSuspended()){
						// A suspended game drops the inning half and shows only "Susp".
						gameStatus = "";
						inning = "Susp";
					}
					gameStatus += inning;
				}
				else if(gameFlags.gameEnd())
				{
					// An extra-inning final shows its inning count, for example "Final/10";
					// otherwise just "Final".
					if(gameFlags.showNumberOfInnings())
						gameStatus = "Final/" + currGame.pathString("status.inning");
					else
						gameStatus = "Final";
				}
				
				String gamestatus = gamenumber + gameStatus;
				baseRem.setTextViewText(R.id.w_status, gamestatus);
				baseRem.setTextViewText(R.id.w_home_title, Html.fromHtml(homeTeamName + homeStar));
				baseRem.setTextViewText(R.id.w_away_title, Html.fromHtml(awayTeamName + awayStar));
				// score can crash, so protect this part
				try
				{
					// Any missing linescore object makes optJSONObject return null and this chain
					// throw; the catch then shows dashes for all six values.
					String as = currGame.optJSONObject("linescore").optJSONObject("r").optString("away");
					String hs = currGame.optJSONObject("linescore").optJSONObject("r").optString("home");

					baseRem.setTextViewText(R.id.w_home_score, hs);
					baseRem.setTextViewText(R.id.w_away_score, as);
					
					String ah = currGame.optJSONObject("linescore").optJSONObject("h").optString("away");
					String hh = currGame.optJSONObject("linescore").optJSONObject("h").optString("home");

					baseRem.setTextViewText(R.id.w_home_hits, hh);
					baseRem.setTextViewText(R.id.w_away_hits, ah);
					
					String ae = currGame.optJSONObject("linescore").optJSONObject("e").optString("away");
					String he = currGame.optJSONObject("linescore").optJSONObject("e").optString("home");

					baseRem.setTextViewText(R.id.w_home_errors, he);
					baseRem.setTextViewText(R.id.w_away_errors, ae);
				}
				catch(Exception e)
				{
					LogHelper.e(TAG, "trouble parsing score");
					baseRem.setTextViewText(R.id.w_home_score, "-");
					baseRem.setTextViewText(R.id.w_away_score, "-");
					baseRem.setTextViewText(R.id.w_home_hits, "-");
					baseRem.setTextViewText(R.id.w_away_hits, "-");
					baseRem.setTextViewText(R.id.w_home_errors, "-");
					baseRem.setTextViewText(R.id.w_away_errors, "-");
				}
			}
		}
	}
	
	
	/**
	 * Draw the UI for the news widget.
	 * @param ctxt
	 * @param baseRem
	 * @param ca
	 * @param today
	 */
	private static void createNewsDisplay(Context ctxt, RemoteViews baseRem, EZJSONObject ca, Date today)
	{
		PendingIntent pint;
		
		baseRem.setViewVisibility(R.id.score_block, View.GONE);
		baseRem.setViewVisibility(R.id.preview_block, View.GONE);
		baseRem.setViewVisibility(R.id.message_block, View.GONE);
		baseRem.setViewVisibility(R.id.news_block, View.VISIBLE);
		baseRem.setViewVisibility(R.id.nav_block, View.VISIBLE);

		long now = System.currentTimeMillis();
		
		// hand the article to the application for the activity opened from the widget
		((GamedayApplication)ctxt.getApplicationContext()).setArticleFromWidget(ca);
		
		String newsHeadline = "";
		try {
			// An empty or missing headline falls back to a fixed text, so the title is never
			// blank.
			newsHeadline = ca.pathString("title.__text__");
			if(newsHeadline == null || "".equals(newsHeadline)){
				newsHeadline = "Headline unavailable";
			}
			baseRem.setTextViewText(R.id.news_title, newsHeadline);
			baseRem.setTextViewText(R.id.w_index, (_pos + 1) + "/" + _games.size());
			
			Intent nIntent = new Intent(ctxt, MainActivity.class);

			String contentId = ca.optString("cid", "");
			LogHelper.d(TAG, "contentId: " + contentId);

			Intent anIntent1 = new Intent(ctxt, MainActivity.class);
			anIntent1.setAction(WIDGET_ACTION_NEWS);
			anIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The "news" path keeps article intents apart from the game intents built the same
			// way.
			anIntent1.setData(Uri.withAppendedPath(Uri.parse("something" + "://widget/id/news"), String.valueOf(now)));
			anIntent1.putExtra(WIDGET_ACTION_NEWS, contentId + "~~" + now);
			pint = PendingIntent.getActivity(ctxt, 0, anIntent1, 0);    
			baseRem.setOnClickPendingIntent(R.id.news_block, pint);
				  
				
		} catch (Exception e) {
			// On failure the click intent and index are not set; only the fallback headline is
			// written.
			LogHelper.e(TAG, "cant get headline", e);
			baseRem.setTextViewText(R.id.news_title, "Headline unavailable");
		}

	}
	
	/**
	 * Get the calendar value for 'now', and subtract 10 hours from it.
	 * @return the shifted calendar in New York time
	 */
	public static Calendar getToday() {

		Calendar today = Calendar.getInstance();
		today.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE );
		// Moves the instant back 10 hours, so before 10 AM New York time still counts as the
		// previous day: 9:30 AM on the 5th reads as 11:30 PM on the 4th.
		today.add(Calendar.HOUR_OF_DAY, -10);
		
		return today;
	}

	/**
	 * Returns true if the provided date is the same day as the last day we got data for.
	 * @param today
	 * @return true if the day of month is unchanged
	 */
	public static boolean checkIfSameDay(Date today) {
		boolean ret;
		// Only the day of month is compared, so the same day number in another month counts as the
		// same day.
		int day = today.getDate();

		if (day == _lastDay) {
			ret = true;
		} else {
			ret = false;
			// Stores the new day as a side effect, so a second call with the same date returns
			// true.
			_lastDay = day;
		}
		return ret;
	}

}
