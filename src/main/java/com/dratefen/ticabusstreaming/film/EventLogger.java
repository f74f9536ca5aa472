/*
 * Writes the film player's state changes, errors, info events and video size changes to the debug
 * log, each stamped with the seconds since startSession. startSession should run first, because
 * every time string is measured from the start it stores; endSession logs the final elapsed time.
 */
package com.dratefen.ticabusstreaming.film;

import android.os.SystemClock;
import android.util.Log;

import com.dratefen.ticabusstreaming.film.player.DemoPlayer;
import com.google.android.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Logs the film player's events, each with the time since the session started.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener, DemoPlayer.InternalErrorListener {
    private static final String TAG = "EventLogger";

    /**
     * Set by startSession and 0 until then, so events logged earlier show the time since boot,
     * which is what elapsedRealtime counts.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Unlike the other events, this line carries no session time.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onInternalError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + "]", e);
    }

    private String getSessionTimeString() {
        // Elapsed milliseconds divided by 1000 as a float, printed to two decimals with Locale.US
        // so the separator is a dot; for example, 1234 ms gives "1.23".
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    /**
     * Maps an ExoPlayer state to one letter for compact log lines, such as STATE_READY to "R"; any
     * other value gives "?".
     */
    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_ENDED:
                return "E";
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }
}
