package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;
import android.net.Uri;

/**
 * A plain media file (mp4 and the like): the player plays the file at the URI itself.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onSource(context, uri, DemoPlayer.headers(userAgent, uri));
    }
}
