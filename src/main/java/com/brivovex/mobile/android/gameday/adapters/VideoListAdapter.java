/*
 * Supplies VideoListBaseAdapter with rows from the "media" array under "highlights" in the data
 * object, reading each row's title, thumbnail, duration and date from its fields.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.os.Handler;

import com.brivovex.mobile.android.gameday.data.EZJSONObject;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;

public class VideoListAdapter extends VideoListBaseAdapter {
	Activity _activity;
	
	public VideoListAdapter(Activity activity, Handler handler) {
		super(activity, handler, false);
		_activity = activity;
	}

	public VideoListAdapter(Activity activity, Handler handler, boolean headerEnabled) {
		super(activity, handler, headerEnabled);
		_activity = activity;		
	}

	@Override
	public Object getItem(int position) {
    	JSONArray media = getData().pathArray("highlights.media");
    	return ((EZJSONObject)media.optJSONObject(position));
	}

	@Override
	public int getDataCount() {
		int count = 0;
		try{
	      	// Any failure, such as a missing "highlights" object, is counted as zero rows.
	      	JSONArray highlights = getData().optJSONObject("highlights").optJSONArray("media");
	      	count = highlights == null ? 0 : highlights.length();
	    } catch (Exception e) {
	      	count = 0;
	    }
	    return count;
	}

	@Override
	public String getDate(EZJSONObject currMedia) {
		String dateStr = null;
    	try {
			// Example: "2012-04-05T19:10:00" becomes "Apr 05, 7:10 PM, ET" in an English locale;
			// text that does not parse gives null.
			Date dateParsed = UTC_FORMAT.parse(currMedia.optString("date"));
			dateStr = DISPLAY_FORMAT.format(dateParsed);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateStr;
	}

	@Override
	public String getDuration(EZJSONObject currMedia) {
		// Drops the first three characters: "00:02:31" becomes "02:31". The text must be at least
		// three characters long.
		return currMedia.pathString("duration.__text__").substring(3);
	}

	@Override
	public String getThumbnailUrl(EZJSONObject currMedia) {
		return currMedia.pathString("thumb.__text__");
	}

	@Override
	public String getTitle(EZJSONObject currMedia) {
		return currMedia.pathString("headline.__text__");
	}	
}
