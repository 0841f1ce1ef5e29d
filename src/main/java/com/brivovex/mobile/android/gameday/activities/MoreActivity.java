/*
 * Builds the More menu as a list of JSON entries, each with a type and a title, and acts on the
 * entry tapped. onCreate prefers extras found in cached server data, wrapped with a Preferences
 * entry first and a Quit entry last in _serverExtrasClone. When none are cached, it builds the
 * static _offlineExtras list of Preferences, Terms and Conditions and Quit. MoreListAdapter shows
 * whichever list is in use and tags each row with its JSON object, which MoreOnClickListener reads
 * to open the terms dialog, a web view or the preference screen, or to quit through MainActivity
 * after clearing the cache directory.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.controllers.TermsAndConditionsController;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.widget.MLBWidget;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends ListActivity {

	private JSONArray _serverExtras;
	private JSONArray _serverExtrasClone;
	private static JSONArray _offlineExtras;

	private String TAG = "MoreActivity";

	Context _ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// For example, three cached extras give a five-row menu: Preferences, the three extras in
		// order, then Quit. A null result selects the offline list instead.
		_serverExtras = initServerExtras();
		if (_serverExtras == null) {
			_serverExtrasClone = null;
			initOfflineExtras();
		} else {
			Log.d(TAG,"Going to add the quit json object in oncreate");
			JSONObject quitJSONObject = new JSONObject();
			JSONObject prefJSONObject = new JSONObject();
			try {
				prefJSONObject.put("type", "pref");
				prefJSONObject.put("title", "Preferences");
				quitJSONObject.put("type", "quit");
				quitJSONObject.put("title", "Quit");
				_serverExtrasClone = new JSONArray();
				_serverExtrasClone.put(prefJSONObject);
				for (int jsonIndex =0; jsonIndex < _serverExtras.length(); jsonIndex++){
					_serverExtrasClone.put(_serverExtras.getJSONObject(jsonIndex));
				}
				_serverExtrasClone.put(quitJSONObject);
			} catch (JSONException e) {
				Log.e(TAG,"error while add the quit json object in oncreate");
			}
		}

		setListAdapter(new MoreListAdapter());
		getListView().setOnItemClickListener(new MoreOnClickListener());

		Tracker.trackShowExtras();
	}

	/**
	 * Looks up the Extras source through DataFetcher.peek, with this activity as the context
	 * parameter, and reads the array at path "extras.extra". Returns null when there is no cache
	 * element or when any exception is thrown, which makes onCreate use the offline list.
	 */
	private JSONArray initServerExtras() {

		JSONArray serverExtras = null;

		Map<String, Object> fetchParams = new HashMap<String, Object>();
		fetchParams.put("context", this);

		try {
			DataFetcher.CacheElement cache = (DataFetcher.CacheElement) DataFetcher.peek(DataSourceManager.Extras, fetchParams);
			if (cache != null) {
				EZJSONObject m = (EZJSONObject) cache.data;
				serverExtras = m.pathArray("extras.extra");
			}
		} catch (Exception e) {
			Log.e(TAG, "error getting server extras from cache", e);
		}

		return serverExtras;
	}

	/**
	 * Rebuilds the static list on each call, so every instance that takes the offline path
	 * replaces the list shared by all instances.
	 */
	private void initOfflineExtras() {

		_offlineExtras = new JSONArray();

		JSONObject termsJSONObject = new JSONObject();
		JSONObject quitJSONObject = new JSONObject();
		JSONObject prefJSONObject = new JSONObject();

		try {
			prefJSONObject.put("type", "pref");
			prefJSONObject.put("title", "Preferences");

			_offlineExtras.put(prefJSONObject);

			termsJSONObject.put("type", "terms");
			termsJSONObject.put("title", "Terms and Conditions");

			_offlineExtras.put(termsJSONObject);
			Log.d(TAG, "Going to add the quit json object in initOfflineExtras");
			quitJSONObject.put("type", "quit");
			quitJSONObject.put("title", "Quit");
			_offlineExtras.put(quitJSONObject);
		} catch (JSONException e) {
			// this should never fail, but, you know...
			Log.e(TAG, "this should never throw", e);
		}

	}

	/**
	 * Serves _serverExtrasClone when it is set and _offlineExtras otherwise; getCount and getView
	 * make the same choice, so row counts and contents match. getItem and getItemId just return
	 * the position.
	 */
	private class MoreListAdapter extends BaseAdapter {

		public int getCount() {

			return (_serverExtrasClone != null) ? _serverExtrasClone.length() : _offlineExtras.length();
		}

		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * Inflates a new row on each call without reusing convertView. The JSON object is stored
		 * as the row tag because the click listener reads type, title and url from it rather than
		 * from the adapter.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			JSONArray arry = (_serverExtrasClone != null) ? _serverExtrasClone : _offlineExtras;
			JSONObject o = arry.optJSONObject(position);
			View v = LayoutInflater.from(MoreActivity.this).inflate(R.layout.moreitem, null);

			TextView title = (TextView) v.findViewById(R.id.more_item_title);
			title.setText(o.optString("title"));
			v.setTag(o);

			return v;
		}

	}

	/**
	 * Any exception during deletion is swallowed, so a partial clear goes unreported.
	 */
	public static void clearCache(Context ctx) {
		try {
			File cacheDir = ctx.getCacheDir();
			if (cacheDir != null && cacheDir.isDirectory()) {
				deleteDir(cacheDir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth first: each child file or directory is removed before its parent, and it stops
	 * and returns false at the first failed delete. It finally deletes dir itself, so clearCache
	 * removes the cache directory too.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	private class MoreOnClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int p, final long id) {

			JSONObject o = (JSONObject) v.getTag();
			String type = o.optString("type");

			if (type.equals("terms")) {
				TermsAndConditionsController tac = new TermsAndConditionsController();
				tac.onCreate(MoreActivity.this, null);
				tac.showDialog();
			} else if (type.equals("webview")) {
				Intent startDisplayWebview = new Intent(MoreActivity.this, EmbeddedWebViewActivity.class);

				startDisplayWebview.putExtra("title", o.optString("title"));
				startDisplayWebview.putExtra("url", o.optString("url"));
				startDisplayWebview.putExtra("hasCloseButton", true);
				MoreActivity.this.startActivity(startDisplayWebview);
			} else if (type.equals("pref")) {
				MoreActivity.this.startActivity(new Intent(MoreActivity.this, MLBPreferenceActivity.class));

			} else if (type.equals("quit")) {
				Intent startGamedayIntent = new Intent(_ctx, MainActivity.class);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_ctx);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(_ctx, MLBWidget.class));
				
				if (appWidgetIds == null || appWidgetIds.length == 0){
					LogHelper.d(TAG,"null ids");
					startGamedayIntent.putExtra("com.brivovex.mobile.android.gameday.killapp", "hardkill");
				} else {
					LogHelper.d(TAG,"Length of IDS:" + appWidgetIds.length);
					startGamedayIntent.putExtra("com.brivovex.mobile.android.gameday.killapp", "softkill");
				}
				clearCache(_ctx);
				MoreActivity.this.startActivity(startGamedayIntent);
			}
		}

	}

}
