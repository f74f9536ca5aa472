// Stand-in for ExoPlayer r1's MediaCodecTrackRenderer: no renderer is rebuilt here, only the type of
// the decoder failure that the film player's error handling inspects.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {
    public static class DecoderInitializationException extends Exception {
        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}
