/*
 * Forwards playback commands (play, pause, seek, track moves) to a bound AudioService and fans the
 * service's callbacks out to attached listeners. Binding starts in the constructor and again from
 * play, playTrackIndex or attach whenever no service is bound. On connection the controller
 * becomes the service's listener, also starts the service, and hands over the stored playlist and
 * track index. Most commands issued while unbound are dropped or return 0 or null. stop and onStop
 * clear the stored state and release the binding.
 */
package com.dratefen.ticabusstreaming.music.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dratefen.ticabusstreaming.music.Track;
import com.dratefen.ticabusstreaming.music.TrackArrayList;

import java.util.ArrayList;
import java.util.List;

// Contains all actions availables for the AudioService
public class AudioController implements AudioService.OnAudioServiceListener{

    @SuppressLint("StaticFieldLeak")
    private static AudioController ourInstance = null;
    private Context mContext;
    private AudioService mBoundService;
    /**
     * Playlist and index are kept here so onServiceConnected can pass them to the service even
     * when they were set before binding finished.
     */
    private TrackArrayList mPlaylist;
    private int mCurrentTrackIndex;
    /**
     * Created lazily by attach, so every loop over it checks for null first.
     */
    private List<AudioService.OnAudioServiceListener> mOnAudioServiceListener;

    public static AudioController getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AudioController(context);
        }
        return ourInstance;
    }

    public AudioController (Context context) {
        mContext = context;
        bindAudioService();
    }

    /**
     * When unbound this only starts a bind; the play request is not replayed after connecting,
     * only initPlayer runs there.
     */
    public void play(){
        if (mBoundService != null) {
            mBoundService.play();
        } else {
            bindAudioService();
        }
    }

    /**
     * Clears the playlist (also on the service while still bound) before unbinding, then stops the
     * service, since a started service keeps running after unbind.
     */
    public void stop(){
        setPlayList(null);
        unbind();
        final Intent intent = new Intent(mContext , AudioService.class);
        mContext.stopService(intent);
    }

    public void pause(){
        if (mBoundService != null && mBoundService.isPlaying()) {
            mBoundService.pause();
        }
    }

    public void nextTrack(){
        if (mBoundService != null) {
            mBoundService.nextTrack();
        }
    }

    public void previousTrack(){
        if (mBoundService != null) {
            mBoundService.previousTrack();
        }
    }

    public boolean isPlaying(){
        return mBoundService != null && mBoundService.isPlaying();
    }

    private void bindAudioService() {
        final Intent intent = new Intent(mContext, AudioService.class);
        mContext.bindService(intent, sc, Context.BIND_AUTO_CREATE);
    }

    /**
     * contains keeps a listener from being added twice; if already bound the service is asked to
     * notifyStatus, otherwise a bind is started.
     */
    public void attach(AudioService.OnAudioServiceListener onAudioServiceListener) {
        if (mOnAudioServiceListener == null) {
            mOnAudioServiceListener = new ArrayList<AudioService.OnAudioServiceListener>();
        }
        if (!mOnAudioServiceListener.contains(onAudioServiceListener)) {
            mOnAudioServiceListener.add(onAudioServiceListener);
        }
        if (mBoundService == null) {
            bindAudioService();
        } else {
            mBoundService.notifyStatus();
        }
    }

    public void detach(AudioService.OnAudioServiceListener onAudioServiceListener) {
        if (mOnAudioServiceListener != null && mOnAudioServiceListener.contains(onAudioServiceListener)) {
            mOnAudioServiceListener.remove(onAudioServiceListener);
        }
    }

    private void unbind() {
        // Does nothing when unbound; otherwise the listener link and the field are cleared before
        // unbindService, so later commands treat the controller as unbound.
        if (mBoundService != null) {
            mBoundService.stop();
            mBoundService.setAudioServiceListener(null);
            mBoundService = null;
            mContext.unbindService(sc);
        }
    }

    /**
     * The same connection object must be passed to bindService and unbindService.
     */
    private ServiceConnection sc = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field lets the next play, attach or playTrackIndex start a new bind.
            mBoundService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service's onBind returns an AudioBinder, which only works in
            // the same process.
            AudioBinder<AudioService> audioService = (AudioBinder<AudioService>) binder;
            mBoundService = audioService.getService();
            mBoundService.setAudioServiceListener(AudioController.this);
            final Intent intent = new Intent(mContext , AudioService.class);
            // Starting as well as binding keeps the service alive after unbind until stop calls
            // stopService.
            mContext.startService(intent);
            if (mBoundService != null) {
                // Uses the stored values, e.g. playTrackIndex(3) while unbound leads here to
                // initPlayer(mPlaylist, 3).
                mBoundService.initPlayer(mPlaylist, mCurrentTrackIndex);
            }
        }
    };

    /**
     * Passing null, as stop does, clears the playlist; when bound the stored index is re-sent with
     * it.
     */
    public void setPlayList(TrackArrayList playlist) {
        mPlaylist = playlist;
        if (mBoundService != null) {
            mBoundService.setPlayList(mPlaylist);
            mBoundService.setCurrentTrack(mCurrentTrackIndex);
        }
    }

    public void playTrackIndex(int trackIndex) {
        // Saved before the bound check so the index survives until onServiceConnected when no
        // service is bound yet.
        mCurrentTrackIndex = trackIndex;
        if (mBoundService != null) {
            mBoundService.setCurrentTrack(mCurrentTrackIndex);
            mBoundService.initPlayer();
        } else {
            bindAudioService();
        }
    }

    /**
     * Returns 0 when unbound, as does getDuration.
     */
    public int getCurrentPosition() {
        if (mBoundService != null) {
            return mBoundService.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mBoundService != null) {
            return mBoundService.getDuration();
        }
        return 0;
    }

    public void seekTo(int msec) {
        if (mBoundService != null) {
            mBoundService.seekTo(msec);
        }
    }

    /**
     * Each callback below relays the service's event to every attached listener in the order they
     * were attached.
     */
    @Override
    public void onPlay(Track track) {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onPlay(track);
            }
        }
    }

    @Override
    public void onPause() {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onPause();
            }
        }
    }

    @Override
    public void onStop() {
        // Resets the index to 0 and drops the playlist so a later bind does not reload them, and
        // unbinds before listeners hear of the stop.
        mCurrentTrackIndex = 0;
        mPlaylist=null;
        unbind();
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onStop();
            }
        }
        unbind();
    }

    @Override
    public void onError(int what, int extra) {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onError(what, extra);
            }
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onInfo(what, extra);
            }
        }
    }

    @Override
    public void onPreparing(Track track) {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onPreparing(track);
            }
        }
    }

    @Override
    public void onInfoLoaded(Track track) {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onInfoLoaded(track);
            }
        }
    }

    @Override
    public void onFirstTrack() {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onFirstTrack();
            }
        }
    }

    @Override
    public void onLastTrack() {
        if (mOnAudioServiceListener != null) {
            for(AudioService.OnAudioServiceListener listener : mOnAudioServiceListener) {
                listener.onLastTrack();
            }
        }
    }

    /**
     * Returns null when no service is bound.
     */
    public Track getCurrentTrack() {
        if (mBoundService != null) {
            return mBoundService.getCurrentTrack();
        }
        return null;
    }
}
