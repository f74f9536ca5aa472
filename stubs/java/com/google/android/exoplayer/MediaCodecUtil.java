// Stand-in for ExoPlayer r1's MediaCodecUtil: only the type of a failed decoder query.
package com.google.android.exoplayer;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
    }

    private MediaCodecUtil() {
    }
}
