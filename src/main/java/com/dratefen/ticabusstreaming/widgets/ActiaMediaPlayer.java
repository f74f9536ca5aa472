/*
 * Wraps the platform MediaPlayer so that playback commands are echoed to one optional
 * ActiaMediaPlayerListener. start, pause, stop and seekTo call the platform method first, and the
 * listener is told only if that call returns without throwing. selectTrack depends on the API
 * level, and exceptions from it are logged rather than thrown.
 */
package com.dratefen.ticabusstreaming.widgets;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

@SuppressLint("NewApi")
class ActiaMediaPlayer extends MediaPlayer {
    private static final String TAG = "ActiaMediaPlayer";
    private ActiaMediaPlayerListener mActiaMediaPlayerListener;

    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (mActiaMediaPlayerListener != null) {
            mActiaMediaPlayerListener.onPlay();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        if (mActiaMediaPlayerListener != null) {
            mActiaMediaPlayerListener.onPause();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        if (mActiaMediaPlayerListener != null) {
            mActiaMediaPlayerListener.onStop();
        }
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        super.seekTo(msec);
        if (mActiaMediaPlayerListener != null) {
            // The listener receives the requested position rather than the position actually
            // reached, because platform seeking completes asynchronously.
            mActiaMediaPlayerListener.onSeekTo(msec);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void selectTrack(int index) throws IllegalStateException {
        // Below Jelly Bean (API 16) the call does nothing and logs nothing, because the platform
        // method does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                super.selectTrack(index);
            }catch (Exception e){
                Log.e(TAG,"Error setting track: "+e.getMessage());
            }
        }
    }

    void setActiaMediaPlayerListener(ActiaMediaPlayerListener listener) {
        this.mActiaMediaPlayerListener = listener;
    }

    /**
     * The listener is package-private, so it can be registered only from classes in this package
     * through setActiaMediaPlayerListener.
     */
    interface ActiaMediaPlayerListener {
        void onPlay();

        void onPause();

        void onStop();

        void onSeekTo(int msec);

        void onBufferingUpdate(final MediaPlayer mp, final int percent);
    }
}
