/*
 * Drives an article screen. A getArticle call records the content id and schedules a fetch on the
 * shared scheduler 100 ms later. The fetch callback stores the JSON and posts a runnable to the UI
 * handler, which builds an HTML page from the response and the current NewsItemModel and loads it
 * into the WebView. Touches on the footer step through the shared article list, wrapping at both
 * ends. onCreate must run first because the other methods use the views it binds; onDestroy
 * cancels pending work and nulls the activity so late callbacks do nothing.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.NewsBaseActivity;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.models.NewsItemModel;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.HtmlHelper;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class ArticleController implements Controller {
	private static final String BASEURL = "http://mlb.com";
	AlertDialog _dialog;
	NewsBaseActivity _activity;
	Handler _handler;
	private LayoutInflater _newsItemInflator;
	private ViewGroup _articleLayout;
	ArrayList _articleList;
	NewsItemModel _currentArticle;
	WebView _webView;
	TextView _footerTextView;
	ProgressBar _progressBar;
	View _footer;
	/**
	 * Counts positional fetches since the list was last set. Both list-setting overloads reset it
	 * to 0, and the screen transition runs only while it is at most 1, so only the first article
	 * shown triggers it. Loading by content id never increments it.
	 */
	int _articleCount;
	JSONArray _articles;
	String _contentid;
	private Timer timer;
    /**
     * HTML built by composeHtml for the current article; it is cleared before each new fetch.
     */
    private String txtArticle;
    /**
     * Future of the running DataFetcher request; it is cancelled when another article is requested
     * and on destroy.
     */
    private Future lastRequest = null;
    /**
     * Future of the delayed _getData task; it is cancelled on destroy.
     */
    private Future lastGetData = null;
    
	EZJSONObject _data = null;
	private Exception _lastException = null;

	/**
	 * Both formats use the New York zone set in the static block, so a release time is parsed and
	 * shown as the same Eastern wall-clock time: 19:10:00 displays as 7:10 PM, ET.
	 */
	static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("MMM dd, h:mm a, 'ET'");
	static String TAG = ArticleController.class.getSimpleName();
	
	static {
		UTC_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
		DISPLAY_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
	}
	
	/**
	 * Binds the article views from the activity's layout and installs the footer touch handler.
	 * The activity must be a NewsBaseActivity or the cast throws.
	 */
	@Override
	public void onCreate(Activity activity, Handler handler) {
		LogHelper.d(TAG, "create article");
    	_activity = (NewsBaseActivity)activity;
    	_handler = handler;
    	_articleLayout = (ViewGroup)_activity.findViewById(R.id.newsarticlelayout);
		_webView = (WebView)_activity.findViewById(R.id.webview);
		_webView.setFocusable(false);
		_footerTextView = (TextView)_activity.findViewById(R.id.text_articlenumber);
		_footer = _activity.findViewById(R.id.articlefooter);
		_progressBar = (ProgressBar)_activity.findViewById(R.id.progress_bar);
		setupFooter();
	}

	public void onPause() {
		_webView.clearCache(true);
		_webView.stopLoading();
	}

	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "onDestroy: start");

		_footerTextView = null;
		_handler = null;
		// With _activity and _handler null, response callbacks stop posting, and any runnable
		// already posted returns at its null check.
		_activity = null;
		timer = null;
		_currentArticle = null;
		_articles = null;
		
		// cancel(true) may interrupt a task that has already started; a future that has completed
		// is unaffected.
		if(lastGetData != null) {
            lastGetData.cancel(true);
		}
	    if(lastRequest != null) {
            lastRequest.cancel(true);
	    }
	    lastGetData = null;
	    lastRequest = null;
		_webView.clearCache(true);
		_webView.stopLoading();
		_webView.destroy();
		_data = null;
		_articleList = null;
		_articleLayout = null;
		
		LogHelper.d(TAG, "onDestroy: end");
	}

	private void showLoadingInCurrentThread() {
			_progressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingInCurrentThread() {
			_progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Loads by the given model's own content id instead of indexing the list, so that model
	 * becomes current and the count stays 0.
	 */
	public void getArticle(ArrayList newslist, int position, NewsItemModel currArticle) {
		_articleList = newslist;
		_articleCount = 0;
		_currentArticle = currArticle;
		getArticle(currArticle.contentid);
	}
	
	public void getArticle(ArrayList newslist, int position) {
		_articleList = newslist;
		_articleCount = 0;
		getArticle(position);
	}
	
	/**
	 * Takes the model at position from _articleList. A null content id only hides the progress bar
	 * and keeps the old _contentid. Otherwise the earlier request's future is cancelled before the
	 * new fetch is scheduled.
	 */
	public void getArticle(int position) {
		_activity.showProgressBar();

		LogHelper.d(TAG, "getting article");
		_currentArticle = (NewsItemModel)_articleList.get(position);
		String cid = _currentArticle.contentid;
		if(cid == null) {
			LogHelper.d(TAG, "no cid");
			_activity.hideProgressBar();
		} else {
			_contentid = cid;
			if(lastRequest != null) {
                lastRequest.cancel(true);
			}
			txtArticle=null;
			_articleCount++;
			lastGetData = ThreadHelper.getScheduler().schedule(_getData, 100, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * A null id does nothing. Unlike the positional overload, it neither shows the progress bar
	 * nor changes _articleCount, and it reports the article view to Tracker.
	 */
	public void getArticle(String cid) {
		_contentid = cid;
		if(cid != null) {
			if(lastRequest != null) {
                lastRequest.cancel(true);
			}
			txtArticle = null;
			lastGetData = ThreadHelper.getScheduler().schedule(_getData, 100, TimeUnit.MILLISECONDS);
			Tracker.trackArticle(cid);
		}
	}
	
	/**
	 * Each callback stores its result in a field, then posts the matching runnable. Copying
	 * _handler into a local keeps onDestroy from nulling it between the check and the post.
	 */
	private OnResponse dataOnResponse = new OnResponse() {
        @Override
        public void failure(final Exception e, final Map params) {
            LogHelper.d(TAG, "failure!");
            _lastException = e;
            Handler handler = _handler;
            if (handler != null) {
                handler.post(failureRunnable);
            }
        }

        @Override
        public void success(final Object data, final Map params) {
            LogHelper.d(TAG, "success!");
        	_data = (EZJSONObject)data;
            Handler handler = _handler;
            if (handler != null) {
                handler.post(successRunnable);
            }
        }
		
	};

	/**
	 * Builds the page into txtArticle from the response's "item" object and _currentArticle. A
	 * missing "item" makes it throw, which successRunnable catches; an unparseable release date
	 * only leaves the date line empty.
	 */
	private void composeHtml() {
		Date currDate;
		String dateString = "";
		
		EZJSONObject art = (EZJSONObject)_data.optJSONObject("item");
		try {
			currDate = UTC_FORMAT.parse(art.pathString("releasedate.__text__"));
			dateString = DISPLAY_FORMAT.format(currDate);
		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		String txtHtml = "<?xml version=\"1.0\" charset=\"iso-8859-1\"?>" +
				"<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\"" +
				"\"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">" +
		"<html><head><style>.floatimage { float: right; margin: 0 0 4px 4px;}</style></head><body>";
		// Subhead, byline and body go through HtmlHelper.disableLinks; the title and image URL are
		// inserted as given.
		txtHtml += "<h2>" + _currentArticle.title + "</h2>" + HtmlHelper.disableLinks(_currentArticle.subhead) + "<br/>";
		txtHtml += "<b>"+HtmlHelper.disableLinks(_currentArticle.byline)+"</b><br/>";
		txtHtml += dateString + "<br/><br/>";
		// The image is added only for a non-empty URL, and it floats right via the floatimage
		// style.
		if(_currentArticle.imgUrl != null && _currentArticle.imgUrl.length() > 0) {
			txtHtml += "<img src=\""+_currentArticle.imgUrl+"\" class=\"floatimage\"/>";
		}
		txtHtml += HtmlHelper.disableLinks(art.pathString("body.__text__")) + "</body></html>";
		txtArticle = txtHtml;
	}

	/**
	 * Runs on the handler thread. Null or empty data shows the no-article text; a compose failure
	 * shows it too and skips loading the page.
	 */
	private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.d(TAG, "successRunnable");
            if (_activity == null) {
                return;
            }
            _activity.hideProgressBar();
            if (_webView != null) {
	            if (_data == null || _data.length() == 0) {
	            	_activity.findViewById(R.id.text_noarticle).setVisibility(View.VISIBLE);
	            } else {
	            	boolean composed = true;
	            	try {
		            	composeHtml();
		            	_activity.findViewById(R.id.text_noarticle).setVisibility(View.INVISIBLE);
	            	} catch (Exception e) {
	            		_activity.findViewById(R.id.text_noarticle).setVisibility(View.VISIBLE);
	            		composed = false;
	            	}
            		if(composed && _webView != null) {
	            		try {
			    	        if(_currentArticle.position == -1) {
			    	        	_footer.setVisibility(View.GONE);
			    	        } else {
			    	        	// Integer addition happens before the string concatenation, so
			    	        	// position 2 in a list of 10 shows "3 of 10". Position -1 hides
			    	        	// the footer instead.
			    	        	_footerTextView.setText(_currentArticle.position+1+" of "+_articleList.size());
			    	        	_footer.setVisibility(View.VISIBLE);
			    	        }
			            // Relative links and image paths in the HTML resolve against BASEURL.
			            _webView.loadDataWithBaseURL(BASEURL, txtArticle, "text/html", "utf-8", null);
			            _webView.setVisibility(View.VISIBLE);
	            		} catch (Exception e) {
	            			return;
	            		}
            		}
	            }
	            // Only the first article moves the activity to the news view; later ones replace
	            // the page in place.
	            if(_articleCount <= 1) {
	            	_activity.goForward(_activity.newsViewTransition);
	            }
	        }
        }
    };
    
    private Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            if (_activity == null) {
                return;
            }
            _activity.hideProgressBar();
            // A FileNotFoundException is treated as a missing article and shown like empty data;
            // any other failure opens an error dialog instead.
            if (_lastException instanceof FileNotFoundException) {
                _activity.findViewById(R.id.text_noarticle).setVisibility(View.VISIBLE);
                if (_articleCount <= 1) {
                    _activity.goForward(_activity.newsViewTransition);
                }
            } else {
                _activity.showDialog("Unable to load data");
            }
        }
    };

    /**
     * Runs on the scheduler thread and stores the fetch future so the next getArticle can cancel
     * it. A content id shorter than 8 characters makes substring throw inside the task.
     */
    private Runnable _getData = new Runnable() {
        public void run() {
            LogHelper.d(TAG, "get data for article");
            final Hashtable params = new Hashtable();
            // Content id "yyyymmddNNN" becomes the path "yyyy/mm/dd/NNN"
            String id=_contentid.substring(0,4);
            id+="/"+_contentid.substring(4,6);
            id+="/"+_contentid.substring(6,8);
            id+="/"+_contentid.substring(8);
            params.put("id", id);
            lastRequest = DataFetcher.fetchData(DataSourceManager.NewsArticle, params, dataOnResponse, false, false, DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
            LogHelper.d(TAG, "End of method");
        }
    };
    
	/**
	 * Each press is judged on ACTION_DOWN by where it falls across the footer. With a right edge
	 * at 300, x below 100 goes back, x above 200 goes forward, and the middle does nothing.
	 * Returning true consumes every touch.
	 */
	private void setupFooter() {
		ViewGroup vg = (ViewGroup)_activity.findViewById(R.id.articlefooter);
        vg.setOnTouchListener(new View.OnTouchListener() {
            long lastPress;
            public boolean onTouch(View v, MotionEvent event) {
                int viewWidth = v.getRight();
                float x = event.getX();
                int state = event.getAction();
                // Left third of the footer goes back, right third goes forward
                if (state == MotionEvent.ACTION_DOWN) {
                	if(x < viewWidth / 3) {
                		prev();
                	}
                	else if(x > viewWidth * 2 / 3) {
                		next();
                	}
                } else if (state == MotionEvent.ACTION_UP) {
                	
                }
                return true;
            }
            
            
        });
	}
	
    /**
     * Relies on each model's position being its index in _articleList. Past the last article it
     * wraps to index 0.
     */
    private void next() {
    	int currpos=_currentArticle.position;
    	
    	if(currpos < _articleList.size()-1) {
	    	getArticle(currpos+1);
    	} else {
    		getArticle(0);
    	}
    }

    /**
     * Before index 0 it wraps to the last article in the list.
     */
    private void prev() {
    	int currpos=_currentArticle.position;
    	if(currpos > 0) {
	    	getArticle(currpos-1);
    	} else {
    		getArticle(_articleList.size()-1);
    	}
    }
	
	/**
	 * Only the back key is consumed, returning through the activity's goBack. Every other key
	 * returns false, leaving it to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		
		LogHelper.d(TAG, "Key Down");
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			LogHelper.d(TAG, "Back key");
			eventHandled = true;
			_activity.goBack();
        }
		
		return eventHandled;
	}

}
