/*
 * Lists a team's players, using the team id from the "query" Intent extra, and opens a player
 * video search when a row is tapped. getPlayerList cancels any earlier request, shows the progress
 * bar and starts a fetch. dataOnResponse extracts the roster rows and posts to _handler, where
 * they are stored in the shared _data field that the inner adapter reads. An empty result shows
 * "No Players" and a failure shows an error. onPause cancels the in-flight request and onResume
 * fetches again only if that request was cancelled mid-load.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.OnResponse;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayerListActivity extends Activity {
    Activity _activity;
    ListView _playerList;
    PlayerListAdapter _adapter;
    Handler _handler;
    Future _lastRequest;
    Context _ctx = this;
    /**
     * Shared by the response handler and the adapter; assigned only in runnables posted to
     * _handler, so it changes on the UI thread.
     */
    JSONArray _data;
    ProgressBar _progressBar;
    TextView _status;

    public static final String TAG = "PlayerListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playerlist);

        _handler = new Handler();
        _activity = this;
        _playerList = (ListView) findViewById(R.id.playerlistview);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        _adapter = new PlayerListAdapter(this);
        _playerList.setAdapter(_adapter);

        _status = (TextView) findViewById(R.id.text_status);

        getPlayerList();

        // Track the video browses players event.
        Tracker.trackVideoBrowsesPlayers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The progress bar stays visible here, and onResume uses that as the sign that loading did
        // not finish.
        if (_lastRequest != null) {
            _lastRequest.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paused mid-load: the future was cancelled and the bar is visible, so the list is fetched
        // again. Paused after success: cancel on a completed future has no effect, isCancelled is
        // false and nothing is refetched.
        if (_lastRequest != null && _lastRequest.isCancelled()
                && _progressBar.getVisibility() == View.VISIBLE) {
            getPlayerList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_lastRequest != null) {
            _lastRequest.cancel(true);
        }
        _lastRequest = null;
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set first so getPlayerList reads the new "query" extra.
        setIntent(intent);

        getPlayerList();
    }

    public void getPlayerList() {
        // Null when the extra is absent; it is passed on as is.
        String teamId = getIntent().getStringExtra("query");

        if (_lastRequest != null) {
            _lastRequest.cancel(true);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("team_id", teamId);
        showLoadingInCurrentThread();

        _lastRequest = DataFetcher.fetchData(
                DataSourceManager.PlayerLookupQuery,
                params,
                dataOnResponse,
                true,
                true,
                DataFetcher.CACHE_CLEAR_DATA_TEN_MINUTE);
    }

    private void showLoadingInCurrentThread() {
        _progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingInCurrentThread() {
        _progressBar.setVisibility(View.INVISIBLE);
    }

    private class PlayerListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PlayerListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        Runnable _notifyDataChanged = new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        };

        /**
         * Writes the activity's _data and posts the change notification, so the list redraws on a
         * later handler turn.
         */
        public void setData(final JSONArray data) {
            _data = data;
            _handler.post(_notifyDataChanged);
        }

        // ///////////////////////////////////////////////////////
        // Listadapter functions
        // ///////////////////////////////////////////////////////

        public int getCount() {
            // No data yet means zero rows, so the list is empty before the first load.
            return (_data == null) ? 0 : _data.length();
        }

        public Object getItem(int position) {
            // optJSONObject yields null for an index with no JSON object.
            return (EZJSONObject) _data.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's name view and carries the player id that the click listener reads.
         */
        private class ViewHolder {
            TextView player;
            ImageView icon;
            String playerId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflate into new ViewHolder or use existing.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.playerlistitem, null);
                holder = new ViewHolder();
                holder.player = (TextView) convertView.findViewById(R.id.text);
                // The holder goes in the view's tag, where both reuse and the click listener find
                // it.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LogHelper.d(TAG, "Position is " + position);

            // Both branches are needed because rows are recycled; the section header belongs only
            // to the first row.
            if (position == 0) {
                convertView.findViewById(R.id.player_title).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.player_title).setVisibility(View.GONE);
            }

            // getJSONObject throws when the entry is not an object; the row then keeps whatever
            // text it already had.
            try {
                holder.player.setText(_data.getJSONObject(position).optString("name_full"));
                holder.playerId = _data.getJSONObject(position).optString("player_id");
            } catch (JSONException e) {
                LogHelper.e(TAG, "Error while parsing for players " + e);
            }

            // Reads the holder at click time, so a recycled row opens the player it currently
            // shows; the search carries the player id, name and a player-id type.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolder data = (ViewHolder) v.getTag();

                    Intent i = new Intent(_ctx, VideoSearchableActivity.class);
                    i.setAction(Intent.ACTION_SEARCH);
                    i.putExtra("query", data.playerId);
                    i.putExtra(VideoSearchableActivity.EXTRA_PLAYER_NAME, data.player.getText());
                    i.putExtra(VideoSearchableActivity.TYPE, VideoSearchableActivity.TYPE_PLAYER_ID);
                    startActivity(i);
                }
            });

            return convertView;
        }
    }

    private OnResponse dataOnResponse = new OnResponse() {
        public void failure(Exception ex, Map properties) {
            Log.d(TAG, "failure!");
            _handler.post(failureRunnable);
        }

        public void success(Object d, Map properties) {
            Log.d(TAG, "success!");
            // Rows are extracted on the callback thread, but _data is only assigned inside the
            // posted runnable.
            final JSONArray rows = ((EZJSONObject) d).pathArray("roster_40.queryResults.row");
            _handler.post(new Runnable() {
                public void run() {
                    _data = rows;
                    successRunnable.run();
                }
            });
        }
    };

    private Runnable successRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "successRunnable");
            _status.setVisibility(View.INVISIBLE);
            _playerList.setVisibility(View.VISIBLE);
            hideLoadingInCurrentThread();
            _adapter.setData(_data);

            // An empty roster shows "No Players" instead of a blank list.
            if (_adapter.getCount() == 0) {
                _status.setVisibility(View.VISIBLE);
                _status.setText("No Players");
            }
        }
    };

    private Runnable failureRunnable = new Runnable() {
        public void run() {

            hideLoadingInCurrentThread();

            _status.setText("Unable to load data");
            _status.setVisibility(View.VISIBLE);
            // Same view as _playerList; INVISIBLE keeps its layout space.
            _activity.findViewById(R.id.playerlistview).setVisibility(View.INVISIBLE);

        }
    };

}
