/*
 * Abstract list adapter for video rows held in an EZJSONObject, with an optional header row at
 * position 0. Subclasses supply the record count, one record by index, and its title, date,
 * duration and thumbnail URL. getView moves positions past the header, can reverse the order, and
 * inflates or reuses item and header layouts whose resource ids can be swapped through setters.
 * Recycled views are told apart by an EZJSONObject tag carrying a HEADER_ROW flag, and setData
 * posts notifyDataSetChanged through the Handler.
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
import com.brivovex.mobile.android.gameday.util.ImageHelper;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.text.SimpleDateFormat;

import org.json.JSONException;

public abstract class VideoListBaseAdapter extends BaseAdapter {
	public static final String TAG = "VideoListBaseAdapter";
	
	/**
	 * Both formats use the New York zone, so a parsed time is shown with the same clock time next
	 * to the "ET" label. They are static and shared by every instance.
	 */
	static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("MMM dd, h:mm a, 'ET'");
	static {
		UTC_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
		DISPLAY_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
	}
	
	/**
	 * Key of the boolean in each view's tag that marks header views apart from item views.
	 */
	private static final String HEADER_ROW = "HEADER_ROW";

	private static final int TYPE_ITEM = 0;
  	private static final int TYPE_HEADER = 1;

	LayoutInflater _mInflater;
	Activity _activity;
	Handler _handler;

	EZJSONObject _data;
	boolean _showLink;
	int _itemLayoutResourceId = R.layout.highlightitem;
	int _titleResourceId = R.id.title;
	int _dateResourceId = R.id.date;
	int _durationResourceId = R.id.time;
	int _thumbnailResourceId = R.id.thumbnail;
	
	int _headerLayoutResourceId = R.layout.simple_list_header;
	int _headerTitleResourceId = R.id.simple_text; 
	int _headerMiniTitleTextResourceId = R.id.mini_header_text;

	String _headerTitleText  = null;
	String _miniHeaderText = null;
	/**
	 * Both constructors overwrite this default with their headerEnabled argument.
	 */
	boolean _headerEnabled = true;
	boolean _reverseOrder = false;
	
	int _linkResourceId = R.id.simple_text_link;
	
	Runnable _notifyDataChanged = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	public VideoListBaseAdapter(Activity activity, Handler handler, int resourceId, boolean headerEnabled) {
		_activity = activity;
		_handler = handler;
		_itemLayoutResourceId = resourceId;
		_headerEnabled = headerEnabled;
		_mInflater = LayoutInflater.from(_activity);
	}
	
	public VideoListBaseAdapter(Activity activity, Handler handler, boolean headerEnabled) {
		_activity = activity;
		_handler = handler;
		_headerEnabled = headerEnabled;
		_mInflater = LayoutInflater.from(_activity);
	} 
	
	public void setReverseOrder(boolean reverse){
		_reverseOrder = reverse;
	}
	
	public void setData(EZJSONObject data) {
		_data = data;
		// The data is replaced at once; the notify runs later on _handler's thread.
		_handler.post(_notifyDataChanged);
	}
	
	public abstract int getDataCount();
	public abstract Object getItem(int position);
	
	@Override
	public int getViewTypeCount() {
		  // Two view types keep header views and item views in separate recycle pools.
		  return isHeaderEnabled() ? 2 : 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		  return  (position == 0 && isHeaderEnabled()) ? TYPE_HEADER : TYPE_ITEM;
	}
	
	public int getCount() {
		// The header is counted even without data, so with a header and null data the count is 1.
		int count = _data == null ? 0 : getDataCount();
		if (isHeaderEnabled()) {
			count++;
		}
		
		return count;
	}
	
	public int getRecordsCount() {
		// Records only, with no header row.
		return _data == null ? 0 : getDataCount();
	}
	
	public EZJSONObject getData() {
		return _data;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getTitleResourceId() {
		return _titleResourceId;
	}

	public int getDateResourceId() {
		return _dateResourceId;
	}

	public int getDurationResourceId() {
		return _durationResourceId;
	}

	public int getThumbnailResourceId() {
		return _thumbnailResourceId;
	}
	
	public int getItemLayoutResourceId() {
		return _itemLayoutResourceId;
	}

	public void setItemLayoutResourceId(int itemResourceId) {
		_itemLayoutResourceId = itemResourceId;
	}
	
	public void setTitleResourceId(int titleResourceId) {
		_titleResourceId = titleResourceId;
	}

	public void setDateResourceId(int dateResourceId) {
		_dateResourceId = dateResourceId;
	}

	public void setDurationResourceId(int durationResourceId) {
		_durationResourceId = durationResourceId;
	}

	public void setThumbnailResourceId(int thumbnailResourceId) {
		_thumbnailResourceId = thumbnailResourceId;
	}

	public boolean isHeaderEnabled() {
		return _headerEnabled;
	}

	public void setHeaderEnabled(boolean headerEnabled) {
		_headerEnabled = headerEnabled;
	}

	public int getHeaderLayoutResourceId() {
		return _headerLayoutResourceId;
	}
	
	public void setHeaderLayoutResourceId(int headerResourceId) {
		_headerLayoutResourceId = headerResourceId;
	}

	public int getHeaderTitleResourceId() {
		return _headerTitleResourceId;
	}

	public void setHeaderTitleResourceId(int headerTitleResourceId) {
		_headerTitleResourceId = headerTitleResourceId;
	}

	public String getHeaderTitleText() {
		return _headerTitleText;
	}

	public void setHeaderTitleText(String headerTitleText) {
		_headerTitleText = headerTitleText;
	}
	
	public String getMiniHeaderText() {
		return _miniHeaderText;
	}

	public void setMiniHeaderText(String miniHeaderText){ 
	      _miniHeaderText = miniHeaderText;
	}
	
	//Resource id of the mini header text view
	public int getHeaderMiniTitleTextResourceId() {  
	      return _headerMiniTitleTextResourceId; 
	}
	
	public void setHeaderMiniTitleTextResourceId(int headerMiniTitleTextResourceId) { 
		_headerMiniTitleTextResourceId = headerMiniTitleTextResourceId; 
	}

	public boolean isShowLink() {
		return _showLink;
	}

	public void setShowLink(boolean showLink) {
		_showLink = showLink;
	}

	public int getLinkResourceId() {
		return _linkResourceId;
	}

	public void setLinkResourceId(int linkResourceId) {
		_linkResourceId = linkResourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		EZJSONObject currMedia = null;
		View rview = null;
		
		LogHelper.d(TAG, "The position is:"+position);
		
		if (getItemViewType(position) == TYPE_HEADER) {
			rview = getHeaderView(position, convertView, parent);
		} else {
			if (isHeaderEnabled()) {
				// Example: with a header, position 3 maps to record 2; with _reverseOrder and 10
				// records it then reads record 10 - 2 - 1 = 7.
				position--;
			}
			currMedia = (EZJSONObject)getItem(_reverseOrder ? (getDataCount() - position) - 1: position);
 
			boolean isHeaderRow = false;
			// A view recycled from the header carries HEADER_ROW true and the header layout; if
			// the key is missing, getBoolean throws, which is logged and read as false.
			if (convertView != null && convertView.getTag() != null) {
				try {
					isHeaderRow = ((EZJSONObject)convertView.getTag()).getBoolean(HEADER_ROW);
				} catch (JSONException e) {
					LogHelper.e(TAG,"error while getting header row val:ignoring and setting false", e);
				}
			}

			if (convertView == null || isHeaderRow) {
				convertView = _mInflater.inflate(getItemLayoutResourceId(), null);
			}
			try {
				// The flag is written into the record object itself, which then serves as this
				// view's tag.
				currMedia.put(HEADER_ROW, false);
			} catch (JSONException e) {
				LogHelper.e(TAG,"error while setting header row val:ignoring and setting false", e);
			}
			convertView.setTag(currMedia);
			
			ImageView thumb = (ImageView)convertView.findViewById(getThumbnailResourceId());
			TextView title = (TextView)convertView.findViewById(getTitleResourceId());
			TextView time = (TextView)convertView.findViewById(getDurationResourceId());
			TextView date = (TextView)convertView.findViewById(getDateResourceId());
	
			title.setText(getTitle(currMedia));
			time.setText(getDuration(currMedia));
			date.setText(getDate(currMedia));
			
			// The default image is set first, so a row whose URL is empty keeps no thumbnail from
			// the view it was recycled from.
			thumb.setImageResource(R.drawable.default_thumb);
	
			String thumbnail = getThumbnailUrl(currMedia);
			
			LogHelper.d(TAG, "The Thumbnail url is :"+thumbnail);
			// Only a non-empty URL is handed to ImageHelper.
			if (thumbnail != null && thumbnail.length() > 0) {
				ImageHelper.setImage(thumb, thumbnail, _handler);
			}
			rview = convertView;
		}
		return rview;		
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
		LogHelper.d(TAG, "Inside header view :"+position);
		
		View rview = null;
		
	    boolean isHeaderRow = false;
	    if (convertView != null && convertView.getTag() != null) {
	    	try {
	    		isHeaderRow = ((EZJSONObject)convertView.getTag()).getBoolean(HEADER_ROW);
	    	} catch (JSONException e) {
	    		LogHelper.e(TAG, "error while getting header row val:ignoring and setting false", e);
	       }
	    }
		  
	    // A new header is inflated unless the recycled view was already a header.
	    if (convertView == null || !isHeaderRow) {
	    	convertView = _mInflater.inflate(getHeaderLayoutResourceId(), null);
	    }
	    // A fresh tag object is used, so the header never shares a tag with a record.
	    EZJSONObject obj = new EZJSONObject();
	    try {
	    	obj.put(HEADER_ROW, true);
	    } catch (JSONException e) {
	    	LogHelper.e(TAG,"error while setting header row val:ignoring and setting false",e);
	    }
	    convertView.setTag(obj);
	    TextView title = (TextView)convertView.findViewById(getHeaderTitleResourceId());
		TextView mini_header_title = (TextView)convertView.findViewById(getHeaderMiniTitleTextResourceId());
		// The mini header view is shown only when there is text to show, and hidden otherwise.
		if (getMiniHeaderText() != null) {
			mini_header_title = (TextView)convertView.findViewById(getHeaderMiniTitleTextResourceId());
			LogHelper.d(TAG, "Going to set the mini header text");
			mini_header_title.setVisibility(View.VISIBLE);
			mini_header_title.setText(getMiniHeaderText());
		} else {
			LogHelper.d(TAG, "mini header text is gone");
			if (mini_header_title != null) {
				mini_header_title.setVisibility(View.GONE);
			}
		}
		
	    // The title shows only when header text is set; the link view is made visible only in this
	    // branch, when isShowLink is true.
	    if (getHeaderTitleText() != null) {
	    	LogHelper.d(TAG, "Going to set the header text");
	    	title.setText(getHeaderTitleText());    	
	    	title.setVisibility(View.VISIBLE);
	    	if (isShowLink()) {
	    		convertView.findViewById(getLinkResourceId()).setVisibility(View.VISIBLE);
	    	}
	    } else {
	    	LogHelper.d(TAG, "header text is gone");
	    	title.setVisibility(View.GONE);
	    }
	    rview = convertView;
	    
	    return rview;
	}
	
	public abstract String getTitle(EZJSONObject currMedia);
	public abstract String getDate(EZJSONObject currMedia);
	public abstract String getDuration(EZJSONObject currMedia);
	public abstract String getThumbnailUrl(EZJSONObject currMedia);
}
