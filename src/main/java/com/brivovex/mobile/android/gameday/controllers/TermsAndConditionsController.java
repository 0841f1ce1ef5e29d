/*
 * Shows a terms-and-conditions dialog whose body is read from a raw HTML resource, and records
 * acceptance as a boolean in private SharedPreferences. onCreate builds the dialog and must run
 * before showDialog, isShowing or onDestroy, all of which use _alertDialog. The dialog gets an
 * Accept button or a Close button depending on the stored flag at that moment. If the dialog
 * closes while the flag is still false, the dismiss listener calls quitApp. onDestroy detaches
 * that listener before cancelling, so teardown does not trigger it.
 */
package com.brivovex.mobile.android.gameday.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.activities.MainActivity;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class TermsAndConditionsController implements Controller {
	static String TAG = "TermsAndConditionsController";
	
	Activity _activity;
	SharedPreferences _termsAndConditionsSettings;
	AlertDialog _alertDialog;
	AlertDialog.Builder _builder;

	@Override
	public void onCreate(Activity activity, Handler handler) {
		_activity = activity;
		_termsAndConditionsSettings = activity.getSharedPreferences("termsandconditions", Activity.MODE_PRIVATE);
		
		LogHelper.d(TAG, "onCreate: something");

		_builder = new AlertDialog.Builder(activity);
		_builder.setIcon(R.drawable.empty);
		_builder.setTitle("Terms And Conditions");
		// The button is chosen once, here. A dialog built before acceptance keeps its Accept
		// button until onCreate runs again.
		if (!isAccepted()){
			_builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					accept();
					Tracker.trackTermsAndConditionsAccepted();
				}
			});
		} else {
			_builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!isAccepted()){
						_activity.finish();
					}
				}
			});
		}
		_alertDialog = _builder.create();
		
		// Leaving the dialog by back or an outside touch cancels it, and a cancel is always followed
		// by a dismiss, so only the dismiss listener restarts MainActivity with the "hardkill" extra.
		// Dismiss also fires after the Accept click. The click listener runs first and commit()
		// writes synchronously, so the flag is already true here and the app stays open.
		_alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!isAccepted()){
					quitApp();
				}				
			}
			
		});
	}

	/**
	 * Within this class it is called from the dismiss listener. It starts MainActivity from the
	 * stored activity with the kill extra set to "hardkill".
	 */
	public void quitApp() {
		Intent i = new Intent(_activity, MainActivity.class);
		i.putExtra("com.brivovex.mobile.android.gameday.killapp", "hardkill");
		_activity.startActivity(i);
	}
	
	public boolean isShowing() {
		return _alertDialog.isShowing();
	}

	/**
	 * Reads the resource on every call. Any exception from the read, the parse or show() is
	 * logged, which leaves the dialog hidden and the view untracked.
	 */
	public void showDialog(){
		Map params = new HashMap();
		params.put("resourceid", R.raw.termsandconditions);
		params.put("context", _activity);
		
		LogHelper.d(TAG, "showDialog: something");
		
		try {
			// forceRefresh is false and ignoreExpired is true, so an existing cache entry for this
			// resource would be used as is. This overload passes CACHE_DONT_CACHE, so putInCache
			// stores nothing.
			String text = (String)DataFetcher.fetchDataNow(DataSourceManager.RawResource, params, false, true);
			// Html.fromHtml turns the resource's markup into styled text before it is set as the
			// message.
			_alertDialog.setMessage(Html.fromHtml(text));
			_alertDialog.show();
			Tracker.trackTermsAndConditions();
		} catch (Exception e) {
			Log.e("TermsAndConditionsController", "could not show", e);
			e.printStackTrace();
		}
	}
	
	public boolean isAccepted() {
		// The default is false, so a fresh install, or cleared app data, counts as not accepted.
		return _termsAndConditionsSettings.getBoolean("accepted", false);
	}
	
	
	private void accept(){
		SharedPreferences.Editor editor = _termsAndConditionsSettings.edit();
		editor.putBoolean("accepted", true);
		editor.commit();
	}	

	public void onDestroy() {
		LogHelper.d(TAG, "onDestroy: something");
		// The listener must be removed first, because cancel() dismisses the dialog and would
		// otherwise run quitApp. Afterwards _alertDialog is null, so no other method may be called
		// until onCreate runs again.
		_alertDialog.setOnDismissListener(null);
		_alertDialog.cancel();
		_alertDialog = null;
		_builder = null;
	}
}
