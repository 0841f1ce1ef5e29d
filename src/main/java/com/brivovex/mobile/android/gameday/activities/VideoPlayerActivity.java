/*
 * Plays a single video full screen in landscape, choosing between the "hi_url" and "low_url"
 * extras, and finishes itself when the video ends, fails or loses focus. onCreate picks the URL,
 * builds the error dialog and attaches the player listeners before play() starts playback. onPause
 * and onResume share _seek and _isVideoStopped: playback stops when the activity leaves the
 * foreground and resumes from the same position when it returns.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.util.LogHelper;

/**
 * This activity is used to play the video in hi/low mode based on the connection
 * 
 */
public class VideoPlayerActivity extends Activity
{

	static final String			TAG			= "VideoPlayerActivity";
	VideoView					_videoView;
	AlertDialog					_dialog;
	Activity					_activity	= this;
	String						_url;
	String						_hiUrl		= null;
	String						_lowUrl		= null;
	/**
	 * Playback position in milliseconds, saved by onPause for onResume.
	 */
	int							_seek;
	/**
	 * True only between a pause that stopped a playing video and the next resume or play.
	 */
	boolean						_isVideoStopped	= false;

	public void onPause()
	{
		super.onPause();
		// Only a video that is playing is stopped and remembered; a video the user has paused is
		// not resumed later.
		if (_videoView.isPlaying())
		{
			_seek = _videoView.getCurrentPosition();
			_videoView.stopPlayback();
			_isVideoStopped = true;
		}
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onResume()
	{
		super.onResume();
		if (_isVideoStopped)
		{
			try
			{
				_videoView.seekTo(_seek);
				_isVideoStopped = false;
				// The spinner stays visible until onPrepared hides it again.
				findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
				_videoView.start();
			}
			catch (Exception e)
			{

			}
		}
	}

	public void onRestart()
	{
		super.onRestart();
	}

	public void onStop()
	{
		super.onStop();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.videoplayer);
		// Built before playback starts so showMessage has a dialog if an error arrives.
		createDialogBox();
		_hiUrl = getIntent().getExtras().getString("hi_url");
		_lowUrl = getIntent().getExtras().getString("low_url");
		_url = null;

		// When only one URL is given, it is used whatever the network; for example, hi set and low
		// null plays hi. When both are given, Wi-Fi picks hi and any other connection, or none,
		// picks low. When both are null, _url stays null.
		if (_hiUrl == null)
			_url = _lowUrl;
		else if (_lowUrl == null)
			_url = _hiUrl;

		if (_url == null)
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
				_url = _hiUrl;
			else
				_url = _lowUrl;
		}
		Log.d(TAG, " url=" + _url);

		_videoView = (VideoView) findViewById(R.id.videoplayerview);
		MediaController mediaController = new MediaController(this);
		_videoView.setMediaController(mediaController);

		_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				LogHelper.d(TAG, "onPrepared");
				findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
			}
		});

		_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				showMessage("Could not play video.");
				// Returning true marks the error as handled, so the completion listener is not
				// called for it; the dialog then ends the activity.
				return true;
			}
		});

		_videoView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				Log.d(TAG, "focus changed");
				// Losing focus on the video view ends the activity.
				if (v == _videoView && !hasFocus)
				{
					_activity.finish();
				}
			}
		});

		_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				_activity.finish();
			}
		});
		play();

	}

	public void play()
	{
		try
		{
			// Stops any current playback first and ignores exceptions from doing so.
			_videoView.stopPlayback();
		}
		catch (Exception e)
		{
		}

		_videoView.setVideoPath(_url);
		_videoView.start();
		_isVideoStopped = false;
	}

	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			_videoView.stopPlayback();
		}
		catch (Exception ex)
		{
		}

	}

	private void createDialogBox()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

		builder.setTitle("Error");

		// Both the OK button and any other dismissal finish the activity, so the error dialog
		// always ends playback.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				_activity.finish();
			}
		});

		_dialog = builder.create();
		_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				_activity.finish();
			}
		});
	}

	private void showMessage(String message)
	{
		_dialog.setMessage(message);
		_dialog.show();
	}

	@Override
	public boolean onSearchRequested()
	{
		// Returning false keeps the search UI from opening during playback.
		return false;
	}
}
