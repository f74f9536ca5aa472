/*
 * Drives a shared AudioController from a player screen. Buttons call play, pause, previous and
 * next, and a seek bar maps 0..1000 onto the track's length. A Handler sends SHOW_PROGRESS ticks
 * while playing; each tick refreshes the bar and the time labels and is timed for the next whole
 * second. Service callbacks arrive through a listener attached in onResume and detached in
 * onDestroy, and they update the play icon, track info, the next/previous buttons and a loading
 * indicator. In radio mode the time labels are hidden and the position bar shows the music volume,
 * kept current by a settings observer registered only between onResume and onPause.
 */
package com.dratefen.ticabusstreaming.music;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;

import java.util.Formatter;
import java.util.Locale;

public class FragmentAudioPlayer extends Fragment {

    /**
     * The message code used to post, cancel and handle progress ticks on mHandler.
     */
    private static final int SHOW_PROGRESS = 2;

    private ImageView mPlayButton;
    private TextView mTrackTitle;
    private TextView mTrackArtist;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private View mNextButton;
    private View mPreviousButton;
    private SeekBar mAudioProgress;
    private SeekBar mVolumeSeek;
    private View mVolumeTextLayout;
    private ImageView mTrackImage;
    private AudioManager mAudioManager;
    private View mButtonBar;

    /**
     * Shared by mFormatter. stringForTime clears it before each use, so calls must stay on one
     * thread.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    private SettingsContentObserver mSettingsContentObserver;
    private SeekBar.OnSeekBarChangeListener mVolumeSeekListener  = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            mVolumeSeek.setProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The controller is looked up on each click. The play icon changes at once, and the onPlay and
     * onPause callbacks set it again when the service reports the real state.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
            switch (v.getId()){
                case R.id.play_track:

                    if(controller.isPlaying()) {
                       controller.pause();
                        mPlayButton.setImageResource(R.drawable.ic_media_play);
                    }
                    else {
                        controller.play();
                        mPlayButton.setImageResource(R.drawable.ic_media_pause);
                    }

                    break;

                case R.id.prev_track:

                    controller.previousTrack();
                    break;

                case R.id.next_track:

                    controller.nextTrack();
                    break;
            }


        }
    };


    private SeekBar.OnSeekBarChangeListener mTrackSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // remove message Handler from updating progress bar
            if(mHandler!=null)
                mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser)
                return;

            AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
            if(controller!=null) {

                // The cast to long avoids int overflow. For example, a 240000 ms track at progress
                // 250 gives 240000*250/1000 = 60000 ms, and the label shows "01:00".
                long newposition = ((long) controller.getDuration() * progress) / 1000L;
                controller.seekTo((int) newposition);
                if (mCurrentTime != null)
                    mCurrentTime.setText(stringForTime((int) newposition));
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Refreshes once and restarts ticks; the handler reschedules itself only while
            // playing.
            setProgress();
            if(mHandler!=null)
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Null until createPositionHandler runs in onViewCreated, which is why every use checks it
     * first.
     */
    private Handler mHandler = null;

    private AudioService.OnAudioServiceListener mOnAudioServiceListener = new AudioService.OnAudioServiceListener() {
        @Override
        public void onPlay(Track track) {
            // Hides the loading indicator shown by onPreparing or onViewCreated, then starts the
            // tick chain.
            Utils.showProgressBar(getActivity(),false);
            mPlayButton.setImageResource(R.drawable.ic_media_pause);

            if(mHandler!=null)
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }

        @Override
        public void onPreparing(Track track) {
            // Ticks stop while the track prepares, as a preparing player has no position or
            // duration to read; onPlay starts them again.
            if(mHandler!=null)
                mHandler.removeMessages(SHOW_PROGRESS);
            // Resets the artwork and shows both navigation buttons; onFirstTrack and onLastTrack
            // may hide one of them afterwards.
            mTrackImage.setImageResource(R.drawable.music_icon);
            mNextButton.setVisibility(View.VISIBLE);
            mPreviousButton.setVisibility(View.VISIBLE);
            Utils.showProgressBar(getActivity(),true);
            setTrackInfo(track);
        }

        @Override
        public void onInfoLoaded(Track track) {
            setTrackInfo(track);
        }

        @Override
        public void onFirstTrack() {
            mPreviousButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLastTrack() {
            mNextButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPause() {
            mPlayButton.setImageResource(R.drawable.ic_media_play);

            if(mHandler!=null)
                mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onStop() {
            if(mHandler!=null)
                mHandler.removeMessages(SHOW_PROGRESS);
            // A stop from the service closes the whole host activity, not just this fragment.
            getActivity().finish();

        }

        @Override
        public void onError(int what, int extra) {

        }

        @Override
        public void onInfo(int what, int extra) {
            // Only buffering start and end are handled, by toggling the loading indicator; all
            // other info codes are ignored.
            switch (what){

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Utils.showProgressBar(getActivity(), true);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Utils.showProgressBar(getActivity(), false);
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate( R.layout.fragment_audio_player_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
        mPlayButton = (ImageView) view.findViewById(R.id.play_track);
        mTrackTitle = (TextView) view.findViewById(R.id.player_track_title);
        mTrackArtist = (TextView) view.findViewById(R.id.player_track_artist);
        mNextButton = view.findViewById(R.id.next_track);
        mPreviousButton = view.findViewById(R.id.prev_track);
        mVolumeTextLayout = view.findViewById(R.id.volume_text);
        mVolumeSeek = (SeekBar) view.findViewById(R.id.volume_seek);
        mEndTime = (TextView) view.findViewById(R.id.track_duration);
        mCurrentTime = (TextView) view.findViewById(R.id.track_position);
        mAudioProgress = (SeekBar) view.findViewById(R.id.track_position_progress);
        mTrackImage  = (ImageView) view.findViewById(R.id.track_image);
        mButtonBar  = view.findViewById(R.id.button_bar);

        mPlayButton.setOnClickListener(mOnClickListener);
        view.findViewById(R.id.next_track).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.prev_track).setOnClickListener(mOnClickListener);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        //init progress bar
        Utils.showProgressBar(getActivity(), true);

        // A null current track takes the non-radio path.
        if(controller.getCurrentTrack()!=null && controller.getCurrentTrack().isRadioMode()){

            // A Handler created here uses the UI thread's looper, so the observer's onChange runs
            // on the UI thread.
            mSettingsContentObserver = new SettingsContentObserver(new Handler());
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // mAudioManager is assigned on the line above because setRadioMode reads it at once.
            setRadioMode();

        }
        else {
            mAudioProgress.setOnSeekBarChangeListener(mTrackSeekListener);
            // The bar counts in thousandths of the track's duration; setProgress and the seek
            // listener both use this scale.
            mAudioProgress.setMax(1000);

            mVolumeSeek.setMax(100);
            // Starts at 100 whatever the current system volume is.
            mVolumeSeek.setProgress(100);

            final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            mVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(progress>0) {
                        // Scales the percentage to the stream's index range. For example, with a
                        // maximum of 15 and progress 50, 50*15/100 = 7. At progress 0 the volume
                        // is set to 1 instead.
                        int volume = progress * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    }
                    else
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Initialize handler
        createPositionHandler();


    }

    /**
     * Turns the position bar into a volume display ranging over the music stream's indices and
     * colours the controls with the radio colour. The bar has no seek listener in this mode.
     */
    private void setRadioMode(){

        if(getActivity().getActionBar() != null)
            getActivity().getActionBar().setTitle(R.string.radio_title);

        mVolumeTextLayout.setVisibility(View.VISIBLE);
        mEndTime.setVisibility(View.GONE);
        mCurrentTime.setVisibility(View.GONE);
        mAudioProgress.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mAudioProgress.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mAudioProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.scrubber_green_progress_horizontal_holo_light));
        mAudioProgress.setThumb(getActivity().getResources().getDrawable(R.drawable.scrubber_green_control_selector_holo));

        // Unlike the non-radio path, this bar works in raw stream indices, so its listener passes
        // progress straight to setStreamVolume.
        mVolumeSeek.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));



        int color = getResources().getColor(R.color.main_menu_radio_color);

        mButtonBar.setBackgroundColor(color);
        mTrackTitle.setTextColor(color);
        mTrackArtist.setTextColor(color);

        mVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
        // Attached on each resume; callbacks start reaching this fragment from here on.
        controller.attach(mOnAudioServiceListener);

        if(mSettingsContentObserver!=null) {
            // The second argument (true) includes descendant URIs, so any change under system
            // settings triggers onChange, which rereads the music volume.
            getActivity().getApplicationContext().getContentResolver()
                    .registerContentObserver(
                            Settings.System.CONTENT_URI, true, mSettingsContentObserver);
        }


    }

    @Override
    public void onPause() {

        // Pairs with the registration in onResume, so the observer is active only while the
        // fragment is resumed.
        if(mSettingsContentObserver!=null)
            getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
        // Detached here rather than in onPause, so callbacks keep arriving while the fragment is
        // paused.
        controller.detach(mOnAudioServiceListener);

        // Cancels any pending tick so the handler does not use the fragment after it is destroyed.
        if(mHandler!=null)
            mHandler.removeMessages(SHOW_PROGRESS);
        super.onDestroy();
    }

    private void setTrackInfo(final Track track) {
        // Runs the view updates on the UI thread whichever thread calls it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setTrackInfoText(track);

                // Clears the image when the track has no bitmap, so artwork from the previous
                // track does not linger.
                if(track.getImageBitmap()!=null)
                    mTrackImage.setImageBitmap(track.getImageBitmap());
                else
                    mTrackImage.setImageDrawable(null);
            }
        });
    }

    private void setTrackInfoText(Track track){
        mTrackTitle.setText(track.getTitle());
        mTrackArtist.setText(track.getAuthor());
    }

    private void createPositionHandler(){
        // The no-argument Handler binds to the UI thread's looper because it is created in
        // onViewCreated.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_PROGRESS:
                        long pos = setProgress();

                        AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
                        if (controller.isPlaying()) {
                            // The delay lands the next tick on the next whole second. For example,
                            // pos 12345 gives 1000 - 345 = 655 ms. When setProgress returns -1 the
                            // delay is 1001 ms, and the chain stops once playback stops.
                            sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
                        }
                        break;

                }
            }
        };
    }

    /**
     * Returns the position in ms, or -1 when the duration is unknown, in which case the bar and
     * labels stay untouched. For example, position 90000 and duration 360000 give bar value 250
     * and labels "06:00" and "01:30".
     */
    private int setProgress(){

        AudioController controller =  AudioController.getInstance(getActivity().getApplicationContext());
        int position = controller.getCurrentPosition();
        int duration = controller.getDuration();

        if(duration>36000000) // more than 10 hours: treat as unknown
            duration = 0;

        if (duration <= 0)
            return -1;

        if (mAudioProgress != null && duration > 0) {
            long pos = 1000L * position / duration;
            mAudioProgress.setProgress((int)pos);
        }

        if (mEndTime != null)
            mEndTime.setText(stringForTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

    private String stringForTime(int timeMs) {
        // Worked example: 3725000 ms is 3725 s, which formats as "1:02:05", while 65000 ms formats
        // as "01:05". The hour field appears only when it is non-zero.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Clears the text from the previous call; otherwise the Formatter would append to it.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Refreshes the radio-mode volume bar whenever system settings change.
     */
    private class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver( Handler handler ) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // mAudioManager is set only in radio mode, so in other modes this does nothing.
            if(mAudioManager!=null)
                mAudioProgress.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
