/*
 * Supplies the video list with entries from a search response, where the items live in the
 * "results.mediaContent" array. The per-item getters are overridden to read each entry's creation
 * date, duration, thumbnail and title.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.os.Handler;

import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;

public class VideoSearchListAdapter extends VideoListBaseAdapter {

	public final static String TAG = "VideoSearchListAdapter";
	
    public VideoSearchListAdapter(final Activity context, final Handler handler, boolean enableCachedJsonReload) {
        super(context, handler, enableCachedJsonReload);
    }

    @Override
    public Object getItem(final int position) {
    	JSONArray media = getData().pathArray("results.mediaContent");
        // An out-of-range position yields null.
        return (EZJSONObject) media.optJSONObject(position);
    }

    @Override
    public int getDataCount() {
    	int count = 0;
        try {
            // If "results" is absent, the chained call can throw; the empty catch turns that into
            // a count of 0, the same as a missing array.
            JSONArray highlights = getData().optJSONObject("results").optJSONArray("mediaContent");
            count = highlights == null ? 0 : highlights.length();
        } catch (Exception e) {}
        return count;
    }
    
	@Override
	public String getDate(final EZJSONObject currMedia) {
		String dateString = null;
		try {
			// A missing or malformed timestamp makes parse throw, so the method returns null.
			Date currDate = UTC_FORMAT.parse(currMedia.optString("dateTimeCreated"));
			dateString = DISPLAY_FORMAT.format(currDate);
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		return dateString;
	}
	
	@Override
	public String getDuration(final EZJSONObject currMedia) {
		String duration = null;
		try {
			// Drops the first three characters, so "00:02:15" becomes "02:15". A missing or
			// too-short value throws, is logged, and yields null.
			duration = currMedia.pathString("duration").substring(3);
		} catch (final Exception e) {
			LogHelper.e(TAG, "no duration: " + e);
		}
		return duration;
	}
	
	@Override
	public String getThumbnailUrl(final EZJSONObject currMedia) {
		String thumbImageUrl = null;
		
		// Use the last thumbnail whose type is "8"
		final JSONArray thumbnails = currMedia.pathArray("thumbnails.src");
		// If there is no thumbnails array, or no entry of type "8", the result stays null.
		for(int i = 0; (thumbnails != null && i < thumbnails.length()); i++) {
			String thumbType = thumbnails.optJSONObject(i).optString("type");
			if (thumbType.equals("8")) {
				thumbImageUrl = thumbnails.optJSONObject(i).optString("__text__");
			}
		}
		
		return thumbImageUrl;
	}
	
	@Override
	public String getTitle(final EZJSONObject currMedia) {
		String title = null;
		try {
			title = currMedia.pathString("blurb.__text__");
		} catch (final Exception e) {
			LogHelper.e(TAG, "no title for clip: " + e);
		}
		return title;
	}
}
