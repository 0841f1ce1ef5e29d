/*
 * Screen that lets a user request a password reset by email. Clicking send shows the progress bar
 * and hands a runnable to a background scheduler. That runnable reads the email field, calls the
 * reset request, then posts the error or success UI runnable through a Handler created in
 * onCreate. The shared _errorCode field carries the failure reason from the background runnable to
 * the error UI runnable, so it is set before processError posts.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.data.MediaRequest;
import com.brivovex.mobile.android.gameday.util.ThreadHelper;

public class ForgotPasswordActivity extends Activity {

    public static final String FORGOT_PASSWORD_INTENT = "com.brivovex.mobile.android.gameday.forgotpassword";

    public static final String TAG = "ForgotPasswordActivity";

    Button _sendButton;
    EditText _emailView;
    TextView _status;
    ProgressBar _progressBar;

    Handler _handler;

    /**
     * Last failure reason, written by the background runnable and read by the error UI runnable;
     * it is never cleared, so it keeps the previous value between sends.
     */
    ForgotPasswordError _errorCode;

    public static final String PASSWORD_SENT_CONFIRMATION = "New Password Sent!";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpassword);

        _sendButton = (Button) findViewById(R.id.sendbutton);
        _sendButton.setOnClickListener(_sendButtonClickListener);

        _emailView = (EditText) findViewById(R.id.emailtext);
        _status = (TextView) findViewById(R.id.status);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A no-argument Handler binds to the looper of the thread running onCreate, so the posted
        // UI runnables run on that thread.
        _handler = new Handler();
    }

    private View.OnClickListener _sendButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            processEmailSend();
        }
    };

    private Runnable _processForgotPasswordRunnable = new Runnable() {

        @Override
        public void run() {
            String emailAddress = _emailView.getText().toString();
            // Whitespace-only input such as "   " trims to length zero, giving EMAIL_EMPTY without
            // calling the reset request.
            if (emailAddress == null || emailAddress.trim().length() == 0) {
                _errorCode = ForgotPasswordError.EMAIL_EMPTY;
                processError();
                return;
            }
            // Any exception from the reset call becomes EXCEPTION; success is posted only when the
            // call returns normally.
            try {
                MediaRequest.getInstance().resetPassword(emailAddress);
            } catch (Exception e) {  
                _errorCode= ForgotPasswordError.EXCEPTION;
                processError();
                return;
            }
            processSuccess();

        }
    };

    Runnable _emailSendErrorUIRunnable = new Runnable() {

        @Override
        public void run() {
            Vibrator v = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
            // Gives a 100 millisecond vibration as feedback on failure.
            v.vibrate(100);
            _progressBar.setVisibility(View.GONE);
            if (_errorCode != null) {
                _status.setText(_errorCode.getErrorText());
            } else {
                // Falls back to generic text when no error code has been set.
                _status.setText("Error occured");
            }
            _status.setVisibility(View.VISIBLE);

        }
    };

    Runnable _emailSendSuccessUIRunnable = new Runnable() {

        @Override
        public void run() {
            _progressBar.setVisibility(View.GONE);
            _status.setText(PASSWORD_SENT_CONFIRMATION);
            _status.setVisibility(View.VISIBLE);
        }
    };

    private void processEmailSend() {
        // Shows progress and hides the earlier status until one of the UI runnables reverses both.
        _progressBar.setVisibility(View.VISIBLE);
        _status.setVisibility(View.GONE);
        ThreadHelper.getScheduler().execute(_processForgotPasswordRunnable);
    }

    private void processError() {
        _handler.post(_emailSendErrorUIRunnable);
    }

    private void processSuccess() {
        _handler.post(_emailSendSuccessUIRunnable);
    }

    enum ForgotPasswordError {
        /**
         * The numeric codes are stored, but only errorText is read, through getErrorText.
         */
        EXCEPTION(0, "Error while sending email"), EMAIL_EMPTY(2, "Enter Email address");

        private final int errorCode;
        private final String errorText;

        private ForgotPasswordError(int code, String errorText) {
            this.errorCode = code;
            this.errorText = errorText;

        }

        public String getErrorText() {
            return errorText;
        }

    }
}
