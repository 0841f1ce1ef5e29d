/*
 * Shows a JSON array of feed entries as list rows, each labelled with the entry's "station" value,
 * and turns a tap on a row into a navigation step. setData swaps the array on the handler's thread
 * and then notifies the list. getView binds each row, keeping the entry's ids in a ViewHolder
 * stored as the view's tag. The click listener reads them back and writes them into one shared
 * return intent. That intent is either returned as the activity's result, which finishes the
 * activity, or used to start a new activity.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiFeedListAdapter extends BaseAdapter {
	public static final String TAG = "MultiFeedListAdapter";
	/**
	 * Stays null until the posted setData runnable runs; getCount reports zero rows for null, so
	 * the list is empty until then.
	 */
	JSONArray _data;
	private LayoutInflater mInflater;
	Activity _activity;
	Handler _handler;
	/**
	 * One intent object is reused for every tap, so each tap overwrites the extras left by an
	 * earlier one.
	 */
	Intent _returnIntent;
	/**
	 * Chooses the click outcome: true returns the intent as the activity's result and finishes it,
	 * false starts the intent as a new activity.
	 */
	boolean _returnResult;
	
	Runnable _notifyDataChanged = new Runnable() {
		
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Stored as the row view's tag, so a recycled view carries the ids of whichever entry it was
	 * last bound to.
	 */
	private class ViewHolder {
		TextView stationTextView;
		String contentId;
		String calendarEventId;
		String perspective;
	}
	
	public MultiFeedListAdapter( Context context, Activity activity, Handler handler, Intent returnIntent, boolean returnResults ) {
		mInflater = LayoutInflater.from( context );
		_activity = activity;
		_handler = handler;
		_returnIntent = returnIntent;
		_returnResult = returnResults;
	}
	
	public void setData( final JSONArray data ) {
		// Posting through the handler sets the data and runs notifyDataSetChanged on the
		// handler's thread, so setData may be called from other threads.
		_handler.post( new Runnable() {
			@Override
			public void run() {
				_data = data;
				notifyDataSetChanged();
			}
		} );
	}
	
	public int getCount() {
		return _data == null ? 0 : _data.length();
	}
	
	public Object getItem( int position ) {
		return (EZJSONObject)_data.optJSONObject( position );
	}
	
	public long getItemId( int position ) {
		return position;
	}
	
	public View getView( int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		
		// Inflates and builds a holder only for a fresh view; a recycled view already has its
		// holder in its tag.
		if ( convertView == null ) {
			convertView = mInflater.inflate( R.layout.multifeedlistitem, null );
			
			holder = new ViewHolder();
			holder.stationTextView = (TextView)convertView.findViewById( R.id.text );
			
			convertView.setTag( holder );
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
	
		LogHelper.d( TAG, "Position is " + position);
		// The feed title shows on the first row only. It is set both ways because a recycled view
		// may still carry the other state.
		if (position == 0) {
			convertView.findViewById( R.id.feed_title ).setVisibility( View.VISIBLE );
		} else {
			convertView.findViewById( R.id.feed_title ).setVisibility( View.GONE );
		}
		
		try {
			// optString gives an empty string for a missing key. If the entry isn't a JSON object,
			// getJSONObject throws, the error is logged, and the holder keeps whatever values it
			// held before.
			holder.stationTextView.setText( _data.getJSONObject(position).optString("station"));
			holder.contentId = _data.getJSONObject(position).optString("content_id");
			holder.calendarEventId = _data.getJSONObject(position).optString("calendar_event_id");
			holder.perspective = _data.getJSONObject(position).optString("perspective");
		}
		catch( JSONException e ) {
			LogHelper.e( TAG, "Error while parsing for multifeed ", e);
		}
		// A listener is set on every bind, and it reads the holder from the clicked view's tag
		// when tapped, so it always sends the values from the latest bind.
		convertView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				ViewHolder dataHolder = (ViewHolder)v.getTag();
				_returnIntent.putExtra( "multifeedresult", true);
				_returnIntent.putExtra( "multifeedselected", true);
				// The station is taken from the text view, so it holds the CharSequence that was
				// displayed.
				_returnIntent.putExtra( "station", dataHolder.stationTextView.getText());
				_returnIntent.putExtra( "contentId", dataHolder.contentId);
				_returnIntent.putExtra( "calendarEventId", dataHolder.calendarEventId);
				_returnIntent.putExtra( "feed", dataHolder.perspective);
				
				if (_returnResult){
					_activity.setResult(Activity.RESULT_OK, _returnIntent);
					_activity.finish();
				} else {
					_activity.startActivity( _returnIntent);
				}
			}
		});
		
		return convertView;
	}
}
