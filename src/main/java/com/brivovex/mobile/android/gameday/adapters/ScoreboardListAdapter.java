/*
 * Flattens a SectionedAdapter's sections into one scoreboard list. Each section takes one caption
 * row followed by the rows of its own adapter. getView walks the sections, subtracting each
 * section's size from the position until the position falls inside one. With fewer than two
 * sections, the caption row still takes its position but is returned hidden. setActivity must be
 * called first, because the handler it stores carries every notification and the inflater it
 * builds creates the caption views.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;

public class ScoreboardListAdapter extends SectionedAdapter {
	MainActivity _activity;
	Handler _handler;
	public static final String TAG = "SectionedListAdapter";
	private LayoutInflater _sectionHeaderInflator;

	public void setActivity( Activity a, Handler h ) {
		// The activity is cast to MainActivity, so passing any other Activity throws here.
		_activity = (MainActivity)a;
		_handler = h;
		_sectionHeaderInflator = LayoutInflater.from(_activity);
	}
	
	Runnable _notifyDataChanged = new Runnable() {
		
		@Override
		public void run() {
			Log.d( TAG, "notified..." );
			notifyDataSetChanged();
		}
	};
	
	Runnable _notifyDataInvalidated = new Runnable() {
		
		@Override
		public void run() {
			Log.d( TAG, "notified..." );
			notifyDataSetInvalidated();
		}
	};
	
	public void dataChange() {
		Log.d( TAG, "Data change, count: " + this.getCount() );
		_handler.post( _notifyDataChanged );
	}
	
	public void clear() {
		// Empties the sections at once but posts the notification, so the list is told on the
		// handler's thread.
		sections.clear();
		Log.d( TAG, "SECTIONS:  " + sections.isEmpty() );
		_handler.post( _notifyDataChanged );
	}
	
	public View getView( int position, View convertView, ViewGroup parent ) {
		int sectionnum = 0;
		boolean showheader = true;
		// Captions are shown only when there are two or more sections; with zero or one, the
		// caption row is hidden.
		if ( sections.size() < 2 ) 
			showheader = false;
		View view = null;
		for ( Section section : sections ) {
			// After earlier sections have been subtracted, position 0 is this section's caption
			// row.
			if ( position == 0) {
				if (showheader)
					view = getHeaderView(section.caption, sectionnum, convertView, parent);
				else
					view = getNoHeaderView(section.caption, sectionnum, convertView, parent);
				return view;
			}
			
			// Counts the section's rows plus its caption. For example, with sections of 3 and 2
			// rows, position 5 minus 4 gives 1, which is item 0 of the second section.
			int size = section.adapter.getCount() + 1;
			
			if ( position < size ) {
				Log.d(TAG, "getting adapter view..." + position);
				view = section.adapter.getView( position - 1, convertView, parent );
				return view;
			}
			
			position -= size;
			sectionnum++;
		}
		
		// Reached only when the position lies past the last section, and then returns null.
		Log.d(TAG, "getting no view..." + position);
		return view;
	}
	
	@Override
	protected View getHeaderView( String caption, int index, View convertView, ViewGroup parent ) {
		Log.d(TAG, "getHeaderView: " + caption);
		
		if(convertView==null){
			convertView = _sectionHeaderInflator.inflate(R.layout.scoreboardsectionheader,null);
		}
		TextView header = (TextView)convertView.findViewById(R.id.list_header_title);
		header.setText( Html.fromHtml( "<b>" + caption + "</b>" ) );
		// Made visible because a recycled view may have been hidden by getNoHeaderView.
		convertView.setVisibility(View.VISIBLE);

		return convertView;
	}
	
	protected View getNoHeaderView(String caption, int index, View convertView, ViewGroup parent) {
		Log.d(TAG, "getHeaderView: " + caption);
		
		if (convertView == null){
			convertView = _sectionHeaderInflator.inflate(R.layout.scoreboardsectionheader,null);
			TextView header = (TextView)convertView.findViewById(R.id.list_header_title);
			// The caption text is set only on a newly inflated view; the row stays hidden either
			// way.
			header.setText( Html.fromHtml( "<b>" + caption + "</b>" ) );
		}
		convertView.setVisibility(View.GONE);

		return convertView;
	}
}
