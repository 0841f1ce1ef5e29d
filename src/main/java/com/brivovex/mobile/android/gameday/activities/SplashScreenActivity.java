/*
 * Shows a splash layout for up to three seconds, then finishes with result -1 (RESULT_OK). A
 * background thread does the waiting, and the UI thread can cut it short: a touch clears _active,
 * which ends the thread's loop, and the back key finishes the activity at once.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.util.LogHelper;

public class SplashScreenActivity extends Activity
{
	final static String	TAG			= "SplashScreenActivity";
	/**
	 * Shared with the wait thread; a touch sets it false to end the wait early.
	 */
	protected boolean	_active		= true;
	protected int		_splashTime	= 3000;
	Context				_ctx		= this;

	@Override
	public void onCreate(Bundle icicle)
	{
		LogHelper.d(TAG, "~~~~~~~~~~~~~~~~~~~~INSIDE onCreate of SplashScreenActivity");
		super.onCreate(icicle);
		setContentView(R.layout.splash);

		Thread splashTread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int waited = 0;
					Log.d("SplashScreenActivity", "~~~~~~~~~~~~~~~~~~~~INSIDE thread of SplashScreenActivity");
					// Polls every 100 ms, so the default 3000 ms allows at most 30 sleeps. Once
					// _active is false, the loop exits at its next check.
					while (_active && (waited < _splashTime))
					{
						sleep(100);
						if (_active)
						{
							waited += 100;
						}
					}
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
				finally

				{
					LogHelper.d(TAG, "~~~~~~~~~~~~~~~~~~~~INSIDE finally thread of SplashScreenActivity");
					// Runs whether the wait ended by timeout, touch or interrupt.
					setResult(-1);
					finish();
				}
			}
		};
		splashTread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
		if (evt.getAction() == MotionEvent.ACTION_DOWN)
		{
			Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~INSIDE on touch SplashScreenActivity");
			_active = false;
		}
		// Consumes every touch event.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			LogHelper.d("SplashScreenActivity", "onKeyDown");
			setResult(-1);
			finish();
		}
		return false;
	}

}
