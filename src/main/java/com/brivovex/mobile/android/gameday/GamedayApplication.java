/*
 * Holds process-wide state for the gameday app. It keeps a static reference to itself, set in
 * onCreate, and static slots that screens and the widget use to pass game, article, announcement
 * and video objects to one another. It also wraps SharedPreferences for session keys, stored login
 * credentials and identities, and settings. Every preference handle is assigned in onCreate, so
 * each preference accessor needs onCreate to have run first. Most handles point at the same
 * default preferences file; the audio session key has its own file, and the offseason flag lives
 * in "trackPreferences". Season checks read the cached server extras through DataFetcher.peek and
 * never fetch them.
 */
package com.brivovex.mobile.android.gameday;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivovex.mobile.android.gameday.data.AudioState;
import com.brivovex.mobile.android.gameday.data.DataFetcher;
import com.brivovex.mobile.android.gameday.data.DataSourceManager;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.UserCredentials;
import com.brivovex.mobile.android.gameday.data.UserIdentity;
import com.brivovex.mobile.android.gameday.service.UpdateWidget;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.StreamingConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GamedayApplication extends Application {
	/**
	 * Assigned in onCreate and null before that, so getInstance and supportsMLBtv only work once
	 * the Application has been created.
	 */
	private static GamedayApplication instance;

	private static final String TAG = "GamedayApplication";

	/**
	 * Build.VERSION.SDK is the API level as a string, for example "8", which parses to 8.0f, so a
	 * test such as > 6.0f means API level 7 or higher.
	 */
	private static final Float ANDROID_SDK_VERSION = Float.parseFloat(Build.VERSION.SDK);

	private static final String ANDROID_DEVICE_MODEL = Build.MODEL;

	private Thread _thread;
	/**
	 * Backed by its own "audiosessionkey" file, while the handles below all come from
	 * getDefaultSharedPreferences, so their keys share one namespace and must not collide.
	 */
	static SharedPreferences _audioMediaSessionKey;
	static SharedPreferences _audioLowMemSelectedPref;
	static SharedPreferences _playbackSelectedPref;
	static SharedPreferences _userCredentialsPref;
	static SharedPreferences _userIdentityPref;
	static SharedPreferences _mlbTVMediaSessionKey;
	static SharedPreferences _mlbTVMockPref;

	/**
	 * Replaced with a fresh AudioState in onCreate; setAudioState can swap it for another instance
	 * at any time.
	 */
	static AudioState _audioState = null;

	/**
	 * Static hand-off slots that one screen sets and another reads; they are not persisted, so
	 * they hold null again after the process restarts.
	 */
	static EZJSONObject selectedGame;
	static EZJSONObject gameFromWidget;
	static EZJSONObject articleFromWidget;
	static JSONObject announcementInfo;
	static EZJSONObject selectedVideoNode;

	public static GamedayApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "***************CREATED**************");
        instance = this;

        _audioMediaSessionKey = getSharedPreferences ( "audiosessionkey", MODE_PRIVATE);
        _audioLowMemSelectedPref =  PreferenceManager.getDefaultSharedPreferences ( this );

        _playbackSelectedPref  =  PreferenceManager.getDefaultSharedPreferences ( this );
        
		_audioState = new AudioState ();

        _userCredentialsPref = PreferenceManager.getDefaultSharedPreferences (this );
        _userIdentityPref = PreferenceManager.getDefaultSharedPreferences (this );
        _mlbTVMediaSessionKey = PreferenceManager.getDefaultSharedPreferences (this);
        _mlbTVMockPref = PreferenceManager.getDefaultSharedPreferences (this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		Log.d(TAG, "onSomething: ***************TERMINATED************");

	}

	public String getString() {
		return "yomamma";
	}
	public EZJSONObject getSelectedGame() { return selectedGame; }
	public void setSelectedGame(EZJSONObject selectedGame) {
		GamedayApplication.selectedGame = selectedGame;
	}


	public static float getSdkVersion() {
		return ANDROID_SDK_VERSION;
	}

	public String getDeviceModel() {
		return ANDROID_DEVICE_MODEL;
	}

	public static boolean supportsMLBtv() {
		LogHelper.d(TAG, "sdk version: " + getSdkVersion());
		// On API level 6 or lower this returns false without asking StreamingConfiguration;
		// instance must already be set, or the call dereferences null.
		return getSdkVersion() > 6.0f ? StreamingConfiguration.isDeviceSupported(instance.getApplicationContext()) : false;
	}

	public EZJSONObject getGameFromWidget() {
		LogHelper.d(TAG, "getGamefromWidget: " + gameFromWidget);
		return gameFromWidget;
	}

	public void setGameFromWidget(EZJSONObject gameInfo) {
		LogHelper.d(TAG, "setGamefromWidget: " + gameInfo);
		gameFromWidget = gameInfo;
	}

	public EZJSONObject getArticleFromWidget() {
		LogHelper.d(TAG, "getArticlefromWidget: " + articleFromWidget);
		return articleFromWidget;
	}

	public void setArticleFromWidget(EZJSONObject articleInfo) {
		LogHelper.d(TAG, "setArticlefromWidget: " + articleInfo);
		articleFromWidget = articleInfo;
	}

	public JSONObject getAnnouncement() {
		LogHelper.d(TAG, "getArticlefromWidget: " + articleFromWidget);
		return announcementInfo;
	}

	public void setAnnouncement(JSONObject annInfo) {
		LogHelper.d(TAG, "setArticlefromWidget: " + annInfo);
		announcementInfo = annInfo;
	}

	public String getAudioPlaybackScenario() {
		// API level 4 and up gets the audioPlayback scenario; for example API 3 gives 3.0, which
		// fails >= 4.0 and selects audioPlayback3GP.
		return getSdkVersion() >= 4.0
		? getString (R.string.audioPlayback)
		: getString(R.string.audioPlayback3GP);
	}

	public  String getMLBTVPlaybackScenario() {
		return getString(R.string.mlbTVPlayback);
	}
	
	public void storeAudioMediaSessionKey (final String key) {
		SharedPreferences.Editor editor =
			_audioMediaSessionKey.edit();
		editor.putString ( "audiosessionkey", key);
		// commit writes synchronously and blocks the calling thread until the value is saved.
		editor.commit();
	}

	public String getAudioMediaSessionKey ( ) {
		// Returns null when no key has been stored yet.
		return _audioMediaSessionKey.getString ( "audiosessionkey", null );
	}

	public void storeMLBTVMediaSessionKey (final String key) {
		SharedPreferences.Editor editor =
			_mlbTVMediaSessionKey.edit();
		editor.putString ( "mlbTVsessionkey", key);
		editor.commit();
	}

	public String getMLBTVMediaSessionKey ( ) {
		return _mlbTVMediaSessionKey.getString ( "mlbTVsessionkey", null );
	}

	public String getAudioLowMemorySetting ( ) {
		// The preference key is the audioLowMemSelectedPref string resource; "0" is returned when
		// the setting has never been written.
		return   _audioLowMemSelectedPref.getString ( getString(R.string.audioLowMemSelectedPref), "0" );
	}

	public AudioState getAudioState ( ) {
		return _audioState;
	}

	public static void setAudioState ( AudioState st ) {
		_audioState = st;
	}
	
	

	public void setUserCredentials(UserCredentials userCredentials) {
		SharedPreferences.Editor editor =
			_userCredentialsPref.edit();

		// Stores the whole credential as the single string from getAppendedEncryptedCredentials;
		// getUserCredentials rebuilds the object from that same string.
		editor.putString("email_address_password_key", userCredentials.getAppendedEncryptedCredentials());
		editor.commit();
	}


	public UserCredentials getUserCredentials ( ) {
		UserCredentials creds = null;
		// When the key is absent, the constructor receives the "" default; any exception it throws
		// is swallowed and null is returned, so callers must handle null.
		try {
			creds = new UserCredentials ( _userCredentialsPref.getString(
					"email_address_password_key", "" ));
		} catch (Exception e) {
		}
		return creds;
	}
	
	public void clearUserCredentials ( ) {
		SharedPreferences.Editor editor =
			_userCredentialsPref.edit();

		editor.remove("email_address_password_key");	
		editor.commit();
	}

	public void clearUserIdentity (boolean dId) {
		SharedPreferences.Editor editor =
			_userIdentityPref.edit();

		// Device-id and e-mail identities live under separate keys, and the flag picks which one
		// is removed while the other stays.
		if (dId)
			editor.remove("user_identity_device_id_key");
		else
			editor.remove("user_identity_email_key");
		editor.commit();	
	}
	
	
	public void setUserIdentity(UserIdentity uId) {
		SharedPreferences.Editor editor =
			_userIdentityPref.edit();
		String idString = uId.getAppendedString();
		// The key is chosen by isDeviceIdIdentity, so storing an e-mail identity never overwrites
		// a stored device-id identity, and the reverse also holds.
		if (uId.isDeviceIdIdentity())
			editor.putString("user_identity_device_id_key", idString);
		else
			editor.putString("user_identity_email_key", idString);

		editor.commit();

	}

	public UserIdentity getUserIdentity(boolean dId) {
		// returns the stored device-id identity or e-mail identity
		// NOTE the return value may be null
		UserIdentity uId = null;
		try {


			if (dId)
				uId = new UserIdentity ( _userIdentityPref.getString(
						"user_identity_device_id_key", "" ));
			else
				uId= new UserIdentity ( _userIdentityPref.getString(
						"user_identity_email_key", "" ));


		} catch (Exception e) {
		}
		return uId;
	}


	/**
	 * Removes the credentials and both identity keys in three separate commits, each written
	 * independently.
	 */
	public void clearUserCredentialsData ( ) {
		clearUserCredentials();
		clearUserIdentity(false);
		clearUserIdentity(true);
	
	}
	
	public void setUserCredentialsDataByEmail(UserCredentials userCredentials, String identityPoint, String fingerprnt) {
		// stores the login credentials to local storage
		// call this method after login has been accomplished
		// here the identity point and fingerprint is got by calling the MediaRequest.getMediaIdentity method
		setUserCredentials(userCredentials);
		// The new identity goes through setUserIdentity, which files it under whichever key its
		// isDeviceIdIdentity selects.
		UserIdentity usrIdentity = new UserIdentity(identityPoint, fingerprnt, false);
		setUserIdentity ( usrIdentity);
	}
	
	
	public String getMLBTVMockValue ( ) {
		// Both mock settings are read from the default preferences under resource-named keys, with
		// "0" and "" returned when unset.
		return _mlbTVMockPref.getString(getString(R.string.mlbTVMockPrefSelectedVal), "0");
		
	}
		
	public String getMLBTVMockLocationValue ( ) {
		return _mlbTVMockPref.getString(getString(R.string.mlbTVMockLocationPrefKey), "");
	}
	

	public void resumeWidget() {
		LogHelper.d(TAG, "send intent for resume");

		// Both widget methods send an explicit intent to the UpdateWidget service, and only the
		// action string differs, so the service tells resume from pause by its action.
		Intent resumeWidgetIntent = new Intent("com.brivovex.mobile.android.gameday.widget.UPDATE_RESUME");
		resumeWidgetIntent.setClass(this, UpdateWidget.class);
		this.startService(resumeWidgetIntent);
	}
	public void pauseWidget() {
		LogHelper.d(TAG, "send intent for pause");

		Intent pauseWidgetIntent = new Intent("com.brivovex.mobile.android.gameday.widget.UPDATE_PAUSE");
		pauseWidgetIntent.setClass(this, UpdateWidget.class);
		this.startService(pauseWidgetIntent);
	}

	public EZJSONObject getSelectedVideoNode() {
		return selectedVideoNode;
	}

	public void setSelectedVideoNode(EZJSONObject selectedVideoNode) {
		GamedayApplication.selectedVideoNode = selectedVideoNode;
	}

	public boolean isPostseasonEnabled() {
		// The params map carries the context for DataFetcher.peek, which only looks in the cache
		// for DataSourceManager.Extras; nothing cached means false.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", this);
		try {
			final DataFetcher.CacheElement cacheElement = (DataFetcher.CacheElement) DataFetcher.peek(DataSourceManager.Extras, params);
			if (cacheElement != null) {
				final EZJSONObject extras = (EZJSONObject) cacheElement.data;
				LogHelper.d(TAG,"extras..." + extras.toString());
				// The flag's text sits under "__text__" at path "extras.postseasonFlag", and only
				// the exact string "true" counts; any exception in the lookup is logged and yields
				// false.
				String  postseasonFlag = extras.pathObject("extras.postseasonFlag").optString("__text__");
				if ("true".equals(postseasonFlag)){
					return true;
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getting server extras from cache",e);
		}

		return false;
	}
	public boolean isOffseasonEnabled() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("context", this);
		try {
			// Once "true" is saved here, the offseason is sticky: later calls return true without
			// consulting the server extras.
			SharedPreferences prefs = getSharedPreferences("trackPreferences", MODE_PRIVATE);
			String offseasonflag =  prefs.getString("offseason", null);
			if ("true".equals(offseasonflag)) {
				return true;
			}
			final DataFetcher.CacheElement cacheElement = (DataFetcher.CacheElement) DataFetcher
					.peek(DataSourceManager.Extras, params);
			if (cacheElement != null) {
				final EZJSONObject extras = (EZJSONObject) cacheElement.data;
				LogHelper.d(TAG, "extras..." + extras.toString());
				offseasonflag = extras.pathObject("extras.offseasonFlag").optString(
						"__text__");
				LogHelper.d(TAG, "offsesasonFlag string: " + offseasonflag);
				if ("true".equals(offseasonflag)) {
					// Persisted so that later calls take the early return above.
					savePreference("offseason", "true", false);
					return true;
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getting server extras from cache", e);
		}
		// fall back to a fixed end-of-season date
		Date today = new Date();
		// Reached when neither the stored flag nor the cached extras say offseason; after the
		// fixed end date the flag is also persisted.
		Date endofseason = new Date("11/06/2010");
		if (today.after(endofseason)) {
			savePreference("offseason", "true", false);
			return true;
		}
		return false;
		
	}

	/**
	 * With addvalue true, the new value is placed in front of the old one: an old value "ab" with
	 * value "x" stores "xab".
	 */
	public void savePreference (String key, String value, boolean addvalue) {
		SharedPreferences prefs = getSharedPreferences("trackPreferences", MODE_PRIVATE);
		if (addvalue) {
			String oldvalue =  prefs.getString(key, "");
			value += oldvalue;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	
		
	}
}
