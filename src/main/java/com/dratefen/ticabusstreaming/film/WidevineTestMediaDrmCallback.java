package com.dratefen.ticabusstreaming.film;

import java.io.IOException;

/**
 * Stands for the licence server that protected DASH films ask for their licence. No licence server
 * is run here, and a stand-in for one always refuses.
 */
public class WidevineTestMediaDrmCallback {
    private final String contentId;
    private final String provider;

    public WidevineTestMediaDrmCallback(String contentId, String provider) {
        this.contentId = contentId;
        this.provider = provider;
    }

    public byte[] executeKeyRequest(String url) throws IOException {
        throw new IOException("Licence refused for " + url + " (content " + contentId + ", provider " + provider + ")");
    }
}
