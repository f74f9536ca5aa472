/*
 * Builds a protected Smooth Streaming source: ProtectedRendererBuilder first has this class ask
 * its DRM callback for a licence, then plays the URL as a plain file.
 */
package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;

import com.dratefen.ticabusstreaming.film.SmoothStreamingTestMediaDrmCallback;

import java.io.IOException;

/**
 * A protected Smooth Streaming stream, licensed through its DRM callback.
 */
public class SmoothStreamingRendererBuilder extends ProtectedRendererBuilder {
    private final SmoothStreamingTestMediaDrmCallback drmCallback;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
            SmoothStreamingTestMediaDrmCallback drmCallback) {
        super(context, userAgent, url);
        this.drmCallback = drmCallback;
    }

    @Override
    protected void requestLicence() throws IOException {
        // The returned licence bytes are not kept; buildRenderers only checks whether this call
        // throws an IOException.
        drmCallback.executeKeyRequest(url);
    }
}
