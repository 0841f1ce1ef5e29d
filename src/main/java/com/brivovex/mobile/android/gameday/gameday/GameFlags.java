/*
 * Wraps one game's JSON record and answers questions about it for scoreboard and media code. The
 * constructor caches five values: the status text, the status indicator code, the game type, the
 * source and the gameday id. The status predicates compare those cached strings with fixed codes.
 * beforeGameProgress, beforeGameEnd and gameEnd group these predicates into game phases, and the
 * winner checks read run totals only once gameEnd holds. Inning, outs and media methods query the
 * record on every call instead. The audio and video methods scan the afeed, vfeed, vfeedpaid and
 * vfeedmulti arrays for feeds that are MEDIA_ON and match a playback scenario, and
 * getDefaultVideoPrespective uses them to choose a perspective.
 */
package com.brivovex.mobile.android.gameday.gameday;

import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class GameFlags {
	
	public static final String VIDEO_ANGLE_ID_PRE_GAME = "-1";
	public static final String VIDEO_ANGLE_ID_POST_GAME = "-2";
	public static final String VIDEO_PERSPECTIVE_HOME = "HOME";
	public static final String VIDEO_PERSPECTIVE_AWAY = "AWAY";
	public static final String VIDEO_PERSPECTIVE_NATIONAL = "NATIONAL";
	
	/**
	 * getGame hands back this same object, and the linescore, inning and feed methods query it on
	 * each call rather than caching.
	 */
	private EZJSONObject game;
	/**
	 * Holds the full status text, such as "Game Over"; the next field holds the short indicator
	 * code, such as "F" or "I". The status predicates call equals on these two fields, so they
	 * need non-null values from the constructor.
	 */
	private String status;
	private String statusIndicator;
	/**
	 * Falls back to "R" when game_type is absent, which isSpringTraining and isExhibitionGame both
	 * treat as false.
	 */
	private String gameType;
	private String loc;
	private String gameId;
	/**
	 * The five values are read once, so later changes to the record's status are not seen by the
	 * status predicates, while outs, inning and feed methods do see them.
	 */
	public GameFlags(EZJSONObject aGame) {
		game = aGame;
		status = game.pathString("status.status");
		statusIndicator = game.pathString("status.ind");
		gameType = game.optString("game_type", "R" );
		loc = game.optString("source", "mlb");
		gameId = game.optString("gameday");
	}
	public String getGameId() {
		return gameId;
	}
	public EZJSONObject getGame() {
		return game;
	}
	public String getLoc() {
		return loc;
	}
	/**
	 * Returns false until gameEnd holds, then compares the parsed run totals. For example, home 5
	 * and away 3 gives true here and false from isAwayWinner, while 4 to 4 gives false from both.
	 * Integer.parseInt throws NumberFormatException if either total is not a number.
	 */
	public boolean isHomeWinner() {
		
		boolean isWin=false;
		if(gameEnd()) {
		
			int away = Integer.parseInt(game.pathString("linescore.r.away"));
			int home = Integer.parseInt(game.pathString("linescore.r.home"));
			isWin = home>away;
			
		}
		return isWin;
	}
	
	public boolean isAwayWinner() {
		boolean isWin=false;
		if(gameEnd()) {
			
			int away = Integer.parseInt(game.pathString("linescore.r.away"));
			int home = Integer.parseInt(game.pathString("linescore.r.home"));
			isWin = away>home;
				
		}
		return isWin;
	}
	
	// any of the pregame notations
	public boolean beforeGameProgress() {
		return isGameWarmup()||isGameDelayedStart()||isGameScheduled()
		||isGamePregame()||isGamePostPoned()||isGameCancelled()||isGameForfeit();
	}
	
	// any game between game_start and game_end
	public boolean beforeGameEnd() {
		return isGameInProgress()||isGameDelayed()||isGameSuspended()||isGameReplay();
	}
	// any of the post game notations
	public boolean gameEnd() {
		return isGameCompletedEarly()|| isGameOver()||isGameFinal()||isGameOverTieBreaker()||isGameFinalTied()||isGameFinalTieBreaker();
	}
	
	/**
	 * Any non-empty reason counts; getReason returns an empty string otherwise.
	 */
	public boolean hasReason() {
		return game.pathString("status.reason").length()>0;
	}
	public String getReason() {
		return hasReason() ? game.pathString("status.reason") : "";
	}
	
	/**
	 * Reads the stored run difference rather than comparing the two totals; zero means tied.
	 */
	public boolean isTied() {
		String tiedString = game.pathString("linescore.r.diff");
		if ( tiedString != null ) {
			return Integer.parseInt( game.pathString("linescore.r.diff") ) == 0;
		}
		return false;
	}
	
	/**
	 * Keys on the same time value as isTbd and also needs the gameday id to end in "_2", so any
	 * game counted here is also counted by isTbd.
	 */
	public boolean isGame2() {
		return game.optString("time").equals("3:33") && game.optString("gameday").endsWith("_2");
	}
	public boolean isTbd() {
		return game.optString("time").equals("3:33");
	}
	/**
	 * Missing, empty or whitespace-only outs count as 0, which makes isInningTop or isInningBottom
	 * true.
	 */
	public int getOuts() {
		String outsString = game.pathString("status.o");
		int outs =0;
		if ( outsString != null && !"".equals( outsString.trim() ) ) {
			outs =Integer.parseInt(game.pathString("status.o"));
		}
		return outs;
	}
	
	/**
	 * True only for the exact text "Y"; any other value counts as the bottom of the inning.
	 */
	private boolean topInningFlagged() {
		String topInningString = game.pathString("status.top_inning");
		boolean topInning=false;
		if ( topInningString != null ) {
			topInning = game.pathString("status.top_inning").equals("Y");
		}
		return topInning;
	}
	
	/**
	 * The four inning checks split on the top flag and on outs below 3 or equal to 3. Top with 3
	 * outs is mid-inning, and bottom with 3 outs is the end of the inning. An outs value above 3
	 * matches none of them.
	 */
	public boolean isInningTop() {
		return topInningFlagged() && getOuts()<3;
	}
	
	public boolean isInningBottom() {
		return !topInningFlagged() && getOuts()<3;
	}

	public boolean isInningMid() {
		return topInningFlagged() && getOuts()==3;
	}
	
	public boolean isInningEnd() {
		return !topInningFlagged() && getOuts()==3;
	}
	/**
	 * A missing or empty inning gives false.
	 */
	public boolean showNumberOfInnings() {
		String inningString = game.pathString("status.inning");
		if ( inningString != null && !"".equals(inningString)) {
			int inning = Integer.parseInt(game.pathString("status.inning"));
			// true for every inning except the ninth
			return inning < 9 || inning > 9;
		}
		return false;
	}
	
	/**
	 * Indicator checks use the short code and text checks use the full status; the three phase
	 * groupings above mix both kinds.
	 */
	public boolean isGameScheduled() {
		return statusIndicator.equals("S");
	}
	public boolean isGamePregame() {
		return statusIndicator.equals("P");
	}
	public boolean isGameWarmup() {
		return status.equals("Warmup");
	}
	public boolean isGameDelayedStart() {
		return status.equals("Delayed Start");
	}
	
	public boolean isGameInProgress() {
		return statusIndicator.equals("I");
	}
	public boolean isGameDelayed() {
		return status.equals("Delayed");
	}
	public boolean isGameReplay() {
		return statusIndicator.equals("IH");
	}
	/**
	 * The ceremony codes are tested by none of the phase groupings, nor are Unknown and Writing
	 * below.
	 */
	public boolean isGameCeremony() {
		return statusIndicator.equals("PY")||statusIndicator.equals("IY");
	}
	public boolean isGamePostPoned() {
		return status.equals("Postponed");
	}
	public boolean isGameCancelled() {
		return status.equals("Cancelled");
	}
	
	public boolean isGameOver() {
		return status.equals("Game Over");
	}
	
	public boolean isGameOverTieBreaker() {
		return statusIndicator.equals("OW");
	}
	
	public boolean isGameCompletedEarly() {
		return status.equals("Completed Early");
	}
	
	public boolean isGameFinal() {
		return statusIndicator.equals("F");
	}
	
	public boolean isGameFinalTied() {
		return statusIndicator.equals("FT");
	}
	
	public boolean isGameFinalTieBreaker() {
		return statusIndicator.equals("FW");
	}
	
	
	public boolean isGameSuspended() {
		return status.equals("Suspended");
	}
	public boolean isGameForfeit() {
		return status.equals("Forfeit");
	}
	public boolean isGameUnknown() {
		return status.equals("Unknown");
	}
	
	public boolean isGameWriting() {
		return status.equals("Writing");
	}
	
	
	/**
	 * Counts the audio array as present even when it is empty, unlike hasPlayableAudio, which
	 * needs a matching feed.
	 */
	public boolean hasAudio() {
		return game.pathArray("audio.afeed")!=null;
	}
	
	/**
	 * Returns true at the first feed that meets four conditions. It must be HOME or AWAY, since
	 * NATIONAL is not accepted here. Its media state must be MEDIA_ON in any case, its scenario
	 * must match exactly, and its language must be English or EN in any case.
	 */
	public boolean hasPlayableAudio(String playbackScenario){
		JSONArray feeds = game.pathArray("audio.afeed");
		if ( feeds != null ) {
			for(int i=0; i<feeds.length(); i++ ) {
				EZJSONObject feed = (EZJSONObject)feeds.optJSONObject(i);
				if(("HOME".equals(feed.optString("perspective")) || ("AWAY".equals(feed.optString("perspective")))) && "MEDIA_ON".equalsIgnoreCase(feed.optString("media_state")) && playbackScenario.equals(feed.optString("playback_scenario")) && ("English".equalsIgnoreCase(feed.optString("language")) || "EN".equalsIgnoreCase(feed.optString("language")))){
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Only the free and paid lists count, so a game whose feeds exist only under video.vfeedmulti
	 * gives false.
	 */
	public boolean hasVideo() {
		JSONArray freeArray = game.pathArray("video.vfeed");
		JSONArray paidArray = game.pathArray("video.vfeedpaid");
		return (freeArray != null && freeArray.length()>0) || (paidArray!=null &&paidArray.length()>0);
	}
	
	public boolean hasFreeGameVideo(){
		return false;
	}
	
	/**
	 * postseasonEnabled has no effect; the answer comes only from the multi-feed list.
	 */
	public boolean hasPlayableVideo(String vidplaybackScenario, boolean postseasonEnabled) {
			
			return isPlayableMultifeedVideo(vidplaybackScenario);
			
	}
	/**
	 * Stops at the first feed passing isValidVideoFeed, and a missing list gives false;
	 * isPlayablePaidVideo does the same over the paid list.
	 */
	public boolean isPlayableFreeVideo(String vidplaybackScenario) {
		JSONArray freefeeds = game.pathArray("video.vfeed");
		
		if ( freefeeds != null ) {
			for(int i=0; i<freefeeds.length(); i++ ) {
				EZJSONObject feed = (EZJSONObject)freefeeds.optJSONObject(i);
				if ( isValidVideoFeed(feed, vidplaybackScenario) ) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	public boolean isPlayablePaidVideo(String vidplaybackScenario) {
		JSONArray paidfeeds = game.pathArray("video.vfeedpaid");
		
		if ( paidfeeds != null ) {
			for(int i=0; i<paidfeeds.length(); i++ ) {
				EZJSONObject feed = (EZJSONObject)paidfeeds.optJSONObject(i);
				if ( isValidVideoFeed(feed, vidplaybackScenario) ) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
			
	}
	
	/**
	 * A feed qualifies when its media state is MEDIA_ON in any case, its scenario matches exactly,
	 * and its angle id is neither the pre-game nor the post-game constant. Perspective is not
	 * checked.
	 */
	public boolean isPlayableMultifeedVideo(String vidplaybackScenario) {
		JSONArray multifeeds = game.pathArray("video.vfeedmulti");
		boolean isMultiFeed=false;
			for(int i=0; i<multifeeds.length(); i++ ) {
				EZJSONObject feed = (EZJSONObject)multifeeds.optJSONObject(i);
				if("MEDIA_ON".equalsIgnoreCase(feed.optString("media_state")) && vidplaybackScenario.equals(feed.optString("playback_scenario")) && !(VIDEO_ANGLE_ID_POST_GAME.equals(feed.optString("angle_id"))) && !(VIDEO_ANGLE_ID_PRE_GAME.equals(feed.optString("angle_id")))){
					LogHelper.d("GamesFlags", "has valid multi feed");
					isMultiFeed = true;
					break;
				}
			}
		return isMultiFeed;
	}
	
	/**
	 * Uses the same filter as isPlayableMultifeedVideo but keeps every match in list order, so
	 * this array is non-empty exactly when that method returns true. A change to one filter must
	 * be copied to the other to keep them in step.
	 */
	public JSONArray getPlayableMultifeedVideoArray(String vidplaybackScenario) throws JSONException {
		JSONArray playableMultifeedList = new JSONArray();
		JSONArray multifeeds = game.pathArray("video.vfeedmulti");
		
			for(int i=0; i<multifeeds.length(); i++ ) {
				EZJSONObject feed = (EZJSONObject)multifeeds.optJSONObject(i);
				if("MEDIA_ON".equalsIgnoreCase(feed.optString("media_state")) && vidplaybackScenario.equals(feed.optString("playback_scenario")) && !(VIDEO_ANGLE_ID_POST_GAME.equals(feed.optString("angle_id"))) && !(VIDEO_ANGLE_ID_PRE_GAME.equals(feed.optString("angle_id")))){
					LogHelper.d("GamesFlags", "has valid multi feed");
					playableMultifeedList.put(feed);
				}
			}
		return playableMultifeedList;
	}

	public boolean isValidVideoFeed(EZJSONObject feed, String vidplaybackScenario) {
		return isValidVideoFeedOnPrespective("HOME", feed, vidplaybackScenario) || isValidVideoFeedOnPrespective("AWAY", feed, vidplaybackScenario) || isValidVideoFeedOnPrespective("NATIONAL", feed, vidplaybackScenario);
	}

	/**
	 * Perspective and scenario must match exactly, while the media state is compared ignoring
	 * case.
	 */
	public boolean isValidVideoFeedOnPrespective(String prespective, EZJSONObject feed, String vidplaybackScenario) {
		return feed.optString("perspective").equals(prespective) && "MEDIA_ON".equalsIgnoreCase(feed.optString("media_state")) && vidplaybackScenario.equals(feed.optString("playback_scenario"));
	}
	
	public boolean isSpringTraining() {
		return "S".equals(gameType);
	}
	
	public boolean isExhibitionGame() {
		return "E".equals(gameType);
	}
	
	// gameday_sw is "E" (early), "Y" (yes) or "P" (preview)
	public boolean hasPitchData(){
		return "E".equals(game.optString("gameday_sw")) || "Y".equals(game.optString("gameday_sw")) || "P".equals(game.optString("gameday_sw"));
	}
	
	// the game view can be shown when pitch data exists or the game has ended
	public boolean showGameView()
	{
		return hasPitchData() || gameEnd();
	}
	public boolean disableGameView(){
		return !showGameView();
	}
	
	/**
	 * favTeamId, which must not be null, is compared ignoring case with the home id and then the
	 * away id, and no match starts from HOME. If that side has no feed, the other side is tried,
	 * then NATIONAL, and null means none had one. For example, a favorite matching the away id
	 * with no AWAY feed but a HOME feed returns "HOME".
	 */
	public String getDefaultVideoPrespective(String favTeamId,String playbackScenario ){
		String defaultPrespective;
		if ( favTeamId.equalsIgnoreCase( game.optString("home_team_id") ) ) {
			defaultPrespective=VIDEO_PERSPECTIVE_HOME;
		} else if ( favTeamId.equalsIgnoreCase( game.optString("away_team_id") ) ) {
			defaultPrespective=VIDEO_PERSPECTIVE_AWAY;
		}else{
			defaultPrespective=VIDEO_PERSPECTIVE_HOME;
		}
		EZJSONObject videoNode = getVideoBasedOnPrespective(defaultPrespective, playbackScenario);
		if(videoNode==null ){
			if(defaultPrespective.equals(VIDEO_PERSPECTIVE_HOME)){
				defaultPrespective=VIDEO_PERSPECTIVE_AWAY;
			}else{
				defaultPrespective=VIDEO_PERSPECTIVE_HOME;	
			}
			videoNode = getVideoBasedOnPrespective(defaultPrespective, playbackScenario);
		}
		
		if(videoNode==null ){
			defaultPrespective=VIDEO_PERSPECTIVE_NATIONAL;
			videoNode = getVideoBasedOnPrespective(defaultPrespective, playbackScenario);
		}
		if(videoNode!=null ){
			return defaultPrespective;
		}
		
		return null;
		
	}
	
	/**
	 * Returns the first multi feed whose perspective, calendar event id, content id, scenario and
	 * station all equal the arguments exactly and whose media state is MEDIA_ON in any case, or
	 * null if none does. Unlike isPlayableMultifeedVideo, this does not exclude the pre-game and
	 * post-game angle ids.
	 */
	public EZJSONObject getMultiVideoBasedOnContentIdAndCalEvtId(String contentId, String calendarEventId, String station, String prespective, String vidplaybackScenario)
	{
		JSONArray multifeeds = game.pathArray("video.vfeedmulti");
		
		for(int i=0; i<multifeeds.length(); i++ ) {
			EZJSONObject feed = (EZJSONObject)multifeeds.optJSONObject(i);
			if (feed.optString("perspective").equals(prespective) && "MEDIA_ON".equalsIgnoreCase(feed.optString("media_state")) && calendarEventId.equals(feed.optString("calendar_event_id")) && contentId.equals(feed.optString("content_id")) && vidplaybackScenario.equals(feed.optString("playback_scenario")) && station.equals(feed.optString("station"))) {
				LogHelper.d("GamesFlags", "returning multi feed:" +feed);
				return feed;
			}
		}
		return null;
	}
	
	/**
	 * Searches only one list. It uses the free list whenever that list has any playable feed for
	 * the scenario, and the paid list otherwise. So once the free list has a playable feed of
	 * another perspective, a paid feed for this perspective is not found.
	 */
	public EZJSONObject getVideoBasedOnPrespective(String prespective,String vidplaybackScenario)
	{
		JSONArray feeds=null;
		if(isPlayableFreeVideo(vidplaybackScenario)){
			feeds = game.pathArray("video.vfeed");
		}else{
			feeds = game.pathArray("video.vfeedpaid");
		}
		
		if ( feeds != null ) {
			for ( int i=0; i<feeds.length(); i++ ) {
				EZJSONObject feed=((EZJSONObject)feeds.optJSONObject(i));
				if(isValidVideoFeedOnPrespective(prespective, feed, vidplaybackScenario)){
					return feed;
				}
			}
		} 
		return null;
	}
	
}
