/*
 * Builds a protected DASH source: ProtectedRendererBuilder first has this class ask the Widevine
 * callback for a licence, then plays the URL as a plain file.
 */
package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;

import com.dratefen.ticabusstreaming.film.WidevineTestMediaDrmCallback;

import java.io.IOException;

/**
 * A protected DASH stream, licensed through the Widevine DRM callback.
 */
public class DashRendererBuilder extends ProtectedRendererBuilder {
    private final WidevineTestMediaDrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url,
            WidevineTestMediaDrmCallback drmCallback) {
        super(context, userAgent, url);
        this.drmCallback = drmCallback;
    }

    @Override
    protected void requestLicence() throws IOException {
        // The returned licence bytes are not kept; buildRenderers only cares whether this call
        // throws.
        drmCallback.executeKeyRequest(url);
    }
}
