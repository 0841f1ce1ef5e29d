/*
 * Lists the playable multifeed videos of the game the application holds as selected, without any
 * network fetch. onCreate reads the stored favourite team id and the application's playback
 * scenario, wraps the selected game in GameFlags, and then fills the list once through
 * getFeedList. The adapter receives this activity's own intent as _returnIntent. If the selected
 * game can't be read, an empty EZJSONObject stands in so getFeedList still runs.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.MultiFeedListAdapter;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the playable multifeeds of the selected game
 * 
 */
public class TvMultifeedActivity extends Activity
{
	public static final String	TAG						= "TvMultifeedActivity";
	JSONArray					_data;
	MultiFeedListAdapter		_adapter;
	ListView					_feedList;
	Handler						_handler;
	Activity					_activity;
	Context						_ctx					= this;
	ProgressBar					_progressBar;
	Intent						_returnIntent;
	String						_favTeamId;
	String						_videoPlaybackScenario;
	TextView					_status;
	GameFlags					_gameFlags;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_activity = this;
		setContentView(R.layout.multifeedlist);

		// Defaults to "0" when no favourite team is stored.
		_favTeamId = PreferenceManager.getDefaultSharedPreferences(_activity).getString(
				_activity.getString(R.string.favTeamId), "0");

		_videoPlaybackScenario = ((GamedayApplication) _activity.getApplication()).getMLBTVPlaybackScenario();
		try
		{
			_gameFlags = new GameFlags(getSelectedGame());
		}
		catch (Exception e1)
		{
			LogHelper.e(TAG, "Error while initialising gameflags:", e1);
			// Falls back to flags built on an empty object so getFeedList always has a GameFlags
			// to query.
			_gameFlags = new GameFlags(new EZJSONObject());
		}
		_returnIntent = getIntent();
		_handler = new Handler();
		_activity = this;
		_feedList = (ListView) findViewById(R.id.multifeedlistview);
		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		_adapter = new MultiFeedListAdapter(this, _activity, _handler, _returnIntent, true);
		_feedList.setAdapter(_adapter);
		_status = (TextView) findViewById(R.id.text_status);
		getFeedList();

	}

	private void getFeedList()
	{
		try
		{
			// The playback scenario string is passed in to pick which feeds count as playable.
			this._data = _gameFlags.getPlayableMultifeedVideoArray(_videoPlaybackScenario);
		}
		catch (JSONException e)
		{
			LogHelper.e(TAG, "Error while fetching playable multi feed:", e);
			// A parse error is treated the same as having no feeds.
			this._data = null;
		}

		// A null result and an empty one both show "No Feeds Available" and hide the list; only a
		// non-empty array reaches the adapter.
		if (_data == null || _data.length() == 0)
		{
			_status.setVisibility(View.VISIBLE);
			_status.setText("No Feeds Available");
			_feedList.setVisibility(View.INVISIBLE);
		}
		else
		{
			_status.setVisibility(View.INVISIBLE);
			_feedList.setVisibility(View.VISIBLE);
			_adapter.setData(_data);
		}

	}

	private EZJSONObject getSelectedGame() throws Exception
	{
		// Reads the game through the application context cast to GamedayApplication; any exception
		// goes to the catch in onCreate.
		return ((GamedayApplication) _ctx.getApplicationContext()).getSelectedGame();
	}
}
