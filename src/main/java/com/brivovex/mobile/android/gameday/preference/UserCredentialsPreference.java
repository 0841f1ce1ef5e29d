/*
 * Settings entry whose dialog edits an email address and password and persists them as one string
 * built by UserCredentials. Closing with the positive button combines the fields into that string,
 * offers it to the change listener and, if accepted, stores it through setText; opening the dialog
 * parses the stored string back into the fields. A clear button empties the fields, the stored
 * value and the application's credential data, and a forgot-password link opens a separate screen.
 * Dependent preferences stay disabled while no value is stored.
 */
package com.brivovex.mobile.android.gameday.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.UserCredentials;
import com.brivovex.mobile.android.gameday.util.LogHelper;

public class UserCredentialsPreference extends DialogPreference {
	public static final String TAG = "UserCredentialsPreference";
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;

	/**
	 * Current stored string; empty or null means no credentials, which disables dependents.
	 */
	private String mText;

	private String mEmailAddress;

	private String mPassword;

	Context _context;

	public UserCredentialsPreference(Context context, AttributeSet attrset) {
		this(context, attrset, android.R.attr.editTextPreferenceStyle);
	}

	public UserCredentialsPreference(Context context) {
		this(context, null);
	}

	public UserCredentialsPreference(Context context, AttributeSet attrset,
			int defStyle) {
		super(context, attrset, defStyle);
		_context = context;
		setDialogLayoutResource(R.layout.preference_dialog_usercredential);
	}

	/**
	 * Persists the new value and notifies dependents only when its emptiness flips; for example
	 * going from "" to a stored string makes wasBlocking true, and if the base class does not
	 * block, isBlocking false, so dependents are told blocking has ended.
	 */
	public void setText(String newtext) {
		final boolean wasBlocking = shouldDisableDependents();

		mText = newtext;
		persistString(mText);

		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	public String getText() {
		return mText;
	}

	private View.OnClickListener _forgotPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((TextView) v.findViewById(R.id.forgotpasswordtext))
					.setTextAppearance(_context, R.style.TextLink);
			Dialog curdialog = getDialog();
			curdialog.dismiss();
			Intent i = new Intent("com.brivovex.mobile.android.gameday.forgotpassword");
			_context.startActivity(i);
		}
	};

	private View.OnClickListener _clearButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEditTextEmail.setText("");
			mEditTextPassword.setText("");
			// A listener may veto the change; the application's credential data below is cleared
			// whether or not it does.
			if (callChangeListener(null)) {
				setText("");
			}

			GamedayApplication app = (GamedayApplication) _context
					.getApplicationContext();
			app.clearUserCredentialsData();
			// Dismissing directly, not through the positive button, makes onDialogClosed receive
			// false, so the emptied fields are not saved again.
			Dialog curdialog = getDialog();
			curdialog.dismiss();
		}
	};

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mEditTextEmail = (EditText) view.findViewById(R.id.email_address);
		mEditTextPassword = (EditText) view.findViewById(R.id.password);
		TextView tv = (TextView) view.findViewById(R.id.forgotpasswordtext);
		tv.setOnClickListener(_forgotPasswordClickListener);
		Button b = (Button) view.findViewById(R.id.clearbutton);
		b.setOnClickListener(_clearButtonClickListener);
		// check if you've got a stored value and load into fields appropriately
		String s = getText();
		// A null or unparseable stored string lands in the catch and leaves both fields empty.
		try {
			UserCredentials tmp = new UserCredentials(s);
			mEditTextEmail.setText(tmp.getEmailAddress());
			mEditTextPassword.setText(tmp.getPassword());
		} catch (Exception e) {
			LogHelper.e(TAG, "Error onBindDialogView :" + e);
			mEditTextEmail.setText("");
			mEditTextPassword.setText("");
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// save stuff if yes close, otherwise don't.
		if (positiveResult) {
			// save email address and password to string
			UserCredentials userCredentials = new UserCredentials(
					mEditTextEmail.getText().toString(), mEditTextPassword
							.getText().toString());
			// The combined string, not the raw fields, is what gets offered to the listener and
			// persisted.
			String encryptedCredentials = userCredentials.getAppendedEncryptedCredentials();
			if (callChangeListener(encryptedCredentials)) {
				setText(encryptedCredentials);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String s;
		if (restoreValue) {
			s = getPersistedString(mText);
		} else {
			s = (String) defaultValue;
		}
		setText(s);
	}

	@Override
	public boolean shouldDisableDependents() {
		// Empty text disables dependents even when the base class would not.
		return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Persistent preferences get their value back from storage, so only non-persistent ones
		// carry the text in a SavedState.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.text = getText();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState instance is unpacked; anything else, including null, goes
		// straight to the base class.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setText(myState.text);
	}

	private static class SavedState extends Preference.BaseSavedState {
		String text;

		public SavedState(Parcel source) {
			super(source);
			// Reads the text after the base state, in the same order writeToParcel writes it;
			// changing one order without the other corrupts the restored value.
			text = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(text);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
