/*
 * Shows a list of NewsItemModel articles, with an optional header row at position 0. Turning the
 * header on shifts everything by one: getCount adds a row, getItemViewType marks position 0 as the
 * header type, and getView subtracts one before indexing the article list. Setters choose the
 * header layout, the view ids it uses, its title and mini title text, and whether a link shows;
 * these take effect the next time the header is bound. Recycled views are told apart by the
 * isheader flag of the NewsItemModel in their tag. finish drops every reference, and the adapter
 * can't bind or take data after it.
 */
package com.brivovex.mobile.android.gameday.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.models.NewsItemModel;
import com.brivovex.mobile.android.gameday.util.ImageHelper;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsIndexAdapter extends BaseAdapter {
	
	
	static String TAG = "NewsIndexAdapter";
	EZJSONObject _data;
	/**
	 * Raw list whose elements getView casts to NewsItemModel, so it must hold only that type.
	 */
	ArrayList _articleList;
	boolean _showLink;
	
	/**
	 * The resource ids below are looked up inside the header layout. The title view must exist in
	 * it because its result is used without a null check.
	 */
	int _headerMiniTitleTextResourceId = R.id.mini_header_text;
	String _headerTitleText = null;
	String _miniHeaderText = null;
	boolean _headerEnabled = true;
	int _linkResourceId = R.id.simple_text_link;
	int _headerLayoutResourceId = R.layout.simple_list_header;
	int _headerTitleResourceId = R.id.simple_text;
	static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	static SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat( "MMM dd, h:mm a, 'ET'" );
	Activity _activity;
	Handler _handler;
	LayoutInflater _mInflater;
	
	Runnable _notifyDataChanged = new Runnable() {
		
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	static {
		// Runs once when the class loads, so both shared formats use the New York time zone for
		// every instance.
		UTC_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
		DISPLAY_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
	}
	
	public NewsIndexAdapter( Activity activity, Handler handler ){
		_handler = handler;
		_mInflater = LayoutInflater.from( activity );
	}

	public boolean isShowLink() {
		return _showLink;
	}

	public void setShowLink(boolean showLink) {
		this._showLink = showLink;
	}

	public int getLinkResourceId() {
		return _linkResourceId;
	}

	public void setLinkResourceId(int linkResourceId) {
		this._linkResourceId = linkResourceId;
	}
	
	/**
	 * Stores the data on the caller's thread but posts the change notification, so the list is
	 * told on the handler's thread.
	 */
	public void setData( EZJSONObject data ) {
		_data = data;
		_handler.post( _notifyDataChanged );
	}
	
	/**
	 * newsList must not be null, because its size is logged before it is stored.
	 */
	public void setData( ArrayList newsList ) {
		LogHelper.d(TAG, "newsList size: " + newsList.size());
		_articleList = newsList;
		_handler.post( _notifyDataChanged );
	}

	public boolean isHeaderEnabled() {
		return _headerEnabled;
	}

	public void setHeaderEnabled(boolean headerEnabled) {
		this._headerEnabled = headerEnabled;
	}

	public String getHeaderTitleText() {
		return _headerTitleText;
	}

	public void setHeaderTitleText(String headerTitleText) {
		this._headerTitleText = headerTitleText;
	}

	public String getMiniHeaderText() {
		return _miniHeaderText;
	}

	public void setMiniHeaderText(String miniHeaderText) {
		this._miniHeaderText = miniHeaderText;
	}
	
	public int getHeaderMiniTitleTextResourceId() {
		return _headerMiniTitleTextResourceId;
	}

	public void setHeaderMiniTitleTextResourceId(int headerMiniTitleTextResourceId) {
		_headerMiniTitleTextResourceId = headerMiniTitleTextResourceId;
	}

	public int getHeaderLayoutResourceId() {
		return _headerLayoutResourceId;
	}

	public void setHeaderLayoutResourceId(int headerResourceId) {
		this._headerLayoutResourceId = headerResourceId;
	}

	public int getHeaderTitleResourceId() {
		return _headerTitleResourceId;
	}

	public void setHeaderTitleResourceId(int headerTitleResourceId) {
		_headerTitleResourceId = headerTitleResourceId;
	}
	
	/**
	 * Returns the position itself as an Integer, not the article at that position.
	 */
	public Object getItem( int position ) {
		return position;
	}
	
	public long getItemId( int position ) {
		return position;
	}
	
	public View getView( int position, View convertView, ViewGroup parent ) {
		LogHelper.d(TAG, "getting article view");
		View view = null;
		if(getItemViewType(position) == TYPE_HEADER ) {
			LogHelper.d(TAG, "header....");
			view = getHeaderView(position, convertView, parent);
		} else { //row item
			
			// Maps a list position to an article index. For example, with the header on, position
			// 3 becomes index 2; with it off, the indexes match.
			int dataswitch = position;
			if (isHeaderEnabled())
				dataswitch--;
			
			boolean isHeaderRow = false;
			// A recycled view may have been a header, marked by isheader in its tag. If the cast
			// fails, the error is logged and the view is treated as an article row.
			if(convertView != null && convertView.getTag() != null) {
				try {
					isHeaderRow = ((NewsItemModel) convertView.getTag()).isheader;
					LogHelper.d(TAG, "headerrow:  " + isHeaderRow);
				} catch (Exception e) {
					LogHelper.e(TAG, "error while getting header row val:ignoring and setting false", e);
				}
			}
			LogHelper.d(TAG, "moving on....");
			// A header view lacks the article views, so it is replaced with a fresh article layout
			// instead of being reused.
			if(convertView == null || isHeaderRow) {
				LogHelper.d(TAG, "change view to news item....");
				convertView = _mInflater.inflate( R.layout.newsitem, null );
			}
			
			view = convertView;
			
			NewsItemModel currItem = (NewsItemModel) _articleList.get(dataswitch);
			// Tagging the view with its article lets a later bind check isheader before reusing
			// the view.
			convertView.setTag(currItem);
			
			ImageView thumb = (ImageView)convertView.findViewById( R.id.thumbnail);
			TextView title = (TextView)convertView.findViewById( R.id.title);
			TextView subhead = (TextView)convertView.findViewById( R.id.subhead);
			TextView date = (TextView)convertView.findViewById( R.id.date);
			title.setText(currItem.title);
			subhead.setText(currItem.subhead);
			date.setText(currItem.date);

			// image processing
			thumb.setImageResource( R.drawable.default_thumb );
			thumb.setBackgroundResource(R.drawable.default_thumb);
			String imageUrl = currItem.imgUrl;
			if( imageUrl != null && imageUrl.length() > 0 )
				ImageHelper.setImage( thumb, imageUrl, _handler );
			
		}
		return view;
	}
	
	public View getHeaderView( int position, View convertView, ViewGroup parent ) {
		LogHelper.d(TAG, "Inside header view :" + position);
		View view = null;
		boolean isEmptyHeader = false;
		
		// Only a view tagged as a header is reused; any other view is replaced with the configured
		// header layout.
		if(convertView != null && convertView.getTag() != null) {
			try {
				isEmptyHeader = ((NewsItemModel) convertView.getTag()).isheader;
			} catch (Exception e) {
				LogHelper.e(TAG, "error while getting header row val:ignoring and setting false", e);
			}
		}
		
		if(convertView == null || !isEmptyHeader) {
			convertView = _mInflater.inflate( getHeaderLayoutResourceId(), null );
		}

		view = convertView;
		
		// A fresh model flagged as a header is tagged onto the view so later recycling can
		// recognise it.
		NewsItemModel obj = new NewsItemModel();  
		try {
			obj.isheader = true;
		} catch (Exception e) {
			LogHelper.e(TAG, "error while setting header row val:ignoring and setting false", e);
		}
		convertView.setTag(obj);
		
		TextView title = (TextView)convertView.findViewById( getHeaderTitleResourceId() );
		TextView mini_header_title = (TextView)convertView.findViewById( getHeaderMiniTitleTextResourceId() );
		// The mini title shows only when its text is set. Otherwise it is hidden, and the null
		// check allows header layouts that lack that view.
		if( getMiniHeaderText() != null ) {
			mini_header_title = (TextView)convertView.findViewById( getHeaderMiniTitleTextResourceId() );
			LogHelper.d( TAG, "Going to set the mini header text" );
			mini_header_title.setVisibility( View.VISIBLE );
			mini_header_title.setText( getMiniHeaderText() );
		} else {
			LogHelper.d( TAG, "mini header text is gone" );
			if(mini_header_title != null)
			mini_header_title.setVisibility( View.GONE );
		}
		if( getHeaderTitleText() != null ) {
			LogHelper.d( TAG, "Going to set the header text" );
			title.setText( getHeaderTitleText() );
			title.setVisibility( View.VISIBLE );
			// The link shows only when a header title is set and showLink is on.
			if( isShowLink() ) {
				convertView.findViewById( getLinkResourceId() ).setVisibility( View.VISIBLE );
			}
		} else {
			LogHelper.d( TAG, "header text is gone" );
			title.setVisibility( View.GONE );
		}
		
		return view;
	}
	
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;
	private static final String HEADER_ROW = "HEADER_ROW";
	
	public int getViewTypeCount() {
		// Two view types when the header is on (article and header), so the list recycles each
		// type separately.
		return isHeaderEnabled() ? 2 : 1;
		
	}
	
	public int getItemViewType(int position) {
		return ( (position == 0) && isHeaderEnabled() ) ? TYPE_HEADER: TYPE_ITEM;
	}
	
	public int getCount() { 
		// With no list set, only the header row is counted. For example, 5 articles with the
		// header on give 6 rows.
		if(_articleList==null){ 
				return isHeaderEnabled() ? 1 : 0; 
		} else {
			return getDataCount() + (isHeaderEnabled() ? 1 : 0);
		}
	}
	
	// returns size of articles data
	public int getRecordsCount(){
		// Counts articles only and never includes the header row.
		if(_articleList==null){ 
			return 0; 
			} else {
				return getDataCount();
			}
	}
	
	// gets count of actual _articleList items without header
	public int getDataCount() {
		int count = 0;
		try {
			// Treats a null list as zero articles.
			count = (_articleList == null) ? 0 : _articleList.size();
		} catch (Exception e) {}
		
		return count;
	}

	/**
	 * Removes any pending notification, then drops every reference. Calling setData or getView
	 * after this fails on the nulled fields.
	 */
	public void finish() {
		_data = null;
		if ( _handler != null )
			_handler.removeCallbacks( _notifyDataChanged );
		_handler = null;
		_notifyDataChanged = null;
		_activity = null;
		_mInflater = null;
		_articleList = null;
	}
}
