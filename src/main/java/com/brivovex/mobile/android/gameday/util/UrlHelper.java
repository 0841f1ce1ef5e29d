/*
 * Holds the endpoint strings the app requests, either as plain URLs or as String.format patterns
 * whose %s slots are filled in order. Most of them are chosen between a test host and a production
 * host by isQA.
 */
package com.brivovex.mobile.android.gameday.util;

public class UrlHelper {
	/**
	 * isQA is not final, so each ternary below is evaluated once when the class initializes;
	 * changing isQA later alters none of the strings.
	 */
	static boolean isQA = false;
	/**
	 * Ends in a slash and is not switched by isQA.
	 */
	public static final String BLACKOUT_URL = "http://m.mlb.com/atbat/android/blackouts/";
	
	/**
	 * Three slots fill the year, month and day path segments, in that order.
	 */
	public static final String SCOREBOARD_FORMAT = isQA?
			"http://gd.qa.mlb.com/components/game/mlb/year_%s/month_%s/day_%s/scoreboard_android.xml":
			"http://gdx.mlb.com/components/game/mlb/year_%s/month_%s/day_%s/scoreboard_android.xml";
	/**
	 * One slot, a path segment before the headlines file.
	 */
	public static final String NEWSFEED_FORMAT = "http://wap.mlb.com/gen/wap/%s/news/headlines.xml";
	/**
	 * One slot, the article file name without its .xml extension.
	 */
	public static final String NEWSARTICLE_FORMAT = "http://wap.mlb.com/gen/articles/%s.xml";
	public static final String RANGES_JSON_SERVER = isQA?
			"http://wapqa.mlb.com/test/androidrangetest.json":
			"http://mlb.mlb.com/mobile/android/config/1.1/ranges.json";
	/**
	 * Two slots: a path segment, then the value of the single query parameter.
	 */
	public static final String EXTRAS_FORMAT = isQA?
			"http://wapqa.mlb.com/atbat/android/config/extras/xml/%s/?mlbtv=%s":
			"http://m.mlb.com/atbat/android/config/extras/xml/%s/?mlbtv=%s";
	
	
	public static final String MEDIACAP_FORMAT = isQA? 
			"http://wapqa.mlb.com/atbat/android/config/mediacapdescriptor/json/":
			"http://m.mlb.com/atbat/android/config/mediacapdescriptor/json/";

	public static final String MEDIA_FRAMEWORK_URL = isQA? 
	 "https://qasecure.mlb.com/pubajaxws/bamrest/MediaService2_0/op-findUserVerifiedEvent/v-2.1":
		 "https://secure.mlb.com/pubajaxws/bamrest/MediaService2_0/op-findUserVerifiedEvent/v-2.1";
	public static final String MEDIA_LOGIN_REQUEST_SOAP_URL = isQA?
			"https://qasecure.mlb.com/pubajaxws/services/IdentityPointService":
			"https://secure.mlb.com/pubajaxws/services/IdentityPointService";
	public static final String MEDIA_REGISTER_REQUEST_SOAP_URL = isQA?
			"https://qasecure.mlb.com/pubajaxws/services/IdentityPointService":
			"https://secure.mlb.com/pubajaxws/services/IdentityPointService";
	public static final String MEDIA_IDENTITY_PERMISSION_URL = isQA?
			"http://qa.mlb.com/pubajaxws/bamrest/fulfillment/op-fulfill/v-1.0":
			"https://secure.mlb.com/pubajaxws/bamrest/fulfillment/op-fulfill/v-1.0";
	public static final String EDITORIAL_HIGHLIGHTS_FORMAT = "http://mlb.mlb.com/mobile/data/atbat.xml";
	/**
	 * Four slots: year, month and day, then the segment after gid_.
	 */
	public static final String HIGHLIGHTS_FORMAT = "http://gdx.mlb.com/components/game/mlb/year_%s/month_%s/day_%s/gid_%s/media/mobile.xml";
	/**
	 * The query is fixed: XML results sorted newest first by date, 25 hits starting at the first,
	 * with no slots.
	 */
	public static final String VIDEO_SEARCH_URL = isQA?
			"http://qa.mlb.com/ws/search/MediaSearchService?type=xml&platform=android&sort=desc&sort_type=date&start=1&hitsPerPage=25":
			"http://mlb.mlb.com/ws/search/MediaSearchService?type=xml&platform=android&sort=desc&sort_type=date&start=1&hitsPerPage=25";
	public static final String LOOK_UP_QUERY = "http://mlb.mlb.com/lookup/xml/";
	/**
	 * One slot, the team id query value.
	 */
	public final static String PLAYER_LOOK_UP_QUERY = isQA?
			"http://mlb.mlb.com/lookup/xml/named.roster_40.bam?team_id=%s&roster_40.col_in=player_id&roster_40.col_in=name_full":
			"http://mlb.mlb.com/lookup/xml/named.roster_40.bam?team_id=%s&roster_40.col_in=player_id&roster_40.col_in=name_full";
	public static final String PASSWORD_RESET_REQUEST_SOAP_URL = isQA?
			"https://qasecure.mlb.com/pubajaxws/services/PasswordService":
			"https://secure.mlb.com/pubajaxws/services/PasswordService";
	public static final String MLB_TV_HELP_URL = "http://m.mlb.com/atbat/android/faq/?ref=android2010v2";
	
	/**
	 * Four slots, filled in order as the email, fingerprint, identity point and device id query
	 * values.
	 */
	public static final String MLB_TV_PURCHASE_URL_WITH_EMAIL = isQA ? "https://qa.mlb.com/mlb/subscriptions/mobile/index.jsp?email=%s&fingerprint=%s&identitypoint=%s&deviceid=%s&ref=mlbatbat2010" : "https://mlb.mlb.com/mlb/subscriptions/mobile/index.jsp?email=%s&fingerprint=%s&identitypoint=%s&deviceid=%s&ref=mlbatbat2010";
	public static final String MLB_TV_PURCHASE_URL = isQA ? "http://qa.mlb.com/mlb/subscriptions/mobile/index.jsp" : "http://mlb.mlb.com/mlb/subscriptions/mobile/index.jsp";
	public final static String POST_SEASON_TEAM_LIST_URL = isQA ? "http://qa.mlb.com/mobile/postseason/postSeasonNewsConfig.xml" : "http://mlb.mlb.com/mobile/postseason/postSeasonNewsConfig.xml";
	
}
