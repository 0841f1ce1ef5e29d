/*
 * Shows a Wi-Fi alert whose message depends on the wifiStatus extra, and lets the user either
 * dismiss it or go to the system Wi-Fi settings. The message is chosen once in onCreate: enabled
 * and connected each pick their own string, and any other value keeps the layout's default text.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;

public class WifiAlertActivity extends Activity{

    private static final String TAG = "WifiAlertActivity";
    public static final String INTENT_WIFI_STATUS = "wifiStatus";

    Activity			_activity;
    private Button      _cancelButton;
    private Button      _settingButton;
    String              _wifiStatusIntent;
    TextView            _alertTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifialert);

        _activity = this;

        _cancelButton=(Button)findViewById(R.id.cancelbutton);
        _settingButton=(Button)findViewById(R.id.settingbutton);
        _alertTextView = (TextView)findViewById(R.id.alerttext);
        _wifiStatusIntent =  getIntent().getStringExtra(INTENT_WIFI_STATUS);

        // equals is called on the constant, so a missing extra simply fails both checks instead of
        // throwing.
        if("enabled".equals(_wifiStatusIntent)){
            _alertTextView.setText(R.string.wifialerttextenabled);
        }else if ("connected".equals(_wifiStatusIntent)){
            _alertTextView.setText(R.string.wifialerttextconnected);
        }

        _cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _activity.finish();
            }
        });
        _settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings and finishes this activity, so returning from
                // settings does not bring the alert back.
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(i);
                finish();
            }
        });

    }
}
