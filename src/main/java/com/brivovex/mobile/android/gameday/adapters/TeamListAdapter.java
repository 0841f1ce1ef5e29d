/*
 * Adapts a list of TeamModel rows for a list or a spinner, putting the favourite team (its id read
 * from default SharedPreferences) near the top, and routes row clicks according to the _source
 * string. Rows come either from a TeamModel array given at construction, where row 0 is rewritten
 * as an MLB entry and the favourite goes second, or from parallel string arrays given through
 * setData, where index 0 is skipped and the favourite goes first. getView and getDropDownView both
 * inflate teamlistitem and fill it with a name and a logo looked up by resource name, caching each
 * drawable per team code. List notifications reach the UI through the Handler passed in.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.NewsIndexActivity;
import com.brivovex.mobile.android.gameday.activities.VideoSearchableActivity;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.models.TeamModel;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TeamListAdapter extends ArrayAdapter {
    
    static String TAG = "TeamListActivity";
    
    /**
     * Parallel arrays stored by setData; setListOrder() reads each one at the same index x, so
     * each must be at least as long as _teamIdList.
     */
    String[] _teamList;
    String[] _teamIdList;
    String[] _clubIdList;
    String[] _teamCodeList;
    String[] _teamShortname;
    /**
     * The rows that getCount, getItem and both view methods actually serve; each setListOrder
     * variant replaces it with a new list.
     */
    ArrayList _orderedTeamList;
    
    EZJSONObject _data;
    
    LayoutInflater _mInflater;
    Activity _activity;
    Handler _handler;
    String _source;
    
    String _favTeamImage;
    /**
     * Defaults to "0" when no favourite is saved, and is compared with each teamId through equals.
     */
    String favTeamId;
    
    /**
     * Read once from Build.MODEL when the class loads; getView uses it to pick the spinner text
     * colour.
     */
    static String model = null;
   
    /**
     * Cache from "image23" plus team code to a resolved logo drawable, filled by setTeamImage and
     * shared by getView and getDropDownView for the life of the adapter.
     */
    HashMap drawableMap = new HashMap();
    
    /**
     * Label given to row 0 by setListOrder(TeamModel[]); stays "MLB" unless the constructor gets a
     * non-null mlbText.
     */
    String _mlbText = "MLB";
    
    Spinner _spinner;
    
    static {
    	 model = Build.MODEL;
    }
    /**
     * Leaves the list empty (getCount returns 0); setData must be called before refreshData,
     * because setListOrder() reads the arrays that setData stores.
     */
    public TeamListAdapter(Activity activity, Handler handler, int resid) {
    	super(activity,resid);
    	_activity = activity;
        _handler = handler;
        _mInflater = LayoutInflater.from(_activity);
    }
   
    public TeamListAdapter(Activity activity, Handler handler, int resid, TeamModel[] teams, String source, String mlbText) {
        super(activity, resid);
        _activity = activity;
        _handler = handler;
        _mInflater = LayoutInflater.from(_activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        // The favourite id is read before setListOrder(teams), which compares every team id
        // against it.
        favTeamId = prefs.getString(_activity.getString(R.string.favTeamId), "0");
        setSource(source);
        // _mlbText must be set before setListOrder(teams), which writes it into row 0.
        if(mlbText != null){
        	_mlbText = mlbText;
        }
        setListOrder(teams);
        // The src of this img tag is a resource name that Html.fromHtml hands to
        // _favoriteTeamImageGetter when getDropDownView renders a favourite row.
        _favTeamImage = "<img src='" + "android:drawable/btn_star_big_on" + "'/>";
        // Copies the ordered rows into ArrayAdapter's own storage as well; the overridden getCount
        // and getItem read _orderedTeamList.
        for (int x=0; x < _orderedTeamList.size(); x++) {
        	super.add(_orderedTeamList.get(x));
        }
    }
    
    public void setData(String[] teamList, String[] teamIdList, String[] clubIdList, String[] teamCodes, String[] teamShortnames, String source) {
        _teamList = teamList;
        _teamIdList = teamIdList;
        _clubIdList = clubIdList;
        _teamCodeList = teamCodes;
        _teamShortname = teamShortnames;
        _source = source;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        favTeamId = prefs.getString(_activity.getString(R.string.favTeamId), "0");
        
        // Both the rebuild and the notify run later on _handler's thread, so until the posted task
        // runs the adapter keeps serving the previous order.
        _handler.post(new Runnable() {
            public void run() {
                setListOrder();
                notifyDataSetChanged();
            }
        });
        
    }
    
    public void setSource(String source) {
    	_source = source;
    }
    
    public void setSpinner(Spinner sp) {
    	_spinner = sp;
    }
   
    public void refreshData(String source) {
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        favTeamId = prefs.getString(_activity.getString(R.string.favTeamId), "0");
        _source =source;
        // Unlike setData, the list is rebuilt at once on the calling thread; only the notify is
        // posted.
        setListOrder();
        _handler.post(_notifyDataChanged);
    	
    }

    
    /**
     * Builds rows from array indices 1..n-1; index 0 is left out. The favourite goes first.
     * Example: ids t1..t4 with t3 the favourite gives [t3, t1, t2, t4].
     */
    public void setListOrder() {
        _orderedTeamList = new ArrayList();
        //reorder the list here so the fav team is on top
        LogHelper.d(TAG, "list of team ids: " + _teamIdList.length);
        for (int x=1; x<_teamIdList.length; x++) {
            LogHelper.d(TAG, "team name: " + _teamList[x]);
            LogHelper.d(TAG, "team id: " + _teamIdList[x]);
            LogHelper.d(TAG, "club id: " + _clubIdList[x]);
            LogHelper.d(TAG, "team code: " + _teamCodeList[x]);
            LogHelper.d(TAG, "team code: " + _teamShortname[x]);
            
            TeamModel teamItem = new TeamModel(_teamList[x], _teamIdList[x], _clubIdList[x], _teamCodeList[x],_teamShortname[x]);
            //if this is the fav team, put it in [0]
            if (_teamIdList[x].equals(favTeamId)) {
                teamItem.favTeam = true;
                // Each match is inserted at 0, so if several ids equal favTeamId the last one
                // found ends up first.
                _orderedTeamList.add(0, teamItem);
            } else {
                _orderedTeamList.add(teamItem);
            }
        }
    }
    
    /**
     * Rewrites the caller's teams[0] in place as the MLB row, so the array needs at least one
     * element. Example: [x, a, b, c] with b the favourite gives [MLB, b, a, c].
     */
    public void setListOrder(TeamModel[] teams) {
    	_orderedTeamList = new ArrayList();
        //reorder the list here so the fav team is on top
        teams[0].teamName = _mlbText;
        teams[0].clubId = "mlb";
        teams[0].teamCode="mlb";
        teams[0].teamId="0";
        teams[0].teamShortname="MLB";
        _orderedTeamList.add(teams[0]);
        
        for (int x=1; x<teams.length; x++) {
            if (teams[x].teamId.equals(favTeamId)) {
                teams[x].favTeam = true;
                // Index 1 keeps the MLB row at 0; if several teams match, the last one found ends
                // up at 1.
                _orderedTeamList.add(1, teams[x]);
            } else {
                _orderedTeamList.add(teams[x]);
            }
        }
    }
    
    
    public int getCount() {
        // The list is null until a setListOrder variant has run, and the count is 0 until then.
        return (_orderedTeamList == null) ? 0 : _orderedTeamList.size();
    }

    public Object getItem(int position) {
        return _orderedTeamList.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it follows the current order rather than a team.
        return position;
    }
    
    private Html.ImageGetter _teamLogoGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
        	LogHelper.d("_teamLogoGetter", "source=" + source);
            // getIdentifier takes the full "package:type/name" string with null type and package;
            // an unknown name gives 0, and getDrawable then throws, which setTeamImage catches.
            Drawable d = _activity.getResources().getDrawable(_activity.getResources().getIdentifier(source, null, null));
            d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
            return d;
        }
    };
    
    private Html.ImageGetter _favoriteTeamImageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable d = _activity.getResources().getDrawable(_activity.getResources().getIdentifier(source, null, null));
            // Draws the star at half its intrinsic size, so a 48×48 drawable shows as 24×24 inline
            // with the name.
            d.setBounds(0,0,(d.getIntrinsicWidth()/2),(d.getIntrinsicHeight()/2));
            return d;
        }
    };
    
    /**
     * The drop-down row appends the star image for the favourite team; it sets no click listener,
     * text colour or header visibility.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        
        LogHelper.d(TAG, "getting team view");
        TeamModel teamItem = (TeamModel)_orderedTeamList.get(position);
        LogHelper.d(TAG, teamItem.teamName);
       
        if (convertView == null) {
            convertView = _mInflater.inflate(R.layout.teamlistitem, null);
        }
        convertView.setTag(teamItem);
        TextView teamNameView = (TextView)convertView.findViewById(R.id.team_title);
        
        ImageView teamImageView = (ImageView)convertView.findViewById(R.id.team_image);
        String teamNameText = teamItem.teamName;
        if (teamItem.favTeam) {
            teamNameText += _favTeamImage;
        }
        teamNameView.setText(Html.fromHtml(teamNameText, _favoriteTeamImageGetter, null));
        // Example: row 0 has teamCode "mlb", so this resolves ":drawable/logo_w_mlb" and caches it
        // under "image23mlb".
        String imagePath = "com.brivovex.mobile.android.gameday:drawable/logo_w_" + teamItem.teamCode;
        setTeamImage(teamImageView, imagePath, "image23" + teamItem.teamCode);
        return convertView;
    }    
   
    public View getView(int position, View convertView, ViewGroup parent) {
    
        LogHelper.d(TAG, "getting team view");
        TeamModel teamItem = (TeamModel)_orderedTeamList.get(position);
        LogHelper.d(TAG, teamItem.teamName);
       
        if (convertView == null) {
            convertView = _mInflater.inflate(R.layout.teamlistitem, null);
        }
        convertView.setTag(teamItem);
        TextView teamNameView = (TextView)convertView.findViewById(R.id.team_title);
        
        ImageView teamImageView = (ImageView)convertView.findViewById(R.id.team_image);
       // Some Motorola devices need white text in the spinner
       if("spinner".equals(_source) && 
    		   (model.startsWith("MB") ||
    				   model.contains("DROID"))){
    	   teamNameView.setTextColor(Color.WHITE);
       }
       teamNameView.setText(teamItem.teamName);
        
        String imagePath = "com.brivovex.mobile.android.gameday:drawable/logo_w_" + teamItem.teamCode;
        setTeamImage(teamImageView, imagePath, "image23" + teamItem.teamCode);

        // Hide favorite team header and spacer
        TextView teamFavHeadView = (TextView)convertView.findViewById(R.id.favteam_title);
        TextView teamFavFootView = (TextView)convertView.findViewById(R.id.favteam_spacer);
        
        // Both favourite views are hidden on every bind, including recycled views.
        teamFavHeadView.setVisibility(View.GONE);
        teamFavFootView.setVisibility(View.GONE);
        
        // A new listener is set on each bind; it reads the team from the tag set above rather than
        // from the enclosing position.
        convertView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              
              TeamModel teamItem = (TeamModel)v.getTag();
              // "news" opens the club's news index, "spinner" opens the spinner, and any other
              // source, null included, starts a video search by team id.
              if ("news".equals(_source)) {
            	  Intent i = new Intent(_activity, NewsIndexActivity.class);
            	  i.setAction(Intent.ACTION_SEARCH);
            	  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);          
            	  i.putExtra("club_id", teamItem.clubId);
            	  i.putExtra("team_name", teamItem.teamShortname);
            	  i.putExtra("TYPE", "CLUBID");
            	  _activity.startActivity(i);
              } else if ("spinner".equals(_source)) {
              		// _spinner comes from setSpinner; until that is called, a click does nothing.
              		if (_spinner != null) {   		
                 	_spinner.performClick();
            	}
              }else {
            	  Intent i = new Intent(_activity, VideoSearchableActivity.class);
            	  i.setAction(Intent.ACTION_SEARCH);
            	  i.putExtra(SearchManager.QUERY, teamItem.teamId);
            	  i.putExtra(VideoSearchableActivity.EXTRA_TEAM_NAME, teamItem.teamShortname);
            	  i.putExtra(VideoSearchableActivity.TYPE, VideoSearchableActivity.TYPE_TEAM_ID);
            	  _activity.startActivity(i);
              }
          }  
        });       
        return convertView;     
    }
    
    /**
     * Looks in drawableMap first and resolves the resource only on a miss; on any exception,
     * including an unknown resource name, the spacer drawable is shown instead.
     */
    private void setTeamImage(ImageView iv, String imagePath, String key) {
    	long startTime = System.currentTimeMillis();
    	try {
	    	Drawable drawable = (Drawable)drawableMap.get(key);
	    	if (drawable == null) {
	    		drawable = _teamLogoGetter.getDrawable(imagePath);
	    	}
	    	iv.setImageDrawable(drawable);
	    	
	    	// Only a drawable that was actually set is cached, so a failed lookup is tried again
	    	// on the next bind.
	    	if (iv.getDrawable() == null) {
	    		iv.setImageDrawable(_teamLogoGetter.getDrawable("com.brivovex.mobile.android.gameday:drawable/spacer"));
	    	} else {
	    		drawableMap.put(key, drawable);
	    	}
    	} catch (Exception e) {
    		iv.setImageDrawable(_teamLogoGetter.getDrawable("com.brivovex.mobile.android.gameday:drawable/spacer"));
    	}
    	long endTime = System.currentTimeMillis();
    }
    
    Runnable _notifyDataChanged = new Runnable() {
        public void run() {
            // Runs on _handler's thread; refreshData only posts it.
            notifyDataSetChanged();
        }
    };
    
}
