/*
 * Plays a playlist of tracks through a single MediaPlayer inside a foreground service, and reports
 * progress to one bound listener through OnAudioServiceListener. Callers set a playlist and index,
 * through initPlayer(list, index) or setPlayList plus setCurrentTrack and then initPlayer;
 * playCurrentTrack resets the player and calls prepareAsync, and onPrepared starts playback. A
 * notification with RemoteViews buttons broadcasts actions back to the receivers registered in
 * onCreate, which call the same play, pause, next and previous methods. Audio focus changes, a
 * ringing phone and a server pause flag can also pause or stop playback. A background task loads
 * each track's art and tags, then refreshes the notification and the matching playlist entries.
 */
package com.dratefen.ticabusstreaming.music.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.HeadsetAudio;
import com.dratefen.ticabusstreaming.helpers.ServerInfoReceiver;
import com.dratefen.ticabusstreaming.helpers.ToastMessage;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.AudioPlayerActivity;
import com.dratefen.ticabusstreaming.music.Track;
import com.dratefen.ticabusstreaming.music.TrackArrayList;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class AudioService extends Service implements ServerInfoReceiver.IServerInfoReceiverListener {

    private final static String TAG = "AudioService";

    /**
     * Each action string is the action of a notification PendingIntent and also the filter
     * registered in onCreate, so a tap on the notification reaches this service's own receivers.
     */
    private static final String KEY_RADIO_NOTIFICATION = "AudioControllerSignal";
    private static final String KEY_RADIO_NOTIFICATION_DELETE = "AudioControllerSignalDelete";

    private static final String KEY_RADIO_NOTIFICATION_PLAY = "AudioControllerSignalPlay";
    private static final String KEY_RADIO_NOTIFICATION_PREVIOUS = "AudioControllerSignalPrevious";

    private static final String KEY_RADIO_NOTIFICATION_NEXT = "AudioControllerSignalNext";

    /**
     * mStatus stores what the user last asked for, not what the player is doing; AUDIOFOCUS_GAIN
     * resumes playback only when it is STATUS_PLAYING.
     */
    private static final int STATUS_PLAYING = 1;

    private static final int STATUS_PAUSED = 2;

    private static final int STATUS_UNKNOWN = 3;

    /**
     * The same id is used by startForeground and by the cancel in disconnect, so every update
     * replaces one notification.
     */
    private static final int NOTIFICATION_ID = 65297;

    /**
     * This index can briefly go out of range after nextTrack or previousTrack; playCurrentTrack
     * clamps it to the list before use.
     */
    private int mCurrentTrackIndex;
    private int mStatus;

    private OnAudioServiceListener mOnAudioServiceListener;

    private TrackArrayList mPlayList;

    private MediaPlayer mPlayer;

    private AudioBroadCastReceiver mRadioController;
    private NotificationDeleteReceiver mDeleteReceiver;
    private Notification mNotification;

    private BroadcastReceiver mMediaButtonReceiver;
    /**
     * True from prepareAsync until onPrepared, an error or a player release, and it makes
     * isPlaying report true while a track is still buffering.
     */
    private boolean loading = false;
    private MyPhoneStateListener mPhoneStateListener = null;

    /**
     * Only the newest metadata task is kept; each track change cancels the previous one, so its
     * late result is dropped in onPostExecute.
     */
    private LoadTrackInfoAsyncTask mLoadTrackInfoAsyncTask;

    /**
     * Filled only when metadata for the current track has loaded; playCurrentTrack and stop clear
     * it, so notifyStatus sends no track events until then.
     */
    private Track mCurrentTrack;

    /**
     * There is one listener at a time; a new call replaces the old one, and disconnect clears it
     * after calling onStop.
     */
    public void setAudioServiceListener(OnAudioServiceListener listener) {
        this.mOnAudioServiceListener = listener;
    }

    /**
     * Returning false tells MediaPlayer that the info event was not handled here; the listener
     * only observes it.
     */
    private MediaPlayer.OnInfoListener mOnMediaInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer media, int what, int extra) {
            if (mOnAudioServiceListener != null) {
                mOnAudioServiceListener.onInfo(what, extra);
            }
            return false;
        }
    };
    /**
     * Advances only while a later track exists. With 3 tracks at index 2, the test 2 < 2 fails, so
     * playback just ends and the index stays on the last track.
     */
    private MediaPlayer.OnCompletionListener mOnMediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mPlayList != null && mCurrentTrackIndex < mPlayList.size() - 1) {
                mCurrentTrackIndex++;
                playCurrentTrack();
            }
        }
    };

    /**
     * The completion listener is attached only here, because playCurrentTrack removes it before
     * switching tracks; it is active only on a player that has really started.
     * updateNotification() keeps the built notification and just refreshes the buttons and the
     * play icon.
     */
    private MediaPlayer.OnPreparedListener mOnMediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer media) {
            mStatus = STATUS_PLAYING;
            mPlayer.start();
            mPlayer.setOnCompletionListener(mOnMediaCompletionListener);
            loading = false;
            final Track currentTrack = getCurrentTrack();
            updateNotification();
            if (mOnAudioServiceListener != null) {
                mOnAudioServiceListener.onPlay(currentTrack);
            }
        }
    };

    /**
     * Clearing loading stops isPlaying from staying true after a failed prepare. Returning false
     * lets MediaPlayer go on to call the completion listener, which is attached only after a
     * successful prepare.
     */
    private MediaPlayer.OnErrorListener mOnMediaErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            loading = false;
            if (mOnAudioServiceListener != null) {
                mOnAudioServiceListener.onError(what, extra);
            }
            return false;
        }
    };
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Ducking only cuts the volume to 10%; AUDIOFOCUS_GAIN restores it to full.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lower the volume, keep playing
                {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.setVolume(0.1f, 0.1f);
                    }
                }
                break;
                // mStatus is left unchanged here, so a later AUDIOFOCUS_GAIN restarts playback
                // only if the user had asked to play.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, pause the playback

                {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                }
                break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus, stop the playback and release the player,
                    // remembering whether it was playing

                {

                    // STATUS_UNKNOWN survives only when there was no player; otherwise the branch
                    // below records whether the player was running, so that GAIN can rebuild it.
                    mStatus = STATUS_UNKNOWN;

                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                            mStatus = STATUS_PLAYING;
                        } else {
                            mStatus = STATUS_PAUSED;
                        }
                        mPlayer.release();
                        mPlayer = null;
                        loading = false;
                        // The player is gone, so the service leaves the foreground and its
                        // notification is removed.
                        stopForeground(true);
                    }
                }
                break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume playback

                {
                    // A player released on permanent loss is rebuilt by initPlayer(), which asks
                    // for focus again and plays the current playlist track from the start.
                    if (mStatus == STATUS_PLAYING) {
                        if (mPlayer == null) {
                            initPlayer();
                        } else if (!mPlayer.isPlaying()) {
                            mPlayer.start();
                        }
                        mPlayer.setVolume(1.0f, 1.0f);
                    }
                }
                break;
            }
        }
    };

    /**
     * These are message codes for mMessageHandler, used by OnServerInfoReceived.
     */
    protected static final int PAUSE_PLAYER = 0;
    protected static final int RESUME_PLAYER = 1;

    /**
     * Bound to the main looper, so pause and resume requested by the server callback run on the
     * main thread, whatever thread OnServerInfoReceived is called on.
     */
    Handler mMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PAUSE_PLAYER:
                    AudioService.this.pause();
                    break;
                case RESUME_PLAYER:
                    AudioService.this.resume();
                    break;
            }
        }
    };

    /**
     * Set only when the server flag paused playback, so a later server resume never restarts a
     * track the user paused themselves.
     */
    private boolean mPaused = false;

    private void updateNotification() {
        updateNotification(null);
    }

    /**
     * Passing a track rebuilds the notification with fresh RemoteViews for the new title and art;
     * passing null only updates the existing views. With 3 tracks at index 0, previous is hidden
     * and next is shown; at index 2, next is hidden and onLastTrack fires.
     */
    private void updateNotification(Track trackInfo) {
        if (mNotification == null || trackInfo != null) {
            mNotification = buildNotification();
        }
        if (mNotification.contentView != null) {
            if (trackInfo != null) {
                if (trackInfo.getImageBitmap() != null) {
                    mNotification.contentView.setImageViewBitmap(R.id.notification_track_image, trackInfo.getImageBitmap());
                }
                mNotification.contentView.setTextViewText(R.id.notification_title, trackInfo.getTitle());
                mNotification.contentView.setTextViewText(R.id.notification_text, trackInfo.getAuthor());
            }
            mNotification.contentView.setViewVisibility(R.id.notification_previous, mCurrentTrackIndex > 0 ? View.VISIBLE : View.INVISIBLE);
            mNotification.contentView.setViewVisibility(R.id.notification_next, mPlayList != null && mCurrentTrackIndex < mPlayList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            // A missing playlist also counts as being on the last track.
            if ((mPlayList == null || mCurrentTrackIndex >= mPlayList.size() - 1) && mOnAudioServiceListener != null) {
                mOnAudioServiceListener.onLastTrack();
            }
            // isPlaying includes loading, so the pause icon already shows while a track is
            // buffering.
            if (isPlaying()) {
                mNotification.contentView.setImageViewResource(R.id.notification_play, android.R.drawable.ic_media_pause);
            } else {

                mNotification.contentView.setImageViewResource(R.id.notification_play, android.R.drawable.ic_media_play);
            }
        }
        // Posting through startForeground on every update keeps the service in the foreground and
        // replaces the single notification.
        startForeground(NOTIFICATION_ID, mNotification);
    }

    /**
     * Every button uses request code 0, but each broadcast has its own action, so the
     * PendingIntents stay separate. The close button and a swipe to dismiss both send the delete
     * action.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(KEY_RADIO_NOTIFICATION);

        notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent deleteIntent = new Intent(KEY_RADIO_NOTIFICATION_DELETE);

        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
        PendingIntent contentDeleteIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, 0);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_status_bar_audio);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setDeleteIntent(contentDeleteIntent);

        remoteViews.setOnClickPendingIntent(R.id.notification_play, PendingIntent.getBroadcast(this, 0, new Intent(KEY_RADIO_NOTIFICATION_PLAY), 0));

        remoteViews.setOnClickPendingIntent(R.id.notification_previous, PendingIntent.getBroadcast(this, 0, new Intent(KEY_RADIO_NOTIFICATION_PREVIOUS), 0));
        remoteViews.setOnClickPendingIntent(R.id.notification_next, PendingIntent.getBroadcast(this, 0, new Intent(KEY_RADIO_NOTIFICATION_NEXT), 0));
        remoteViews.setOnClickPendingIntent(R.id.notification_close, PendingIntent.getBroadcast(this, 0, new Intent(KEY_RADIO_NOTIFICATION_DELETE), 0));

        // The custom layout is set straight onto the built Notification and replaces the builder's
        // default content view.
        Notification status = builder.build();
        status.contentView = remoteViews;
        return status;
    }

    /**
     * The one AudioBroadCastReceiver is registered once per action it handles; the delete action
     * goes to NotificationDeleteReceiver instead.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mPhoneStateListener = new MyPhoneStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mRadioController = new AudioBroadCastReceiver();
        mDeleteReceiver = new NotificationDeleteReceiver();
        registerReceiver(mRadioController, new IntentFilter(KEY_RADIO_NOTIFICATION));
        registerReceiver(mDeleteReceiver, new IntentFilter(KEY_RADIO_NOTIFICATION_DELETE));
        registerReceiver(mRadioController, new IntentFilter(KEY_RADIO_NOTIFICATION_PLAY));
        registerReceiver(mRadioController, new IntentFilter(KEY_RADIO_NOTIFICATION_PREVIOUS));
        registerReceiver(mRadioController, new IntentFilter(KEY_RADIO_NOTIFICATION_NEXT));
    }

    /**
     * The server listener is removed first, so a late pause flag can't post messages to a service
     * that is shutting down; stop then clears the playlist, and disconnect releases the player and
     * receivers.
     */
    @Override
    public void onDestroy() {
        if (ServerInfoReceiver.get() != null){
            ServerInfoReceiver.get().RemoveListener(this);
        }
        stop();
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get an AudioBinder built on this instance, through which they can reach
        // the service and call setAudioServiceListener.
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /***
     * @return the currentTrack
     */
    public Track getCurrentTrack() {
        // Returns null when there is no playlist or the index is past its end.
        if (mPlayList != null && mPlayList.size() > mCurrentTrackIndex) {
            return mPlayList.get(mCurrentTrackIndex);
        }
        return null;
    }

    public boolean isPlaying() {
        // isRunning, by contrast, is false while a track is only preparing.
        return loading || (mPlayer != null && mPlayer.isPlaying());
    }

    /**
     * Returns true when it started something: it creates a player when none exists, which plays
     * only if a playlist is set, or resumes a paused one. It returns false when a track is already
     * playing or loading.
     */
    public boolean play() {
        mStatus = STATUS_PLAYING;
        if (mPlayer == null) {
            initPlayer();
            return true;
        } else if (!isPlaying()) {
            resume();
            updateNotification();
            return true;
        }
        return false;
    }

    public void pause() {
        // Setting STATUS_PAUSED first also stops a later AUDIOFOCUS_GAIN from restarting playback.
        mStatus = STATUS_PAUSED;
        // A player still preparing can't pause, and onPrepared starts it.
        if (isRunning()) {
            mPlayer.pause();
            if (mOnAudioServiceListener != null) {
                mOnAudioServiceListener.onPause();
            }

            updateNotification();
        }
    }

    public void nextTrack() {
        // There is no bounds check here. With 3 tracks at index 2, the index becomes 3,
        // playCurrentTrack clamps it back to 2 and the last track restarts. The notification first
        // shows the raw playlist entry, and the metadata task replaces it later.
        mCurrentTrackIndex++;
        playCurrentTrack();
        updateNotification(getCurrentTrack());
    }

    public void previousTrack() {
        // At index 0 the index becomes -1, is clamped to 0, and the first track restarts.
        mCurrentTrackIndex--;
        playCurrentTrack();
        updateNotification(getCurrentTrack());
    }

    /**
     * Replays the current state to a newly attached listener: onPreparing and then onPlay or
     * onPause, followed by the playlist boundary callbacks.
     */
    public void notifyStatus() {
        if (mOnAudioServiceListener != null) {
            if (mCurrentTrack != null) {
                if (isPlaying()) {
                    mOnAudioServiceListener.onPreparing(mCurrentTrack);
                    mOnAudioServiceListener.onPlay(mCurrentTrack);
                } else {
                    mOnAudioServiceListener.onPreparing(mCurrentTrack);
                    mOnAudioServiceListener.onPause();
                }
            }
            if (mCurrentTrackIndex <= 0) {
                mOnAudioServiceListener.onFirstTrack();
            }
            if (mPlayList == null || mCurrentTrackIndex >= mPlayList.size() - 1) {
                mOnAudioServiceListener.onLastTrack();
            }
        }
    }

    /**
     * Focus is requested on every resume, and the player starts only when focus is granted. It
     * returns false when there is no player, the player is already running, or focus is denied;
     * mStatus is left as the caller set it.
     */
    private boolean resume() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            AudioManager amgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = amgr.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mPlayer.start();
                if (mOnAudioServiceListener != null) {
                    mOnAudioServiceListener.onPlay(getCurrentTrack());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: clamp the index, cancel the old metadata task, reset the player, set the new
     * source, tell the listener, start loading metadata, and only then call prepareAsync. An
     * IOException from setDataSource is only printed, and loading stays false.
     */
    private void playCurrentTrack() {
        if (mPlayList != null) {
            try {

                if (mCurrentTrackIndex >= mPlayList.size()) {
                    mCurrentTrackIndex = mPlayList.size() - 1;
                }
                if (mCurrentTrackIndex < 0) {
                    mCurrentTrackIndex = 0;
                }
                mCurrentTrack = null;
                final Track currentTrack = getCurrentTrack();
                if (currentTrack != null) {
                    if (mLoadTrackInfoAsyncTask != null) {
                        mLoadTrackInfoAsyncTask.cancel(true);
                        mLoadTrackInfoAsyncTask = null;
                    }
                    // A permanent focus loss released the player: a new one plays this track.
                    if (mPlayer == null) {
                        initPlayer();
                        return;
                    }
                    // Removed so that the old track can't advance the index while the player is
                    // being switched; onPrepared attaches it again.
                    mPlayer.setOnCompletionListener(null);
                    if (HeadsetAudio.get().hasBug()) {
                        ToastMessage.get().showToastMessage(R.string.headset_bug_audio);
                    }

                    // reset puts the player back in the idle state that setDataSource requires.
                    mPlayer.pause();
                    mPlayer.stop();
                    mPlayer.reset();
                    String url = currentTrack.getTrackUrl();
                    mPlayer.setDataSource(url);

                    if (mOnAudioServiceListener != null) {
                        mOnAudioServiceListener.onPreparing(currentTrack);
                        if (mCurrentTrackIndex <= 0) {
                            mOnAudioServiceListener.onFirstTrack();
                        }
                        // The same boundary test updateNotification uses, so the listener and the
                        // notification buttons agree.
                        if (mCurrentTrackIndex >= mPlayList.size() - 1) {
                            mOnAudioServiceListener.onLastTrack();
                        }
                    }

                    mLoadTrackInfoAsyncTask = new LoadTrackInfoAsyncTask();
                    mLoadTrackInfoAsyncTask.execute();
                    // Playback does not start here; onPrepared starts it once preparation
                    // finishes, and until then loading makes isPlaying true.
                    loading = true;
                    mPlayer.prepareAsync();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the playlist and the index but keeps mPlayer allocated; the player is released only
     * by disconnect or by the next initPlayer.
     */
    public void stop() {
        mCurrentTrack = null;
        mCurrentTrackIndex = 0;
        mPlayList = null;
        mStatus = STATUS_PAUSED;
        if (isRunning()) {
            mPlayer.stop();
        }
    }

    public boolean isRunning() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * A null or empty list clears the playlist and leaves the player alone. The index isn't
     * checked here; playCurrentTrack clamps it.
     */
    public void initPlayer(TrackArrayList list, int currentTrack) {
        if (list != null && !list.isEmpty()) {
            mPlayList = list;
            mCurrentTrackIndex = currentTrack;
            initPlayer();
        } else {
            mPlayList = null;
        }
    }

    public void initPlayer() {
        // Added here, not in onCreate: the service may be made (during a promotion) before
        // MainActivity starts ServerInfoReceiver. Adding twice keeps one entry.
        if (ServerInfoReceiver.get() != null){
            ServerInfoReceiver.get().AddListener(this);
        }
        // Any existing player is always discarded, so each call starts from a fresh MediaPlayer
        // with the listeners attached below.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            loading = false;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mOnMediaPreparedListener);
        mPlayer.setOnErrorListener(mOnMediaErrorListener);
        mPlayer.setOnInfoListener(mOnMediaInfoListener);

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Without a playlist, or when focus is denied, the new player stays idle with no data
        // source until something calls playCurrentTrack.
        if (mPlayList != null && !mPlayList.isEmpty()) {
            AudioManager amgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = amgr.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playCurrentTrack();
            }
        }
    }

    public int getCurrentPosition() {
        // Stays 0 when there is no player or when the player's state makes the call throw.
        int currentPosition = 0;

        if (mPlayer != null) {
            try {
                currentPosition = mPlayer.getCurrentPosition();
            } catch (Exception ignored) {

            }
        }

        return currentPosition;
    }

    public int getDuration() {
        // A missing player is created here, and that also starts the current playlist track if
        // there is one and focus is granted.
        if (mPlayer == null) {
            initPlayer();
        }
        int duration = 0;
        if (mPlayer != null) {
            try {
                duration = mPlayer.getDuration();
            } catch (Exception ignored) {
            }
        }
        return duration;
    }

    public void seekTo(int seek) {
        if (mPlayer != null) {
            mPlayer.seekTo(seek);
        }
    }

    /**
     * Only stores the list; it takes effect at the next initPlayer or playCurrentTrack call.
     */
    public void setPlayList(TrackArrayList playList) {
        mPlayList = playList;
    }

    /**
     * Only stores the index; playCurrentTrack clamps it when it is used.
     */
    public void setCurrentTrack(int currentTrack) {
        mCurrentTrackIndex = currentTrack;
    }

    /**
     * Each unregister has its own try block, so one failure doesn't skip the rest. The listener
     * gets onStop before it is dropped, and then the notification is cancelled and call-state
     * listening stops.
     */
    private void disconnect() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        try {
            if (mMediaButtonReceiver != null) {
                unregisterReceiver(mMediaButtonReceiver);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
        }

        try {
            if (mRadioController != null) {
                unregisterReceiver(mRadioController);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
        }

        try {
            if (mDeleteReceiver != null) {
                unregisterReceiver(mDeleteReceiver);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
        }


        try {
            if (mOnAudioServiceListener != null) {
                mOnAudioServiceListener.onStop();
                mOnAudioServiceListener = null;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);

            if (mPhoneStateListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void OnServerInfoReceived() {
        try {
            // Reads the server's pause setting. 1 pauses playback that is running and remembers
            // it; 0 resumes only a pause made here. A value that isn't a number throws
            // NumberFormatException, which is logged, and nothing changes.
            int pause = Integer.parseInt(Utils.getServer(Constant.PREFS_PAUSE, this.getApplicationContext()));
            if (pause == 1 && isPlaying()) {
                mPaused = true;
                Message msg = new Message();
                msg.what = PAUSE_PLAYER;
                mMessageHandler.sendMessage(msg);
            }else if (pause == 0 && mPaused) {
                mPaused = false;
                Message msg = new Message();
                msg.what = RESUME_PLAYER;
                mMessageHandler.sendMessage(msg);
            }
        }catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Runs for the close button and for a swipe to dismiss: it leaves the foreground, clears the
     * playlist, releases everything and stops the service.
     */
    private class NotificationDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopForeground(true);
            stop();
            disconnect();
            stopSelf();
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing call stops playback and clears the playlist; going off-hook or back to
            // idle does nothing, so playback doesn't resume after the call.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stop();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    }

    /**
     * Art is chosen in this order: embedded picture, then the track's default image URL, then the
     * launcher icon, each decoded at the requested 200 by 200 size. A tag replaces the copied
     * track's field only when it is not empty.
     */
    private class LoadTrackInfoAsyncTask extends AsyncTask<Void, Void, Track> {

        private static final int REQ_WIDTH = 200;
        private static final int REQ_HEIGHT = 200;

        @Override
        protected Track doInBackground(Void... objects) {
            // Reads the current track on the background thread when the task starts.
            Track track = getCurrentTrack();
            // A ringing call or the notification's close may have cleared the playlist.
            if (track == null)
                return null;
            // The work is done on a copy, so the playlist entry isn't changed off the main thread;
            // onPostExecute copies the text fields back.
            track = track.getCopy();
            String url = track.getTrackUrl();
            if (!TextUtils.isEmpty(url)) {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    // Reads tags and art straight from the track URL, with an empty header map.
                    metaRetriever.setDataSource(url, new HashMap<String, String>());
                    byte[] art = metaRetriever.getEmbeddedPicture();
                    if (art != null && art.length > 0) {
                        track.setImageBitmap(Utils.decodeSampledBitmapFromByteArray(art, REQ_WIDTH, REQ_HEIGHT));
                    } else {
                        if (!TextUtils.isEmpty(track.getDefaultImageUrl())) {
                            track.setImageBitmap(Utils.decodeSampledBitmapFromUrl(track.getDefaultImageUrl(), REQ_WIDTH, REQ_HEIGHT));
                        } else {
                            track.setImageBitmap(
                                    Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_launcher, REQ_WIDTH, REQ_HEIGHT));
                        }
                    }
                    String album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    if (!TextUtils.isEmpty(album)) {
                        track.setAlbum(album);
                    }
                    String author = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    if (!TextUtils.isEmpty(author)) {
                        track.setAuthor(author);
                    }
                    String year = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    if (!TextUtils.isEmpty(year)) {
                        track.setYear(year);
                    }
                    String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (!TextUtils.isEmpty(title)) {
                        track.setTitle(title);
                    }

                    if (!TextUtils.isEmpty(url)) {
                        track.setTrackUrl(url);
                    }

                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        metaRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return track;
        }

        @Override
        protected void onPostExecute(Track trackResult) {
            // Runs on the main thread. A cancelled task means a newer track has started, so its
            // result is ignored.
            if (trackResult != null) {
                if (!isCancelled()) {
                    if (mOnAudioServiceListener != null) {
                        mOnAudioServiceListener.onInfoLoaded(trackResult);
                    }
                    // Rebuilds the notification so the loaded art and title appear.
                    updateNotification(trackResult);
                    if (mCurrentTrack != null && mCurrentTrack.getImageBitmap() != null && mCurrentTrack.getImageBitmap().isRecycled()) {
                        mCurrentTrack.getImageBitmap().recycle();
                    }
                    // Playlist entries equal to the result get the loaded title, author, album and
                    // year, but not the bitmap. mCurrentTrack is set only if the playlist still
                    // exists.
                    if (mPlayList != null) {
                        for (Track track : mPlayList) {
                            if (track.equals(trackResult)) {
                                track.setTitle(trackResult.getTitle());
                                track.setAuthor(trackResult.getAuthor());
                                track.setAlbum(trackResult.getAlbum());
                                track.setYear(trackResult.getYear());
                            }
                        }
                        mCurrentTrack = trackResult;
                    } else {
                        mCurrentTrack = null;
                    }


                }
            }
        }
    }

    private class AudioBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // The play button toggles: it pauses while playing or loading, and otherwise calls
            // play.
            if (KEY_RADIO_NOTIFICATION_PLAY.equals(action)) {
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else if (KEY_RADIO_NOTIFICATION_NEXT.equals(action)) {
                nextTrack();
            } else if (KEY_RADIO_NOTIFICATION_PREVIOUS.equals(action)) {
                previousTrack();
            } else if (KEY_RADIO_NOTIFICATION.equals(action)) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context.
                Intent myIntent = new Intent(AudioService.this, AudioPlayerActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AudioService.this.startActivity(myIntent);
            }
        }
    }

    /**
     * Order of callbacks for a track: onPreparing when loading begins, onFirstTrack and
     * onLastTrack at the ends of the playlist, onInfoLoaded when tags arrive, and onPlay once
     * playback starts. onStop comes from disconnect, after which the listener is dropped.
     */
    public interface OnAudioServiceListener {
        void onInfoLoaded(Track trackInfo);

        void onPreparing(Track track);

        void onPlay(Track track);

        void onPause();

        void onInfo(int event, int extra);

        void onError(int event, int extra);

        void onStop();

        void onFirstTrack();

        void onLastTrack();

    }
}
