// Stand-in for ExoPlayer r1's ExoPlaybackException: the error a player reports when playback fails.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
