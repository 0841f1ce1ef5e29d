/*
 * Loads app-wide extras in the background: a banner, announcements, a ranges file and a media-cap
 * file. onCreate schedules extras after 2 seconds and then every six hours, ranges once after 3
 * seconds, and the media cap after 4 seconds and then every six hours, but the media cap only
 * outside the offseason. Ranges and media-cap responses are written to private files. The extras
 * response picks a footer banner and at most one unseen announcement. Failed extras and media-cap
 * fetches retry after 2 seconds, limited by a counter that both share.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.EmbeddedWebViewActivity;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.ImageHelper;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;
import com.brivovex.mobile.android.gameday.util.UrlHelper;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LazyLoaderController implements Controller {
    private static String TAG = "LazyLoaderController";
    Handler _handler;
    MainActivity _activity;
    /**
     * Retry counter shared by the extras and media-cap failure handlers: extras retries only while
     * it is below 1, media cap while it is below 10. For example, starting from 0, one failed
     * extras fetch raises it to 1, so a second extras failure stops there, and media cap then has
     * only 9 retries left. It is reset only in onCreate and loadExtrasOnce.
     */
    int tries;
    AlertDialog.Builder _builder;
    AlertDialog _dialog;
    private ScheduledFuture<?> _extrasFuture;
    private ScheduledFuture<?> _mediaCapFuture;

    /**
     * The three runnables only wrap the fetch methods so they can be scheduled, and rescheduled
     * for retries, on ThreadHelper's scheduler.
     */
    Runnable lazyLoadExtras = new Runnable() {
        public void run() {
            fetchExtras();
        }
    };

    Runnable lazyLoadRanges = new Runnable() {
        public void run() {
            fetchRanges();
        }
    };

    Runnable lazyLoadMediaCap = new Runnable() {
        public void run() {
            fetchMediaCap();
        }
    };

    /**
     * Posted to _handler by the extras response, which runs on the fetch thread.
     */
    Runnable hideFooter = new Runnable() {
        public void run() {
            _activity.findViewById(R.id.scoreboardfooter).setVisibility(View.GONE);
        }
    };

    public void onCreate(Activity a, Handler h) {
        this._activity = (MainActivity) a;
        this._handler = h;
        tries = 0;
        _extrasFuture = ThreadHelper.getScheduler()
                .scheduleAtFixedRate(lazyLoadExtras, 2, 6 * 60 * 60, TimeUnit.SECONDS);
        // Ranges are fetched once per onCreate, with no retry on failure.
        ThreadHelper.getScheduler().schedule(lazyLoadRanges, 3, TimeUnit.SECONDS);

        // In the offseason no media-cap task is scheduled, so _mediaCapFuture stays null and
        // onDestroy skips it.
        if (!((GamedayApplication) _activity.getApplicationContext()).isOffseasonEnabled()) {
            _mediaCapFuture = ThreadHelper.getScheduler().scheduleAtFixedRate(lazyLoadMediaCap, 4,
                    6 * 60 * 60, TimeUnit.SECONDS);
        }
    }

    /**
     * Cancels the two repeating tasks; cancel(false) lets a run that has already started finish.
     */
    public void onDestroy() {
        if (_extrasFuture != null) {
            _extrasFuture.cancel(false);
        }
        if (_mediaCapFuture != null) {
            _mediaCapFuture.cancel(false);
        }
    }

    /**
     * Walks the announcements in order and acts on the first one with a non-empty id that is not
     * in viewed, a string of ids each wrapped in bars. For example, with viewed "|7|9|", an
     * announcement with id 9 is skipped because "|9|" is found, and one with id 4 is handled. A
     * null viewed string means none have been seen.
     */
    private void showAnnouncement(JSONArray announcements, String viewed) {
        LogHelper.d(TAG, "****************The number of announcements are :" + announcements.length());
        for (int i = 0; i < announcements.length(); i++) {
            try {
                JSONObject ann = (JSONObject) announcements.get(i);
                final String announcementId = ann.optString("id");
                if (announcementId != null && announcementId.length() > 0) {
                    String checkId = "|" + announcementId + "|";
                    if (viewed == null || viewed.indexOf(checkId) < 0) {
                        try {
                            LogHelper
                                    .d(TAG, "**********Going to show announcement:" + announcementId);
                            // In the offseason the announcement is stored on the application
                            // instead of shown. The break ends the loop just as the return below
                            // does, so each call handles at most one announcement.
                            if (((GamedayApplication) _activity.getApplicationContext())
                                    .isOffseasonEnabled()) {
                                // in the offseason keep the announcement for later display
                                ((GamedayApplication) _activity.getApplicationContext())
                                        .setAnnouncement(ann);
                                break;
                            }
                            _activity.showAnnouncement(ann);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "Issue with announcment ", e);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "Json parsing error", e);
            }
        }
    }

    /**
     * Downloads the banner image into the footer ImageView through ImageHelper. All other changes
     * wait in the success callback, so the footer and its click handlers change only after an
     * image has loaded; a failed download only logs.
     */
    private void showBanner(final JSONObject banner) {
        final ImageView bannerImage = (ImageView) _activity.findViewById(R.id.banner);
        OnResponse onResponse = new OnResponse() {

            public void failure(Exception e, Map params) {
                LogHelper.e(TAG, "banner fail", e);
            }

            public void success(Object data, Map params) {
                LogHelper.d(TAG, "onSomething: on image success");
                final String linkUrl = banner.optString("linkUrl");
                final String closable = banner.optString("closable");

                LinearLayout closeLayout = (LinearLayout) _activity.findViewById(R.id.closewrapper);

                // make sure the footer is visible
                _activity.findViewById(R.id.scoreboardfooter).setVisibility(View.VISIBLE);

                bannerImage.setImageDrawable((Drawable) data);
                bannerImage.setVisibility(View.VISIBLE);
                if (linkUrl != null && linkUrl.length() > 0) {
                    bannerImage.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent startBannerLinkedView = new Intent(_activity,
                                    EmbeddedWebViewActivity.class);
                            startBannerLinkedView.putExtra("title",
                                    banner.optString("linkPageTitle"));
                            startBannerLinkedView.putExtra("url", banner.optString("linkUrl"));
                            startBannerLinkedView.putExtra("hscroll", true);
                            startBannerLinkedView.putExtra("hasCloseButton", true);
                            _activity.startActivity(startBannerLinkedView);
                            // track button
                            Tracker.trackBannerClick(banner.optString("id"));
                        }
                    });
                } else {
                    bannerImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        }
                    });
                }
                // add button depending on closable
                if ("true".equals(closable)) {
                    closeLayout.setVisibility(View.VISIBLE);

                    closeLayout.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only the press acts. The other events of the gesture are still
                            // consumed by returning true, so the close runs once per touch.
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                return true;
                            }
                            // save the banner id to the preferences
                            String b_id = banner.optString("id");
                            // fetchExtras looks up this same "banner_id" key and checks for the
                            // value "closed" to keep this banner hidden on later refreshes.
                            _activity.savePreference("banner_id" + b_id, "closed");
                            _activity.findViewById(R.id.scoreboardfooter).setVisibility(View.GONE);
                            // fire the tracking call
                            Tracker.trackBannerClick(banner.optString("id"));
                            return true;
                        }
                    });

                } else {
                    closeLayout.setVisibility(View.GONE);
                }
            }
        };
        String imgUrl = banner.optString("imgUrl");

        ImageHelper.setImage(bannerImage, imgUrl, _handler, onResponse);

    }

    /**
     * Writes the server's ranges response as text to the private file ranges.json, replacing any
     * earlier copy; write errors are only printed.
     */
    private void fetchRanges() {
        Map params = new HashMap();
        params.put("url", UrlHelper.RANGES_JSON_SERVER);
        DataFetcher.fetchData(DataSourceManager.ServerResource, params, new OnResponse() {
            public void failure(Exception e, Map params) {
                LogHelper.e(TAG, "error lazy loading ranges", e);
            }

            public void success(Object data, Map params) {
                // save this to be cached
                try {
                    FileOutputStream fos = _activity.openFileOutput("ranges.json", Context.MODE_PRIVATE);
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                    bw.write((String) data);
                    bw.close();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, true, false);
    }

    /**
     * Passes the activity as "context"; the response carries the banner and announcements read
     * below.
     */
    private void fetchExtras() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("context", _activity);
        DataFetcher.fetchData(DataSourceManager.Extras, params, new OnResponse() {
            public void failure(Exception e, Map params) {
                // A single retry: the first failure raises tries from 0 to 1, and the retry's own
                // failure finds it no longer below 1.
                if (tries < 1) {
                    // try again in 2 seconds
                    tries++;
                    ThreadHelper.getScheduler().schedule(lazyLoadExtras, 2, TimeUnit.SECONDS);
                }
            }

            public void success(Object data, Map params) {
                LogHelper.d(TAG, "onSomething: loaded extras");
                EZJSONObject extrasData = (EZJSONObject) data;

                JSONArray announcements = null;
                JSONObject banner = null;
                // Both values are read in one try block, so if the announcements path throws, a
                // banner already read is still used and announcements stays null.
                try {
                    LogHelper.d(TAG, "after banner check");

                    banner = extrasData.pathObject("extras.banner");
                    announcements = extrasData.pathObject("extras.announcements").optJSONArray(
                            "announcement");
                    LogHelper.d(TAG, "after announcements");
                } catch (Exception e) {
                    LogHelper.e(TAG, "banner", e);
                }

                SharedPreferences prefs = _activity.getSharedPreferences("trackPreferences",
                        Context.MODE_PRIVATE);

                // if we got a banner lookup that record and...
                if (banner != null) {
                    String closed = prefs.getString("banner_id" + banner.optString("id"), null);
                    LogHelper.d(TAG, "checking if banner closed:  " + banner.optString("id")
                            + ": " + closed);
                    // A banner without an "id" field is hidden the same way as a closed one;
                    // showBanner is reached only when the id exists and its key is not stored as
                    // "closed".
                    if (banner.optString("id", null) == null || "closed".equals(closed)) {
                        // if its closed get rid of it
                        _handler.post(hideFooter);
                    } else {
                        showBanner(banner);
                    }
                } else {
                    // if we get no banner for today always hide it in case it
                    // was previsouly visible.
                    _handler.post(hideFooter);
                }
                if (announcements != null && announcements.length() > 0) {
                    // A missing entry gives null, which showAnnouncement treats as nothing seen.
                    String viewedString = prefs.getString("viewed_announcements", null);
                    showAnnouncement(announcements, viewedString);
                }
            }
        }, true, false);
    }

    /**
     * Works like fetchRanges, but it also passes the activity as context, writes to
     * DataSourceManager.MEDIACAP_FILE and uses the one-minute cache constant.
     */
    private void fetchMediaCap() {
        LogHelper.d(TAG, "******************Going to fetch the data for mediacap");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("context", _activity);
        params.put("url", UrlHelper.MEDIACAP_FORMAT);
        DataFetcher.fetchData(DataSourceManager.ServerResource, params, new OnResponse() {

            public void failure(Exception e, Map params) {
                LogHelper.d(TAG, "******************Failure to fetch the data for mediacap");
                // Allows up to 10 retries two seconds apart, counted on the shared tries field;
                // these one-shot retries run alongside the six-hour schedule.
                if (tries < 10) {
                    // try again in 2 seconds
                    tries++;
                    ThreadHelper.getScheduler().schedule(lazyLoadMediaCap, 2, TimeUnit.SECONDS);
                }

            }

            public void success(Object data, Map params) {
                LogHelper.d(TAG, "******************Success to fetch the data for mediacap");
                try {
                    FileOutputStream fos = _activity.openFileOutput(
                            DataSourceManager.MEDIACAP_FILE, Context.MODE_PRIVATE);
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
                    bw.write((String) data);
                    bw.close();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, true, false, DataFetcher.CACHE_CLEAR_DATA_ONE_MINUTE);
    }

    /**
     * Requests one extra extras fetch right away, with tries reset so this fetch gets its own
     * retry; the six-hour schedule is left unchanged.
     */
    public void loadExtrasOnce() {
        LogHelper.d(TAG, "load extras once....");
        tries = 0;
        ThreadHelper.getScheduler().schedule(lazyLoadExtras, 0, TimeUnit.SECONDS);
    }

}
