package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;
import android.net.Uri;

import com.dratefen.ticabusstreaming.film.SmoothStreamingTestMediaDrmCallback;
import com.google.android.exoplayer.drm.UnsupportedDrmException;

/**
 * A protected Smooth Streaming stream: it plays only with a licence from the DRM callback. A refused
 * licence reaches the player's listeners as an UnsupportedDrmException.
 */
public class SmoothStreamingRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final String url;
    private final SmoothStreamingTestMediaDrmCallback drmCallback;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
            SmoothStreamingTestMediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        try {
            drmCallback.executeKeyRequest(url);
        } catch (Exception e) {
            player.onSourceError(new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e));
            return;
        }
        Uri uri = Uri.parse(url);
        player.onSource(context, uri, DemoPlayer.headers(userAgent, uri));
    }
}
