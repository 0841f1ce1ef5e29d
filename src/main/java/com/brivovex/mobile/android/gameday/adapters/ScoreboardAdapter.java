/*
 * Fills a list with one scoreboard row per game, where each game is a JSON object, picking a
 * pre-game, in-progress or final layout from the flags that `GameFlags` derives for that game.
 * `setData` stores the game list and posts a refresh through the handler. `getView` then reads the
 * game at each position and loads team logos and base-runner images through `setImage`, which
 * caches decoded asset images by key. It also builds HTML titles whose favorite-team stars are
 * resolved by `_favoriteTeamImageGetter`, and fills the status, pitcher and batter lines, with
 * playoff text from `getSeriesBlurb`. Only the two-argument constructor sets the activity, handler
 * and inflater that these methods use.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for the scoreboard list; `getCount` and `getView` read `_games`, and the handler-posted
 * runnable tells the list to redraw.
 */
public class ScoreboardAdapter extends BaseAdapter {
        
    private static final String TAG = "ScoreboardAdapter";

    public static final int TYPE_SECTION_HEADER = 0;
    /**
     * Games in display order; `getView` casts each entry to `EZJSONObject`, so entries must be of
     * that type, and while this is null `getCount` reports 0 rows.
     */
    List<JSONObject> _games = null;
    // Cache of decoded asset images, keyed by image key
    HashMap drawableMap = new HashMap();
    /**
     * Source of resources for the star images and of the assets for logos and base images; it is
     * cast from the constructor's `Activity`.
     */
    MainActivity _activity;
    /**
     * Handler whose thread runs `_notifyDataChanged`, so the list refresh happens there rather
     * than on the caller's thread.
     */
    Handler _handler; 
    /**
     * Built once from the activity and used to inflate `R.layout.scoreboarditem` when the list
     * offers no view to reuse.
     */
    private LayoutInflater _scoreboardItemInflator;
    EZJSONObject _data; 

    /**
     * Resolves each `<img src=...>` in a team title to a resource drawable drawn at half its own
     * size; titles only ever use `android:drawable/btn_star_big_on`.
     */
    private Html.ImageGetter _favoriteTeamImageGetter = 
		new Html.ImageGetter() {
    		public Drawable getDrawable(String source) 
    		{
    			Drawable drawable = null;
			    // `getIdentifier` with null type and package needs a fully qualified
			    // `package:type/name` source; an unknown name gives id 0, and `getDrawable` then
			    // throws, ending the row in `getView`'s catch.
			    drawable = _activity.getResources().getDrawable(
    					_activity.getResources().getIdentifier(source, null, null));
    			// Halves the bounds so the star fits the title text, e.g. a 48x48 drawable is laid
    			// out as 24x24.
    			drawable.setBounds(0, 0, drawable.getIntrinsicWidth()/2, drawable.getIntrinsicHeight()/2);
    			return drawable;
    		}
    	};
    
    /**
     * Leaves activity, handler and inflater null, so `setData` and `getView` need an adapter made
     * with the other constructor.
     */
    public ScoreboardAdapter(){
    }  
    /**
     * The activity must be a `MainActivity`, or the cast throws.
     */
    public ScoreboardAdapter(Activity a, Handler h) {        
        _activity = (MainActivity)a;
        _handler = h;
        _scoreboardItemInflator = LayoutInflater.from(_activity);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, then posts the refresh so
     * `notifyDataSetChanged` runs on the handler's thread after this call returns.
     */
    public void setData(List<JSONObject> data){
        _games = data;
        _handler.post(_notifyDataChanged);
    }
    
    /**
     * Posts a refresh without replacing the data, for when entries of the current list change.
     */
    public void notifyDataChanged(){
    	_handler.post(_notifyDataChanged);
    }
    
    /**
     * One shared runnable posted by both `setData` and `notifyDataChanged`.
     */
    Runnable _notifyDataChanged = new Runnable(){

		public void run() {
			ScoreboardAdapter.this.notifyDataSetChanged();
		}
    	
    };

    /**
     * Returns the position itself, boxed as an `Integer`, not the game object.
     */
    public Object getItem(int index) {
        Log.d(TAG, "getItem: " + index);    
        return index;
    }
 
    /**
     * Row ids are simply positions.
     */
    public long getItemId(int position) {
        Log.d(TAG, "getItemId: " + position);
        return position;
    }    
    
    /**
     * Builds or refreshes one row. The whole body sits in one try, so any exception (a missing
     * nested object, a bad number in the series data, an unknown image) is logged and the view is
     * returned as far as it got.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        System.currentTimeMillis();
        try{
            // Throws `ClassCastException` when the list entry is a plain `JSONObject`, which
            // abandons the row.
            EZJSONObject currGame = (EZJSONObject)_games.get(position);
            // The flags decide the layout below, and after a successful build they also become the
            // view's tag.
            GameFlags gameFlags = new GameFlags(currGame);
            // Recycled views keep whatever the last game set, so every field a branch might leave
            // untouched is reset further down.
            if(convertView == null){
                convertView = this._scoreboardItemInflator.inflate(R.layout.scoreboarditem, null);
            }

            ImageView im_awayImage = (ImageView)convertView.findViewById(R.id.away_image);
            ImageView im_homeImage = (ImageView)convertView.findViewById(R.id.home_image);
	    // Logo path and cache key both come from the team abbreviation, e.g. an away abbreviation
	    // `ABC` gives asset `images/logos/logo_23_ABC.png` under key `awayimage23ABC`.
	    setImage(im_awayImage, "images/logos/logo_23_" + currGame.optString("away_name_abbrev") + ".png", "awayimage23" + currGame.optString("away_name_abbrev"));
	    setImage(im_homeImage, "images/logos/logo_23_" + currGame.optString("home_name_abbrev") + ".png", "homeimage23" + currGame.optString("home_name_abbrev"));
	    // A missing logo asset leaves the image null, so the spacer is loaded instead; it is
	    // cached under the team's key, so later rows for that team reuse the spacer without
	    // retrying the logo.
	    if(im_awayImage.getDrawable() == null) {
            	    setImage(im_awayImage, "images/logos/spacer.png", "awayimage23" + currGame.optString("away_name_abbrev"));
            }
	    if(im_homeImage.getDrawable() == null) {
            	    setImage(im_homeImage, "images/logos/spacer.png", "homeimage23" + currGame.optString("home_name_abbrev"));
            }

            currGame.optJSONObject("status").optString("status");
            // `optJSONObject` gives null when the game has no `status` object, so the chained call
            // throws and the row is abandoned.
            String inning = currGame.optJSONObject("status").optString("inning");

            // Passing null as the fallback lets an absent header be told apart from a present one;
            // the title is shown only when it is non-empty.
            String hdr = currGame.optString("sectionheader", null);
            TextView tv = (TextView)convertView.findViewById(R.id.sectionheader_title);
            if(hdr != null && hdr.length() > 0){
                tv.setText(hdr);
                tv.setVisibility(View.VISIBLE);
            }else
                tv.setVisibility(View.GONE);

            // Only the in-progress branch sets the bases image and the count, so both are cleared
            // first to keep a recycled row from showing the previous game's values.
            ImageView im_fieldImage = (ImageView)convertView.findViewById(R.id.field_image);
            im_fieldImage.setImageDrawable(null);
            TextView tv_ballsAndOuts = (TextView)convertView.findViewById(R.id.ballsandouts);
            tv_ballsAndOuts.setText("");


            // A non-null blurb means playoff series data is present, and it also stops
            // `home_win`/`away_win` from being shown as season records.
            String seriesBlurb = getSeriesBlurb(currGame);
            LinearLayout ll_playoffLayout = (LinearLayout)convertView.findViewById(R.id.playoff_layout);
            if(seriesBlurb != null){
                ll_playoffLayout.setVisibility(View.VISIBLE);
                TextView tv_playoffSeriesBlurb = (TextView)convertView.findViewById(R.id.playoff_series_blurb);
                tv_playoffSeriesBlurb.setText(seriesBlurb);
            }else{
                ll_playoffLayout.setVisibility(View.GONE);
            }

	    // Only the displayed name is shortened; the series blurb reads the full team name on its
	    // own.
	    String homeTeamName = currGame.optString("home_team_name");
	    String awayTeamName = currGame.optString("away_team_name");	
	    if(homeTeamName.equals("Diamondbacks"))
		homeTeamName = "D-backs";
	    if(awayTeamName.equals("Diamondbacks"))
		awayTeamName = "D-backs";
	
            // Titles are HTML so that the bold name and the optional star can go through
            // `Html.fromHtml` with the star image getter.
            String homeTeamTitle = "<b>" + homeTeamName + "</b>";
            String awayTeamTitle = "<b>" + awayTeamName + "</b>";    
            String homeTeamExtra = "";
            String awayTeamExtra = "";
            // A favorite team gets the star image appended after its bold name.
            if(currGame.optBoolean("isHomeFavTeam")){
                homeTeamExtra = "<img src='android:drawable/btn_star_big_on'/>";
            }
            if(currGame.optBoolean("isAwayFavTeam")){
                awayTeamExtra = "<img src='android:drawable/btn_star_big_on'/>";
            }
            homeTeamTitle += homeTeamExtra;
            awayTeamTitle += awayTeamExtra;
            // The first of these three game-state tests to hold picks the layout for the scores,
            // titles, status and the two text lines.
            if(gameFlags.beforeGameProgress()){
                ((TextView)convertView.findViewById(R.id.away_score)).setText("");
                ((TextView)convertView.findViewById(R.id.home_score)).setText("");

                // Records are added only when `away_win` has a value and the game is not a playoff
                // game, e.g. `<b>Name</b> <font color='#cccccc'>(90-72)</font>`.
                if(currGame.optString("away_win").length() == 0 || seriesBlurb != null){
                    ((TextView)convertView.findViewById(R.id.home_title)).setText(Html.fromHtml(homeTeamTitle, _favoriteTeamImageGetter, null));
                    ((TextView)convertView.findViewById(R.id.away_title)).setText(Html.fromHtml(awayTeamTitle, _favoriteTeamImageGetter, null));
                }else{
                    ((TextView)convertView.findViewById(R.id.home_title)).setText(Html.fromHtml(
                            homeTeamTitle + " <font color=\'#cccccc\'>(" + 
                            currGame.optString("home_win") + "-" + 
                            currGame.optString("home_loss") + ")</font>",
                            _favoriteTeamImageGetter, null));
                    ((TextView)convertView.findViewById(R.id.away_title)).setText(Html.fromHtml(
                            awayTeamTitle + " <font color=\'#cccccc\'>(" + 
                            currGame.optString("away_win") + "-" + 
                            currGame.optString("away_loss") + ")</font>",
                            _favoriteTeamImageGetter, null));
                }

                // Tried in order, so a game that is both postponed and a second game of the day
                // shows "Postponed" plus the reason.
                if(gameFlags.isGamePostPoned()) {
                    ((TextView)convertView.findViewById(R.id.status)).setText("Postponed " + gameFlags.getReason());
                }else if(gameFlags.isGameWarmup()) {
                    ((TextView)convertView.findViewById(R.id.status)).setText("Warmup");
                }else if(gameFlags.isGame2()) {
                    ((TextView)convertView.findViewById(R.id.status)).setText("Game 2");
                }else if(gameFlags.isTbd()) {
                    ((TextView)convertView.findViewById(R.id.status)).setText("TBD");
                }else if(gameFlags.isGameCancelled()){
                    ((TextView)convertView.findViewById(R.id.status)).setText("Cancelled " + gameFlags.getReason());
                }else if(gameFlags.isGameForfeit()){
                    ((TextView)convertView.findViewById(R.id.status)).setText("Forfeit " + gameFlags.getReason());
                }else if(gameFlags.isGameDelayedStart()){
                    ((TextView)convertView.findViewById(R.id.status)).setText("Del \n" + 
                            currGame.optString("time") + "  " + 
                            currGame.optString("ampm") + " " +
                            currGame.optString("time_zone"));
                }else {
                    ((TextView)convertView.findViewById(R.id.status)).setText(currGame.optString("time") + "  " + currGame.optString("ampm") + " " + currGame.optString("time_zone"));
                }
                // `pathString` follows a dotted path through nested objects to the probable
                // starter's display name.
                String homePitcher = currGame.pathString("home_probable_pitcher.name_display_roster");
                String awayPitcher = currGame.pathString("away_probable_pitcher.name_display_roster");
               
		// A record is built only when a pitcher is named; an unnamed pitcher shows as "TBD" with
		// no record.
		String homePitcherRecord = "";
		String awayPitcherRecord = "";
		if(homePitcher == null ||  homePitcher.length() == 0){
			homePitcher = "TBD";
		}else{
                	// Empty stats become "0", e.g. wins `12`, losses `""`, ERA `3.45` gives "
                	// (12-0, 3.45)".
                	String homewins = "".equals(currGame.pathString("home_probable_pitcher.wins")) ? "0" : currGame.pathString("home_probable_pitcher.wins");
                	String homeloss = "".equals(currGame.pathString("home_probable_pitcher.losses")) ? "0" : currGame.pathString("home_probable_pitcher.losses");
                	String homeEra = "".equals(currGame.pathString("home_probable_pitcher.era")) ? "0" : currGame.pathString("home_probable_pitcher.era");
			// Builds " (wins-losses, ERA)" to follow the pitcher's name.
			homePitcherRecord = new StringBuilder(" (").append(homewins).append("-").append(homeloss).append(", ").append(homeEra).append(")").toString();
		}
		if(awayPitcher == null || awayPitcher.length() == 0){
			awayPitcher = "TBD";
		}else{
                	// Same empty-to-"0" defaults as for the home pitcher.
                	String awaywins = "".equals(currGame.pathString("away_probable_pitcher.wins")) ? "0" : currGame.pathString("away_probable_pitcher.wins");
                	String awayloss = "".equals(currGame.pathString("away_probable_pitcher.losses")) ? "0" : currGame.pathString("away_probable_pitcher.losses");
                	String awayEra = "".equals(currGame.pathString("away_probable_pitcher.era")) ? "0" : currGame.pathString("away_probable_pitcher.era");
			awayPitcherRecord = new StringBuilder(" (").append(awaywins).append("-").append(awayloss).append(", ").append(awayEra).append(")").toString();
		}
                ((TextView)convertView.findViewById(R.id.textholder_1)).setText(Html.fromHtml("<b>" + currGame.optString("away_name_abbrev") + ": </b>" + 
                        awayPitcher + awayPitcherRecord));
                ((TextView)convertView.findViewById(R.id.textholder_2)).setText(Html.fromHtml("<b>" + currGame.optString("home_name_abbrev") + ": </b>" + 
                        homePitcher + homePitcherRecord));                    
            }else if(gameFlags.beforeGameEnd()){
                ((TextView)convertView.findViewById(R.id.home_title)).setText(Html.fromHtml(homeTeamTitle, _favoriteTeamImageGetter, null));
                ((TextView)convertView.findViewById(R.id.away_title)).setText(Html.fromHtml(awayTeamTitle, _favoriteTeamImageGetter, null));

                // Chained `optJSONObject` calls need both `linescore` and its `r` object, or the
                // row is abandoned; the final branch reads the same values with `pathString`.
                String awayScore = currGame.optJSONObject("linescore").optJSONObject("r").optString("away");
                String homeScore = currGame.optJSONObject("linescore").optJSONObject("r").optString("home");
                ((TextView)convertView.findViewById(R.id.away_score)).setText(Html.fromHtml("<b>"+awayScore+"</b>"));
                ((TextView)convertView.findViewById(R.id.home_score)).setText(Html.fromHtml("<b>"+homeScore+"</b>"));

                // Stays empty when no half-inning flag is set, leaving the status as a leading
                // space plus the inning.
                String inningPart = "";
                if(gameFlags.isInningTop()){
                    inningPart += "Top";
                }else if(gameFlags.isInningBottom()){
                    inningPart += "Bot";
                }else if(gameFlags.isInningMid()){
                    inningPart += "Mid";
                }else if(gameFlags.isInningEnd()){
                    inningPart += "End";
                }

                // The `<br/>` goes through `Html.fromHtml` below, so e.g. "Top 7<br/>Del" shows
                // "Top 7" over "Del".
                if(gameFlags.isGameDelayed()){
                    inning += "<br/>Del";
                }else if(gameFlags.isGameSuspended()){
                    inning += "<br/>Susp";
                }

                // Each stat falls back to "0" when its path is null or empty.
                String pitcherwins = "0";
                String pitcherloss = "0";
                String pitcherera = "0";

                if(currGame.pathString("pitcher.wins") != null && !"".equals(currGame.pathString("pitcher.wins")))
                    pitcherwins = currGame.pathString("pitcher.wins");
                if(currGame.pathString("pitcher.losses") != null && !"".equals(currGame.pathString("pitcher.losses")))
                    pitcherloss = currGame.pathString("pitcher.losses");
                if(currGame.pathString("pitcher.era") != null && !"".equals(currGame.pathString("pitcher.era")))
                    pitcherera = currGame.pathString("pitcher.era");
                // Pitcher line format, e.g. wins 5, losses 3, ERA 2.90 gives " (5-3, 2.90)".
                String pitcherRecord = "" + " (" + pitcherwins + "-" + pitcherloss + ", " + pitcherera + ")" + "";

                // Same null-or-empty fallback to "0" as the pitcher stats.
                String batterab = "0";
                String batterhits = "0";
                String batteravg = "0";

                if(currGame.pathString("batter.ab") != null && !"".equals(currGame.pathString("batter.ab")))
                    batterab = currGame.pathString("batter.ab");
                if(currGame.pathString("batter.h") != null && !"".equals(currGame.pathString("batter.h")))
                    batterhits = currGame.pathString("batter.h");
                if(currGame.pathString("batter.avg") != null && !"".equals(currGame.pathString("batter.avg")))
                    batteravg = currGame.pathString("batter.avg");
                // Batter order is at-bats then hits then average, e.g. " (3-1, .285)".
                String batterRecord = "" + " (" + batterab + "-" + batterhits + ", " + batteravg + ")" + "";

                // "N/A" covers a missing or empty current pitcher name.
                String pitcherName = "N/A";
                if(currGame.pathString("pitcher.name_display_roster") != null && !"".equals(currGame.pathString("pitcher.name_display_roster")))
                    pitcherName = currGame.pathString("pitcher.name_display_roster");

                // "N/A" covers a missing or empty current batter name.
                String batterName = "N/A";
                if(currGame.pathString("batter.name_display_roster") != null && !"".equals(currGame.pathString("batter.name_display_roster")))
                    batterName = currGame.pathString("batter.name_display_roster");

                ((TextView)convertView.findViewById(R.id.status)).setText(Html.fromHtml(inningPart + " " + inning));
                ((TextView)convertView.findViewById(R.id.textholder_1)).setText(Html.fromHtml("<b>P:</b> " + pitcherName  + pitcherRecord));
                ((TextView)convertView.findViewById(R.id.textholder_2)).setText(Html.fromHtml("<b>AB:</b> " + batterName + batterRecord));

                // Shows the diamond and count area that holds the bases image and
                // balls/strikes/outs.
                convertView.findViewById(R.id.field_layout).setVisibility(View.VISIBLE);
                // A missing runner state counts as `0`, giving asset `images/basesx/bases_0.png`
                // cached as `bases_0`, so one cache entry per runner state is shared across all
                // rows.
                String runnersOnBase = currGame.pathString("runners_on_base.status");
                if (runnersOnBase == null) {
                    runnersOnBase = "0";
                }
		setImage(im_fieldImage, new StringBuilder("images/basesx/bases_").append(runnersOnBase).append(".png").toString(), new StringBuilder("bases_").append(runnersOnBase).toString());
                // Count text as balls-strikes then outs, e.g. b=2, s=1, o=1 gives "2-1 1 out".
                tv_ballsAndOuts.setText(currGame.pathString("status.b") + "-" + currGame.pathString("status.s") + " " + currGame.pathString("status.o") + " out");

            }else if(gameFlags.gameEnd()){
                // Final rows show season records unless playoff series data is present, in which
                // case the blurb carries the series standing.
                if(seriesBlurb == null){
                    ((TextView)convertView.findViewById(R.id.home_title)).setText(Html.fromHtml(
                            homeTeamTitle+" <font color=\'#cccccc\'>(" + 
                            currGame.optString("home_win") + "-" + 
                            currGame.optString("home_loss") + ")</font>",
                            _favoriteTeamImageGetter, null));
                    ((TextView)convertView.findViewById(R.id.away_title)).setText(Html.fromHtml(
                            awayTeamTitle+" <font color=\'#cccccc\'>(" + 
                            currGame.optString("away_win") + "-" + 
                            currGame.optString("away_loss") + ")</font>",
                            _favoriteTeamImageGetter, null));
                }else{
                    ((TextView)convertView.findViewById(R.id.home_title)).setText(Html.fromHtml(homeTeamTitle, _favoriteTeamImageGetter, null));
                    ((TextView)convertView.findViewById(R.id.away_title)).setText(Html.fromHtml(awayTeamTitle, _favoriteTeamImageGetter, null));
                }
                // Final scores are set as plain text; the in-progress branch sets them in bold.
                String awayScore = currGame.pathString("linescore.r.away");
                String homeScore = currGame.pathString("linescore.r.home");
                ((TextView)convertView.findViewById(R.id.away_score)).setText(awayScore);
                ((TextView)convertView.findViewById(R.id.home_score)).setText(homeScore);

                // Adds the inning count when the flags call for it, e.g. "Final/10".
                if(gameFlags.showNumberOfInnings()){
                    ((TextView)convertView.findViewById(R.id.status)).setText("Final/" + currGame.pathString("status.inning"));
                }else{
                    ((TextView)convertView.findViewById(R.id.status)).setText("Final");
                }


                // Winning and losing pitcher stats get the same "0" defaults as the in-progress
                // pitcher.
                String winpitcherwins = "0";
                String winpitcherloss = "0";
                String winpitcherera = "0";

                // Both null and empty fall back to "0" here, as in the in-progress branch.
                if(currGame.pathString("winning_pitcher.wins") != null && !"".equals(currGame.pathString("winning_pitcher.wins")))
                    winpitcherwins = currGame.pathString("winning_pitcher.wins");
                if(currGame.pathString("winning_pitcher.losses") != null && !"".equals(currGame.pathString("winning_pitcher.losses")))
                    winpitcherloss = currGame.pathString("winning_pitcher.losses");
                if(currGame.pathString("winning_pitcher.era") != null && !"".equals(currGame.pathString("winning_pitcher.era")))
                    winpitcherera = currGame.pathString("winning_pitcher.era");
                // Winner record in the same " (W-L, ERA)" form used for the other pitchers.
                String winpitcherRecord = "" + " (" + winpitcherwins + "-" + winpitcherloss + ", " + winpitcherera + ")" + "";

                // Loser stats, defaulted the same way.
                String loserpitcherwins = "0";
                String loserpitcherloss = "0";
                String loserpitcherera = "0";

                if(currGame.pathString("losing_pitcher.wins") != null && !"".equals(currGame.pathString("losing_pitcher.wins")))
                    loserpitcherwins = currGame.pathString("losing_pitcher.wins");
                if(currGame.pathString("losing_pitcher.losses") != null && !"".equals(currGame.pathString("losing_pitcher.losses")))
                    loserpitcherloss = currGame.pathString("losing_pitcher.losses");
                if(currGame.pathString("losing_pitcher.era") != null && !"".equals(currGame.pathString("losing_pitcher.era")))
                    loserpitcherera = currGame.pathString("losing_pitcher.era");
                // Loser record, shown after the `L:` label below.
                String loserpitcherRecord = "" + " (" + loserpitcherwins  + "-" + loserpitcherloss  + ", " + loserpitcherera  + ")" + "";

                ((TextView)convertView.findViewById(R.id.textholder_1)).setText(Html.fromHtml("<b>W:</b> " + currGame.pathString("winning_pitcher.name_display_roster") + winpitcherRecord));
                ((TextView)convertView.findViewById(R.id.textholder_2)).setText(Html.fromHtml("<b>L:</b> " + currGame.pathString("losing_pitcher.name_display_roster") + loserpitcherRecord));

            }

            // Reached only when every step above succeeded, so a failed build leaves the tag the
            // recycled view already had.
            convertView.setTag(gameFlags);
        }catch(Exception ex){
            // The exception is logged and the partly filled view is still returned; it is null
            // only when the failure came before a missing view could be inflated.
            Log.e(TAG, "error building item", ex);
        }
        System.currentTimeMillis();


        // Returns the recycled or newly inflated view.
        return convertView;
    }

        /**
         * Reports 0 rows until `setData` has supplied a list, and otherwise the list size, logging
         * either case.
         */
        @Override
        public int getCount() {
                if(_games == null){
            Log.d(TAG, "data is null");
        }

        if(_games == null) return 0;

        Log.d(TAG, "data is not null " + _games.size());

                return _games.size();
        }

        /**
         * Builds the playoff text from `series`, `series_num` and the series win counts; it
         * returns null unless both `series` and `series_num` are non-empty.
         */
        private String getSeriesBlurb(EZJSONObject currGame) {
                String series = currGame.optString("series");
                String gameNum = currGame.optString("series_num");

                String awayWin = currGame.optString("away_win");
                String homeWin = currGame.optString("home_win");

                String awayTeamName = currGame.optString("away_team_name");
                String homeTeamName = currGame.optString("home_team_name");

                String seriesBlurb = null;
                if(!series.equals("") && !gameNum.equals("")){
                        // Without both win counts, only the game number is shown, e.g. "ALDS Game
                        // 1".
                        if(awayWin.equals("") || homeWin.equals("")){
                                seriesBlurb = series + " Game " + gameNum;
                        }else{
                                // Equal counts read as a tie, e.g. series "ALDS", game 4, 2 and 2
                                // gives "ALDS Game 4: Series tied 2-2".
                                if(awayWin.equals(homeWin)){
                                        seriesBlurb = series + " Game " + gameNum+": Series tied " + awayWin + "-" + homeWin;
                                }else if(series.endsWith("DS") && homeWin.equals("3")){
                                        seriesBlurb = series + " Game " + gameNum+": "+homeTeamName+" win series " + homeWin + "-" + awayWin;
                                }else if(series.endsWith("DS") && awayWin.equals("3")){
                                        seriesBlurb = series + " Game " + gameNum+": "+awayTeamName+" win series " + awayWin + "-" + homeWin;
                                }else if(homeWin.equals("4")){
                                        seriesBlurb = series + " Game " + gameNum+": "+homeTeamName+" win series " + homeWin + "-" + awayWin;
                                }else if(awayWin.equals("4")){
                                        seriesBlurb = series + " Game " + gameNum+": "+awayTeamName+" win series " + awayWin + "-" + homeWin;
                                }else{
                                        // Otherwise the leader is found by comparing the counts as
                                        // integers; a non-numeric count throws
                                        // `NumberFormatException`, which reaches `getView`'s
                                        // catch.
                                        if(Integer.valueOf(homeWin) > Integer.valueOf(awayWin)){
                                                seriesBlurb = series+" Game " + gameNum + ": " + homeTeamName+" lead series " + homeWin + "-" + awayWin;
                                        }else if(Integer.valueOf(awayWin) > Integer.valueOf(homeWin)){
                                                seriesBlurb = series+" Game " + gameNum + ": " + awayTeamName+" lead series " + awayWin + "-" + homeWin;
                                        }
                                }
                        }
                }
                // Null here keeps the playoff layout hidden in `getView`.
                return seriesBlurb;

        }

    /**
     * Sets an image from the assets and caches it by `key`, not by path, so callers must keep each
     * key bound to a single image. The logo fallback relies on this by caching the spacer under
     * the team's logo key.
     */
    private void setImage(ImageView iv, String imagePath, String key) {
        System.currentTimeMillis();
        try {
            Drawable d = (Drawable)drawableMap.get(key);
            // On a cache miss, the asset is opened and decoded once, and the result is stored for
            // every later row that uses the same key.
            if(d == null) {
                InputStream is = _activity.getAssets().open(imagePath);
                try {
                    d = Drawable.createFromStream(is, key);
                } finally {
                    // Closing in `finally` releases the asset stream even if decoding throws.
                    is.close();
                }
                // Entries are never removed, so the cache grows by one entry per distinct key and
                // lasts as long as the adapter.
                drawableMap.put(key, d);
            }
            // Cached and freshly decoded images follow the same path onto the view.
            iv.setImageDrawable(d);
        } catch (IOException e) {
                    // A missing asset clears the view and caches nothing, so the next call with
                    // this key tries the asset again; the logo code checks for this null to load
                    // the spacer.
                    iv.setImageDrawable(null);
        }
        System.currentTimeMillis();
    }    
        
}
