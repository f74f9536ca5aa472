/*
 * Keeps at most one AndroidMediaPlayer behind a SurfaceView. Each setVideoPath releases the
 * previous player, wraps the caller's listeners so a prepared flag tracks readiness, and prepares
 * asynchronously. The surface callbacks attach or detach the display as the surface appears or
 * goes, so a path set before the surface exists still gets its display later. The query methods
 * and stopPlayback check the prepared flag before touching the player.
 */
package com.dratefen.ticabusstreaming.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video surface of the promo, corporate video and live TV screens. setVideoPath opens the address
 * in a new player and prepares it; the screen's prepared listener starts playback. Duration and
 * position are -1 and 0 until the player is prepared.
 */
public class LiveStreamVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "LiveStreamVideoView";

    private AndroidMediaPlayer mPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Set only by the prepared callback and cleared on error and on release, so the query methods
     * never reach a player that is not ready.
     */
    private boolean mPrepared = false;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    public LiveStreamVideoView(Context context) {
        super(context);
        // Without this registration the surface callbacks never fire and the player never gets a
        // display.
        getHolder().addCallback(this);
    }

    public LiveStreamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setVideoPath(String path) {
        // Frees any player left from an earlier path first, so the view never holds two players at
        // once.
        release();
        mPlayer = new AndroidMediaPlayer();
        mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                if (mOnPreparedListener != null)
                    mOnPreparedListener.onPrepared(mp);
            }
        });
        mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                mPrepared = false;
                // With no listener set, the error counts as handled; otherwise the listener's
                // answer is passed back to the player.
                return mOnErrorListener == null || mOnErrorListener.onError(mp, what, extra);
            }
        });
        mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (mOnCompletionListener != null)
                    mOnCompletionListener.onCompletion(mp);
            }
        });
        // The surface may not exist yet; in that case surfaceCreated attaches it later.
        if (mSurfaceHolder != null)
            mPlayer.setDisplay(mSurfaceHolder);
        try {
            mPlayer.setDataSource(getContext(), path);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // An address the player cannot open is reported like a playback error.
            Log.e(TAG, "Unable to open " + path, e);
            if (mOnErrorListener != null)
                mOnErrorListener.onError(mPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayback() {
        // Stops the player only when it is prepared; release runs either way and clears the flag.
        if (mPlayer != null && mPrepared)
            mPlayer.stop();
        release();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    public int getDuration() {
        return mPlayer != null && mPrepared ? mPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    private void release() {
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null)
            mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder and detaching the display keeps the player from drawing on a
        // destroyed surface; a later surfaceCreated reattaches it.
        mSurfaceHolder = null;
        if (mPlayer != null)
            mPlayer.setDisplay(null);
    }
}
