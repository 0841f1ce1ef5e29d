/*
 * Shows a list of news articles fetched from the news feed, using an alternate index URL and a
 * title read from the launching Intent. onCreate builds the views and starts a fetch.
 * dataOnResponse stores the result or exception in a field and posts successRunnable or
 * failureRunnable to _handler. On success the feed is parsed into NewsItemModel rows for the
 * adapter; on failure a status message or the no-articles text is shown. The reload button clears
 * _paused and runs _refreshData on a scheduler thread. onDestroy cancels requests, removes posted
 * callbacks and nulls _handler, so responses that arrive later are dropped.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.NewsIndexAdapter;
import com.brivovex.mobile.android.gameday.controllers.ArticleController;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.models.NewsItemModel;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;

public class NewsResultsActivity extends NewsBaseActivity {
    static String TAG = "NewsResultsActivity";

    /**
     * Reads each article's "date" text; the static block puts it in the New York zone, so that
     * text is taken as New York local time.
     */
    static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Renders a parsed date as month, day and 12-hour time with a literal "ET" suffix, so 19:05
     * shows as "7:05 PM, ET" after the month and day.
     */
    static SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("MMM dd, h:mm a, 'ET'");

    Context _ctx;
    EZJSONObject _currGame;
    EZJSONObject _data = null;
    ListView _newsList;
    /**
     * Starts true, so _refreshData fetches nothing until setuprefresh clears it.
     */
    boolean _paused = true;
    ArticleController _articleController = new ArticleController();
    /**
     * Newest fetch; replaced by each refresh and cancelled in onDestroy.
     */
    Future _lastRequest;
    NewsIndexAdapter _newsIndexAdapter;
    ArrayList _articleList;
    Exception _lastException;
    TextView _newsTitle;
    String _altIndexUrl;
    String _title;
    Handler _handler;
    Future _pendingRequest;
    JSONArray _articles;
    LayoutInflater _mInflater;
    ProgressBar _progressBar;

    /**
     * These two set visibility directly and must run on the UI thread; showProgressBar and
     * hideProgressBar post to _handler instead.
     */
    private void showLoadingInCurrentThread() {
        LogHelper.d(TAG, "should be showing progress bar");
        _progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingInCurrentThread() {
        LogHelper.d(TAG, "should be hiding progress bar");
        _progressBar.setVisibility(View.INVISIBLE);
    }

    private Runnable _showProgressBarRunnable = new Runnable() {
        public void run() {
            // Brought to front so the bar draws above the list and article views.
            _progressBar.bringToFront();
            _progressBar.setVisibility(View.VISIBLE);
        }
    };

    private Runnable _hideProgressBarRunnable = new Runnable() {
        public void run() {
            _progressBar.setVisibility(View.INVISIBLE);
        }
    };

    static {
        // Both formats share one zone, so a parsed time is displayed unchanged in that zone.
        UTC_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
        DISPLAY_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
    }

    /**
     * Posts to _handler, so it works from any thread, but only between onCreate and onDestroy
     * while _handler is non-null.
     */
    public void showProgressBar() {
        _handler.post(_showProgressBarRunnable);
    }

    public void hideProgressBar() {
        _handler.post(_hideProgressBarRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LogHelper.d(TAG, "create news activity");

        setContentView(R.layout.newsindex);

        _ctx = this;

        _newsTitle = (TextView) findViewById(R.id.news_title);

        // A "url" extra becomes the alternate index URL sent with the fetch, and a "title" extra
        // is shown in the header as "<title> News".
        if (getIntent() != null) {
            LogHelper.d(TAG, "has Intent");
            if (getIntent().hasExtra("url")) {
                LogHelper.d(TAG, "has altIndexUrl");
                _altIndexUrl = getIntent().getStringExtra("url");
            }

            if (getIntent().hasExtra("title")) {
                LogHelper.d(TAG, "has title");
                _title = getIntent().getStringExtra("title");
                // _newsTitle was looked up above, which this call needs.
                setTitle(true);
            }
        } else {
            LogHelper.d(TAG, "No Intent");
        }

        _mInflater = LayoutInflater.from(getApplicationContext());
        _handler = new Handler();
        // The controller gets the same handler, so its UI work shares this activity's message
        // queue.
        _articleController.onCreate(this, _handler);

        _articleLayout = (ViewGroup) findViewById(R.id.newsarticlelayout);
        _newsList = (ListView) findViewById(R.id.newslist);
        _newsLayout = (ViewGroup) findViewById(R.id.newsindexlayout);

        _articleList = new ArrayList();
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        createDialogBox();
        _newsIndexAdapter = new NewsIndexAdapter(this, _handler);
        // Hidden until successRunnable fills it, which also keeps it hidden after a failed first
        // load.
        _newsList.setVisibility(View.INVISIBLE);
        _newsIndexAdapter.setHeaderEnabled(false);
        _newsList.setAdapter(_newsIndexAdapter);

        _newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LogHelper.d(TAG, "getting article");
                // The clicked row's tag holds its article
                NewsItemModel article = (NewsItemModel) v.getTag();

                if (article == null) {
                    LogHelper.d(TAG, "article is null");
                } else {
                    // position is the row's index from parseNewsIndex, so it indexes the same
                    // _articleList that is passed here.
                    _articleController.getArticle(_articleList, article.position);
                }

            }
        });

        ImageView reloadButton = (ImageView) findViewById(R.id.news_reloadbutton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Runs on the UI thread, so the direct show is used; failure views are hidden
                // before the new fetch starts.
                showLoadingInCurrentThread();
                setFailureViewVisibility(View.INVISIBLE);
                setuprefresh();
            }
        });

        Spinner s = (Spinner) this.findViewById(R.id.spinner);
        s.setVisibility(View.GONE);

        // With a String argument this calls Activity.setTitle(CharSequence), not the private
        // boolean overload.
        setTitle(_title);

        showProgressBar();
        // altIndexUrl is null when the Intent had no "url" extra.
        Map params = new HashMap();
        params.put("club", "mlb");
        params.put("altIndexUrl", _altIndexUrl);

        _lastRequest = DataFetcher.fetchData(
                DataSourceManager.NewsFeed, 
                params, 
                dataOnResponse, 
                true, 
                false, 
                DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);

    }

    /**
     * Reads the _data field, which success() set before posting successRunnable. It builds a fresh
     * list and only assigns it to _articleList at the end.
     */
    public void parseNewsIndex(EZJSONObject datalist) {

        JSONArray articles = _data.pathArray("data.item");
        LogHelper.d(TAG, "starting to parse articles");
        ArrayList tmpList = new ArrayList();

        for (int i = 0; i < articles.length(); i++) {
            // Each feed entry is cast to EZJSONObject.
            EZJSONObject currArticle = (EZJSONObject) articles.optJSONObject(i);

            NewsItemModel newsItem = new NewsItemModel();

            // dateStr stays empty when the date cannot be parsed, so the article is still listed
            // with blank date text.
            String dateStr = "";
            try {
                Date dateParsed = UTC_FORMAT.parse(currArticle.optString("date"));
                dateStr = DISPLAY_FORMAT.format(dateParsed);
            } catch (ParseException e) {
                LogHelper.e(TAG, e.toString());
            }

            newsItem.title = currArticle.pathString("title.__text__");
            newsItem.subhead = currArticle.pathString("subhead.__text__");
            newsItem.byline = currArticle.pathString("byline.__text__");
            newsItem.date = dateStr;
            newsItem.contentid = currArticle.optString("cid");

            JSONArray pictures = currArticle.pathArray("pictures.picture");

            // The loop does not stop at the first match, so with two "medium-thumbnail" pictures
            // the later one's URL wins; imgUrl is this prefix plus that path, or empty when
            // nothing matched.
            String imageUrl = "http://media.example";
            String picture = "";

            if (pictures != null) {
                for (int j = 0; j < pictures.length(); j++) {
                    if ("medium-thumbnail".equals(pictures.optJSONObject(j).optString("type"))) {
                        picture = ((EZJSONObject) pictures.optJSONObject(j)).pathString("url.__text__");
                    }
                }
            }

            // Covers both a null path and a missing thumbnail.
            if (picture != null && picture.length() > 0) {
                newsItem.imgUrl = imageUrl + picture;
            } else {
                newsItem.imgUrl = "";
            }

            // Stored so the click listener can find this item's index in _articleList.
            newsItem.position = i;

            tmpList.add(newsItem);
        }

        _articleList = tmpList;
    }

    public void unPauseNewsUpdates() {
        // Only _refreshData reads this flag.
        _paused = false;
    }

    public void pauseNewsUpdates() {
        _paused = true;
    }

    @Override
    public void onDestroy() {
        // Teardown removes posted runnables before nulling _handler, cancels both fetch futures
        // and nulls view and callback fields.
        super.onDestroy();

        LogHelper.d(TAG, "onDestroy: something");

        _articleController.onDestroy();

        // Callbacks still queued would otherwise run against views and fields nulled below.
        if (_handler != null) {
            _handler.removeCallbacks(failureRunnable);
            _handler.removeCallbacks(successRunnable);
            _handler.removeCallbacks(_showProgressBarRunnable);
            _handler.removeCallbacks(_hideProgressBarRunnable);
        }
        _handler = null;

        if (_pendingRequest != null) {
            // cancel(true) lets a running fetch be interrupted.
            _pendingRequest.cancel(true);
        }
        _pendingRequest = null;

        if (_dialog != null) {
            _dialog.dismiss();
        }

        _dialog = null;
        _currGame = null;
        _newsLayout = null;
        _articleLayout = null;

        if (_newsList != null) {
            _newsList.setOnItemClickListener(null);
        }
        _newsList = null;

        _lastException = null;
        transitionStack = null;
        _articles = null;

        if (_lastRequest != null) {
            _lastRequest.cancel(true);
        }
        _lastRequest = null;

        if (_newsIndexAdapter != null) {
            _newsIndexAdapter.finish();
        }
        _newsIndexAdapter = null;

        _ctx = null;
        _data = null;

        // A _refreshData already queued on the scheduler keeps its own reference and checks
        // _paused when it runs, so pausing here stops it from fetching again.
        pauseNewsUpdates();

        _newsTitle = null;
        _articleList = null;
        _mInflater = null;
        successRunnable = null;
        dataOnResponse = null;
        failureRunnable = null;
        newsViewTransition = null;
        successRunnable = null;
        transitionStack = null;
        _showProgressBarRunnable = null;
        _hideProgressBarRunnable = null;
        _progressBar = null;
        _refreshData = null;

        LogHelper.d(TAG, "onDestroy: end");
    }

    public ArticleController getArticleController() {
        return _articleController;
    }

    /**
     * Back undoes the latest transition, such as article back to index, or finishes; other keys
     * return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogHelper.d(TAG, "Key Down");
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogHelper.d(TAG, "Back key");
            handled = true;
            goBack();
        }

        return handled;
    }

    /**
     * Runs on the scheduler thread via setuprefresh and fetches only while not paused, replacing
     * _lastRequest.
     */
    private Runnable _refreshData = new Runnable() {
        public void run() {
            LogHelper.d(TAG, "refreshing data");

            if (!_paused) {
                Map params = new HashMap();
                params.put("club", "mlb");
                params.put("altIndexUrl", _altIndexUrl);

                _lastRequest = DataFetcher.fetchData(
                        DataSourceManager.NewsFeed, 
                        params, 
                        dataOnResponse, 
                        true, 
                        false, 
                        DataFetcher.CACHE_CLEAR_DATA_FIVE_MINUTE);
            }
        }
    };

    /**
     * May be invoked off the UI thread. Each method copies _handler to a local, so an onDestroy
     * that nulls the field between the check and the post cannot cause a NullPointerException.
     */
    private OnResponse dataOnResponse = new OnResponse() {
        public void failure(Exception ex, Map properties) {
            LogHelper.d(TAG, "failure!");
            // Kept so failureRunnable can tell a missing feed from other errors.
            _lastException = ex;
            Handler handler = _handler;
            if (handler != null) {
                handler.post(failureRunnable);
            }
        }

        public void success(Object d, Map properties) {
            LogHelper.d(TAG, "success!");

            // Set before the post so successRunnable parses this response.
            _data = (EZJSONObject) d;

            Handler handler = _handler;
            if (handler != null) {
                handler.post(successRunnable);
            }
        }
    };

    /**
     * Runs on the UI thread. It clears earlier failure and empty states, rebuilds the rows and
     * shows the list; with zero rows it shows the no-articles text.
     */
    private Runnable successRunnable = new Runnable() {
        public void run() {
            LogHelper.d(TAG, "successRunnable");

            setFailureViewVisibility(View.INVISIBLE);
            findViewById(R.id.text_noarticles).setVisibility(View.INVISIBLE);

            parseNewsIndex(_data);
            _newsIndexAdapter.setData(_articleList);
            _newsList.setVisibility(View.VISIBLE);

            // Posted, so the bar hides after this runnable finishes.
            hideProgressBar();

            if (_newsIndexAdapter.getCount() == 0) {
                (findViewById(R.id.text_noarticles)).setVisibility(View.VISIBLE);
            }

        }
    };

    private Runnable failureRunnable = new Runnable() {
        public void run() {

            hideLoadingInCurrentThread();

            // A FileNotFoundException shows the no-articles text. Other errors show "Unable to
            // load data" with the reload button and remove the list from layout.
            if (_lastException instanceof FileNotFoundException) {
                findViewById(R.id.text_noarticles).setVisibility(View.VISIBLE);
            } else {
                TextView text = (TextView) findViewById(R.id.news_text_status);
                text.setText("Unable to load data");
                setFailureViewVisibility(View.VISIBLE);
                findViewById(R.id.newslist).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Reads the url and title extras through getIntent() and refreshes the header; no fetch is
     * started here.
     */
    public void onNewIntent(Intent intent) {
        LogHelper.d(TAG, "intent...");

        if (getIntent().hasExtra("url")) {
            LogHelper.d(TAG, "has altIndexUrl");
            _altIndexUrl = getIntent().getStringExtra("url");
        }

        if (getIntent().hasExtra("title")) {
            LogHelper.d(TAG, "has title");
            _title = getIntent().getStringExtra("title");
        }

        setTitle(true);
    }

    /**
     * With a title such as "Local" the header reads "Local News". Otherwise it is set to GONE and
     * takes no space.
     */
    private void setTitle(boolean showTitle) {
        LogHelper.d(TAG, "set title");
        if (showTitle && _title != null) {
            _newsTitle.setText(_title + " News");
            _newsTitle.setVisibility(View.VISIBLE);
        } else {
            _newsTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The status text and reload button always share one visibility.
     */
    private void setFailureViewVisibility(int visibility) {
        findViewById(R.id.news_text_status).setVisibility(visibility);
        findViewById(R.id.news_reloadbutton).setVisibility(visibility);
    }
    
    private void setuprefresh() {
        // The flag is cleared before submitting, so _refreshData sees it unpaused.
        unPauseNewsUpdates();
        ThreadHelper.getScheduler().execute(_refreshData);
    }

}
