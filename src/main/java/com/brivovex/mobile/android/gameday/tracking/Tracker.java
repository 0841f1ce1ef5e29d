/*
 * Builds and sends analytics page-view and click-event requests, and keeps a running tally of how
 * long the app is in use. Each public track method calls getParamsHolder for device, app-version,
 * network and IP fields, adds its own channel, page name and event fields, and passes the holder
 * to the single INSTANCE's sendTracking, which turns it into a URL and fires it with the response
 * ignored. Usage timing is split between in-memory start and foreground timestamps on INSTANCE and
 * two millisecond totals stored in the trackPreferences shared preferences. trackAppStart must run
 * first in a process so the start timestamp is set. trackAppForeground, trackAppBackground and
 * trackAppEnd then add foreground intervals to the stored total, which the next trackAppStart
 * reports and resets.
 */
package com.brivovex.mobile.android.gameday.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Tracker {

	public static final String PAGE_HELP = "help";
	public static final String PAGE_PLAYERCARD = "playercard";
	public static final String PAGE_PREFERENCES = "preferences";
	public static final String PAGE_PREVIEW = "preview";
	public static final String PAGE_TERMS = "terms";	
	
	public static final String LVE_NO_LOCATION = "mediaServiceNoLocationLiveStreamVideo";
	public static final String LVE_COULD_NOT_REACH_MEDIA_FRAMEWORK_SERVICE = "failedMediaServiceCheckLiveStreamVideo";
	public static final String LVE_MEDIA_SERVICE_UNAUTHORIZED = "mediaServiceUnauthorizedLiveStreamVideo";
	public static final String LVE_COULD_MEDIA_FRAMEWORK_SERVICE_INVALID_USER_CRED = "invalidUserCrednetialsLiveStreamVideo";
	public static final String LVE_COULD_NOT_REACH_IDENTITY_POINT_SERVICE = "couldNotReachIdentityPointServiceLiveStreamVideo";
	public static final String LVE_SINGLE_SIGN_ON_ERROR = "singleSignOnFailureLiveStreamVideo";
	public static final String LVE_MEDIA_FRAMEWORK_SERVICE_UNKNOWN_ERROR = "failedMediaServiceCheckLiveStreamVideo";
	
	public static final String WIDGET_SCORES = "scoreswidget";
	
	static final String TAG = "Tracker"; 
	
	/**
	 * Sole instance, since the constructor is private. The static track methods send through it
	 * and keep the session timestamps on it, so those timestamps last only as long as the process.
	 */
	static final Tracker INSTANCE = new Tracker();
        
    StringBuilder _generalParams = null;
    
    // Tracking responses are ignored.
    OnResponse _doNothingResponse = new OnResponse() {

		@Override
		public void success(Object data, Map params) {
		}

		@Override
		public void failure(Exception ex, Map params) {
		}
    	
    };
    
    public static final SimpleDateFormat DATE_FORMAT  = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat TIME_FORMAT  = new SimpleDateFormat("yyyyMMddHHmmss");
    
    static {
        // Both formats render in the ScoreboardCalendar zone rather than the device zone, so
        // trackScoreboard's yyyyMMdd value is the calendar day in that zone for the given instant.
        DATE_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);        
        TIME_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
    }
	
    /**
     * Builds a new holder on every call, so each request carries the version, network type and IP
     * read at the moment it is sent rather than values cached earlier.
     */
    public static ParamsHolder getParamsHolder() {
    	
    	ParamsHolder ph = new ParamsHolder();    	
    	
    	Context context = GamedayApplication.getInstance();
    	// The version string resource is only a fallback. It is replaced by the installed
    	// versionName when the package lookup succeeds, and kept when the lookup throws
    	// NameNotFoundException.
    	String version = context.getResources().getString(R.string.version);
    	
    	try {
    		
    		PackageInfo pkg = context.getPackageManager().getPackageInfo("com.brivovex.mobile.android.gameday", 0);
    		version = pkg.versionName;
    		
    	} catch (PackageManager.NameNotFoundException e) {
    		
			e.printStackTrace();
		}
    	
    	String androidVersion = Build.VERSION.RELEASE;
    	
    	String model = Build.MODEL;
    	
    	// The carrier field is filled with the device brand, not with anything read from the
    	// telephony service.
    	String carrier = Build.BRAND;
    	TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
    	String imei = mTelephonyMgr.getDeviceId(); 
    	
    	ph.setUniqueId(imei).setCarrier(carrier).setDeviceModel(model).setOsVersion(androidVersion).setAppVersion(version);
    	
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	String networkType;
    	
    	// Only an active Wi-Fi connection yields "wifi". No active network at all, like cellular
    	// or any other type, is reported as "mobile".
    	if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			networkType = "wifi";
    	} else {
			networkType = "mobile";
    	}
    	
    	ph.setNetwork(networkType);
    	
    	// May be null when no non-loopback address is found or the interface list cannot be read.
    	ph.setIp(getLocalIpAddress());    	
    	
    	return ph;
    }
    
    public static String getLocalIpAddress() {
        try 
        {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); 
            		      en.hasMoreElements();) {

                NetworkInterface intf = (NetworkInterface)en.nextElement();

                for (Enumeration enumIpAddr = intf.getInetAddresses(); 
                		   enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {

                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex) {
            LogHelper.e(TAG, ex.toString());
        }
        
        return null;
    }
	
    private Tracker() {
    }
    
    /**
     * Wall-clock milliseconds of the last trackAppStart. trackAppEnd subtracts it to get total
     * session time. It stays zero until trackAppStart runs.
     */
    long _appStart;
    
    private void setAppStart(long appStart){
    	this._appStart = appStart;
    }
    
    private long getAppStart() {
    	return this._appStart;
    }
    
    /**
     * Wall-clock time the app last came to the foreground, or zero while it is in the background.
     * Zero tells trackAppBackground and trackAppEnd that there is no open interval to add.
     */
    long _appForeground;
    
    private void setAppForeground(long appForeground){
    	this._appForeground = appForeground;
    }
    
    private long getAppForeground() {
    	return this._appForeground;
    }
        
    
    
    /**
     * Builds the URL from the trackingBaseUrl resource, then a random number, then '?' and the
     * holder's string form. It hands the URL to DataFetcher under the "url" key with a no-cache
     * fetch, and both success and failure are discarded.
     */
    private void sendTracking(ParamsHolder ph) {
    	
    	Map params = new HashMap();
    	
    	StringBuilder url = new StringBuilder();
    	
    	Context context = GamedayApplication.getInstance();
    	// Math.random() is below 1, so the rounded value runs from 0 to 1,000,000,000 and always
    	// fits in an int. This gives successive requests different URLs in almost every case.
    	String random = Integer.toString((int)Math.round(Math.random() * 1000000000));
    	
    	url.append(context.getString(R.string.trackingBaseUrl)).append(random)
    	.append('?').append(ph);

    	params.put("url", url.toString());
    	
    	DataFetcher.fetchDataDontCache(DataSourceManager.TrackingPixel, params, _doNothingResponse);
    }
    
    /**
     * Generic form: the caller supplies the channel and page name, and no other event fields are
     * set.
     */
    public static void trackPage(String channel, String pageName) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel(channel).setPageName(pageName);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackScoreboard(Date dte) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("scoreboard").setPageName("scores").setDate(DATE_FORMAT.format(dte));
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackScoreboardRefresh() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("scoreboard").setPageName("dynamicpageview").setDynamicPageView("scoresrefresh");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackNewBatter(String gameId) {
    	
    	LogHelper.d(TAG, "tracking new batter");
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("gameday").setPageName("Dynamic Page View")
    	.setDynamicPageView("New Batter").setGameId(gameId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackAudioShow(String gameId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("audio").setPageName("clickevent")
    	.setClickEvent("viewaudio").setGameId(gameId);
    	
    	INSTANCE.sendTracking(ph);
    }

    public static void trackAudioPlay(String feed, String gameId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("audio").setPageName("clickevent")
    	.setClickEvent("audiostart").setGameId(gameId).setFeed(feed);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackAudioEnd(String feed, String gameId, long timeUsage) {
    	
    	ParamsHolder ph = getParamsHolder();

    	// timeUsage arrives in milliseconds and is sent as whole seconds by integer division, so
    	// 125,900 ms is reported as "125".
    	ph.setChannel("audio").setPageName("clickevent")
    	.setClickEvent("audiopause").setGameId(gameId).setFeed(feed)
    	.setTimeUsage(""+timeUsage/1000);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackShowFeaturedVideoIndex() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("editorialvideo").setPageName("videoindex");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    //Gameday Editorial Video
    public static void trackVideo(String videoId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("editorialvideo").setPageName("playeditorialvideo").setMediaId(videoId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    //secondary launching for Video Search
    public static void trackVideoSearchPlayVideo(String videoId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("videosearch").setPageName("playvideosearch").setMediaId(videoId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    //Video Search
    public static void trackVideoSearchResults(String query) {
    	
    	ParamsHolder ph = getParamsHolder();

    	// URLEncoder.encode with one argument uses the platform default charset. A query such as
    	// "home run" is sent as "home+run", so spaces and reserved characters cannot break the
    	// query string.
    	ph.setChannel("videosearchResults").setPageName("videoindex").setClickEvent("videosearch")
    	.setVideoSearchQuery(URLEncoder.encode(query));
    	
    	INSTANCE.sendTracking(ph);
    }
    
    //Video Team Search Results
	public static void trackTeamVideoSearchResults(String teamId) {
		
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("teamvideos").setPageName("videoindex").setTeamOrPlayerID(teamId);
    	
    	INSTANCE.sendTracking(ph);
	}
	
	//Video Search for Player results
	public static void trackPlayerVideoSearchResults(String playerId) {
		
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("playervideos").setPageName("videoindex").setTeamOrPlayerID(playerId);
    	
    	INSTANCE.sendTracking(ph);
	}
    
    //Video Search for player list
	public static void trackVideoBrowsesPlayers() {
		
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("playervideos").setPageName("playerindex");
    	
    	INSTANCE.sendTracking(ph);
	}
    
	//special method for launching app from the widget, so we can track it different.
    public static void trackAppStartFromWidget() {
    	
    	LogHelper.d(TAG, "tracking app start from widget");
    	
    	trackAppStart(true);
    }
    
    //Primary Launch with contextual launch data.
    public static void trackAppStart() {
    	
    	LogHelper.d(TAG, "tracking app start");
    	
    	trackAppStart(false);
    	
    }
    
    /**
     * Sends the appstart event first, then resets both session timestamps, then reports any usage
     * stored by the previous session before zeroing it.
     */
    private static void trackAppStart(boolean fromWidget) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("general").setPageName("clickevent")
    	.setClickEvent("appstart");
    	
    	if (fromWidget) {
    		
    		ph.setWidgetName("scoreswidget");
    	}
    	
    	INSTANCE.sendTracking(ph);
    	
    	//for app start/stop times used in appstart and appending data.
    	INSTANCE.setAppStart(System.currentTimeMillis());
    	INSTANCE.setAppForeground(System.currentTimeMillis());
    	
    	//pull from sharedPrefs time usage if it exists.
    	SharedPreferences prefs = GamedayApplication.getInstance().getSharedPreferences("trackPreferences", Context.MODE_PRIVATE);
    	long timeUsage = prefs.getLong("timeusage", 0);
    	
    	long totalTime = prefs.getLong("totaltime", 0);
    	
    	// Either total being nonzero means an earlier session recorded usage. For example, stored
    	// values of 30,000 and 95,000 ms send an append event with timeusage "30" and totaltime
    	// "95". When both are zero, no append is sent.
    	if(timeUsage != 0 || totalTime != 0) {
    		// The same holder is reused, so the append request also carries the appstart channel,
    		// page name, device fields and any widget name, with the click event changed to
    		// append.
    		ph.setClickEvent("append").setTimeUsage(""+timeUsage/1000).setTotalTime(""+totalTime/1000);
    		INSTANCE.sendTracking(ph);
    	}
    	
    	// The totals are cleared even when nothing was sent, so each stored amount is reported
    	// through this path at most once.
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putLong("timeusage", 0);
    	editor.putLong("totaltime", 0);
    	// commit writes synchronously, so the zeroed values are stored before this method returns.
    	editor.commit();
    	
    }
    
    //Primary way to track app end time.
    public static void trackAppEnd() {
    	
    	LogHelper.d(TAG, "tracking AppEnd");
    	
    	
    	// Adds the open foreground interval, if any, to the stored usage, and stores total time as
    	// now minus the start time from trackAppStart. Foregrounded at 1,000,000 ms and ended at
    	// 1,045,000 ms with 20,000 already stored gives a timeusage of 65,000.
    	SharedPreferences prefs = GamedayApplication.getInstance().getSharedPreferences("trackPreferences", Context.MODE_PRIVATE);
    	long timeUsage = prefs.getLong("timeusage", 0);
    	
    	// A zero foreground time means trackAppBackground already folded the last interval into
    	// the stored usage, so nothing is added here and the interval is not counted twice.
    	if (INSTANCE.getAppForeground() != 0) {
    		timeUsage += System.currentTimeMillis() - INSTANCE.getAppForeground();
    	}
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putLong("timeusage", timeUsage);
    	// Overwrites rather than adds: totaltime is the span since the last trackAppStart in this
    	// process, so it depends on that method having set the start time.
    	editor.putLong("totaltime", System.currentTimeMillis() - INSTANCE.getAppStart());
    	editor.commit();
    	
    }
    
    public static void trackAppForegroundFromWidget() {
    	
    	LogHelper.d(TAG, "tracking app move to foreground from widget");
    	
    	trackAppForeground(true);
    	
    }
    
    public static void trackAppForeground() {
    	
    	LogHelper.d(TAG, "tracking app move to foreground");
    	
    	trackAppForeground(false);
    	
    }
    
    /**
     * Resets the foreground timestamp before sending, so the next background or end call measures
     * from this moment.
     */
    private static void trackAppForeground(boolean fromWidget) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("general").setPageName("clickevent")
    	.setClickEvent("appforeground");
    	
    	if (fromWidget) {
    		
    		ph.setWidgetName("scoreswidget");
    	}
    	
    	INSTANCE.setAppForeground(System.currentTimeMillis());
    	
    	INSTANCE.sendTracking(ph);
    }
    
    // Only accumulates foreground time; no tracking request is sent.
    public static void trackAppBackground() {
    	
    	LogHelper.d(TAG, "tracking app move back");
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("general").setPageName("clickevent")
    	.setClickEvent("appbackground");
    	
    	SharedPreferences prefs = GamedayApplication.getInstance().getSharedPreferences("trackPreferences", Context.MODE_PRIVATE);
    	// Foregrounded at 1,000,000 ms and backgrounded at 1,030,000 ms, this adds 30,000 ms to
    	// the stored timeusage.
    	long timeUsage = prefs.getLong("timeusage", 0);
    	
    	if (INSTANCE.getAppForeground() != 0) {
    		timeUsage += System.currentTimeMillis() - INSTANCE.getAppForeground();
    	}
    	// Clearing the timestamp closes the interval. A later trackAppBackground or trackAppEnd
    	// with no trackAppForeground in between then adds nothing.
    	INSTANCE.setAppForeground(0);
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putLong("timeusage", timeUsage);
    	editor.commit();
    }  
    
    public static void trackShowNewsIndex(String teamid) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("news").setPageName("newsindex").setTeamOrPlayerID(teamid);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackArticle(String articleId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("news").setPageName("article").setContentId(articleId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackHelp() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("help").setPageName("helpindex");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackShowPreferences() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("preferences").setPageName("preferencesindex");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackFavoriteTeamSelectIndex() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("preferences").setPageName("teamselectindex");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackFavoriteTeamSelected(String teamId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("preferences").setPageName("clickevent").setClickEvent("selectfavoriteteam")
    	.setFavoriteTeam(teamId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackBannerClick(String bannerId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("scoreboard").setPageName("clickevent").setClickEvent("clickbanner")
    	.setBannerId(bannerId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackBannerClose(String bannerId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("scoreboard").setPageName("clickevent").setClickEvent("closebanner")
    	.setBannerId(bannerId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackGameVideo(String videoId, String gameId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("gameday").setPageName("playhighlightvideo")
    			.setMediaId(videoId).setGameId(gameId);
    	
    	INSTANCE.sendTracking(ph);
    }
    
	public static void trackGameView(String view, String gameId) {
    	
    	LogHelper.d(TAG, "track game view");
    	
		trackGameView(view, gameId, false);		
	}	
	
	public static void trackGameViewFromWidget(String view, String gameId) {
    	
    	LogHelper.d(TAG, "track game view from widget ");
    	
		trackGameView(view, gameId, true);		
	}	
	
	/**
	 * The page name is "gameday" followed by the view, so view "boxscore" gives "gamedayboxscore".
	 * A null view gives "gamedaynull" through string concatenation.
	 */
	private static void trackGameView(String view, String gameId, boolean fromWidget) {
		
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("gameday").setPageName("gameday" + view).setGameId(gameId);
    	
    	if (fromWidget) {
    		
    		ph.setWidgetName("scoreswidget");
    	}
    	
    	INSTANCE.sendTracking(ph);
		
	}
	
    public static void trackGameMenuOpen() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("scoreboard").setPageName("clickevent")
    	.setClickEvent("opengamemenu");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackMenuOpen() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("general").setPageName("clickevent")
    	.setClickEvent("showmenu");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackShowExtras() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("extras").setPageName("extrasindex");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackTermsAndConditions() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("extras").setPageName("termsandconditions");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackTermsAndConditionsAccepted() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("extras").setPageName("clickevent")
    			.setClickEvent("accepttermsandconditions");
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackExtrasWapSite(String url) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("extras").setPageName("clickevent")
    	.setClickEvent("wapsitelaunch").setWapPageUrl(url);
    	
    	INSTANCE.sendTracking(ph);
    	
    }
    
    /**
     * widgetName is passed through as given, whereas the widget launch paths in this class always
     * send "scoreswidget".
     */
    public static void trackAddWidget(String widgetName) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("widget").setPageName("clickevent")
    	.setClickEvent("addwidget").setWidgetName(widgetName);
    	
    	INSTANCE.sendTracking(ph);
    }
    
    public static void trackRemoveWidget(String widgetName) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("widget").setPageName("clickevent")
    	.setClickEvent("removewidget").setWidgetName(widgetName);
    	
    	INSTANCE.sendTracking(ph);
    	
    }
    
    /**
     * Only the exact-case feed "HOME" maps to videoSelectFeed0, and any other value maps to
     * videoSelectFeed1. feed must be non-null, because equals is called on it.
     */
    public static void trackLiveVideoView(String gameId, String feed, String eventId, String contentId) {
    	
    	ParamsHolder ph = getParamsHolder();

    	String pageName;
    	
    	if (feed.equals("HOME")) {
    		
    		pageName = "videoSelectFeed0";
    	} else {
    		
    		pageName = "videoSelectFeed1";
    	}
    	
    	// Content and event IDs are optional and are set only when supplied.
    	if (contentId != null) {
    		
        	ph.setContentId(contentId);
    	}
    	
    	if (eventId != null) {
    		
        	ph.setEventId(eventId);
    	}    	
    	
    	ph.setChannel("livevideo").setPageName(pageName).setGameId(gameId);
    	
    	INSTANCE.sendTracking(ph);    	
    }
    
    public static void trackLiveVideoViewException(String gameId, String feed, String exception, String contentId, String eventId) {
    	
    	trackLiveVideoViewException(gameId, feed, exception, contentId, eventId, null);
    }
    
    /**
     * Whatever string is passed as exception becomes the page name. statusCode is added only when
     * non-null, and the five-argument overload always passes null for it.
     */
    public static void trackLiveVideoViewException(String gameId, String feed, String exception, String contentId, String eventId, String statusCode) {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("livevideo").setPageName(exception).setGameId(gameId);
    	
    	if (contentId != null) {
    		
        	ph.setContentId(contentId);
    	}
    	
    	if (eventId != null) {
    		
        	ph.setEventId(eventId);
    	}
    	
    	if (statusCode != null) {
    		
    		ph.setStatusCode(statusCode);
    	}
    		
    	
    	INSTANCE.sendTracking(ph);    	    	
    }
    
    public static void trackBuyMLBTV() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("livevideo").setPageName("clickevent").setClickEvent("buymlbtv");
    	
    	INSTANCE.sendTracking(ph);    	
    }
    
    public static void trackMLBTVLogin() {
    	
    	ParamsHolder ph = getParamsHolder();

    	ph.setChannel("livevideo").setPageName("mlbtvlogin");
    	
    	INSTANCE.sendTracking(ph);    	
    }
}
