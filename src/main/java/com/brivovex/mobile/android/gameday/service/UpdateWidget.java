/*
 * Refreshes the placed MLBWidget home-screen widgets on a timer. Each start fetches date ranges
 * into a ScoreboardCalendar, queues every widget id, applies pause or resume, and starts one
 * worker thread unless one already runs. Unless paused, the worker fetches the news feed in the
 * offseason or the master scoreboard sorted around the favourite team otherwise, pushes the built
 * view to the queued ids and picks the next interval from the games' states. It then sets an alarm
 * that restarts the service and stops itself. All state is static and shared between service
 * instances and the worker, with sLock guarding the queue and the flags.
 */
package com.brivovex.mobile.android.gameday.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.gameday.GamedayUtility;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.widget.MLBWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateWidget extends Service implements Runnable {

	private static final String TAG = "UpdateWidget";

	/**
	 * Guards the widget-id queue, the thread-running flag and the pause flag; shared by onStart
	 * and the worker thread.
	 */
	private static Object sLock = new Object();
	public static final String ACTION_UPDATE_ALL = "com.brivovex.mobile.android.gameday.widget.UPDATE_ALL";
	public static final String ACTION_WIDGET_UPDATE_PAUSE = "com.brivovex.mobile.android.gameday.widget.UPDATE_PAUSE";
	public static final String ACTION_WIDGET_UPDATE_RESUME = "com.brivovex.mobile.android.gameday.widget.UPDATE_RESUME";
	/**
	 * True while a worker thread owns the queue; cleared by hasMoreUpdates on an empty queue or by
	 * the pause branch, so the next onStart can start a new thread.
	 */
	private static boolean sThreadRunning = false;
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
	/**
	 * Delay before the next alarm, in milliseconds; recomputed on every pass from the refresh
	 * preference and then possibly overridden by the game-state checks.
	 */
	private static long UPDATE_INTERVAL = 15 * 1000;
	private static ScoreboardCalendar _scoreboardCalendar;
	private static JSONObject ranges;
	private static boolean changeGame = false;
	private static boolean getNext = false;
	/**
	 * Last fetch or parse failure of the current pass; reset at the start of each pass and read by
	 * the game-state checks and getLastException.
	 */
	private static Exception _lastException = null;
	private static long PREGAME_UPDATE_INTERVAL = 5 * 60 * 1000;
	private static long POSTGAME_UPDATE_INTERVAL = 15 * 60 * 1000;
	private static long NEWS_UPDATE_INTERVAL = 5 * 60 * 1000;
	private static boolean _widgetPause = false;
	private static boolean on = false;
	private static boolean _offseason = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Sends an ACTION_UPDATE_ALL start to itself, so creating the service leads straight into
		// onStart and an update pass.
		Intent intent = new Intent(ACTION_UPDATE_ALL);
		intent.setClass(this, UpdateWidget.class);
		startService(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		LogHelper.d(TAG, "Starting service");
		// Ranges are fetched again on each start; a failed fetch is logged and null is handed to
		// the new ScoreboardCalendar.
		ranges = getDateRanges();
		_scoreboardCalendar = new ScoreboardCalendar(ranges);

		LogHelper.d(TAG, "Requested UPDATE_ALL action");
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Every placed widget of this type is queued on each start, whatever the action, so pause
		// and resume intents also enqueue ids.
		requestUpdate(manager.getAppWidgetIds(new ComponentName(this,
				MLBWidget.class)));
		if (intent != null && ACTION_WIDGET_UPDATE_PAUSE.equals(intent.getAction())) {
			LogHelper.d(TAG, "Received pause intent....");
			setWidgetPause(true);
		}
		if (intent != null && ACTION_WIDGET_UPDATE_RESUME.equals(intent.getAction())) {
			LogHelper.d(TAG, "Received resume intent....");
			setWidgetPause(false);
		}

		// Only start processing thread if not already running
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	public Calendar getToday() {
		// Shifts the New York clock back ten hours, so the date stays on the previous day until 10
		// AM; for example 8 AM on the 5th reads as 10 PM on the 4th.
		Calendar today = Calendar.getInstance();
		today.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
		today.add(Calendar.HOUR_OF_DAY, -10);
		return today;
	}

	private JSONObject getDateRanges() {
		Map params = new HashMap<String, Object>();
		params.put("context", this);

		JSONObject ranges = null;
		try {
			ranges = (JSONObject) DataFetcher.fetchDataNow(
					DataSourceManager.Ranges, params, true, false);
		} catch (Exception e) {
			LogHelper.e(TAG, "can't fetch ranges", e);
		}

		return ranges;
	}

	/**
	 * Updates for all the widgets of this type.
	 */
	public void run() {
		LogHelper.d(TAG, "Processing thread started");
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(UpdateWidget.this);
		getContentResolver();

		on = true;
		updateWidget(appWidgetManager);
		// The service stops after one pass; the alarm scheduled in updateWidget restarts it.
		stopSelf();
	}

	private void updateWidget(AppWidgetManager appWidgetManager) {
		long currentTime = System.currentTimeMillis();
		List<JSONObject> games = null;

		if (!hasMoreUpdates()) {
			LogHelper.d(TAG, "no widgets to update~~");
		} else {
			_lastException = null;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String refreshrate = prefs.getString(
					getString(R.string.widgetRefreshSelectedPref), "15");
			// The preference holds seconds as a string; for example "15" gives 15 * 1000 = 15000
			// ms.
			UPDATE_INTERVAL = Long.parseLong(refreshrate) * 1000;
			Calendar today = _scoreboardCalendar.getCalendar();

			Map params = new HashMap<String, Object>();
			params.put("date", today.getTime());
			params.put("refresh", true);

			GamedayApplication app = (GamedayApplication) getApplicationContext();
			_offseason = app.isOffseasonEnabled();

			LogHelper.d(TAG, "OFFSEASON: " + _offseason);

			if (!getWidgetPause()) {
				LogHelper.d(TAG, "Fetch data - widget resumed....");
				
				// Offseason shows news: the feed items are copied into games, and today is
				// replaced by the shifted getToday value.
				if (_offseason) {
					today = getToday();
					JSONObject jo = null;
					try {
						jo = (JSONObject) DataFetcher.fetchDataNow(
								DataSourceManager.NewsFeed, params, true, false,
								NEWS_UPDATE_INTERVAL);
						JSONArray articles = jo.getJSONObject("data")
								.getJSONArray("item");
						ArrayList<JSONObject> tmpgames = new ArrayList<JSONObject>();
						for (int i = 0; i < articles.length(); ++i) {
							JSONObject newsitem = articles.getJSONObject(i);
							tmpgames.add(newsitem);
						}
						games = tmpgames;
					} catch (Exception e) {
						LogHelper.e(TAG, "Problem parsing news", e);
						_lastException = e;
					}
				} else {
					JSONObject jo = null;
					try {
						jo = (JSONObject) DataFetcher.fetchDataNow(
								DataSourceManager.MasterScoreboard, params,
								true, false);
						String favTeamId = prefs.getString(
								getString(R.string.favTeamId), "0");
						// With no favourite stored ("0"), "999" is passed to sortData instead.
						if ("0".equals(favTeamId)) {
							favTeamId = "999";
						}
						games = GamedayUtility.sortData(jo,
								new String[] { favTeamId }, today);
					} catch (Exception e) {
						LogHelper.e(TAG, "Problem parsing scoreboard", e);
						_lastException = e;
					}
				}

				// Build the widget views
				RemoteViews updateViews = MLBWidget.buildUpdate(this, games,
						today, _offseason);

				while (hasMoreUpdates()) {
					int appWidgetId = getNextUpdate();
					LogHelper.d(TAG, "appWidgetId: " + appWidgetId);

					if (updateViews != null)
						appWidgetManager.updateAppWidget(appWidgetId,
								updateViews);
				}

				// Offseason always uses the news interval; otherwise null games with no failure,
				// or every game scheduled or suspended (an empty list included), give the pregame
				// interval, every game finished gives the postgame one, and any other case, a
				// failed fetch included, keeps the preference rate.
				if (_offseason) {
					UPDATE_INTERVAL = NEWS_UPDATE_INTERVAL;
				} else {
					/*
					 * Check less often while all games are still ahead or
					 * all games are over.
					 */
					try {
						LogHelper
								.d(TAG,
										"check game states to set update interval");
						if (null == games) {
							if (null == _lastException) {
								LogHelper
										.d(TAG,
												"games is null and lastexception is null");
								UPDATE_INTERVAL = PREGAME_UPDATE_INTERVAL;
							}
						} else if (beforeAllGames(games)) {
							LogHelper.d(TAG, "before all games");
							UPDATE_INTERVAL = PREGAME_UPDATE_INTERVAL;
						} else {
							if (afterAllGames(games)) {
								LogHelper.d(TAG, "after all games");
								UPDATE_INTERVAL = POSTGAME_UPDATE_INTERVAL;
							}
						}
					} catch (Exception e) {
						LogHelper.e(TAG, "error checking game states", e);
					}
				}
			} else {
				LogHelper.d(TAG, "Dont fetch data - widget paused....");
				// While paused nothing is fetched and the queue is cleared, yet an alarm is
				// still scheduled below.
				synchronized (sLock) {
					sAppWidgetIds.clear();
					sThreadRunning = false;
				}
			}
			// Schedule an alarm to wake ourselves up for the next update.
			Time time = new Time();
			// Time drops the milliseconds of the target, so delta is about the interval in
			// seconds, for example about 300 for the 300000 ms pregame interval.
			time.set(System.currentTimeMillis() + UPDATE_INTERVAL);
			long nextUpdate = time.toMillis(false);
			long now = System.currentTimeMillis();
			long delta = (nextUpdate - now) / 1000;
			LogHelper.d(TAG, "Requesting next update at " + nextUpdate
					+ ", in " + delta + " sec");

			Intent updateIntent = new Intent(ACTION_UPDATE_ALL);
			updateIntent.setClass(this, UpdateWidget.class);
			// Request code 0 and no flags give the same PendingIntent each pass, so this alarm
			// replaces any earlier one rather than adding another.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					updateIntent, 0);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, nextUpdate, pendingIntent);
		}
	}

	/**
	 * Checking emptiness and clearing sThreadRunning under one lock means an id queued by onStart
	 * is either seen here or finds the flag false and starts a new thread.
	 */
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean hasMore = !sAppWidgetIds.isEmpty();
			if (!hasMore) {
				sThreadRunning = false;
			}
			return hasMore;
		}
	}

	private static int getNextUpdate() {
		synchronized (sLock) {
			// Returns 0 when the queue is empty instead of unboxing a null poll result.
			return (sAppWidgetIds.peek() == null) ? 0 : sAppWidgetIds.poll();
		}
	}

	public static Exception getLastException() {
		return _lastException;
	}

	/**
	 * Checks whether every game of the day is scheduled or suspended.
	 * 
	 * @param games
	 * @return false if any game is not scheduled or suspended, or if the last
	 *         fetch failed; true otherwise
	 */
	private static boolean beforeAllGames(List<JSONObject> games) {
		// Walks the list from the end; an empty list with no failure counts as before all games.
		boolean result = true;
		for (int i = games.size(); i > 0; i--) {
			// Each element must be an EZJSONObject; any other JSONObject throws
			// ClassCastException, which updateWidget catches and logs.
			EZJSONObject currGame = (EZJSONObject) games.get(i - 1);
			LogHelper.d(TAG, "status: " + currGame.pathString("status.status"));
			GameFlags currgameflgs = new GameFlags(currGame);
			if (currgameflgs.isGameScheduled()
					|| currgameflgs.isGameSuspended()) {
				continue;
			} else {
				// if any game is not scheduled, then in_progress, finished,
				// etc.
				LogHelper.d(TAG, "before game...false");
				result = false;
				break;
			}
		}
		if (null != _lastException) {
			result = false;
		}
		return result;
	}

	/**
	 * Checks whether every game of the day is over, postponed, cancelled,
	 * forfeited or suspended.
	 * 
	 * @param games
	 * @return false if any game is still to be played or in progress, or if
	 *         the last fetch failed; true otherwise
	 */
	private static boolean afterAllGames(List<JSONObject> games) {
		boolean result = true;
		for (int i = 0; i < games.size(); i++) {
			EZJSONObject currGame = (EZJSONObject) games.get(i);

			LogHelper.d(TAG, "status: " + currGame.pathString("status.status"));
			GameFlags currgameflgs = new GameFlags(currGame);

			if (currgameflgs.gameEnd() || currgameflgs.isGamePostPoned()
					|| currgameflgs.isGameCancelled()
					|| currgameflgs.isGameForfeit()
					|| currgameflgs.isGameSuspended()) {
				// result is overwritten per game, so only the break path leaves it false; an empty
				// list with no failure returns true.
				result = true;
				continue;
			} else {
				LogHelper.d(TAG, "after game...false");
				result = false;
				break;
			}
		}
		if (null != _lastException) {
			result = false;
		}
		return result;
	}

	private static void setWidgetPause(boolean paused) {
		synchronized (sLock) {
			// Set only here and read in updateWidget; while true, passes fetch nothing and clear
			// the queue.
			_widgetPause = paused;
		}
	}

	private static boolean getWidgetPause() {
		return _widgetPause;
	}

	public static boolean getOn() {
		return on;
	}
}
