/*
 * Looks up playback settings for a device in a media capability JSON descriptor. getConfiguration
 * fetches the descriptor synchronously and walks mediacap.devices to the entry named for the
 * device. It then walks that entry's versions to one matching the OS version or named "default",
 * and copies player, wifistatus and bitrates for the network and media type into a Cfg. The four
 * public helpers each run that lookup for the current model and OS release with "anynetwork" and
 * "video", and return one field.
 */
package com.brivovex.mobile.android.gameday.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamingConfiguration {

	public static final String WIFI_CONF_CONNECTED = "connected";
	public static final String WIFI_CONF_ENABLED = "enabled";
	public static final String WIFI_CONF_DONT_CARE = "dontcare";
	public static final String TAG = "StreamingConfiguration";

	/**
	 * Result holder: its fields stay null and bitrates stays empty when nothing matches.
	 */
	public static class Cfg {
		public String osVersion;
		public String wifiStatus;
		public String playerType;
		public ArrayList<String> bitrates = new ArrayList<String>();

	}

	public static Cfg getConfiguration(Context aContext, String aDevice, String aOsVersion, String aNetworkType, String aMediaType) {
		Cfg rc = new Cfg();
		HashMap params = new HashMap();
		params.put("context", aContext);
		
		try {
			// The cache lifetime passed is thirty times the one-minute cache constant.
			JSONObject json = (JSONObject)DataFetcher.fetchDataNow(DataSourceManager.MediaCapLocal, params, false, false, DataFetcher.CACHE_CLEAR_DATA_ONE_MINUTE * 30);
			Log.d(TAG,"media capability descriptor loaded");
			JSONObject mc = json.optJSONObject("mediacap");
			JSONArray col = mc.optJSONArray("devices");
			int len = col.length();
			for (int i = 0; i < len; i++) {
				JSONObject dev = col.getJSONObject(i);
				String name = dev.optString("name");
				if (aDevice.equals(name)) {
					JSONArray verarr = dev.optJSONArray("versions");
					len = verarr.length();
					for (int j = 0; j < len; j++) {
						JSONObject ver = verarr.getJSONObject(j);
						String verName = ver.optString("name");
						// Versions are checked in array order, so a "default" entry listed before
						// the exact OS version is the one chosen.
						if (aOsVersion.equals(verName) || "default".equals(verName)) {
							rc.osVersion = verName;
							// A missing key makes an opt call return null and the next dereference
							// throw. The catch below then returns whatever was filled, for example
							// player and wifistatus without bitrates when only the bitrates array
							// is absent.
							JSONObject nwarr = ver.optJSONObject(aNetworkType);
							JSONObject mdarr = nwarr.optJSONObject(aMediaType);
							rc.playerType = mdarr.optString("player");
							rc.wifiStatus = mdarr.optString("wifistatus");
							JSONArray rates = mdarr.optJSONArray("bitrates");
							len = rates.length();
							for (int k = 0; k < len; k++) {
								String rate = rates.getString(k);
								rc.bitrates.add(rate);
							}
						
							break;
						}
					}
					// Stops at the first device with a matching name. This break also matters
					// because the inner loops overwrote len.
					break;
				}
			}
			
		}
		catch (Exception ex) {
			LogHelper.d(TAG,ex.getClass().getName() + ex.getMessage());
		}

		return rc;
	}
	
	public static boolean isDeviceSupported(Context aContext) {
		String testDevice = Build.MODEL;
		String testOS = Build.VERSION.RELEASE;
		String testNetworkType = "anynetwork";
		String testMediaType = "video";
		Cfg cfg = getConfiguration(aContext, testDevice, testOS, testNetworkType, testMediaType);
		int l = cfg.bitrates.size();
		// Supported means at least one bitrate was found for this model and OS release.
		boolean supported = (l > 0); 
		LogHelper.d(TAG,"mlbtv support is " + supported);
		return supported;
	}

	public static String getPluginType(Context aContext) {
		String testDevice = Build.MODEL;
		String testOS = Build.VERSION.RELEASE;
		String testNetworkType = "anynetwork";
		String testMediaType = "video";
		Cfg cfg = getConfiguration(aContext, testDevice, testOS, testNetworkType, testMediaType);
		String mp = cfg.playerType;
		LogHelper.d(TAG,"media plugin used is " + mp);
		return mp;
	}

	public static String getWifiStatusSetting(Context aContext) {
		String testDevice = Build.MODEL;
		String testOS = Build.VERSION.RELEASE;
		String testNetworkType = "anynetwork";
		String testMediaType = "video";
		Cfg cfg = getConfiguration(aContext, testDevice, testOS, testNetworkType, testMediaType);
		String mp = cfg.wifiStatus;
		LogHelper.d(TAG,"wifi status is" + mp);
		return mp;
	}

	public static ArrayList<String> getBitRates(Context aContext) {
		String testDevice = Build.MODEL;
		String testOS = Build.VERSION.RELEASE;
		String testNetworkType = "anynetwork";
		String testMediaType = "video";
		Cfg cfg = getConfiguration(aContext, testDevice, testOS, testNetworkType, testMediaType);
		ArrayList<String> rates = cfg.bitrates;
		if (rates != null) {
			LogHelper.d(TAG,"bitrates used are " + rates.toString());
		}

		return rates;
	}



}
