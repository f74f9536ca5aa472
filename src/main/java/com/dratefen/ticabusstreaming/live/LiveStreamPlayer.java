/*
 * Plays one live channel through LiveStreamVideoView and reopens it when needed. onCreate builds
 * mUrl from the base URL and the CHANNEL_ID extra. onResume stops the app's audio and opens the
 * stream, and onPause stops playback. onCompletion reopens the stream, and onPrepared starts it
 * and clears the error count. onError counts errors and, once one is fatal or the count passes
 * MAX_ERRORS, shows a dialog that closes the activity.
 */
package com.dratefen.ticabusstreaming.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.widgets.LiveStreamVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveStreamPlayer extends Activity implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener {

	private LiveStreamVideoView mVideo;
	private ProgressBar mLoading;
	/**
	 * Counts recoverable errors since the last successful prepare; onPrepared sets it back to 0
	 * and onError compares it with MAX_ERRORS.
	 */
	private int mIMediaPlayerError;
	private String mUrl;

	/**
	 * The check is "greater than", so the third counted error since the last prepare ends
	 * playback, not the second.
	 */
	private static final int MAX_ERRORS = 2;
	
	private static final String TAG = "LiveStreamPlayer";

	public static final String CHANNEL_ID = "CHANNEL_ID";
	public static final String LIVE_STREAM_URL = "http://vodserver.example:8081/live?channel=";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_stream_player);

		mVideo = (LiveStreamVideoView) findViewById(R.id.live_video_player);
		mLoading = (ProgressBar) findViewById(R.id.live_video_loading);

		mLoading.setVisibility(View.GONE);

		mVideo.setOnPreparedListener(this);
		mVideo.setOnErrorListener(this);
		mVideo.setOnCompletionListener(this);

		// The channel int is appended as text: channel 3 gives the base URL followed by "3".
		// getInt falls back to 0 when CHANNEL_ID is absent.
		mUrl = LIVE_STREAM_URL + getIntent().getExtras().getInt(CHANNEL_ID);
	}

	
	/**
	 * Runs when the stream is ready: it hides the spinner that playLiveStream showed and starts
	 * playback. It also resets the count, so earlier transient errors don't add up toward a fatal
	 * one.
	 */
	@Override
	public void onPrepared(IMediaPlayer mp) {
		mLoading.setVisibility(View.GONE);
		mp.start();
		mIMediaPlayerError = 0;
	}

	/**
	 * Playback stops whenever the activity leaves the foreground, and onResume opens the stream
	 * again from scratch. Exceptions from stopPlayback are only printed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			mVideo.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the spinner and gives mUrl to the view, which later reports through onPrepared or
	 * onError. Both onResume and onCompletion call this.
	 */
	private void playLiveStream(){
		Log.d(TAG, "Open stream => " + mUrl);
		mLoading.setVisibility(View.VISIBLE);
		mVideo.setVideoPath(mUrl);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stops the app's audio controller first, so music doesn't play over the live stream.
		AudioController.getInstance(this.getApplicationContext()).stop();
		playLiveStream();
	}

	/**
	 * Shows a dialog that can't be cancelled; its only button finishes the activity. The
	 * progressive-playback error gets its own message, and every other code gets the generic one.
	 */
	private void onFatalError(IMediaPlayer mp, int what, int extra){
		int msg = R.string.ActiaVideoView_error_text_unknown;
		
		if (what == IMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
			msg = R.string.ActiaVideoView_error_text_invalid_progressive_playback;
		
		new AlertDialog.Builder(LiveStreamPlayer.this).setMessage(msg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}
	
	/**
	 * UNSUPPORTED and NOT_VALID_FOR_PROGRESSIVE_PLAYBACK are fatal at once. IO, SERVER_DIED,
	 * UNKNOWN and unlisted codes each add one to the count, while MALFORMED and TIMED_OUT are only
	 * logged. With MAX_ERRORS at 2, the sequence IO, IO, UNKNOWN with no prepare in between
	 * reaches a count of 3 and shows the dialog. Returning true reports the error as handled to
	 * the player.
	 */
	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		boolean fatal = false;
		
		switch (what) {
         case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED: Log.e(TAG, "MEDIA_ERROR_UNSUPPORTED");
                          	fatal = true;
                          	break;
         case IMediaPlayer.MEDIA_ERROR_MALFORMED: Log.e(TAG, "MEDIA_ERROR_MALFORMED");
                          	break;
         case IMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
        	 			 	fatal = true;
                          	break;
         case IMediaPlayer.MEDIA_ERROR_IO: Log.e(TAG, "MEDIA_ERROR_IO");
                         	mIMediaPlayerError++;
                         	break;
         case IMediaPlayer.MEDIA_ERROR_SERVER_DIED: Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
                         	mIMediaPlayerError++;
                         	break;
         case IMediaPlayer.MEDIA_ERROR_UNKNOWN: Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
                         	mIMediaPlayerError++;
                         	break;
         case IMediaPlayer.MEDIA_ERROR_TIMED_OUT: Log.e(TAG, "MEDIA_ERROR_TIMED_OUT");
                        		break;
         default   : Log.e(TAG, "ERROR => " + what);
                         	mIMediaPlayerError++;
                         	break;
       }
		
		if (fatal == true || (mIMediaPlayerError > MAX_ERRORS)) {

			onFatalError(mp,  what, extra);
		}
		
		return true;
	}

	/**
	 * A stream that ends is reopened at once with the same URL, so playback continues after the
	 * server closes it.
	 */
	@Override
	public void onCompletion(IMediaPlayer mp) {
		playLiveStream();
	}

	

}
