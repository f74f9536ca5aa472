/*
 * Full-screen player for one promo video, whose secured and unsecured URLs arrive in the intent's
 * video bundle; it reports to the launching activity through its result code and then finishes.
 * Playback starts in onResume, which stops the app's audio and loads the URL chosen by
 * mMediaPlayerError: 0 selects the secured URL, 1 the unsecured one, and 2 gives up. onError
 * advances that counter, and onCompletion finishes with the current ERRORCODE. A once-a-second
 * handler task updates the seek bar and counts stalls, and a connectivity receiver ends playback
 * with 2506 when the network drops.
 */
package com.dratefen.ticabusstreaming.promos.videoscorp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.utils.NetworkUtils;
import com.dratefen.ticabusstreaming.utils.UtilsMediaPlayer;
import com.dratefen.ticabusstreaming.widgets.LiveStreamVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideosCorpMediaPlayer extends Activity implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "PromoMediaPlayer";
    private LiveStreamVideoView mVideo;
    private ProgressBar mLoading;
    /**
     * Number of playback failures so far, reset to 0 once a stream prepares; it decides which URL
     * playLiveStream loads.
     */
    private int mMediaPlayerError = 0;
    private String unsec_url = null;
    private String sec_url = null;
    private BroadcastReceiver receiverNetworkBroadcast = null;
    /**
     * Result code handed back to the caller; it stays RESULT_OK unless an error extra, a stall, a
     * give-up or a network loss overwrites it.
     */
    private int ERRORCODE = Activity.RESULT_OK;
    private ProgressBar seekBar;
    private final Handler mHandlerprogressbar = new Handler();
    /**
     * Counts one-second ticks on which the video was not playing. Nothing resets it, so the ticks
     * need not be consecutive.
     */
    private int countError = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //quitar barra de estado
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_promo_media_player);
        mVideo = (LiveStreamVideoView)findViewById(R.id.promo_video_player);
        mLoading = (ProgressBar)findViewById(R.id.promo_video_loading);
        // The bar only shows progress; it is disabled and not focusable, so the user cannot drag
        // it.
        seekBar = (SeekBar)findViewById(R.id.seekbar_promo);
        seekBar.setClickable(false);
        seekBar.setFocusable(false);
        seekBar.setEnabled(false);
        mLoading.setVisibility(View.GONE);

        mVideo.setOnPreparedListener(this);
        mVideo.setOnErrorListener(this);
        mVideo.setOnCompletionListener(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("video");
        if (bundle != null) {
            if (bundle.containsKey("sec_url_promomovie") && bundle.containsKey("unsec_url_promomovie")) {
                sec_url = bundle.getString("sec_url_promomovie");
                unsec_url = bundle.getString("unsec_url_promomovie");

                // The receiver exists only when both URLs are present, which is why onDestroy
                // checks it for null before unregistering.
                receiverNetworkBroadcast = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Connectivity broadcasts also arrive when a connection comes up, so only
                        // a lost connection ends playback; the 2506 result tells the caller to
                        // skip the remaining promos.
                        if (!NetworkUtils.isConnected(context)) {
                            // No intenrnet connection
                            ERRORCODE = 2506;
                            VideosCorpMediaPlayer.this.setResult(ERRORCODE, getIntent());
                            finish();
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(receiverNetworkBroadcast, intentFilter);
            } else {
                //No hay videos...
                ERRORCODE = Activity.RESULT_CANCELED;
                setResult(ERRORCODE, getIntent());
                finish();
            }

        }else{
            //No hay videos...
            ERRORCODE = Activity.RESULT_CANCELED;
            setResult(ERRORCODE, getIntent());
            finish();
        }
    }
    /**
     * Called when MediaPlayer is ready
     */
    public void onPrepared(IMediaPlayer mp) {

        // The bar runs on a 0 to 100 scale, and the tick task fills it from the current position
        // and the duration.
        seekBar.setProgress(0);
        seekBar.setMax(100);

        updateProgressBar();
        mLoading.setVisibility(View.GONE);
        mp.start();
        // A successful prepare clears the failure count, so a later error retries the unsecured
        // URL once more before giving up.
        mMediaPlayerError = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Stopping here and reloading in onResume means that returning to the activity
            // restarts the video from the URL of the current failure step.
            mVideo.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the tick task stops stall counting while the screen is hidden, so time in the
        // background does not count toward the limit.
        mHandlerprogressbar.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverNetworkBroadcast != null) {
            unregisterReceiver(receiverNetworkBroadcast);
        }
        mHandlerprogressbar.removeCallbacks(mUpdateTimeTask);
    }

    private void playLiveStream() {
        //Pausar el servicio...
        AudioController.getInstance(getApplicationContext()).stop();
        mLoading.setVisibility(View.VISIBLE);

        // A count above 2 matches no case, so nothing is loaded.
        switch (mMediaPlayerError){
            case 0:{
                Log.i(TAG,"Checking..."+sec_url);
                mVideo.setVideoPath(sec_url);
                break;
            }
            case 1:{
                Log.i(TAG,"Checking..."+sec_url);
                mVideo.setVideoPath(unsec_url);
                break;
            }
            case 2:
                // On the second failure this sets RESULT_CANCELED. onError's switch then repeats
                // setResult with the same value, so the caller sees RESULT_CANCELED and moves on
                // to the next promo.
                Toast.makeText(getApplicationContext(),"Play error",Toast.LENGTH_LONG).show();
                ERRORCODE = Activity.RESULT_CANCELED;
                setResult(ERRORCODE,getIntent());
                finish();
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        AudioController.getInstance(getApplicationContext()).stop();
        playLiveStream();
    }

    /**
     * Called when there has been an error playing the Live Stream from the server.
     */
    public boolean onError(IMediaPlayer player, int what, int extra) {
        mLoading.setVisibility(View.INVISIBLE);
        Log.e("onErrorListener", "OnError: what = " + what + ", extra = " + extra);
        Toast.makeText(this, "onErrorListener onError: what = " + what + ", extra = " + extra, Toast.LENGTH_SHORT).show();
        // After a first error, this extra remains the result if the fallback URL then plays
        // through, because onCompletion returns ERRORCODE unchanged.
        ERRORCODE = extra;
        // The first failure retries on the unsecured address; the second ends the video in
        // playLiveStream, and the switch below logs what it was.
        int errors = ++mMediaPlayerError;
        playLiveStream();
        if (errors < 2)
            return true;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG,"MEDIA_ERROR_SERVER_DIED");
                setResult(ERRORCODE,getIntent());
                finish();
                break;

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e(TAG,"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                setResult(ERRORCODE,getIntent());
                finish();
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(TAG,"MEDIA_ERROR_UNKNOWN");
                setResult(ERRORCODE,getIntent());
                finish();
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(TAG,"MEDIA_ERROR_UNSUPPORTED");
                setResult(ERRORCODE,getIntent());
                finish();
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e(TAG,"MEDIA_ERROR_TIMED_OUT");
                setResult(ERRORCODE, getIntent());
                finish();
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e(TAG,"MEDIA_ERROR_IO");
                setResult(ERRORCODE, getIntent());
                finish();
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e(TAG,"MEDIA_ERROR_MALFORMED");
                setResult(ERRORCODE, getIntent());
                finish();
                break;
            default:
                setResult(ERRORCODE, getIntent());
                finish();
                break;
        }
        return true;
    }

    /**
     * Update timer on seekbar
     * */
    private void updateProgressBar() {
        // The first tick runs one second after prepare; each tick then reposts itself every second
        // until onStop or onDestroy removes it.
        mHandlerprogressbar.postDelayed(mUpdateTimeTask, 1000);
    }

    /**
     * Periodic progress bar update task
     * */
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // The seventh non-playing tick, for example seven seconds of buffering in total, ends
            // the promo with RESULT_CANCELED.
            if(!mVideo.isPlaying()){
                countError++;
                Log.e(TAG,"Not Playing!!");
                mLoading.setVisibility(View.VISIBLE);
                if (countError > 6) {
                    ERRORCODE = Activity.RESULT_CANCELED;
                    setResult(ERRORCODE,getIntent());
                    finish();
                } else
                    mLoading.setVisibility(View.INVISIBLE);
            }

            if (mVideo != null) {
                long totalDuration = mVideo.getDuration();
                long currentDuration = mVideo.getCurrentPosition();

                // Updating progress bar
                int progress = UtilsMediaPlayer.getProgressPercentage(currentDuration, totalDuration);
                seekBar.setProgress(progress);
            }




            // Running this thread after 1000 milliseconds
            mHandlerprogressbar.postDelayed(this, 1000);
        }
    };


    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // A normal end returns ERRORCODE, which is RESULT_OK unless an earlier error stored its
        // extra; the caller then starts the next promo.
        setResult(ERRORCODE, getIntent());
        finish();
    }

    /**
     * These exist to satisfy the seek bar listener interface and do nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        return;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        return;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        return;
    }
}
