package com.dratefen.ticabusstreaming.film;

import java.io.IOException;

/**
 * Stands for the licence server that protected Smooth Streaming films ask for their licence. No
 * licence server is run here, and a stand-in for one always refuses.
 */
public class SmoothStreamingTestMediaDrmCallback {
    public byte[] executeKeyRequest(String url) throws IOException {
        throw new IOException("Licence refused for " + url);
    }
}
