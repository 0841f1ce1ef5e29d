/*
 * Shows the app's settings screen. It loads one of two preference layouts and fills each list
 * preference's labels and stored values from paired string-array resources. Each summary line is
 * kept showing the label for the current value: the summary setters map a stored value to its
 * label through the lookup methods, and the change listeners rerun them before returning true so
 * the new value is saved. When the credentials preference changes, validateLogin shows a dialog
 * and hands processLoginRunnable to a background scheduler. That runnable records _errorCode or
 * stores the identity, then posts an error or success runnable through _handler back to the UI
 * thread, which updates the dialog and the summary.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.MediaRequest;
import com.brivovex.mobile.android.gameday.data.UserCredentials;
import com.brivovex.mobile.android.gameday.preference.UserCredentialsPreference;
import com.brivovex.mobile.android.gameday.tracking.Tracker;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

public class MLBPreferenceActivity extends PreferenceActivity {

	private static final String TAG = "MLBPreferenceActivity";

	private ListPreference _favTeamPref;
	private ListPreference _audioLowMemSelectedPref;
	private ListPreference _scoreboardRefreshSelectedPref;
	private ListPreference _widgetRefreshSelectedPref;
	private ListPreference _mediapluginSelectedPref;
	private ListPreference _mlbTVMockPref;

	private UserCredentialsPreference _userCredentialsPreference;

	/**
	 * Labels and stored values come as paired arrays: index i of each label array (_teams or an
	 * ...Options array) is the label for index i of the matching values or ids array, so both must
	 * come from resources of equal length and order.
	 */
	private String[] _teams;
	private String[] _teamIds;
	private String[] _audioLowMemOptions;
	private String[] _audioLowMemOptionsValues;
	private String[] _scoreboardRefreshOptions;
	private String[] _scoreboardRefreshOptionsValues;
	private String[] _widgetRefreshOptions;
	private String[] _widgetRefreshOptionsValues;
	private String[] _mediapluginOptions;
	private String[] _mediapluginValues;
	private String[] _mlbTVMockPrefOptions;
	private String[] _mlbTVMockPrefVal;

	/*
	 * Related to MLBTV events
	 */
	AlertDialog _dialog;
	/**
	 * Written by processLoginRunnable on the worker thread before it posts loginErrorUIRunnable,
	 * which reads it on the UI thread; it is reset to null at the start of each attempt.
	 */
	BamnetLoginActivity.IdentityError _errorCode;
	Handler _handler;
	/**
	 * Starts as an empty email and password so the summaries and the login runnable have an object
	 * before any stored value is parsed; parse failures also fall back to this empty pair.
	 */
	UserCredentials _userCredentials = new UserCredentials("", "");
	boolean _isMLBTVSupported = false;

	Runnable processLoginRunnable = new Runnable() {

		public void run() {

			_errorCode = null;
			String emailAddress = _userCredentials.getEmailAddress();
			String password = _userCredentials.getPassword();

			MediaRequest.Identity identity = null;

			if (emailAddress == null || password == null) {
				_errorCode = BamnetLoginActivity.IdentityError.EMAIL_PASSWORD_EMPTY;
				processErrorLogin();
				return;
			}
			if (password.trim().length() == 0 || emailAddress.trim().length() == 0) {
				_errorCode = BamnetLoginActivity.IdentityError.EMAIL_PASSWORD_EMPTY;
				processErrorLogin();
				return;
			} else {
				try {
					identity = MediaRequest.getInstance().getMediaIdentity(emailAddress, password);
					if (identity == null) {
						_errorCode = BamnetLoginActivity.IdentityError.INVALID_LOGIN;
						processErrorLogin();
						return;
					}
				} catch (Exception e) {
					LogHelper.e(TAG, "Error while getting identity:" + e);
					_errorCode = BamnetLoginActivity.IdentityError.EXCEPTION;
					processErrorLogin();
					return;
				}
				// Reached only when getMediaIdentity returned a non-null identity without
				// throwing.
				processSuccessLogin(identity);
			}

		}
	};

	/**
	 * Runs on the UI thread via _handler. It wipes the stored credentials through
	 * GamedayApplication, vibrates for 100 ms, and puts the error text in both the dialog, which
	 * stays open, and the credentials summary; a null _errorCode falls back to a generic message.
	 */
	Runnable loginErrorUIRunnable = new Runnable() {

		public void run() {
			((GamedayApplication) getApplication()).clearUserCredentialsData();
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
			if (_errorCode != null) {
				_dialog.setMessage(_errorCode.getErrorText());
				setUserCredentialsSummary(_errorCode.getErrorText());
			} else {
				setUserCredentialsSummary("Invalid username / password");
				_dialog.setMessage("Invalid username / password");
			}
		}

	};

	/**
	 * Shows the accepted email as the summary and hides the validation dialog; the error path
	 * leaves the dialog open so its message and OK button stay visible.
	 */
	Runnable loginSuccessUIRunnable = new Runnable() {

		public void run() {
			setUserCredentialsSummary(_userCredentials.getEmailAddress());
			_dialog.hide();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here on the UI thread, so runnables posted to it from the background login
		// thread run on the UI thread, where views may be touched.
		_handler = new Handler();

		// With _isMLBTVSupported set, the layout adds the credentials preference; its stored text
		// is parsed into _userCredentials (an unparsable value falls back to an empty pair) and a
		// change listener validates each new entry. Otherwise _userCredentialsPreference stays
		// null, so the credential summary and login methods must not run.
		if (_isMLBTVSupported) {
			addPreferencesFromResource(R.layout.prefs_mlbtv);
			_userCredentialsPreference = (UserCredentialsPreference) findPreference("email_address_password_key");
			try {
				_userCredentials = new UserCredentials(_userCredentialsPreference.getText());
			} catch (Exception e) {
				_userCredentials = new UserCredentials("", "");
			}
			setUserCredentialsSummary(_userCredentials.getEmailAddress());

			_userCredentialsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					LogHelper.d(TAG, "Value changed new value:" + newValue);
					// A null value means the entry was cleared, so only the summary is updated and
					// no login attempt is made; returning true in every case lets the preference
					// store newValue.
					if (newValue == null) {
						setUserCredentialsSummary(BamnetLoginActivity.IdentityError.EMAIL_PASSWORD_EMPTY.getErrorText());
					} else {
						try {
							_userCredentials = new UserCredentials((String) newValue);
						} catch (Exception e) {
							_userCredentials = new UserCredentials("", "");
						}
						validateLogin((String) newValue);
					}
					return true;
				}
			});
		} else {
			addPreferencesFromResource(R.layout.prefs);
		}

		// Must run before any validation can start, since validateLogin and both UI runnables use
		// _dialog.
		createDialogBox();

		_favTeamPref = (ListPreference) findPreference(getString(R.string.favTeamId));
		_favTeamPref.setEntries(R.array.teams);
		_teams = getResources().getStringArray(R.array.teams);

		_favTeamPref.setEntryValues(R.array.teamIds);
		_teamIds = getResources().getStringArray(R.array.teamIds);

		// Each list preference below follows the same steps: set its labels and values, cache the
		// same arrays for lookups, show the summary for the stored value, then register a listener
		// that refreshes the summary on change.
		setFavTeamSummary(_favTeamPref.getValue());

		_favTeamPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				setFavTeamSummary((String) newValue);
				// Each new favorite team choice is also reported to Tracker.
				Tracker.trackFavoriteTeamSelected((String) newValue);
				return true;
			}

		});

		_audioLowMemSelectedPref = (ListPreference) findPreference(getString(R.string.audioLowMemSelectedPref));
		_audioLowMemSelectedPref.setEntries(R.array.audioLowMemOptions);
		_audioLowMemSelectedPref.setEntryValues(R.array.audioLowMemOptionsVal);
		_audioLowMemOptions = getResources().getStringArray(R.array.audioLowMemOptions);
		_audioLowMemOptionsValues = getResources().getStringArray(R.array.audioLowMemOptionsVal);
		setAudioLowMemSummary(_audioLowMemSelectedPref.getValue());

		_audioLowMemSelectedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setAudioLowMemSummary((String) newValue);
				return true;
			}
		});

		_scoreboardRefreshSelectedPref = (ListPreference) findPreference(getString(R.string.scoreboardRefreshSelectedPref));
		_scoreboardRefreshSelectedPref.setEntries(R.array.scoreboardRefreshOptions);
		_scoreboardRefreshSelectedPref.setEntryValues(R.array.scoreboardRefreshOptionsVal);
		_scoreboardRefreshOptions = getResources().getStringArray(R.array.scoreboardRefreshOptions);
		_scoreboardRefreshOptionsValues = getResources().getStringArray(R.array.scoreboardRefreshOptionsVal);
		setScoreboardRefreshSummary(_scoreboardRefreshSelectedPref.getValue());

		_scoreboardRefreshSelectedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setScoreboardRefreshSummary((String) newValue);
				return true;
			}
		});

		_widgetRefreshSelectedPref = (ListPreference) findPreference(getString(R.string.widgetRefreshSelectedPref));
		_widgetRefreshSelectedPref.setEntries(R.array.widgetRefreshOptions);
		_widgetRefreshSelectedPref.setEntryValues(R.array.widgetRefreshOptionsVal);
		_widgetRefreshOptions = getResources().getStringArray(R.array.widgetRefreshOptions);
		_widgetRefreshOptionsValues = getResources().getStringArray(R.array.widgetRefreshOptionsVal);
		setWidgetRefreshSummary(_widgetRefreshSelectedPref.getValue());

		_widgetRefreshSelectedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setWidgetRefreshSummary((String) newValue);
				return true;
			}
		});

		Tracker.trackShowPreferences();
	}

	/**
	 * Reads the refresh values as integers and turns each into its decimal string (an entry 30
	 * becomes "30") so they can be compared with stored string values.
	 */
	private String[] getScoreboardRefreshArray() {

		int[] intArray = getResources().getIntArray(R.array.scoreboardRefreshOptionsVal);
		String[] strArray = new String[intArray.length];
		for (int i = 0; i < strArray.length; i++) {
			strArray[i] = String.valueOf(intArray[i]);
		}
		return strArray;

	}

	/**
	 * Linear search of _teamIds that returns the label at the matching index, or null for a null
	 * id, the "0" id or an id not in the array. The other get...Text methods work the same way on
	 * their own paired arrays, without the "0" case.
	 */
	private String getTeamNameByTeamId(String id) {

		String name = null;
		if (id == null || id.equals("0"))
			return name;

		for (int i = 0; i < _teamIds.length; i++) {
			if (_teamIds[i].equals(id)) {
				name = _teams[i];
				break;
			}
		}

		return name;
	}

	private String getAudioLowMemText(String id) {
		String name = null;
		if (id == null)
			return name;

		for (int i = 0; i < _audioLowMemOptionsValues.length; i++) {
			if (_audioLowMemOptionsValues[i].equals(id)) {
				name = _audioLowMemOptions[i];
				break;
			}
		}

		return name;
	}

	private String getScoreboardRefreshText(String id) {
		String name = null;
		if (id == null)
			return name;

		for (int i = 0; i < _scoreboardRefreshOptionsValues.length; i++) {
			if (_scoreboardRefreshOptionsValues[i].equals(id)) {
				name = _scoreboardRefreshOptions[i];
				break;
			}
		}

		return name;
	}

	/**
	 * A null stored value, meaning nothing has been chosen yet, shows the label for "15" instead;
	 * an unknown value gives a null summary.
	 */
	private final void setScoreboardRefreshSummary(String prefId) {
		Log.d(TAG, "prefId:  " + prefId);
		if (prefId == null) {
			_scoreboardRefreshSelectedPref.setSummary(getScoreboardRefreshText("15"));
			return;
		} else {
			_scoreboardRefreshSelectedPref.setSummary(getScoreboardRefreshText(prefId));
			return;
		}
	}

	/**
	 * Null or blank text shows the prompt instead, so an empty email never leaves the summary
	 * blank.
	 */
	private final void setUserCredentialsSummary(String summary) {
		if (summary == null || summary.trim().length() == 0)
			_userCredentialsPreference.setSummary("Enter your credentials");
		else
			_userCredentialsPreference.setSummary(summary);
	}

	private String getWidgetRefreshText(String id) {
		String name = null;
		if (id == null)
			return name;

		for (int i = 0; i < _widgetRefreshOptionsValues.length; i++) {
			if (_widgetRefreshOptionsValues[i].equals(id)) {
				name = _widgetRefreshOptions[i];
				break;
			}
		}

		return name;
	}

	/**
	 * Same as the scoreboard summary, with "15" as the fallback value.
	 */
	private final void setWidgetRefreshSummary(String prefId) {
		Log.d(TAG, "prefId:  " + prefId);
		if (prefId == null) {
			_widgetRefreshSelectedPref.setSummary(getWidgetRefreshText("15"));
			return;
		} else {
			_widgetRefreshSelectedPref.setSummary(getWidgetRefreshText(prefId));
			return;
		}
	}

	/**
	 * Falls back to the label for "1" when nothing is stored.
	 */
	private final void setAudioLowMemSummary(String prefId) {
		Log.d(TAG, "prefId:  " + prefId);
		if (prefId == null) {
			_audioLowMemSelectedPref.setSummary(getAudioLowMemText("1"));
			return;
		} else {
			_audioLowMemSelectedPref.setSummary(getAudioLowMemText(prefId));
			return;
		}
	}

	/**
	 * Both null and "0" mean no favorite team, so a prompt is shown rather than a null team name.
	 */
	private final void setFavTeamSummary(String values) {
		Log.d(TAG, "values:  " + values);
		if (values == null || values.equals("0")) {
			_favTeamPref.setSummary("Select favorite team");
			return;
		} else {
			_favTeamPref.setSummary(getTeamNameByTeamId(values));
			return;
		}
	}

	private String getMediaPluginText(String id) {
		String name = null;
		if (id == null)
			return name;

		for (int i = 0; i < _mediapluginValues.length; i++) {
			if (_mediapluginValues[i].equals(id)) {
				name = _mediapluginOptions[i];
				break;
			}
		}

		return name;
	}

	/**
	 * setMediaPluginText and setMediaPluginSummary behave the same: they show the summary for the
	 * stored value, or for "JAVA" when none is stored.
	 */
	private final void setMediaPluginText(String prefId) {
		Log.d(TAG, "prefId:  " + prefId);
		if (prefId == null) {
			_mediapluginSelectedPref.setSummary(getMediaPluginText("JAVA"));
			return;
		} else {
			_mediapluginSelectedPref.setSummary(getMediaPluginText(prefId));
			return;
		}
	}

	private final void setMediaPluginSummary(String prefId) {
		Log.d(TAG, "prefId:  " + prefId);
		if (prefId == null) {
			_mediapluginSelectedPref.setSummary(getMediaPluginText("JAVA"));
			return;
		} else {
			_mediapluginSelectedPref.setSummary(getMediaPluginText(prefId));
			return;
		}
	}

	/**
	 * Falls back to the label for "0" when no value is stored.
	 */
	private final void setMlbTVMockSummary(String values) {
		Log.d(TAG, "values:  " + values);
		if (values != null) {
			_mlbTVMockPref.setSummary(getMlbTVMockText(values));
			return;
		} else {
			_mlbTVMockPref.setSummary(getMlbTVMockText("0"));
			return;
		}
	}

	private String getMlbTVMockText(String id) {
		String name = null;
		if (id == null)
			return name;

		for (int i = 0; i < _mlbTVMockPrefVal.length; i++) {
			if (_mlbTVMockPrefVal[i].equals(id)) {
				name = _mlbTVMockPrefOptions[i];
				break;
			}
		}

		return name;
	}

	/**
	 * Shows the dialog with a progress message, then hands processLoginRunnable to the shared
	 * scheduler so the identity request stays off the UI thread. The runnable reads
	 * _userCredentials, which the listener in onCreate has already set from the same value before
	 * calling this method.
	 */
	private void validateLogin(String val) {

		_dialog.setMessage("Validating Login...");
		_dialog.show();
		ThreadHelper.getScheduler().execute(processLoginRunnable);
		try {
			_userCredentials = new UserCredentials(val);
		} catch (Exception e) {
			_userCredentials = new UserCredentials("", "");
		}
	}

	private void processErrorLogin() {
		_handler.post(loginErrorUIRunnable);
	}

	/**
	 * Stores the credentials with the identity's id and fingerprint in the application, then posts
	 * the success runnable so the view updates happen on the UI thread.
	 */
	private void processSuccessLogin(MediaRequest.Identity identity) {
		LogHelper.d(TAG, "Storing the new identity from email address in permanent storage");
		((GamedayApplication) getApplicationContext()).setUserCredentialsDataByEmail(_userCredentials,
				identity.getId(), identity.getFingerPrint());
		_handler.post(loginSuccessUIRunnable);
		LogHelper.d(TAG, "Inside processSuccessLogin with fingerprt" + identity.getFingerPrint()
				+ " and identity point as " + identity.getId());
	}

	/**
	 * The OK button's handler is empty; pressing it only closes the dialog, as AlertDialog buttons
	 * do by default.
	 */
	private void createDialogBox() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alert Window");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}

		});

		_dialog = builder.create();

	}
	/**
	 * Closes the validation dialog whenever the activity pauses, including while a login is still
	 * being validated.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		_dialog.cancel();
		_dialog.dismiss();
	}
}
