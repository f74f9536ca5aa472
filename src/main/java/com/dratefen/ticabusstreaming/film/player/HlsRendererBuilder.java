package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;
import android.net.Uri;

/**
 * An HLS stream: the platform player reads the playlist at the URL itself.
 */
public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
