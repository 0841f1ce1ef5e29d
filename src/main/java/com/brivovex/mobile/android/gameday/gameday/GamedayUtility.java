/*
 * Orders a day's games for display and labels them by game type. sortData stamps each game with
 * its original position and cleared favorite flags, then sorts with GameComparator. The
 * comparator's rank method weighs favorite teams, game type, status and original position, and
 * writes isHomeFavTeam, isAwayFavTeam and isResumedToday into the games it ranks. addHeaders then
 * writes a sectionheader title where the game type changes. groupGames splits an ordered list into
 * consecutive runs of one game type, and gameResumedToday uses isSameDay to test a suspended
 * game's resume date.
 */
package com.brivovex.mobile.android.gameday.gameday;

import android.util.Log;

import com.brivovex.mobile.android.gameday.data.XMLJSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamedayUtility {

    public static final String TAG = "GamedayUtility";

    /**
     * Single-letter game_type codes; getTitleForGameType maps them to the titles below, and
     * gametypeorder sets their sort weight.
     */
    public static final String REGULARSEASON_TYPE = "R";
    public static final String SPRING_TYPE = "S";
    public static final String EXHIBITION_TYPE = "E";
    public static final String DIVISIONSERIES_TYPE = "D";
    public static final String LEAGUESERIES_TYPE = "L";
    public static final String WORLDSERIES_TYPE = "W";
    public static final String ALLSTAR_TYPE = "A";

    public static final String REGULARSEASON_TITLE = "Regular Season";
    public static final String SPRING_TITLE = "Spring Training";
    public static final String EXHIBITION_TITLE = "Exhibition";
    public static final String DIVISIONSERIES_TITLE = "Division Series";
    public static final String LEAGUESERIES_TITLE = "League Series";
    public static final String WORLDSERIES_TITLE = "World Series";
    public static final String ALLSTAR_TITLE = "AllStar Game";
    public static final String INT_TITLE = "International";
    public static final String WIN_TITLE = "Winter League";
    public static final String MLB_TITLE = "MLB";

    public static final String PS_TITLE = "Post Season";

    /**
     * League codes as found in a game's source field; GameFlags uses "mlb" as its default.
     */
    public static final String MLB_LEAGUE = "mlb";
    public static final String INTERNATIONAL_LEAGUE = "int";
    public static final String WINTER_LEAGUE = "win";

    // the sequence_rank records the reverse of the original order so it can
    // be applied to the sorting.
    public static List<JSONObject> sortData(JSONObject data,
                                               String[] favteams, Calendar currCal) {
        // A null input, or a missing or empty game array, gives null rather than an empty list.
        if (data == null) {
            return null;
        }
        JSONArray gameDataArr = data.optJSONObject("games").optJSONArray(
                "game");

        if (gameDataArr == null || gameDataArr.length() == 0) {
            return null;
        }

        ArrayList<JSONObject> tmpGames = new ArrayList<JSONObject>();
        Comparator comp = new GameComparator(favteams, currCal);
        // Each game gets sequence_rank n - i, so with 3 games the first gets 3 and the last gets
        // 1. The flags are reset to false so rank only has to set the true ones. A game that fails
        // here is logged and left out of the result.
        for (int i = 0; i < gameDataArr.length(); i++) {
            try {
                gameDataArr.getJSONObject(i).put("sequence_rank",
                        gameDataArr.length() - i);

                gameDataArr.getJSONObject(i).put("isHomeFavTeam", false);
                gameDataArr.getJSONObject(i).put("isAwayFavTeam", false);

                tmpGames.add(gameDataArr.getJSONObject(i));

            } catch (JSONException e) {
                Log.e(TAG, "Error iterating JSON array", e);
            }
        }

        // Sorts by descending rank, and ranking writes flags into the games as it goes.
        Collections.sort(tmpGames, comp);
        if (tmpGames.size() == 1) {
            // A single element is never compared by the sort, so rank it once here.
            comp.compare(tmpGames.get(0), tmpGames.get(0));
        }
        Log.d(TAG, "add headers");
        // Then, loop through the games and add "headers" of regular season,
        // postseason....
        addHeaders(tmpGames);
        Log.d(TAG, "finished sorting, returning tmp games");
        return tmpGames;
    }

    /**
     * Walks the list, noting where game_type changes. The first game only starts tracking. At the
     * first change, index 0 gets the first type's title and the changing game gets its own, and
     * each later change titles just its first game. For types R, R, D, D this puts "Regular
     * Season" on index 0 and "Post Season" on index 2, while a list of one type gets no header.
     * Errors from put are ignored.
     */
    private static void addHeaders(ArrayList<JSONObject> tmp) {
        int prevtypestart = -1;
        String prevtype = "";
        String sectiontitle;
        for (int i = 0, t = tmp.size(); i < t; i++) {
            if (!prevtype.equals(tmp.get(i).optString("game_type"))) {
                if (prevtypestart == -1) {
                    prevtypestart = i;
                    prevtype = tmp.get(i).optString("game_type");
                } else {
                    // write header for prev slice if the first.. just put it on
                    // the subheading...
                    if (prevtypestart == 0) {
                        Log.d(TAG, "add header");
                        getTitleForGameType(prevtype);
                        try {
                            tmp.get(prevtypestart)
                                    .put("sectionheader",
                                            getTitleForGameType(prevtype));
                        } catch (Exception e) {
                        }

                    }

                    prevtype = tmp.get(i).optString("game_type");
                    prevtypestart = i;

                    sectiontitle = getTitleForGameType(prevtype);
                    try {
                        tmp.get(i).put("sectionheader", sectiontitle);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Division, league and world series share the post-season title, while the all-star code and
     * any other value give an empty string.
     */
    public static String getTitleForGameType(String gametype) {

        if (EXHIBITION_TYPE.equals(gametype)) {
            return EXHIBITION_TITLE;
        } else if (SPRING_TYPE.equals(gametype)) {
            return SPRING_TITLE;
        } else if (REGULARSEASON_TYPE.equals(gametype)) {
            return REGULARSEASON_TITLE;
        } else if (DIVISIONSERIES_TYPE.equals(gametype)
                || LEAGUESERIES_TYPE.equals(gametype)
                || WORLDSERIES_TYPE.equals(gametype)) {
            return PS_TITLE;
        }
        return "";
    }

    /**
     * The index plus one, times 100000, is added in rank. So "R" at index 2 adds 300000 and "W" at
     * index 5 adds 600000, and later entries sort ahead.
     */
    public final static String[] gametypeorder = new String[]{
            EXHIBITION_TYPE, SPRING_TYPE, REGULARSEASON_TYPE,
            DIVISIONSERIES_TYPE, LEAGUESERIES_TYPE, WORLDSERIES_TYPE,
            ALLSTAR_TYPE};
    public final static String[] leagueorder = new String[]{MLB_LEAGUE,
            INTERNATIONAL_LEAGUE, WINTER_LEAGUE};

    public static class GameComparator implements Comparator {

        private String[] favorites;
        private Calendar currCal;

        public GameComparator(String[] aFavorites, Calendar cCal) {
            favorites = aFavorites;
            currCal = cCal;
        }

        /**
         * Both arguments must be JSONObject to be ranked, and they are then cast to XMLJSONObject,
         * so other JSONObject types throw ClassCastException. Non-JSON arguments compare as equal.
         */
        public int compare(Object o1, Object o2) {
            int i = 0;
            if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
                XMLJSONObject g1 = (XMLJSONObject) o1;
                XMLJSONObject g2 = (XMLJSONObject) o2;

                int rank1 = rank(g1);
                int rank2 = rank(g2);
                // rank2 - rank1 puts the higher rank first.
                i = rank2 - rank1;
            }
            return i;
        }

        private int rank(XMLJSONObject game) {
            int r = 0;
            GameFlags gflags = new GameFlags(game);

            // Favorite ids are searched in the joined "home|away" text, and only the first
            // favorite found in array order counts, adding (length - i) * 1000. With two
            // favorites, a match on the first adds 2000 and a match on the second adds 1000.
            String teams = "";
            teams += game.optString("home_team_id");
            teams += "|";
            teams += game.optString("away_team_id");

            // is favteam

            for (int i = 0; i < favorites.length; i++) {
                if (teams.indexOf(favorites[i]) >= 0) {
                    r += (favorites.length - i) * 1000;

                    try {
                        // Exact equality decides which side is flagged; a match found only inside
                        // the joined text sets neither flag.
                        if (favorites[i].equals(game.optString("home_team_id"))) {
                            game.put("isHomeFavTeam", true);
                        } else if (favorites[i].equals(game
                                .optString("away_team_id"))) {
                            game.put("isAwayFavTeam", true);
                        }
                    } catch (Exception e) {
                    }

                    break;
                }
            }
            // in gametypeorder
            for (int i = 0; i < GamedayUtility.gametypeorder.length; i++) {
                if (GamedayUtility.gametypeorder[i].equals(game
                        .optString("game_type"))) {
                    r += 100000 * (i + 1);
                }
            }
            // 200 for suspended games or after game
            // 400 for delayed start, scheduled or pregame, or for suspended
            // that resumes today.
            // 600 for game progress or warmup.
            // 0 otherwise.
            if (gflags.isGameSuspended()) {
                if (gameResumedToday(gflags, currCal)) {
                    r += 400;
                    try {
                        game.put("isResumedToday", true);
                    } catch (Exception e) {
                    }

                } else {
                    r += 200;
                }
            } else if (gflags.beforeGameEnd() || gflags.isGameWarmup()) {
                // Suspended games never reach this branch even though beforeGameEnd includes them,
                // because the suspended test runs first. Warmup is named here because it belongs
                // to beforeGameProgress instead.
                r += 600;
            } else if (gflags.isGameDelayedStart() || gflags.isGameScheduled()
                    || gflags.isGamePregame()) {
                r += 400;
            } else if (gflags.gameEnd()) {
                r += 200;
            }

            // ties are broken by the sequence rank
            r += game.optInt("sequence_rank", 0);

            // For favorites ["147"] and a regular-season game in progress with home id 147 and
            // sequence_rank 5, the total is 1000 + 300000 + 600 + 5 = 301605.
            return r;
        }

    }

    /**
     * Only a suspended game can return true; a missing resume_date falls back to a fixed default.
     */
    public static boolean gameResumedToday(GameFlags fl, Calendar currDate) {
        boolean isResumeToday = false;
        if (fl.isGameSuspended()) {
            String resumeDate = fl.getGame().optString("resume_date",
                    "2000/01/01");
            // Values shorter than 10 characters give false. Otherwise the characters at positions
            // 4 and 7 are dropped, turning a year-month-day text with separators into eight
            // digits, and the date is placed in the New York time zone.
            if (resumeDate.length() >= 10) {
                resumeDate = resumeDate.substring(0, 4)
                        + resumeDate.substring(5, 7)
                        + resumeDate.substring(8);

                Date dR = ScoreboardCalendar.convertToDate(resumeDate);
                Calendar cR = Calendar
                        .getInstance(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
                cR.setTime(dR);

                isResumeToday = isSameDay(cR, currDate);

            }
        }
        return isResumeToday;
    }

    /**
     * Each field is read in its own calendar's time zone, so calendars in different zones can
     * disagree on the day of the same instant.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE) && c1
                .get(Calendar.MONTH) == c2.get(Calendar.MONTH));
    }

    public static final String FREE_GAME_TEXT = "AtBat.TV Free Game of the Day";

    /**
     * Starts a new group whenever game_type differs from the previous game's. So input sorted by
     * type gives one group per type, while R, D, R gives three groups. The first game of each
     * group gets a sectiontitle, and every element must be an XMLJSONObject because of the casts.
     */
    public static ArrayList groupGames(List games) {

        ArrayList gameGroups = new ArrayList(); // container of game type sorted
        // lists
        ArrayList tmpgames = new ArrayList();// container for games of same type
        String prevgametype = "";// track prev, so we know when category change
        int prevpos = -1;

        for (int i = 0; i < games.size(); i++) {
            if (!prevgametype.equals(((XMLJSONObject) games.get(i))
                    .optString("game_type"))) {
                // The guard skips adding the still-empty list when the first game opens the first
                // group.
                if (prevpos >= 0) {
                    gameGroups.add(tmpgames);
                    tmpgames = new ArrayList();
                }

                prevgametype = ((XMLJSONObject) games.get(i))
                        .optString("game_type");
                prevpos = i;
                try {
                    ((XMLJSONObject) games.get(i)).put("sectiontitle",
                            getTitleForGameType(prevgametype));
                } catch (Exception e) {
                    Log.d(TAG, "trouble with json");
                }

            }
            tmpgames.add(games.get(i));
        }

        // Adds the last group after the loop; empty input returns one empty group.
        gameGroups.add(tmpgames);

        return gameGroups;
    }

}
