/*
 * Login screen that reads the e-mail and password, then checks them against MediaRequest on a
 * background task from ThreadHelper's scheduler. Results return to the UI thread through a
 * Handler. On success it stores the credentials and identity through GamedayApplication, then
 * finishes with RESULT_OK and a "loginSuccess" extra. On failure it vibrates and shows the
 * matching IdentityError text. The pending Future is cancelled in onPause and resubmitted in
 * onResume, and processLogin ignores taps while a request is still running.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.MediaRequest;
import com.brivovex.mobile.android.gameday.data.UserCredentials;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;
import com.brivovex.mobile.android.gameday.util.UrlHelper;

import java.util.concurrent.Future;

public class BamnetLoginActivity extends Activity {
	
	public static final String TAG = "BamnetLoginActivity";
	public static final String ENCODING_UTF8 = "UTF-8";
	
	/**
	 * Each failure case carries the message that loginErrorUIRunnable shows in the error view.
	 */
	public enum IdentityError {
		EXCEPTION(0, "Could not reach server. Try again later."), 
		INVALID_LOGIN(1, "Invalid Email/Password."), 
		EMAIL_PASSWORD_EMPTY(2, "Enter Email and Password");
		
		private final int errorCode;
		private final String errorText;
		private IdentityError(int errorCode, String errorText) {
			this.errorCode = errorCode;
			this.errorText = errorText;
		}
		public String getErrorText() {
			return errorText;
		}
	}
	
	Context _ctx;
	TextView _forgotPasswordView;
	EditText _emailView;
	EditText _passwordView;
	TextView _emailPasswordErrorView;
	Button _loginButton;
	Button _mlbTVButton;
	Button _helpButton;
	
	ProgressBar _progressBar;

	String _emailAddress;
	String _password;
	/**
	 * Written by the background runnable and read by loginErrorUIRunnable on the UI thread; it is
	 * reset to null at the start of each attempt.
	 */
	IdentityError _errorCode;
	
	Handler _handler;
	/**
	 * Future of the current login attempt; null before the first login and after onDestroy.
	 */
	Future _request;
	
	
	View.OnClickListener _helpButtonClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
		
			Intent i = new Intent(_ctx, EmbeddedWebViewActivity.class);
    		
    		i.putExtra("title", "MLB Help");
    		i.putExtra("url", "http://m.faq.example/atbat/android/faq/?ref=android2010v2");
    		i.putExtra("hscroll", true);
    		i.putExtra("hasCloseButton", true);
    		startActivity(i);
		}
	};
	
	private View.OnClickListener _getMLBTVButtonClickListener = new View.OnClickListener()  {
		@Override
		public void onClick(View view) {
			
			Intent i = new Intent(_ctx, EmbeddedWebViewActivity.class);
    		
    		i.putExtra("title", "MLB.TV Subscription");
    		i.putExtra("url", UrlHelper.MLB_TV_PURCHASE_URL);
    		i.putExtra("hscroll", true);
    		i.putExtra("hasCloseButton", true);
    		startActivity(i);
			
		}
	};


	
	private View.OnClickListener _forgotPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			Intent i = new Intent("com.brivovex.mobile.android.gameday.forgotpassword");
			startActivity(i);
		}
	};
	
	private View.OnClickListener _loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			processLogin();
		}
	};
	
	Runnable processLoginRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs on a scheduler thread and uses only the strings copied in processLogin, never
			// the views; a blank field such as "  " trims to length 0 and fails without any
			// network call.
			_errorCode = null;

			if ( (_emailAddress == null) || (_password == null) || 
					(_password.trim().length() == 0) || (_emailAddress.trim().length() == 0) ) {
				_errorCode = IdentityError.EMAIL_PASSWORD_EMPTY;
				processErrorLogin();
				return;
			}
			
			
			MediaRequest.Identity identity;
			try {
				 identity =
					MediaRequest.getInstance().
					getMediaIdentity( _emailAddress, _password );
				// A null identity means the login was rejected, while an exception maps to
				// EXCEPTION; each failure path returns, so processSuccessLogin only ever gets a
				// non-null identity.
				if (identity == null) {
					_errorCode = IdentityError.INVALID_LOGIN;
					processErrorLogin();
					return;
				}
			} catch (Exception e) {
				LogHelper.e(TAG, "Error while getting identity:" + e);
				_errorCode = IdentityError.EXCEPTION;
				processErrorLogin();
				return;
			}
			
			processSuccessLogin(identity);
		}
	};
	

	Runnable loginErrorUIRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Posted through _handler so that the views are touched only on the UI thread; it
			// vibrates for 100 ms, and a null _errorCode falls back to a generic message.
			Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(100);
           	_progressBar.setVisibility(View.GONE);
           	if (_errorCode != null) {
           		_emailPasswordErrorView.setText(_errorCode.getErrorText());
           	} else {
           		_emailPasswordErrorView.setText("Invalid username / password");
           	}
           	_emailPasswordErrorView.setVisibility(View.VISIBLE);
		}
	};
	
	Runnable loginSuccessUIRunnable = new Runnable() {
		@Override
		public void run() {
        	_progressBar.setVisibility(View.GONE);
   
        	_emailPasswordErrorView.setText("Login Success");
        	_emailPasswordErrorView.setVisibility(View.VISIBLE);
        	// The result intent tells the launching activity that login succeeded before this
        	// screen closes.
        	Intent returnIntent = new Intent();
    		returnIntent.putExtra("loginSuccess", true);
    		setResult(Activity.RESULT_OK, returnIntent);
    		finish();
		}
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _ctx = this;

		setContentView(R.layout.login);
		_emailView = (EditText)findViewById(R.id.emailtext);
		_passwordView = (EditText)findViewById(R.id.passwordtext);
		_emailPasswordErrorView = (TextView)findViewById(R.id.emailpassworderror);

		_loginButton = (Button)findViewById(R.id.loginbutton);
    	_loginButton.setOnClickListener(_loginClickListener);

    	_progressBar = (ProgressBar)findViewById(R.id.progress_bar);
            
		_forgotPasswordView = (TextView)findViewById(R.id.forgotpasswordtext);
		_forgotPasswordView.setOnClickListener(_forgotPasswordClickListener);

		_mlbTVButton = (Button)findViewById(R.id.getmlbtvbutton);
		_mlbTVButton.setOnClickListener(_getMLBTVButtonClickListener);
		
		_helpButton = (Button)findViewById(R.id.helpbutton);
		_helpButton.setOnClickListener(_helpButtonClickListener);
        
		// Created on the UI thread, so every runnable posted to it from the background task runs
		// on the main thread.
		_handler = new Handler();
    } 
    
    private void prefillCredentials() {
    	
    	// Only the stored e-mail is prefilled; the password field is left untouched.
    	GamedayApplication app = (GamedayApplication)_ctx.getApplicationContext();
    	UserCredentials userCreds = app.getUserCredentials();
    	if (userCreds != null) {
    		_emailView.setText(userCreds.getEmailAddress());
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	prefillCredentials();
    	// A login cancelled by onPause is submitted again with the same copied strings.
    	if (_request != null && _request.isCancelled()) {
    		_request = ThreadHelper.getScheduler().submit(processLoginRunnable);
    	}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	if (_request != null) {
    		// cancel has no effect on a finished Future, and isCancelled then stays false, so
    		// onResume resubmits only an attempt that was actually cut short.
    		_request.cancel(true);
    	}
    }
    
    @Override
    public boolean onSearchRequested() {
    	return false;
    }
    
    @Override
    protected void onDestroy()
    {    	
        super.onDestroy();
        if (_request != null) {
    		_request.cancel(true);
    	}
        // Cleared so that no later onResume check can resubmit the login.
        _request = null;
    	        
    }	

    
    private void processLogin() {
    	// Ignores repeated taps while the previous attempt's Future has not completed.
    	if (_request != null && !_request.isDone()) {
    		return;
    	}
    	_emailPasswordErrorView.setVisibility(View.GONE);
    	_progressBar.setVisibility(View.VISIBLE);
    	// get email password field
    	_emailAddress = _emailView.getText().toString();
    	// Both strings are copied here on the UI thread before submitting, because the background
    	// runnable reads these fields rather than the views.
    	_password = _passwordView.getText().toString();

    	_request = ThreadHelper.getScheduler().submit(processLoginRunnable);
    }
    
    
    private void processErrorLogin() {
    	_handler.post(loginErrorUIRunnable);
    }
    
    private void processSuccessLogin(MediaRequest.Identity identity) {
    	
    	// save user credentials in shared preferences
    	UserCredentials userCredentials = new UserCredentials(_emailAddress, _password);
    	((GamedayApplication)_ctx.getApplicationContext()).
		setUserCredentialsDataByEmail(userCredentials, identity.getId(), identity.getFingerPrint());
    	// The credentials are saved above on the background thread, so commit blocks that thread
    	// and not the UI; saving finishes before the success runnable is posted.
    	LogHelper.d(TAG, "Inside processSuccessLogin with identity point as " + identity.getId());
    	// go back to previous activity
    	_handler.post(loginSuccessUIRunnable);
    }


}
