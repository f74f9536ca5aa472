/*
 * Callback the downloader calls on the main thread, reporting whether any corporate videos were
 * stored.
 */
package com.dratefen.ticabusstreaming.promos.videoscorp;

public interface onVideosCorpDownloaderListener {
    public void onListenerVideosCorpFinished(boolean result);

}
