/*
 * Shows a list of teams built from five string-array resources, which are handed together to a
 * TeamListAdapter along with the caller's ACTIVITY_SOURCE extra. The arrays are read once in
 * onCreate. A later intent only passes its new source to the adapter's refreshData, keeping the
 * same adapter and arrays.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.adapters.TeamListAdapter;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.concurrent.Future;

public class TeamListActivity extends ListActivity
{
	public static final String	TAG						= "TeamListActivity";
	public static final String	ACTIVITY_SOURCE			= "com.brivovex.mobile.android.gameday.ACTIVITY_SOURCE";
	public static final String	ACTIVITY_TEAMLIST		= "com.brivovex.mobile.android.gameday.ShowTeamList";
	public static final String	TEAM_SEARCH_ACTIVITY_SOURCE	= "team_search";

	String[]					_teams;
	String[]					_teamIds;
	String[]					_teamCodes;
	String[]					_clubIds;
	String[]					_teamShortnames;
	Handler						_handler;

	// The request in progress
	Future						_lastRequest;

	ProgressBar					_progressBar;
	Context						_ctx					= this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_teams = this.getResources().getStringArray(R.array.teams);
		_teamIds = this.getResources().getStringArray(R.array.teamIds);
		_teamCodes = this.getResources().getStringArray(R.array.teamCodes);
		_clubIds = this.getResources().getStringArray(R.array.clubIds);
		_teamShortnames = this.getResources().getStringArray(R.array.teamsShortname);

		_handler = new Handler();

		LogHelper.d(TAG, "team list: " + _teamIds.length);

		// Stays null when there is no intent or no ACTIVITY_SOURCE extra, and the adapter receives
		// that null.
		String source = null;
		if (getIntent() != null)
		{
			LogHelper.d(TAG, "has Intent");
			if (getIntent().hasExtra(ACTIVITY_SOURCE))
			{
				LogHelper.d(TAG, "has widget extra");
				source = getIntent().getStringExtra(ACTIVITY_SOURCE);
			}
		}
		else
		{
			LogHelper.d(TAG, "No Intent");
		}

		setTheme(android.R.style.Theme_Light);
		// The adapter gets the _handler made above, plus the row layout id.
		setListAdapter(new TeamListAdapter(this, _handler, R.layout.teamlistitem));
		((TeamListAdapter) getListAdapter()).setData(_teams, _teamIds, _clubIds, _teamCodes, _teamShortnames, source);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		LogHelper.d(TAG, "onSomething: onNewIntent");
		// setIntent comes first so the getIntent() calls below return the new intent.
		setIntent(intent);
		String source = null;

		// A new intent without the extra resets the source to null rather than keeping the old
		// one.
		if (getIntent().hasExtra(ACTIVITY_SOURCE))
		{
			LogHelper.d(TAG, "has widget extra");
			source = getIntent().getStringExtra(ACTIVITY_SOURCE);
		}

		((TeamListAdapter) getListAdapter()).refreshData(source);
	}
}
