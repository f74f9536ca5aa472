package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;
import android.net.Uri;

/**
 * An HLS stream: the platform player reads the playlist at the URL itself.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        Uri uri = Uri.parse(url);
        player.onSource(context, uri, DemoPlayer.headers(userAgent, uri));
    }
}
