// Stand-in for ExoPlayer r1's UnsupportedDrmException: the error a player reports when protected
// content cannot be played, with the reason why.
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    // The DRM session could not be set up, e.g. the licence server refused the licence.
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public final int reason;

    public UnsupportedDrmException(int reason, Exception cause) {
        super(cause);
        this.reason = reason;
    }
}
