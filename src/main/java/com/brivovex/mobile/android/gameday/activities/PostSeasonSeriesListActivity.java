/*
 * Fetches the postseason series list, keeps only the entries marked enabled and shows them in a
 * list whose rows open either a news search or a video search for one series.
 * getPostSeasonTeamList cancels any earlier request, shows the spinner and starts a fetch.
 * dataOnResponse filters the reply on the fetch's callback, then posts successRunnable or
 * failureRunnable to a Handler made in onCreate, and those runnables update the views. The adapter
 * holds no rows of its own: it reads and writes the activity's _data field. A visible spinner
 * doubles as the "load still running" flag that onResume checks, and _source, re-read from the
 * current intent on each load, decides where a row tap goes.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.app.SearchManager;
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
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostSeasonSeriesListActivity extends Activity
{
	public static final String	TAG						= "PostSeasonSeriesListActivity";
	public static final String	INTENT_SOURCE			= "source";
	public static final String	INTENT_SOURCE_NEWS		= "news";
	public static final String	INTENT_SOURCE_VIDEO		= "video";
	Activity					_activity;
	Handler						_handler;
	/**
	 * Rows the adapter shows; replaced only on the handler thread by successRunnable.
	 */
	JSONArray					_data;
	/**
	 * Built by the response callback and only then handed to _data on the handler thread, so the
	 * adapter never sees a half-filled array.
	 */
	JSONArray					_tmpData;
	PostSeasonTeamListAdapter	_adapter;
	ListView					_postSeasonteamList;
	/**
	 * The fetch in flight; cancelled before a new fetch starts, on pause and on destroy.
	 */
	Future						_lastRequest;
	Context						_ctx					= this;
	ProgressBar					_progressBar;
	TextView					_status;
	/**
	 * The "source" extra as of the last load. If it equals INTENT_SOURCE_NEWS, taps go to the news
	 * results; any other value, including null, sends them to video search.
	 */
	String						_source;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "inside onCreate");
		setContentView(R.layout.postseasonserieslist);
		_handler = new Handler();
		_activity = this;
		_postSeasonteamList = (ListView) findViewById(R.id.postseasonlistview);
		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		_adapter = new PostSeasonTeamListAdapter(this);
		_postSeasonteamList.setAdapter(_adapter);
		_status = (TextView) findViewById(R.id.text_status);
		// The refresh button is hidden after a success and shown after a failure, so it acts as a
		// retry.
		ImageView refreshButton = (ImageView) findViewById(R.id.reloadbutton);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				showLoadingInCurrentThread();
				getPostSeasonTeamList();
			}
		});
		getPostSeasonTeamList();

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// onResume restarts a load that this cancel cut off.
		if (_lastRequest != null)
		{
			_lastRequest.cancel(true);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reload only when the previous fetch was cancelled before a result arrived: both result
		// runnables hide the spinner, so a spinner that is still visible means no reply was
		// handled.
		if (_lastRequest != null && _lastRequest.isCancelled() && _progressBar.getVisibility() == View.VISIBLE)
		{
			getPostSeasonTeamList();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancel and drop the pending fetch when the activity goes away.
		if (_lastRequest != null)
		{
			_lastRequest.cancel(true);
		}
		_lastRequest = null;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent comes first because getPostSeasonTeamList reads the source extra from
		// getIntent(); without it a new intent would still use the old source.
		setIntent(intent);
		getPostSeasonTeamList();
	}

	/**
	 * Runs on the fetch's callback, and both paths touch views only through _handler.
	 */
	private OnResponse	dataOnResponse	= new OnResponse()
										{

											@Override
											public void failure(Exception exception, Map params)
											{
												Log.d(TAG, "failure!");
												_handler.post(failureRunnable);

											}

											@Override
											public void success(Object data, Map params)
											{
												Log.d(TAG, "success!");
												// Starts from an empty array so no entries carry
												// over from an earlier response. A null reply yields
												// an empty result and the "No Data available."
												// message.
												_tmpData = new JSONArray();
												if (data != null)
												{
													JSONArray postseason = ((EZJSONObject) data)
															.pathArray("newsIndexes.newsIndex");

													for (int i = 0; i < postseason.length(); i++)
													{
														try
														{
															JSONObject seriesObj = postseason.getJSONObject(i);
															// Keeps an entry only if the __text__ of its enabled
															// object equals "true" ignoring case, so "TRUE"
															// passes while "false" or "" do not. An entry with
															// no enabled object throws, is logged and skipped,
															// and the loop goes on with the rest.
															boolean isEnabled = seriesObj.getJSONObject("enabled")
																	.optString("__text__")
																	.equalsIgnoreCase("true");

															if (isEnabled)
																_tmpData.put(seriesObj);
														}
														catch (JSONException e)
														{
															LogHelper.e(TAG, "Error while checking enabled", e);
														}
													}
												}
												_handler.post(successRunnable);
											}

										};

	/**
	 * Swaps in the new rows and resets the views after a good reply. An empty filtered result
	 * still counts as a success but shows the empty message.
	 */
	private Runnable	successRunnable	= new Runnable()
										{
											@Override
											public void run()
											{
												Log.d(TAG, "successRunnable");
												findViewById(R.id.reloadbutton).setVisibility(View.GONE);
												_status.setVisibility(View.INVISIBLE);
												_postSeasonteamList.setVisibility(View.VISIBLE);
												hideLoadingInCurrentThread();
												_data = _tmpData;
												_adapter.setData(_data);
												if (_adapter.getCount() == 0)
												{
													_status.setVisibility(View.VISIBLE);
													_status.setText("No Data available.");

												}

											}
										};

	/**
	 * Hides the list and shows the error text and the refresh button; _data is left unchanged.
	 */
	private Runnable	failureRunnable	= new Runnable()
										{
											@Override
											public void run()
											{
												hideLoadingInCurrentThread();
												_status.setText("Unable to load data.");
												findViewById(R.id.reloadbutton).setVisibility(View.VISIBLE);
												_status.setVisibility(View.VISIBLE);
												_activity.findViewById(R.id.postseasonlistview).setVisibility(
														View.INVISIBLE);
											}
										};

	public void getPostSeasonTeamList()
	{
		_tmpData = new JSONArray();
		_source = this.getIntent().getStringExtra(INTENT_SOURCE);
		// Cancels any fetch still running before _lastRequest is replaced, so only one is tracked.
		if (_lastRequest != null)
		{
			_lastRequest.cancel(true);
		}
		Map params = new HashMap();

		showLoadingInCurrentThread();

		LogHelper.d(TAG, "Going to call the url for postseason team list");
		// Passes an empty params map and keeps the returned Future so pause, destroy and the next
		// load can cancel it.
		_lastRequest = DataFetcher.fetchData(DataSourceManager.PostSeasonTeamLookupQuery, params, dataOnResponse, false,
				true, DataFetcher.CACHE_CLEAR_DATA_TEN_MINUTE);

	}

	private class PostSeasonTeamListAdapter extends BaseAdapter
	{

		private LayoutInflater	mInflater;

		Runnable				_notifyDataChanged	= new Runnable()
													{
														public void run()
														{
															notifyDataSetChanged();
														}
													};

		public PostSeasonTeamListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public void setData(JSONArray data)
		{
			// Writes the activity's _data field, since the adapter has none of its own. The change
			// notice is posted through _handler rather than called directly.
			_data = data;
			_handler.post(_notifyDataChanged);
		}

		public int getCount()
		{
			// Zero until a load has succeeded.
			return (_data == null) ? 0 : _data.length();
		}

		public Object getItem(int position)
		{
			return (EZJSONObject) _data.optJSONObject(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.postseasonserieslistitem, null);
				holder = new ViewHolder();
				holder.series = (TextView) convertView.findViewById(R.id.series);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			LogHelper.d(TAG, "Position is " + position);

			// Only the first row shows the postseason title, as a header. The else branch is
			// needed because a recycled view may come from row 0 with the title still visible.
			if (position == 0)
				convertView.findViewById(R.id.postseason_title).setVisibility(View.VISIBLE);
			else
				convertView.findViewById(R.id.postseason_title).setVisibility(View.GONE);

			// Clears the holder before parsing so a recycled row whose parse fails doesn't keep
			// the previous series' name, url or search tag.
			holder.series.setText("");
			holder.name = null;
			holder.url = null;
			holder.encodedVideoSearchTag = null;
			try
			{
				// Each field is the __text__ of a child object. If name, url or videoSearchTag is
				// missing, optJSONObject gives null and the call on it throws. The catch stops
				// filling at that field and leaves the remaining fields null.
				holder.series.setText(_data.getJSONObject(position).optJSONObject("name").optString("__text__"));
				holder.name = _data.getJSONObject(position).optJSONObject("name").optString("__text__");
				holder.url = _data.getJSONObject(position).optJSONObject("url").optString("__text__");
				holder.encodedVideoSearchTag = _data.getJSONObject(position).optJSONObject("videoSearchTag")
						.optString("__text__");
			}
			catch (Exception e)
			{
				LogHelper.e(TAG, "Error while parsing for series ", e);
			}

			convertView.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{

					// Reads the holder from the clicked view's tag, so the tap uses whatever the
					// latest getView call stored for that view.
					ViewHolder dataHolder = (ViewHolder) v.getTag();

					//news or highlights?
					if (INTENT_SOURCE_NEWS.equals(_source))
					{
						Intent i = new Intent(_activity, NewsResultsActivity.class);
						i.setAction(Intent.ACTION_SEARCH);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("url", dataHolder.url);
						i.putExtra("title", dataHolder.name);
						i.putExtra("TYPE", "SERIES");
						_activity.startActivity(i);
					}
					else
					{
						Intent i = new Intent(_activity, VideoSearchableActivity.class);
						i.setAction(Intent.ACTION_SEARCH);
						// Video search receives the displayed series name as an extra and the raw
						// video search tag as the search query.
						i.putExtra(VideoSearchableActivity.EXTRA_SERIES_NAME, dataHolder.series.getText());
						i.putExtra(SearchManager.QUERY, dataHolder.encodedVideoSearchTag);
						i.putExtra(VideoSearchableActivity.TYPE, VideoSearchableActivity.TYPE_POSTSEASON_VIDEOS);
						_activity.startActivity(i);
					}
				}
			});
			return convertView;
		}

		private class ViewHolder
		{
			TextView	series;
			String		url;
			String		name;
			String		encodedVideoSearchTag;
		}
	}

	private void showLoadingInCurrentThread()
	{
		_progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadingInCurrentThread()
	{
		_progressBar.setVisibility(View.INVISIBLE);
	}

}
