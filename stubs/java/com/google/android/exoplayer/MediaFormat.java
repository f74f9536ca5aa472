// Stand-in for ExoPlayer r1's MediaFormat: the description of one track (the film player fills it
// from the platform MediaPlayer's track info).
package com.google.android.exoplayer;

public class MediaFormat {
    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    public final boolean adaptive;

    public MediaFormat(String trackId, String mimeType, int bitrate, int width, int height,
                       String language, boolean adaptive) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
        this.adaptive = adaptive;
    }
}
