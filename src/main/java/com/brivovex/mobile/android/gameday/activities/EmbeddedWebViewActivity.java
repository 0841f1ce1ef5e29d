package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.tracking.Tracker;

public class EmbeddedWebViewActivity extends Activity {
	WebView _webView;

	static final String TAG = "EmbeddedWebViewActivity";

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);


	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Remove app name label.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.embeddedwebview);

		// The launching intent must carry extras; url and title come from them, and the page loads
		// only at the end of onCreate, once the client is set.
		String url = getIntent().getExtras().getString("url");
		String title = getIntent().getExtras().getString("title");
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);

    	_webView = (WebView)findViewById(R.id.webview);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On KitKat and later, page scripts can reach this activity under the name NATIVE.
			_webView.addJavascriptInterface(this, "NATIVE");
		}
		
		// One hscroll extra, false by default, controls both the zoom controls and the wide
		// viewport.
		boolean hscroll = getIntent().getBooleanExtra("hscroll", false);
		webSettings.setBuiltInZoomControls(hscroll);
        webSettings.setUseWideViewPort(hscroll);
		
        _webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgressBar();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matching is by substring, and the link's own address is not used: the recipient
				// always comes from the supportEmail resource. emailIntent is a single shared
				// instance, so each tap overwrites the earlier extras.
				if (url.contains("mailto:")) {
			        emailIntent.setType("plain/text");
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.supportEmail)});
			        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android Issue Report");
			        
			        try {
			            String osVer = android.os.Build.VERSION.RELEASE;
			            String model = android.os.Build.MODEL;
			            String brand = android.os.Build.BRAND;
			        	
			        	PackageInfo pInfo = getPackageManager().getPackageInfo("com.brivovex.mobile.android.gameday", 0);
			       		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "App Version:" + pInfo.versionName + "\nAndroid Version:" + osVer + "\nModel:" + model + "\nCarrier:" + brand);
			        } catch (PackageManager.NameNotFoundException e) {
			        	e.printStackTrace();
			        }

			        startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
			        return true;

				} else if (url.startsWith("atbat://close")){
					finish();
					return true;
				}
				
				// Returning false lets the WebView load every other URL itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgressBar();
			}

		});

		// The close button is made visible and wired only when hasCloseButton is true.
		if (getIntent().getBooleanExtra("hasCloseButton", false)) {
			Button btnClose = (Button) findViewById(R.id.btnWebCancel);
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		_webView.loadUrl(url);
	}
	
	public void track(String channel, String pageName) {
		Tracker.trackPage(channel, pageName);
	}
	
	private void hideProgressBar() {
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
	}
	
	private void showProgressBar() {
		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes cached files on disk before the view is destroyed.
		_webView.clearCache(true);
		_webView.stopLoading();
		_webView.destroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Back goes to the previous page when there is one; otherwise the default handling runs
		// and closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			WebView w = (WebView) findViewById(R.id.webview);
			if (w.canGoBack()) {
				w.goBack();
				return(true);
			}
		}
		return(super.onKeyDown(keyCode,e));
	}

}
