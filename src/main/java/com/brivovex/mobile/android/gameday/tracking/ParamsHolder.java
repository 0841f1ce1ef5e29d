/*
 * Collects tracking values for one page load in a map keyed by short parameter codes, and renders
 * them as an ampersand-separated, URL-encoded query string. Each setter writes one map entry and
 * returns the same holder, so calls can be chained, and setting a key again overwrites the earlier
 * value. Getters read an entry back and return null when it was never set. toString walks the
 * map's entries and skips null values, so parameter order follows HashMap iteration, not the order
 * of setter calls.
 */
package com.brivovex.mobile.android.gameday.tracking;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for building the parameter string of a page load.
 * <p/>
 * Use setters in a chain pattern to build the request and it will provide a toString method to turn into a URL encoded string separated by ampersands
 */
public class ParamsHolder {

    static final String TAG = "ParamsHolder";

    /**
     * Prepended to the unique id by getAndroidDeviceId; it is never written into the parameter
     * string.
     */
    public static final String ANDROID_PREFIX = "ANDROID_";

    /**
     * Each constant is the literal key that toString writes before '=', so renaming a value
     * changes the emitted query string.
     */
    public static final String APP_VERSION = "c4";
    public static final String CARRIER = "c5";
    public static final String CLICK_EVENT = "c6";
    public static final String DEVICE_MODEL = "c2";
    public static final String DYNAMIC_PAGE_VIEW = "c7";
    public static final String OS_VERSION = "c3";
    public static final String PAGE_NAME = "pageName";
    public static final String UNIQUE_ID = "c1";
    public static final String VISITOR_ID = "vid";
    public static final String NETWORK = "c16";
    public static final String IP = "c17";
    public static final String TIME_USAGE = "c18";
    public static final String DATE = "c8";
    public static final String BANNER_ID = "c9";
    public static final String GAME_ID = "c10";
    public static final String FEED = "c11";
    public static final String CONTENT_ID = "c13";
    public static final String WAP_URL = "c15";
    public static final String MEDIA_ID = "c14";
    public static final String FAVORITE_TEAM = "c12";
    public static final String CHANNEL = "ch";
    public static final String WIDGET_NAME = "c20";
    public static final String VIDEO_SEARCH_QUERY = "c21";
    public static final String TEAM_OR_PLAYER_ID = "c22";
    public static final String EVENT_ID = "c23";
    public static final String STATUS_CODE = "c24";


    public static final String TOTAL_TIME = "c19";

    /**
     * Keys are the constants above. A setter given null stores a null value, which toString leaves
     * out, so a null setter call in effect clears a parameter. The field is package-private, so
     * code in the same package can also write to it directly.
     */
    HashMap<String, String> params = new HashMap<String, String>();

    public String getUniqueId() {
        return params.get(UNIQUE_ID);
    }

    public String getAndroidDeviceId() {
        // The id is not checked, so if setUniqueId was never called, string concatenation yields
        // "ANDROID_null".
        return ANDROID_PREFIX + getUniqueId();
    }

    public ParamsHolder setUniqueId(String uniqueId) {
        // The same value goes under two keys, so an id of "abc" shows up twice in the output, as
        // c1=abc and vid=abc.
        params.put(UNIQUE_ID, uniqueId);
        params.put(VISITOR_ID, uniqueId);
        return this;
    }

    public String getDeviceModel() {
        return params.get(DEVICE_MODEL);
    }

    public ParamsHolder setDeviceModel(String deviceModel) {
        params.put(DEVICE_MODEL, deviceModel);
        return this;
    }

    public String getOsVersion() {
        return params.get(OS_VERSION);
    }

    public ParamsHolder setOsVersion(String osVersion) {
        params.put(OS_VERSION, osVersion);
        return this;
    }

    public String getAppVersion() {
        return params.get(APP_VERSION);
    }

    public ParamsHolder setAppVersion(String appVersion) {
        params.put(APP_VERSION, appVersion);
        return this;
    }

    public String getCarrier() {
        return params.get(CARRIER);
    }

    public ParamsHolder setCarrier(String carrier) {
        params.put(CARRIER, carrier);
        return this;
    }

    public String getNetwork() {
        return params.get(NETWORK);
    }

    public ParamsHolder setNetwork(String netWorkType) {
        params.put(NETWORK, netWorkType);
        return this;
    }

    public String getIp() {
        return params.get(IP);
    }

    public ParamsHolder setIp(String ip) {
        params.put(IP, ip);
        return this;
    }

    public String getClickEvent() {
        return params.get(CLICK_EVENT);
    }

    public ParamsHolder setClickEvent(String clickEvent) {
        params.put(CLICK_EVENT, clickEvent);
        return this;
    }


    public String getDynamicPageView() {
        return params.get(DYNAMIC_PAGE_VIEW);
    }


    public ParamsHolder setDynamicPageView(String dynamicPageView) {
        params.put(DYNAMIC_PAGE_VIEW, dynamicPageView);
        return this;
    }

    public String getDate() {
        return params.get(DATE);
    }

    public ParamsHolder setDate(String date) {
        params.put(DATE, date);
        return this;
    }

    public String getTimeUsage() {
        return params.get(TIME_USAGE);
    }

    public ParamsHolder setTimeUsage(String timeUsage) {
        params.put(TIME_USAGE, timeUsage);
        return this;
    }

    public String getTotalTime() {
        return params.get(TOTAL_TIME);
    }

    public ParamsHolder setTotalTime(String totalTime) {
        // Unlike the other setters, null is ignored here, so an earlier total time is kept instead
        // of being cleared.
        if(totalTime != null)
            params.put(TOTAL_TIME, totalTime);
        return this;
    }

    public String getBannerId() {
        return params.get(BANNER_ID);
    }

    public ParamsHolder setBannerId(String bannerId) {
        params.put(BANNER_ID, bannerId);
        return this;
    }

    public String getGameId() {
        return params.get(GAME_ID);
    }

    public ParamsHolder setGameId(String gameId) {
        params.put(GAME_ID, gameId);
        return this;
    }

    public String getFeed() {
        return params.get(FEED);
    }

    public ParamsHolder setFeed(String feedName) {
        params.put(FEED, feedName);
        return this;
    }

    public String getFavoriteTeam() {
        return params.get(FAVORITE_TEAM);
    }

    public ParamsHolder setFavoriteTeam(String favoriteTeam) {
        params.put(FAVORITE_TEAM, favoriteTeam);
        return this;
    }

    public String getMediaId() {
        return params.get(MEDIA_ID);
    }

    public ParamsHolder setMediaId(String mediaId) {
        params.put(MEDIA_ID, mediaId);
        return this;
    }

    public String getContentId() {
        return params.get(CONTENT_ID);
    }

    public ParamsHolder setContentId(String contentId) {
        params.put(CONTENT_ID, contentId);
        return this;
    }

    public String getWapPageUrl() {
        return params.get(WAP_URL);
    }

    public ParamsHolder setWapPageUrl(String wapPageUrl) {
        params.put(WAP_URL, wapPageUrl);
        return this;
    }

    public String getPageName() {
        return params.get(PAGE_NAME);
    }

    public ParamsHolder setPageName(String pageName) {
        params.put(PAGE_NAME, pageName);
        return this;
    }

    public String getChannel() {
        return params.get(CHANNEL);
    }

    public ParamsHolder setChannel(String channel) {
        params.put(CHANNEL, channel);
        return this;
    }

    public String getWidgetName() {
        return params.get(WIDGET_NAME);
    }

    public ParamsHolder setWidgetName(String widgetName) {
        params.put(WIDGET_NAME, widgetName);
        return this;
    }
    /**
     * These four setters have no matching getters; their values are only visible through toString
     * or the map.
     */
    public ParamsHolder setVideoSearchQuery(String videoSearchQuery) {
        params.put(VIDEO_SEARCH_QUERY, videoSearchQuery);
        return this;
    }
    public ParamsHolder setTeamOrPlayerID(String teamOrPlayerID) {
        params.put(TEAM_OR_PLAYER_ID, teamOrPlayerID);
        return this;
    }
    public ParamsHolder setEventId(String eventID) {
        params.put(EVENT_ID, eventID);
        return this;
    }
    public ParamsHolder setStatusCode(String statusCode) {
        params.put(STATUS_CODE, statusCode);
        return this;
    }

    @Override
    public String toString() {
        // Every entry is written with a leading '&', which is removed after the loop, so each
        // parameter is handled the same way without tracking whether it is the first.
        StringBuilder sb = new StringBuilder();
        Collection<Map.Entry<String, String>> mapSet = params.entrySet();
        for (Map.Entry<String, String> pair : mapSet) {
            // Null values are skipped, so unset and cleared parameters are left out entirely
            // rather than written as empty.
            if (pair.getValue() != null)
                sb.append('&').append(pair.getKey()).append('=').append(URLEncoder.encode(pair.getValue()));
        }
        // drop the leading ampersand, if any parameter was written
        if (sb.length() > 0)
            sb.deleteCharAt(0);
        // An empty map, or one whose values are all null, returns an empty string with no '&'.
        return sb.toString();
    }
}
