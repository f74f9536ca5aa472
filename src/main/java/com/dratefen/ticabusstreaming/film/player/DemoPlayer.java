/*
 * Plays a film through the platform MediaPlayer while reporting ExoPlayer's state values to its
 * listeners. prepare releases any old MediaPlayer, reports PREPARING and hands control to the
 * RendererBuilder, which calls back onSource (builds the MediaPlayer and calls prepareAsync) or
 * onSourceError (posts IDLE plus the error). MediaPlayer callbacks then drive the state:
 * onPrepared leads to READY, buffering info toggles BUFFERING, completion leads to ENDED and
 * errors lead to IDLE after a release. The surface, volume, seek position and playWhenReady may be
 * set early; fields hold them until a MediaPlayer exists or is prepared.
 */
package com.dratefen.ticabusstreaming.film.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The film player. It plays through the platform's android.media.MediaPlayer: a RendererBuilder hands
 * it the source (onSource) or the reason there is none (onSourceError), and it reports the
 * ExoPlayer states, errors, video sizes and subtitles of the MediaPlayer's events to its listeners.
 * It is also the MediaController's MediaPlayerControl.
 */
public class DemoPlayer implements MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnTimedTextListener {

    /**
     * These are the MediaPlayer track type constants, so a type can be passed straight to
     * MediaPlayer.getSelectedTrack.
     */
    public static final int TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
    public static final int TYPE_TEXT = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
    /**
     * The only message type sendMessage acts on; it ignores any other.
     */
    public static final int MSG_SET_VOLUME = 1;

    /**
     * Works out where the player's media comes from and calls its onSource or onSourceError.
     */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /** The MediaPlayer's info events (MediaPlayer.MEDIA_INFO_*). */
    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    /** Errors that do not stop playback, such as a track that cannot be selected. */
    public interface InternalErrorListener {
        void onInternalError(Exception e);
    }

    private final RendererBuilder rendererBuilder;
    /**
     * Lets onSourceError deliver its report on the main thread after prepare has returned, even
     * when buildRenderers calls it synchronously inside prepare.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Iteration runs over a snapshot, so a listener may add listeners while being notified.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private CaptionListener captionListener;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    /**
     * Null until onSource creates it, and null again after releaseMediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next releaseMediaPlayer; it gates start, pause, seekTo,
     * getDuration and the track queries, which MediaPlayer allows only after preparation.
     */
    private boolean prepared;
    /**
     * The ExoPlayer.STATE_* value last set, which listeners receive with each change.
     */
    private int state = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady;
    private boolean backgrounded;
    /**
     * Kept so that it can be attached to a MediaPlayer created later, or again when backgrounding
     * ends.
     */
    private Surface surface;
    // A seek asked for before the MediaPlayer is prepared; done once it is.
    private int pendingSeekMs;
    /**
     * Kept so that onSource can apply it to a MediaPlayer created after sendMessage.
     */
    private float volume = 1f;
    /**
     * The last 0–100 value from onBufferingUpdate; releasing the player does not reset it.
     */
    private int bufferPercentage;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    /** The request headers for a source: the user agent, and Basic auth for a user:password@ in the URI. */
    static Map<String, String> headers(String userAgent, Uri uri) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        if (uri.getUserInfo() != null) {
            // For a URI with user info "u:p", the header is "Basic " plus the Base64 of those
            // bytes, kept on one line by NO_WRAP; getBytes uses the platform default charset.
            headers.put("Authorization", "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes(), Base64.NO_WRAP));
        }
        return headers;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        // The platform MediaPlayer hands out no ID3 frames, so this listener is never called.
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void prepare() {
        // Releasing first lets prepare be called again, for example after an error, without
        // keeping the old MediaPlayer, and it also clears prepared.
        releaseMediaPlayer();
        // Listeners see PREPARING before buildRenderers runs, because the builder may call
        // onSource or onSourceError before returning.
        setState(ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the RendererBuilder: plays uri, asking for it with these request headers. */
    public void onSource(Context context, Uri uri, Map<String, String> headers) {
        // All listeners are attached before setDataSource and prepareAsync, so no MediaPlayer
        // event can arrive unobserved.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnTimedTextListener(this);
        try {
            mediaPlayer.setDataSource(context, uri, headers);
        } catch (Exception e) {
            // A bad source releases the new MediaPlayer and goes through onSourceError, so
            // listeners get the same posted IDLE-plus-error report as for a builder failure.
            releaseMediaPlayer();
            onSourceError(e);
            return;
        }
        // A backgrounded player gets no surface and plays sound only.
        mediaPlayer.setSurface(backgrounded ? null : surface);
        mediaPlayer.setVolume(volume, volume);
        // Returns at once; onPrepared or onError follows later.
        mediaPlayer.prepareAsync();
    }

    /** Called by the RendererBuilder when there is nothing to play; reported after prepare returns. */
    public void onSourceError(final Exception e) {
        // The report is posted rather than delivered directly, so the error reaches listeners
        // after prepare has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reportError(e);
            }
        });
    }

    private void reportError(Exception e) {
        // IDLE is reported before onError, so each listener sees the state change first and then
        // the error.
        setState(ExoPlayer.STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    /**
     * Notifies even when the value is unchanged; setPlayWhenReady relies on this to report a new
     * playWhenReady with the same state.
     */
    private void setState(int newState) {
        state = newState;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * Unlike prepare, release notifies no listener: the state is set directly, and the listeners,
     * playWhenReady and any pending seek are kept.
     */
    public void release() {
        releaseMediaPlayer();
        surface = null;
        state = ExoPlayer.STATE_IDLE;
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    /** A backgrounded player keeps playing the sound but draws no picture. */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        if (mediaPlayer != null) {
            // Detaching the surface keeps the sound playing; clearing the flag attaches the stored
            // surface again.
            mediaPlayer.setSurface(backgrounded ? null : surface);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // While backgrounded, the new surface is only stored; setBackgrounded(false) attaches it
        // later.
        if (mediaPlayer != null && !backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    // MediaPlayer.setSurface returns once the surface is let go.
    public void blockingClearSurface() {
        setSurface(null);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // An unchanged value does nothing, so listeners get no duplicate report.
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            // Before preparation only the flag is stored; onPrepared starts playback if it is
            // still set.
            if (prepared) {
                if (playWhenReady) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
            }
            // Re-reports the current state so that listeners learn the new playWhenReady value.
            setState(state);
        }
    }

    /** Message 1 sets the volume (0 to 1). */
    public void sendMessage(int msgType, float value) {
        // The value is applied to the left and right channels alike and stored for any MediaPlayer
        // created later.
        if (msgType == MSG_SET_VOLUME) {
            volume = value;
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(value, value);
            }
        }
    }

    // Tracks: index is the position among the MediaPlayer's tracks of that type (subtitles count as text).
    private List<Integer> tracksOf(int type) {
        // Collects the MediaPlayer's overall track indices of that type, in order, and returns an
        // empty list before preparation; for example, tracks [video, audio, timedtext, subtitle]
        // give audio as [1] and text as [2, 3].
        List<Integer> tracks = new ArrayList<>();
        if (prepared) {
            MediaPlayer.TrackInfo[] info = mediaPlayer.getTrackInfo();
            for (int i = 0; i < info.length; i++) {
                int trackType = info[i].getTrackType();
                if (trackType == type || (type == TYPE_TEXT && trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)) {
                    tracks.add(i);
                }
            }
        }
        return tracks;
    }

    public int getTrackCount(int type) {
        return tracksOf(type).size();
    }

    public MediaFormat getTrackFormat(int type, int index) {
        // The type position is mapped to the overall index; before preparation the list is empty,
        // so any index throws IndexOutOfBoundsException.
        int track = tracksOf(type).get(index);
        MediaPlayer.TrackInfo info = mediaPlayer.getTrackInfo()[track];
        android.media.MediaFormat format = info.getFormat();
        String mimeType = format == null ? null : format.getString(android.media.MediaFormat.KEY_MIME);
        // The overall track index serves as the format id; only the MIME type and language are
        // filled in, and every other field is NO_VALUE.
        return new MediaFormat(String.valueOf(track), mimeType, MediaFormat.NO_VALUE,
                MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, info.getLanguage(), false);
    }

    public int getSelectedTrack(int type) {
        if (!prepared) {
            return -1;
        }
        // MediaPlayer returns an overall index, or a negative one when none is selected; for text,
        // a selected subtitle track is looked up when no timed-text track is selected.
        int selected = mediaPlayer.getSelectedTrack(type);
        if (selected < 0 && type == TYPE_TEXT) {
            selected = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
        }
        // Converts the overall index to a position within the type, or -1 if it is not there; with
        // text tracks [2, 3] and track 3 selected, this returns 1.
        return tracksOf(type).indexOf(selected);
    }

    /** index -1 turns the type's track off (only text can be off). */
    public void setSelectedTrack(int type, int index) {
        try {
            if (index < 0) {
                // getSelectedTrack gives a position within the type, so tracksOf maps it back to
                // the overall index that deselectTrack expects.
                int selected = getSelectedTrack(type);
                if (selected >= 0) {
                    mediaPlayer.deselectTrack(tracksOf(type).get(selected));
                }
            } else {
                mediaPlayer.selectTrack(tracksOf(type).get(index));
            }
        } catch (RuntimeException e) {
            if (internalErrorListener != null) {
                internalErrorListener.onInternalError(e);
            }
        }
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return this;
    }

    // MediaController.MediaPlayerControl, also called by the activity

    @Override
    public void start() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        // -1 before preparation.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation this returns the pending seek, so a seek bar shows the requested
        // position.
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    @Override
    public void seekTo(int positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs);
        } else {
            // Only the last request before preparation is kept.
            pendingSeekMs = positionMs;
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports the wish to play, so it is true while buffering, and before preparation once
        // start has been called.
        return playWhenReady;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // 0 while there is no MediaPlayer.
        return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
    }

    // MediaPlayer events

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The pending seek is done before start, so playback begins at the requested position; it
        // is then cleared so a later preparation does not repeat it, and a pending 0 needs no
        // seek.
        if (pendingSeekMs > 0) {
            mp.seekTo(pendingSeekMs);
            pendingSeekMs = 0;
        }
        if (playWhenReady) {
            mp.start();
        }
        // READY is reported after playback has started.
        setState(ExoPlayer.STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Releasing first clears prepared, so no later call uses the failed MediaPlayer; returning
        // true tells MediaPlayer the error was handled, so it does not also call onCompletion.
        releaseMediaPlayer();
        reportError(new ExoPlaybackException("MediaPlayer error " + what + ", extra " + extra));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // BUFFERING is entered only from READY and left only for READY, so buffering info during
        // preparation or after the end leaves the state alone.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == ExoPlayer.STATE_READY) {
            setState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == ExoPlayer.STATE_BUFFERING) {
            setState(ExoPlayer.STATE_READY);
        }
        if (infoListener != null) {
            infoListener.onInfo(what, extra);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // MediaPlayer gives neither a rotation nor a pixel ratio, so listeners get 0 and 1f.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // A percentage from 0 to 100, which getBufferPercentage returns to the MediaController.
        bufferPercentage = percent;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (captionListener != null) {
            // A null sample becomes an empty cue list; otherwise the sample's text becomes a
            // single Cue.
            captionListener.onCues(text == null ? Collections.<Cue>emptyList()
                    : Collections.singletonList(new Cue(text.getText())));
        }
    }
}
