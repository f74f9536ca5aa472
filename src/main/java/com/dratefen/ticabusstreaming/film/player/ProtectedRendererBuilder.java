package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.drm.UnsupportedDrmException;

import java.io.IOException;

/**
 * A protected stream: it plays only with a licence from its DRM callback. A refused licence
 * reaches the player's listeners as an UnsupportedDrmException.
 */
abstract class ProtectedRendererBuilder extends ExtractorRendererBuilder {
    protected final String url;

    ProtectedRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
        this.url = url;
    }

    /** Asks the DRM callback for the stream's licence; throws when it is refused. */
    protected abstract void requestLicence() throws IOException;

    @Override
    public void buildRenderers(DemoPlayer player) {
        try {
            requestLicence();
        } catch (IOException e) {
            player.onSourceError(new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e));
            return;
        }
        super.buildRenderers(player);
    }
}
