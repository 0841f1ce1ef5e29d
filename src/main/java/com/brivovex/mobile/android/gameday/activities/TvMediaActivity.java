/*
 * Runs the steps between choosing a live game video and starting playback: an optional feed
 * picker, a Wi-Fi rule check, an identity lookup by device id or by stored user credentials, a
 * location fix, and a media request whose response leads to playback, the blackout screen, the
 * login screen or an error card. processRequest reads the intent and submits
 * _processRequestRunnable to a background scheduler. That runnable runs the steps in a fixed
 * order, and each failing step sets _errorCode before throwing so processError can choose the
 * follow-up. The worker hands every view change to _handler, with _statusText carrying the text.
 * Picker and login screens return through onActivityResult, which calls processRequest again, and
 * onPause and onResume cancel and resubmit pending work.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.EZJSONObject;
import com.brivovex.mobile.android.gameday.data.MediaFrameworkAudioUrlReqRes;
import com.brivovex.mobile.android.gameday.data.MediaFrameworkStatus;
import com.brivovex.mobile.android.gameday.data.MediaRequest;
import com.brivovex.mobile.android.gameday.data.MockMediaRequest;
import com.brivovex.mobile.android.gameday.data.UserCredentials;
import com.brivovex.mobile.android.gameday.data.UserIdentity;
import com.brivovex.mobile.android.gameday.gameday.GameFlags;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LocationUtil;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.StreamingConfiguration;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;
import com.brivovex.mobile.android.gameday.util.UrlHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * One request runs per pass through processRequest, and most of its inputs and results live in the
 * instance fields below rather than in parameters.
 */
public class TvMediaActivity extends Activity {

	public static final String TAG = "TvMediaActivity";
	/**
	 * Extra keys for the picker result that onActivityResult copies into this activity's intent;
	 * getSelectedVideoFeedNode reads the same keys back through equal literal strings.
	 */
	public static final String FEED_STATION_INTENT = "station";
	public static final String FEED_CALENDAR_EVENT_ID_INTENT = "calendarEventId";
	public static final String FEED_CONTENT_ID_INTENT = "contentId";
	public static final String INTENT_FEED = "feed";
	/**
	 * Boolean extras: the first marks that the picker has already returned, so processRequest does
	 * not open it again; the second selects the multi-feed video lookup and the device-id identity
	 * path.
	 */
	public static final String MULTI_FEED_RESULT_INTENT = "multifeedresult";
	public static final String MULTI_FEED_SELECTED_INTENT = "multifeedselected";
	public static final String CHECKING_BLACKOUT_DISPLAY = "All live games are subject to blackout and other restrictions. We are verifying your current location to determine if any blackout restrictions apply.";
	public static final String FETCHING_URL_DISPLAY = "Looking up stream information. This should only take a moment.";
	public static final String AUTHORIZING_DISPLAY = "Please wait while we confirm account information.";
	public static final String AUTHENTICATION_DISPLAY = "Please wait while we confirm account information.";
	public static final String INTENT_EXTRA_HOME_FEED = "HOME";
	public static final String INTENT_EXTRA_AWAY_FEED = "AWAY";
	public static final String INTENT_EXTRA_NATIONAL_FEED = "NATIONAL";
	/**
	 * Request codes for the UI components we start
	 */
	public static final int ACTIVITY_MULTI_FEED_REQUEST_CODE = 0;
	/**
	 * onActivityResult switches on these codes to tell a picker result from a login result.
	 */
	public static final int ACTIVITY_LOGIN_REQUEST_CODE = 1;

	/**
	 * Error messages
	 *
	 */
	public enum TvMediaErrorCode {
		/**
		 * Each constant pairs a number with the text for the error card. processError switches on
		 * the constant, and constants without their own case show their text through the default
		 * branch.
		 */
		LOCATION_FETCH_ERROR(0, "At Bat is having trouble verifying your current location. Make sure your cellular or wi-fi service is on and that you are allowing location checks in At Bat.\n\nTap Help button below for more information on Blackout restrictions."),
		NO_GAME_SELECTED(1, "Select a game to view"), GAME_BLACKEDOUT(2,
		"Game is blacked out"), NOT_LOGGED_IN(3,
				"This video is included in your 2010 MLB.TV subscription.\nPlease log in to your MLB.com account to watch."), INVALID_CREDENTIALS(4, "Invalid Email/Password."), NO_FEED_SELECTED_ERROR(5,
		"Please select a feed to watch."), MEDIA_UNAVAILABLE(6,
		"MLB.TV is currently unavailable for this game."), NO_LIVE_VIDEO_NODE(7,
		"MLB.TV is currently unavailable for this game."), MF_ERROR_RESPONSE(8,
		"Error while processing. Please try after some time"), MF_AUTH_ERROR(9,
		"Watch with MLB.TV\n\nThis game is available to MLB.TV and MLB.TV Premium subscribers.  Tap 'Get MLB.TV' for details."), FULFILMENT_ERROR(10,
		"We're Sorry. The device is unable to connect to our server.\n\nPlease check your connection and try again in a few moments."), UNKNOWN_ERROR(11,
		"We're Sorry. We are currently unable to process your request. Please try after some time."), MOCK_LOCATION_FETCH_ERROR(12,
		"Invalid mock location values, Please set Latitide space Longitude"), IDENTITY_SERVICE_CONNECTION_ERROR(13,
				"We're Sorry. The device is unable to connect to our server.\n\nPlease check your connection and try again in a few moments."), MEDIA_SERVICE_CONNECTION_ERROR(
						14,
						"We're sorry. The broadcasters' required blackout checks cannot be performed at this time.\n\nPlease try again in a few moments."), MF_SIGN_ON_RESTRICTION_ERROR(
								15,
								"Our records indicate that multiple users are currently attempting to watch live video with this account.\n\nIf you are not attempting to watch MLB.TV on another device please contact Customer Service at (555) 010-0100 or email customerservice@support.example (International Customers please call (555) 010-0199).\n\nTap Help to learn more."), LOCATION_SERVICE_DISABLED(16, "At Bat is having trouble verifying your current location. Make sure your that you are allowing location checks in At Bat.");

		private final int errorCode;

		private final String errorText;

		TvMediaErrorCode(int code, String errorText) {
			this.errorCode = code;
			this.errorText = errorText;
		}

		public String getErrorText() {
			return this.errorText;
		}

		public int getErrorCode() {
			return this.errorCode;
		}
	}

	/**
	 * Playback starts only when the response reports this media state and also carries a non-null
	 * URL.
	 */
	public static final String MEDIA_STATE_MEDIA_ON = "MEDIA_ON";

	/**
	 * Built again from the selected game on each run; processError reads the game id from it when
	 * it tracks a failure.
	 */
	private GameFlags _gameFlags;

	private EZJSONObject _selectedGame;

	private EZJSONObject _selectedVideo;

	ProgressBar _progressBar;

	TextView _statusTextView;

	TextView _errorTextView;

	Handler _handler;

	private String _selectedFeed;

	/**
	 * Written by the worker thread and read by the UI runnables when the handler runs them, so it
	 * holds the text of the most recent update.
	 */
	private String _statusText;

	/**
	 * Read from the application in onCreate and passed both to the feed lookup and to the media
	 * request.
	 */
	private String _playbackScenario;

	/**
	 * Response from MF.
	 */
	private MediaFrameworkAudioUrlReqRes _requestResponse;

	/**
	 * Reset to UNKNOWN_ERROR at the start of each run; a step sets it just before throwing, so its
	 * value at the catch decides the branch in processError.
	 */
	private TvMediaErrorCode _errorCode;

	/**
	 * Handle returned by the scheduler; onPause cancels it and onResume checks isCancelled to
	 * decide whether to submit the work again.
	 */
	Future _request;

	Context _ctx;

	/**
	 * Identity point id and fingerprint used to build the media request, from either the device-id
	 * path or the credentials path.
	 */
	MediaRequest.Identity _identity;

	/**
	 * Private preferences that hold the "authenticated" flag written after a successful device
	 * fulfilment.
	 */
	SharedPreferences _mediaAuthSettings;

	/**
	 * not used
	 */
	EZJSONObject _mediaResponse;

	/**
	 * not used
	 */
	Dialog d;

	Button _helpButton;

	Button _buyMLBTVButton;

	Button _buyMLBTVCancelButton;

	UserCredentials _userCredentials;

	Address _address;

	boolean _multiFeedResult = false;

	boolean _multiFeedSelected = false;

	private ConnectivityManager _connectivity = null;

	public static final String MEDIA_STATE = "media_state";

	/**
	 * The retry loops start ctr at 0 and test ctr <= _retryCount, so a value of 1 allows two
	 * attempts: ctr 0 and ctr 1 pass the test, ctr 2 ends the loop.
	 */
	int _retryCount = 1;

	/**
	 * Handles the showing of faq html page in embedded webview
	 */
	Button.OnClickListener _helpButtonClickListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Opens the help page in EmbeddedWebViewActivity with horizontal scrolling and a close
			// button.
			Intent i = new Intent(_ctx, EmbeddedWebViewActivity.class);
			i.putExtra("title", "MLB Help");
			i.putExtra("url", "http://m.help.example/android/faq/?ref=android2010v2");
			i.putExtra("hscroll", true);
			i.putExtra("hasCloseButton", true);
			startActivity(i);
		}
	};

	/**
	 * Handles the showing of mlb.tv purchase url html page.
	 */
	Button.OnClickListener _buyMLBTVClickListener = new Button.OnClickListener() {
		public void onClick(View v) {

			// The plain purchase URL is the fallback; the account form is used only when the last
			// response carries an email address, which makeVideoRequest sets only when user
			// credentials were available.
			String purchaseUrl = UrlHelper.MLB_TV_PURCHASE_URL;

			if (_requestResponse != null
					&& _requestResponse.getEmailAddress() != null) {
				// The four values fill the placeholders of the with-email URL format in this
				// order: email address, fingerprint, identity point id, device id.
				String values[] = new String[4];
				values[0] = _requestResponse.getEmailAddress();
				values[1] = _requestResponse.getFingerprint();
				values[2] = _requestResponse.getIdentityPointId();
				values[3] = _requestResponse.getDeviceId();

				purchaseUrl = String
				.format(UrlHelper.MLB_TV_PURCHASE_URL_WITH_EMAIL,
						values);
			}

			// The url may carry account details, so it is not logged
			LogHelper.d(TAG, "purchaseUrl built");

			Tracker.trackBuyMLBTV();

			Intent i = new Intent(_ctx, EmbeddedWebViewActivity.class);
			i.putExtra("title", "MLB.TV Subscription");
			i.putExtra("url", purchaseUrl);
			i.putExtra("hscroll", true);
			i.putExtra("hasCloseButton", true);
			startActivity(i);
		}
	};

	/**
	 * Handles is cancel button click action.
	 */
	Button.OnClickListener _cancelButtonListener = new Button.OnClickListener() {
		public void onClick(View v) {
			// Reached from the cancel button on the buy card and closes the activity.
			finish();
		}
	};

	public static final String INTENT_EXTRA_FREE_GAME = "is_free_game";

	/**
	 * Resolves identity, location and stream details, then starts playback
	 * or reports the error.
	 */
	private Runnable _processRequestRunnable = new Runnable() {
		public void run() {
			// A fresh, empty request/response object at the start means processError never reads
			// ids left over from an earlier run, even when the failure comes before the media
			// request.
			_mediaResponse = null;
			_errorCode = TvMediaErrorCode.UNKNOWN_ERROR;
			_requestResponse = new MediaFrameworkAudioUrlReqRes();

			try {
				_selectedGame = getSelectedGame();

				if (_selectedGame == null) {
					_errorCode = TvMediaErrorCode.NO_GAME_SELECTED;
					throw new Exception("No game selected");
				}

				_gameFlags = new GameFlags(_selectedGame);

				// Throws with NO_LIVE_VIDEO_NODE when no feed matches, so a run only continues
				// with a found video node.
				_selectedVideo = getSelectedVideoFeedNode(_selectedFeed,
						_playbackScenario, _multiFeedSelected);

				String calEvtId = null;
				String contentId = null;
				if (_selectedVideo != null) {
					calEvtId = _selectedVideo.optString("calendar_event_id");
					contentId = _selectedVideo.optString("content_id");
				}
				// The view is tracked before any eligibility check, so failed attempts are tracked
				// too.
				Tracker.trackLiveVideoView(_gameFlags.getGameId(),
						_selectedFeed, calEvtId, contentId);

				try {
					// Any exception from the Wi-Fi checks, such as missing NetworkInfo, is logged
					// and ignored, so a failed check does not stop the run.
					String wifiConf = getWifiRequiredConfiguration();

					// When the configured Wi-Fi rule is not met, WifiAlertActivity takes over and
					// the run returns without reaching processError.
					if (isWifiCheckAndShowAlert(wifiConf)) {
						Intent i = new Intent(_ctx, WifiAlertActivity.class);
						i.putExtra("wifiStatus", wifiConf);
						_ctx.startActivity(i);
						finish();
						return;
					}
				} catch (Exception e) {
					LogHelper.e(TAG, "Error while check wifi requirement, Logging and proceeding:", e);
				}

				// Make the appropriate identity request
				if (_gameFlags.hasFreeGameVideo() || _multiFeedSelected) {
					// Free game video and multi-feed selections use a device-id identity, which
					// also passes through fulfillDevice; other games need stored user credentials,
					// and their absence sets NOT_LOGGED_IN, which leads to the login screen.
					LogHelper.d(TAG, "Getting Identity from device id");
					updateUIStatus(AUTHORIZING_DISPLAY);
					_identity = getIdentityFromDeviceId();
					updateUIStatus(AUTHORIZING_DISPLAY);
					fulfillDevice(_identity);
				} else {
					LogHelper.d(TAG, "Getting Identity from user credentials");
					updateUIStatus(AUTHENTICATION_DISPLAY);
					_userCredentials = getUserCredentials();
					_identity = getIdentity(_userCredentials);
				}

				updateUIStatus("Getting current location...");
				// When location services are off, a dialog is posted to the UI thread and the run
				// stops with LOCATION_SERVICE_DISABLED; tapping OK opens the system location
				// settings and finishes this activity.
				boolean isEnabled = LocationUtil.verifySettings(TvMediaActivity.this);
				if(!isEnabled){
					_handler.post(new Runnable()
					{
						public void run()
						{
							AlertDialog.Builder builder;
							builder = new AlertDialog.Builder(_ctx);
							builder.setTitle("Location Settings");
							builder.setMessage("Please enable a location service.");
							builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent i = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									TvMediaActivity.this.startActivity(i);
									TvMediaActivity.this.finish();
								}
							});
							AlertDialog dlg = builder
							.create();
							dlg.show();
						}
					});

					_errorCode = TvMediaErrorCode.LOCATION_SERVICE_DISABLED;
					throw new Exception("User has disabled location");
				}
				// The location must be known before makeVideoRequest, which copies its coordinates
				// and codes into the request.
				_address = getLocation();
				updateUIStatus(FETCHING_URL_DISPLAY);
				_requestResponse = makeVideoRequest(_selectedVideo, _identity,
						_address, _userCredentials);
				// The response replaces the request object. A session key in it is saved on the
				// application, and the next makeVideoRequest sends it back through getSessionKey.
				_requestResponse = fetchMediaDataFromMF(_requestResponse);
				if (_requestResponse.getSessionKey() != null) {
					((GamedayApplication)_ctx.getApplicationContext()).storeMLBTVMediaSessionKey(_requestResponse.getSessionKey());
				}

				// The checks run in a fixed order (status code, blackout, authorization, media
				// state), and the first one that fails decides the error.
				if (!isSuccessResponseFromMF(_requestResponse)) {
					_errorCode = TvMediaErrorCode.MF_ERROR_RESPONSE;
					throw new Exception("MF responnded with error status:"
							+ _requestResponse.getStatusCode());
				}

				updateUIStatus(CHECKING_BLACKOUT_DISPLAY);
				String blackoutStatus = _requestResponse.getBlackoutStatus();
				// A null blackout status, or any value other than "successStatus", counts as
				// blacked out and leads to BlackoutActivity.
				if (!"successStatus".equals(blackoutStatus)) {
					_errorCode = TvMediaErrorCode.GAME_BLACKEDOUT;
					throw new Exception(
							"This game is blacked out with status:"
							+ blackoutStatus);
				}

				updateUIStatus(AUTHENTICATION_DISPLAY);

				MediaFrameworkStatus.AuthStatus authStatus = _requestResponse
				.getAuthStatus();
				if (authStatus != MediaFrameworkStatus.AuthStatus.AUTHORIZED_STATUS) {
					_errorCode = TvMediaErrorCode.MF_AUTH_ERROR;
					throw new Exception("User not authorised");
				}

				// Both stream extras receive the same URL, and the selected video node is stored
				// on the application before LiveVideoActivity starts.
				if (_requestResponse.getUrl() == null
						|| !MEDIA_STATE_MEDIA_ON.equals(_requestResponse
								.getMediaState())) {
					_errorCode = TvMediaErrorCode.MEDIA_UNAVAILABLE;
					throw new Exception("Media is not available");
				} else {
					Intent i = new Intent(_ctx, LiveVideoActivity.class);
					LogHelper.d(TAG, "The url is :"
							+_requestResponse.getUrl());
					i.putExtra("hi_url", _requestResponse.getUrl());
					i.putExtra("low_url", _requestResponse.getUrl());
					i.putExtra("feed", _selectedFeed);
					((GamedayApplication) _ctx.getApplicationContext()).setSelectedVideoNode(_selectedVideo);
					startActivity(i);
					finish();
				}
			} catch (Exception e) {
				// Every failure ends here, including ones that set no code; processError then acts
				// on whatever _errorCode holds, which is UNKNOWN_ERROR unless a step changed it.
				LogHelper.e(TAG, "Error while fetching mlb tv details:", e);
				processError(_requestResponse);
			}
		}
	};

	/**
	 * Show mf auth status error on the mlbtv page.
	 */
	private Runnable _showMFAuthErrorRunnable = new Runnable() {
		public void run() {
			// Posted only from showMFAuthError, after the error card, so the buy and cancel
			// buttons appear under the authorization text.
			_buyMLBTVButton.setVisibility(View.VISIBLE);
			_buyMLBTVCancelButton.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Update the UI with the text message
	 */
	private Runnable _updateUIStatusRunnable = new Runnable() {
		public void run() {
			_statusTextView.setText(_statusText);
		}
	};

	/**
	 * Update the UI with the error message
	 */
	private Runnable _updateUIErrorRunnable = new Runnable() {
		public void run() {
			// Switches from the progress view to the error card: the spinner is hidden, the status
			// line removed and the help button shown.
			_errorTextView.setVisibility(View.VISIBLE);
			_errorTextView.setText(_statusText);
			_helpButton.setVisibility(View.VISIBLE);
			_progressBar.setVisibility(View.INVISIBLE);
			_statusTextView.setVisibility(View.GONE);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mlbtv);

		// The handler binds to the thread running onCreate, the main thread, so runnables that the
		// worker posts to it can touch views.
		_handler = new Handler();
		_ctx = this;

		_connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		_statusTextView = (TextView) findViewById(R.id.status);
		_errorTextView = (TextView) findViewById(R.id.error);
		_playbackScenario = ((GamedayApplication) this.getApplication()).getMLBTVPlaybackScenario();

		_buyMLBTVButton = (Button) findViewById(R.id.buymlbtvbutton);
		_buyMLBTVCancelButton = (Button) findViewById(R.id.buymlbtvcancelbutton);

		_buyMLBTVButton.setOnClickListener(_buyMLBTVClickListener);
		_buyMLBTVCancelButton.setOnClickListener(_cancelButtonListener);

		_helpButton = (Button) findViewById(R.id.helpbutton);
		_helpButton.setOnClickListener(_helpButtonClickListener);
		_mediaAuthSettings = getSharedPreferences(
				"audiomediaauthsettings", Context.MODE_PRIVATE);

		// The first request starts as soon as the views and listeners exist.
		processRequest();
	}

	/**
	 * Restarts processing when the activity receives a new Intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogHelper.d(TAG, "inside onNewIntent()");
		// setIntent makes getIntent return the new intent, so processRequest reads its extras
		// rather than the old ones.
		setIntent(intent);
		processRequest();
	}

	private void processRequest() {
		_multiFeedResult = getIntent().getBooleanExtra(MULTI_FEED_RESULT_INTENT, false);
		_multiFeedSelected = getIntent().getBooleanExtra(MULTI_FEED_SELECTED_INTENT,
				false);

		boolean postSeasonFlag = ((GamedayApplication)_ctx.getApplicationContext()).isPostseasonEnabled();
		// With postseason enabled and no picker result yet, the feed picker opens first. Example:
		// on the first call the flag is false and the picker opens; it returns OK with
		// multifeedresult true, onActivityResult merges the extras, and the second call reads the
		// feed and submits the work.
		if (postSeasonFlag && !_multiFeedResult) {
			Intent i = new Intent(this, TvMultifeedActivity.class);
			startActivityForResult(i, ACTIVITY_MULTI_FEED_REQUEST_CODE);
		} else {
			_selectedFeed = getIntent().getStringExtra(INTENT_FEED);
			// A missing feed shows the error card directly and starts no background work.
			if(_selectedFeed == null){
				LogHelper.d(TAG, "_selectedFeed is null, cannot proceed");
				_statusText = TvMediaErrorCode.NO_FEED_SELECTED_ERROR.getErrorText();
				updateUIErrorStatus();
			}
			else{
				updateUIStatus(AUTHORIZING_DISPLAY);
				LogHelper.d(TAG, "_selectedFeed :" + _selectedFeed);
				// Clears a previous error card so a repeated request starts from the progress
				// view.
				_errorTextView.setVisibility(View.INVISIBLE);
				_statusTextView.setText("");
				_progressBar.setVisibility(View.VISIBLE);

				// Runs the request off the main thread; the returned Future is kept for onPause
				// and onResume.
				_request = ThreadHelper.getScheduler().submit(_processRequestRunnable);
			}
		}
	}

	private void fulfillDevice(MediaRequest.Identity identity) throws Exception {
		int ctr = 0;
		boolean isException = false;
		// Runs only with a non-null identity while the "authenticated" flag is unset; after one
		// successful permission call the flag is saved and later runs skip this step.
		if (identity != null && !isAudioMediaAuthenticated()) {
			Map params = new HashMap();
			params.put("id", identity.getId());
			params.put("fingerPrint", identity.getFingerPrint());

			Exception exception = null;
			// With _retryCount 1 this allows up to two attempts: a failure records its exception
			// and continues, a success breaks. If the last attempt failed, FULFILMENT_ERROR is set
			// and that last exception is rethrown.
			while (ctr <= _retryCount) {
				ctr++;
				isException = false;
				exception = null;
				LogHelper.d(TAG, "Getting fulfillDevice call for count :" + ctr);
				try {
					MediaRequest.getInstance().permission(params);
				} catch (Exception e) {
					LogHelper.e(TAG, "Exception while calling fulfilment service for count:"+ ctr, e);
					exception = e;
					isException = true;
					continue;
				}
				break;
			}
			if (isException && exception != null) {
				_errorCode = TvMediaErrorCode.FULFILMENT_ERROR;
				LogHelper.e(TAG, "Retry unsuccessful for fulfilment service, going to throw exception with error code:"+_errorCode);
				throw exception;
			} else {
				try {
					// An error while saving the flag is swallowed, so the fulfilment still counts
					// as successful for this run.
					storeAuthenticated();
				} catch (Exception e) {
				}
			}
		}
	}

	private void storeAuthenticated() {

		SharedPreferences.Editor editor = _mediaAuthSettings.edit();
		editor.putBoolean("authenticated", true);
		// commit writes synchronously on the calling thread, which here is the worker.
		editor.commit();

	}

	public boolean isAudioMediaAuthenticated() {

		// False until storeAuthenticated has saved the flag at least once.
		return _mediaAuthSettings.getBoolean("authenticated", false);

	}

	private EZJSONObject getSelectedGame() throws Exception {
		return ((GamedayApplication) _ctx
				.getApplicationContext()).getSelectedGame();
	}

	private String getWifiRequiredConfiguration() {
		String wifiStatus = StreamingConfiguration.getWifiStatusSetting(_ctx);
		LogHelper.d(TAG, "wifistatus:" + wifiStatus);
		return wifiStatus;
	}

	private boolean isWifiEnabled() throws Exception {

		LogHelper.d(TAG, "inside wifi enabled check");

		// Throws when no Wi-Fi network info is reported; otherwise returns whether Wi-Fi is
		// available, which does not require a connection.
		NetworkInfo networkInfo = _connectivity
		.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo == null) {
			throw new Exception("unable to get wifi settings");
		}
		return (networkInfo != null && networkInfo.isAvailable());
	}

	private boolean isWifiConnected() throws Exception {
		LogHelper.d(TAG, "inside wifi connected check");
		// With no active network this throws; otherwise the result is true only when the active
		// network is Wi-Fi.
		NetworkInfo networkInfo = _connectivity.getActiveNetworkInfo();
		if (networkInfo == null) {
			throw new Exception("unable to get wifi settings");
		}
		return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private boolean isWifiCheckAndShowAlert(String wifiConf) throws Exception {

		LogHelper.d(TAG, "inside wifi check ");

		boolean showWifiAlert = false;
		// Only the values "enabled" and "connected" start a check; null, blank or any other value
		// never shows the alert.
		if (wifiConf != null && wifiConf.trim().length() != 0) {
			if ("enabled".equals(wifiConf)) {
				if (!isWifiEnabled()) {
					showWifiAlert = true;
				}
			} else if ("connected".equals(wifiConf)) {
				if (!isWifiConnected()) {
					showWifiAlert = true;
				}
			}
		}
		return showWifiAlert;
	}

	private UserCredentials getUserCredentials() throws Exception {
		UserCredentials userCredentials = ((GamedayApplication) _ctx
				.getApplicationContext()).getUserCredentials();

		// A null result means nobody has logged in, and the NOT_LOGGED_IN code sends processError
		// to the login screen.
		if (userCredentials == null) {
			_errorCode = TvMediaErrorCode.NOT_LOGGED_IN;
			throw new Exception("user not logged in");
		}

		return userCredentials;
	}

	private MediaRequest.Identity getIdentity(UserCredentials userCredentials)
	throws Exception {
		MediaRequest.Identity identity = null;
		int ctr = 0;
		boolean isException = false;
		// An unexpired cached credential identity is reused without a network call. Otherwise the
		// identity service is called with email and password, up to two attempts, and a non-null
		// result is cached on the application.
		UserIdentity userIdentity = ((GamedayApplication) getApplication())
											.getUserIdentity(false);
		if (userIdentity == null || userIdentity.isExpired()) {
			LogHelper.d(TAG, "Getting the email id identity by call the service");
			Exception exception = null;
			while(ctr <= _retryCount){
				ctr++;
				isException = false;
				exception = null;
				LogHelper.d(TAG, "Getting the email id identity by call the service for count :"+ctr);
				try {
					identity = MediaRequest.getInstance().getMediaIdentity(
							 userCredentials.getEmailAddress(), userCredentials
									.getPassword());
				}catch (Exception e) {
					LogHelper.e(TAG, "Exception while calling identity service for count:"+ctr, e);
					exception = e;
					isException = true;
					continue;
				}
				break;
			}
			if(isException && exception != null){
				_errorCode = TvMediaErrorCode.IDENTITY_SERVICE_CONNECTION_ERROR;
				LogHelper.e(TAG, "Retry unsuccessful for identity service, going to throw exception with error code:"+_errorCode);
				throw exception;
			}
			else{
				// A call that returns null without throwing caches nothing, and the check below
				// turns it into INVALID_CREDENTIALS.
				if(identity != null){
					LogHelper.d(TAG, "Storing the new identity in permanent storage");
					UserIdentity usrIdentity = new UserIdentity(identity.getId(),identity.getFingerPrint(), false);
					((GamedayApplication)getApplication()).setUserIdentity(usrIdentity);
				}
			}
		}
		else{
			LogHelper.d(TAG, "Getting the cached email id identity point");
			identity = MediaRequest.getInstance().new Identity(userIdentity.getIdentityPoint(), userIdentity.getFingerprint());
		}

		if (identity == null) {
			_errorCode = TvMediaErrorCode.INVALID_CREDENTIALS;
			throw new Exception("Invalid credentials");
		}

		return identity;
	}

	private MediaRequest.Identity getIdentityFromDeviceId() throws Exception {
		MediaRequest.Identity identity = null;
		int ctr = 0;
		// Unlike getIdentity, this loop retries on a null result rather than on exceptions: an
		// exception from the call leaves the method at once with _errorCode unchanged, while two
		// null results set IDENTITY_SERVICE_CONNECTION_ERROR.
		UserIdentity userIdentity = ((GamedayApplication) getApplication())
										.getUserIdentity(true);
		if (userIdentity == null || userIdentity.isExpired()) {
			LogHelper.d(TAG, "Getting the device id identity by call the service");
			while (identity == null && ctr <= _retryCount) {
				ctr++;
				LogHelper.d(TAG, "Getting media identity count :"+ctr);
				identity = MediaRequest.getInstance().getMediaIdentity(
						Tracker.getParamsHolder().getAndroidDeviceId());
			}
			if (identity == null) {
				_errorCode = TvMediaErrorCode.IDENTITY_SERVICE_CONNECTION_ERROR;
				throw new Exception("Error while trying to get identity from device id");
			}else{
				LogHelper.d(TAG, "Storing the new identity in permanent storage");
				UserIdentity usrIdentity = new UserIdentity(identity.getId(),identity.getFingerPrint(), true);
				((GamedayApplication)getApplication()).setUserIdentity(usrIdentity);
			}
		}else{
			LogHelper.d(TAG, "Getting the cached device id identity point");
			identity = MediaRequest.getInstance().new Identity(userIdentity.getIdentityPoint(), userIdentity.getFingerprint());
		}
		return identity;
	}

	private Address getLocation() throws Exception {
		String mockValue = ((GamedayApplication) getApplication())
				.getMLBTVMockValue();

		Address address;
		try {
			// Mock value 0 uses the device location, and any other number builds an address from
			// the latitude and longitude string stored on the application. A value that is not a
			// number throws NumberFormatException here, and the catch turns it, like any other
			// failure, into LOCATION_FETCH_ERROR.
			switch (Integer.parseInt(mockValue)) {
			case 0:
				LogHelper.d(TAG, "Getting actual address");
				address = LocationUtil.getCurrentLocation(_ctx);
				break;
			default:
				updateUIStatus("Getting Mock Location...");
				String latLong = ((GamedayApplication) getApplication())
						.getMLBTVMockLocationValue();
				updateUIStatus("Getting Mock Location with Lat Lon values as "
						+ latLong);
				LogHelper.d(TAG, "Getting Mock Address with latlon set as "
						+ latLong);
				address = MockMediaRequest.getMockAddress(latLong, _ctx);
				LogHelper.d(TAG, "Latitude:" + address.getLatitude());
				LogHelper.d(TAG, "Longitude:" + address.getLongitude());
				LogHelper.d(TAG, "CountryCode:" + address.getCountryCode());
				LogHelper.d(TAG, "PostalCode:" + address.getPostalCode());
				break;

			}
		} catch (Exception e) {
			_errorCode = TvMediaErrorCode.LOCATION_FETCH_ERROR;
			throw e;
		}
		return address;
	}

	private MediaFrameworkAudioUrlReqRes fetchMediaDataFromMF(
			MediaFrameworkAudioUrlReqRes reqRes) throws Exception {
		MediaFrameworkAudioUrlReqRes resp = null;
		String mockValue = ((GamedayApplication) this.getApplication())
		.getMLBTVMockValue();
		// Values 0 and 6, and any number not listed, call the real service with retries; 1 to 5
		// return canned responses from MockMediaRequest for the cases named below. The same value
		// was already parsed in getLocation earlier in the run.
		switch (Integer.parseInt(mockValue)) {
		case 0:
			// Normal
			resp = fetchMediaDataWithRetry(reqRes);
			break;
		case 1:
			// Blackout test
			resp = MockMediaRequest.fetchMLBTVUrlForBlackout(reqRes);
			break;
		case 2:
			// Not Authorized
			resp = MockMediaRequest.fetchMLBTVUrlForNotAuthorized(reqRes);
			break;
		case 3:
			// Invalid User
			resp = MockMediaRequest.fetchMLBTVUrlForInvalidUserCred(reqRes);
			break;
		case 4:
			// UnknownError
			resp = MockMediaRequest.fetchMLBTVUrlForUnKnownError(reqRes);
			break;
		case 5:
			// Valid Url
			resp = MockMediaRequest.fetchMLBTVValidUrl(reqRes);
			break;
		case 6:
			resp = fetchMediaDataWithRetry(reqRes);
			break;
		default:
			resp = fetchMediaDataWithRetry(reqRes);
			break;
		}

		return resp;
	}

	private MediaFrameworkAudioUrlReqRes fetchMediaDataWithRetry(
			MediaFrameworkAudioUrlReqRes reqRes) throws Exception {
		int ctr = 0;
		boolean isException = false;
		Exception exception = null;
		// Each attempt passes the latest reqRes, and a successful call replaces it with the
		// returned object. After two failed attempts MEDIA_SERVICE_CONNECTION_ERROR is set and the
		// last exception rethrown.
		while(ctr <= _retryCount){
			ctr++;
			isException = false;
			exception = null;
			LogHelper.d(TAG, "Calling media service with count :"+ctr);
			try {
				reqRes = MediaRequest.getInstance().fetchMLBTVUrl(reqRes);
			}catch(Exception e){
				LogHelper.e(TAG, "Exception while calling media service for count:"+ctr, e);
				exception = e;
				isException = true;
				continue;
			}
			break;
		}
		if(isException && exception!= null){
			_errorCode = TvMediaErrorCode.MEDIA_SERVICE_CONNECTION_ERROR;
			LogHelper.e(TAG, "Retry unsuccessful for media service, going to throw exception with error code:"+_errorCode);
			throw exception;
		}
		return reqRes;
	}

	private MediaFrameworkAudioUrlReqRes makeVideoRequest(
			EZJSONObject selectedVideo, MediaRequest.Identity identity,
			Address address, UserCredentials userCredentials) {
		MediaFrameworkAudioUrlReqRes request = new MediaFrameworkAudioUrlReqRes();
		// Credentials are null on the device-id path unless an earlier run set them, so a free or
		// multi-feed request usually carries no email address.
		if(userCredentials != null){
			request.setEmailAddress(userCredentials.getEmailAddress());
		}
		request.setEventId(selectedVideo.optString("calendar_event_id"));
		request.setContentId(selectedVideo.optString("content_id"));
		request.setPlaybackScenario(_playbackScenario);
		// Zero latitude or longitude and null postal or country codes are left unset; for example,
		// an address at latitude 0.0 sends only its longitude and codes.
		if(address != null){
			if(address.getLatitude() != 0.0)
				request.setLatitude(address.getLatitude());
			if(address.getLongitude() != 0.0)
				request.setLongitude(address.getLongitude());
			if (address.getPostalCode() != null)
				request.setPostalCode(address.getPostalCode());
			if (address.getCountryCode() != null)
				request.setCountryCode(address.getCountryCode());
		}
		request
		.setDeviceId(Tracker.getParamsHolder()
				.getAndroidDeviceId());
		// Sends the session key saved from an earlier response, if any.
		request.setSessionKey(getSessionKey());
		request.setPlatform(this.getString(R.string.mlbTVPlatform));
		request.setSubject("LIVE_EVENT_COVERAGE");
		// Both identity methods return a non-null identity or throw, so identity is set here.
		request.setIdentityPointId(identity.getId());
		request.setFingerprint(identity.getFingerPrint());

		return request;
	}

	private String getSessionKey() {
		return ((GamedayApplication) _ctx
				.getApplicationContext()).getMLBTVMediaSessionKey();
	}

	private EZJSONObject getSelectedVideoFeedNode(String perspective,
			String playbackScenario, boolean multifeedVideo) throws Exception {
		EZJSONObject videoNode = null;
		LogHelper.d(TAG, "The perspective that is loaded is :" + perspective);
		LogHelper.d(TAG, "is multi feed video selected :" + multifeedVideo);
		// The multi-feed lookup reads the ids and station that onActivityResult copied into the
		// intent; the single-feed lookup uses only the perspective and the playback scenario.
		if (multifeedVideo) {
			String contentId = getIntent().getStringExtra("contentId");
			String calEvtId = getIntent().getStringExtra("calendarEventId");
			String station = getIntent().getStringExtra("station");
			String prespective = getIntent().getStringExtra("feed");
			videoNode = _gameFlags
			.getMultiVideoBasedOnContentIdAndCalEvtId(contentId,
					calEvtId, station,
					prespective, playbackScenario);

		} else {
			videoNode = _gameFlags.getVideoBasedOnPrespective(perspective, _playbackScenario);
		}
		if (videoNode == null) {
			_errorCode = TvMediaErrorCode.NO_LIVE_VIDEO_NODE;
			throw new Exception("No live video node found");
		}

		return videoNode;
	}

	private void processError(MediaFrameworkAudioUrlReqRes requestResponse) {
		// Runs on the worker thread. Each branch either tracks the failure and posts an error
		// card, or moves to another screen (blackout, login or buy card).
		switch (_errorCode) {
		case LOCATION_FETCH_ERROR:
			Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
					_selectedFeed, "mediaServiceNoLocationLiveStreamVideo",
					_requestResponse.getContentId(),
					_requestResponse.getEventId());
			_statusText = _errorCode.getErrorText();
			updateUIErrorStatus();
			break;
		case GAME_BLACKEDOUT:
			// Go into the blackout flow
			LogHelper.d(TAG, "blackout flow");
			Tracker
			.trackLiveVideoViewException(_gameFlags.getGameId(),
					_selectedFeed,
					"BLACKOUT:"
					+ _requestResponse
					.getBlackoutStatus(),
					_requestResponse.getContentId(),
					_requestResponse.getEventId());
			processBlackout(requestResponse);
			break;
		// The login screen opens with no failure tracked, and a successful login restarts the
		// request through onActivityResult.
		case NOT_LOGGED_IN:
			// go into the login flow
			processLogin();
			break;
		case INVALID_CREDENTIALS:
			Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
					_selectedFeed, "invalidUserCrednetialsLiveStreamVideo",
					requestResponse.getContentId(), requestResponse
					.getEventId());
			processLogin();
			break;
		case MF_ERROR_RESPONSE:
			// The numeric status code from the response decides between the sign-on restriction
			// text, the login screen and the generic error.
			processMFErrorResponse(requestResponse.getStatusCode(), requestResponse);
			break;
		case MF_AUTH_ERROR:
			Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
					_selectedFeed,
					"mediaServiceUnauthorizedLiveStreamVideo",
					requestResponse.getContentId(), requestResponse
					.getEventId());
			processMFAuthErrorResponse(requestResponse);
			break;
		case IDENTITY_SERVICE_CONNECTION_ERROR:
			Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
					_selectedFeed,
					"couldNotReachIdentityPointServiceLiveStreamVideo",
					null, null);
			_statusText = _errorCode.getErrorText();
			updateUIErrorStatus();
			break;
		case MEDIA_SERVICE_CONNECTION_ERROR:
			Tracker
			.trackLiveVideoViewException(_gameFlags.getGameId(),
					_selectedFeed,
					"failedMediaServiceCheckLiveStreamVideo",
					_requestResponse.getContentId(),
					_requestResponse.getEventId());
			_statusText = _errorCode.getErrorText();
			updateUIErrorStatus();
			break;
		// Codes without their own case, such as NO_GAME_SELECTED or LOCATION_SERVICE_DISABLED,
		// show their own text on the error card.
		case UNKNOWN_ERROR:
		default:
			_statusText = _errorCode.getErrorText();
			updateUIErrorStatus();
			break;
		}
	}

	/**
	 * Gives the details of mf auth status code error scenario and shows the
	 * error card in ui.
	 */
	private void processMFAuthErrorResponse(MediaFrameworkAudioUrlReqRes requestResponse) {
		// Only NOT_AUTHORIZED_STATUS shows the buy card; any other status that is not AUTHORIZED
		// shows the generic error text.
		if(requestResponse.getAuthStatus() == MediaFrameworkStatus.AuthStatus.NOT_AUTHORIZED_STATUS){
			LogHelper.d(TAG, "User is not authorized..proceed to authflow");
			showMFAuthError();
		}
		else{
			LogHelper.d(TAG, "Unknown Auth Error status from MF :"+requestResponse.getAuthStatus());
			_statusText = TvMediaErrorCode.UNKNOWN_ERROR.getErrorText();
			updateUIErrorStatus();
		}
	}

	private void showMFAuthError() {
		_statusText = TvMediaErrorCode.MF_AUTH_ERROR.getErrorText();
		updateUIErrorStatus();
		// Both runnables go to the same handler, so the error card is shown before the buy and
		// cancel buttons appear.
		_handler.post(_showMFAuthErrorRunnable);
	}

	/**
	 * Gives the details of mf status error scenario and shows the error card
	 * in ui.
	 */
	private void processMFErrorResponse(String statusCode, MediaFrameworkAudioUrlReqRes requestResponse) {
		try {
			// A null status code shows the generic error, and a code that is not a number throws
			// in parseInt and reaches the same text through the catch.
			if (statusCode == null) {
				_statusText = TvMediaErrorCode.UNKNOWN_ERROR.getErrorText();
				updateUIErrorStatus();
			} else {
				int intStatusCode = Integer.parseInt(statusCode);
				switch (intStatusCode) {
				// SIGN_ON_RESTRICTION shows the sign-on restriction text, INVALID_USER_CREDENTIALS
				// sends the user to login, and any other code shows the generic error.
				case MediaFrameworkStatus.SIGN_ON_RESTRICTION:
					// Single sign on restriction Error.
					LogHelper.d(TAG, "MF responded with sign on error");
					Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
							_selectedFeed,
							"singleSignOnFailureLiveStreamVideo",
							requestResponse.getContentId(), requestResponse
							.getEventId(), statusCode);
					_statusText = TvMediaErrorCode.MF_SIGN_ON_RESTRICTION_ERROR
					.getErrorText();
					updateUIErrorStatus();
					break;
				case MediaFrameworkStatus.INVALID_USER_CREDENTIALS:
					// Invalid credentials
					LogHelper.d(TAG, "MF responded with invalid credentials error");
					Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
							_selectedFeed,
							"invalidUserCrednetialsLiveStreamVideo",
							requestResponse.getContentId(), requestResponse
							.getEventId(), statusCode);
					processLogin();
					break;
				default:
					// Not Difined error
					LogHelper.d(TAG, "MF responded with the status code "+intStatusCode);
					Tracker.trackLiveVideoViewException(_gameFlags.getGameId(),
							_selectedFeed,
							"failedMediaServiceCheckLiveStreamVideo",
							requestResponse.getContentId(), requestResponse
							.getEventId(), statusCode);

					_statusText = TvMediaErrorCode.UNKNOWN_ERROR
					.getErrorText();
					updateUIErrorStatus();
					break;
				}

			}
		} catch (Exception e) {
			_statusText = TvMediaErrorCode.UNKNOWN_ERROR.getErrorText();
			updateUIErrorStatus();
		}
	}

	private void updateUIStatus(String statusText) {
		_statusText = statusText;
		_handler.post(_updateUIStatusRunnable);
	}

	private void updateUIErrorStatus() {
		// Only posts the card; callers set _statusText first, because the runnable reads it when
		// it runs.
		_handler.post(_updateUIErrorRunnable);
	}

	private boolean isSuccessResponseFromMF(MediaFrameworkAudioUrlReqRes reqRes) {
		boolean isSuccess = false;

		try {
			String status = reqRes.getStatusCode();
			if (status == null) {
				isSuccess = false;
			} else {
				// A null or non-numeric status yields false, so the run fails with
				// MF_ERROR_RESPONSE; numeric codes are judged by MediaFrameworkStatus.isSuccess.
				int statusCode = Integer.parseInt(status);
				isSuccess = MediaFrameworkStatus.isSuccess(statusCode);
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		return isSuccess;
	}

	private void processLogin() {
		// proceed to login activity window.
		Tracker.trackMLBTVLogin();
		Intent i = new Intent(this, BamnetLoginActivity.class);
		// The result arrives in onActivityResult under ACTIVITY_LOGIN_REQUEST_CODE.
		startActivityForResult(i, ACTIVITY_LOGIN_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogHelper.d(TAG, "inside onActivityResult:" + resultCode
				+ ":requestCode:" + requestCode);

		switch (requestCode) {
		case (ACTIVITY_MULTI_FEED_REQUEST_CODE): {
			// Backing out of the picker finishes this activity as well.
			if (resultCode == Activity.RESULT_CANCELED) {
				LogHelper.d(TAG, "inside result cancelled");
				finish();
			} else {
				// Picker results are written into this activity's own intent, so processRequest
				// and getSelectedVideoFeedNode read them as if they had come with it. String
				// extras are copied only when present, so an absent one keeps its earlier value.
				getIntent().putExtra(MULTI_FEED_RESULT_INTENT,
						data.getBooleanExtra(MULTI_FEED_RESULT_INTENT, false));
				getIntent().putExtra(MULTI_FEED_SELECTED_INTENT,
						data.getBooleanExtra(MULTI_FEED_SELECTED_INTENT, false));
				if (data.getStringExtra(FEED_STATION_INTENT) != null) {
					getIntent().putExtra(FEED_STATION_INTENT,
							data.getStringExtra(FEED_STATION_INTENT));
				}
				if (data.getStringExtra(FEED_CALENDAR_EVENT_ID_INTENT) != null) {
					getIntent().putExtra(FEED_CALENDAR_EVENT_ID_INTENT,
							data.getStringExtra(FEED_CALENDAR_EVENT_ID_INTENT));
				}

				if (data.getStringExtra(FEED_CONTENT_ID_INTENT) != null) {
					getIntent().putExtra(FEED_CONTENT_ID_INTENT,
							data.getStringExtra(FEED_CONTENT_ID_INTENT));
				}
				if (data.getStringExtra(INTENT_FEED) != null) {
					getIntent().putExtra(INTENT_FEED,
							data.getStringExtra(INTENT_FEED));
				}

				processRequest();
			}

			break;
		}
		case (ACTIVITY_LOGIN_REQUEST_CODE): {

			if (resultCode == Activity.RESULT_CANCELED) {
				LogHelper.d(TAG, "inside result cancelled");
				finish();
			} else {
				// A successful login restarts the whole flow from processRequest, picker check
				// included.
				processRequest();
			}

			break;
		}
		}
	}

	/**
	 * Proceed to the blackout screen.
	 */
	private void processBlackout(MediaFrameworkAudioUrlReqRes requestResponse) {
		Intent i = new Intent(this, BlackoutActivity.class);
		// Country and zip are passed only together, and only when both are present in the
		// response.
		if (requestResponse != null
				&& requestResponse.getCountryCode() != null
				&& requestResponse.getPostalCode() != null) {
			i.putExtra("country",
					requestResponse.getCountryCode());
			i.putExtra("zip", requestResponse
					.getPostalCode());
		}
		// The blackout status is passed on as the keyword for the blackout screen.
		String reason = requestResponse.getBlackoutStatus();
		if (reason != null) {
			i.putExtra("keyword", reason);
		}

		startActivity(i);
		// Finishing here leaves BlackoutActivity in place of this screen.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A request cancelled by onPause is submitted again.
		if (_request != null && _request.isCancelled()) {
			_request = ThreadHelper.getScheduler().submit(_processRequestRunnable);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogHelper.d(TAG, "inside onPause()");
		if (_request != null) {
			// cancel(true) interrupts the worker if the request is running; onResume resubmits it.
			_request.cancel(true);
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_request != null)
            _request.cancel(true);

        // Clears the request handle and cached state so nothing is kept after the activity is
        // destroyed.
        _request = null;
        _mediaResponse = null;
        _errorCode = null;
        _connectivity = null;
    }

	@Override
	public boolean onSearchRequested() {
		// Returning false means the search key does nothing on this screen.
		return false;
	}

}
