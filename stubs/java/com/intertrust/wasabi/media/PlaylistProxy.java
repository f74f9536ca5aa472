/*
 * Stand-in for the DRM runtime's local playlist proxy, which would turn a protected (ms3://)
 * address into a playable DASH address. It stands for a DRM licence service and ALWAYS refuses:
 * makeUrl() throws ErrorCodeException, so no protected content can be opened through it.
 */
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.ErrorCodeException;

import java.util.EnumSet;

public class PlaylistProxy {

    private static final int ERROR_REFUSED = -1;

    /** Proxy options; the project passes none. */
    public enum Flags {
    }

    public enum MediaSourceType {
        DASH
    }

    public static class MediaSourceParams {
        public String sourceContentType;
        public String language;
        public String subtitleUrl;
    }

    public PlaylistProxy(EnumSet<Flags> flags) {
    }

    public void start() {
    }

    public void stop() {
    }

    public String makeUrl(String url, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
        throw new ErrorCodeException(ERROR_REFUSED,
                "DRM licence service not available: no licence for " + url);
    }
}
