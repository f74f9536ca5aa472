/*
 * Plays one promo video full screen and returns a result code to the activity that started it.
 * onCreate reads the two URLs from the video bundle and registers a connectivity receiver.
 * onResume stops any audio and calls playLiveStream, which picks a URL from mMediaPlayerError, the
 * failure count shared with onError and reset by onPrepared. Playback ends through onCompletion, a
 * second playback error, lost connectivity (result 2506), or the once-a-second progress task
 * finding the video stopped too often; each path calls setResult and then finish. Back presses are
 * ignored and the bar is disabled, so the user can only wait.
 */
package com.dratefen.ticabusstreaming.promos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

/**
 * Activity que maneja la reproducción de la lista de promos descargada del WS
 */
public class PromoMediaPlayer extends Activity
        implements IMediaPlayer.OnPreparedListener,
                    IMediaPlayer.OnErrorListener,
                    IMediaPlayer.OnCompletionListener,
                    SeekBar.OnSeekBarChangeListener{

    private static final String TAG                 = "PromoMediaPlayer";
    private LiveStreamVideoView mVideo              = null;
    private ProgressBar mLoading                    = null;
    private ProgressBar seekBar                     = null;
    /**
     * 0 plays sec_url, 1 plays unsec_url and 2 gives up; see playLiveStream.
     */
    private int mMediaPlayerError                   = 0;
    private String unsec_url                        = null;
    private String sec_url                          = null;
    private BroadcastReceiver receiverNetworkBroadcast = null;
    /**
     * Result code sent back on finish: it stays RESULT_OK for a normal completion, becomes 2506 on
     * lost connectivity, the player's extra code on an error, or RESULT_CANCELED on giving up.
     */
    private int ERRORCODE                           = Activity.RESULT_OK;

    private final Handler mHandlerprogressbar       = new Handler();
    /**
     * Counts progress ticks that found the video not playing; it is never reset, so the ticks add
     * up over the whole activity rather than having to be consecutive.
     */
    private int countError                          = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_promo_media_player);

        mVideo = (LiveStreamVideoView) findViewById(R.id.promo_video_player);
        mLoading = (ProgressBar) findViewById(R.id.promo_video_loading);
        seekBar  = (SeekBar) findViewById(R.id.seekbar_promo);

        //NO se habilita para que el usuario no pueda seleccionar la posición en el video
        seekBar.setClickable(false);
        seekBar.setFocusable(false);
        seekBar.setEnabled(false);

        mLoading.setVisibility(View.GONE);

        mVideo.setOnPreparedListener(this);
        mVideo.setOnErrorListener(this);
        mVideo.setOnCompletionListener(this);

        Bundle b = getIntent().getBundleExtra("video");
        if (b != null
                && b.containsKey("sec_url_promomovie")
                && b.containsKey("unsec_url_promomovie")) {
            sec_url = b.getString("sec_url_promomovie");
            unsec_url = b.getString("unsec_url_promomovie");

            // Any connectivity change that leaves the device offline ends the promo with 2506,
            // which makes PromoActivity skip the remaining promos and open the main screen.
            receiverNetworkBroadcast = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (!NetworkUtils.isConnected(context)){
                        ERRORCODE = 2506;
                        PromoMediaPlayer.this.setResult(ERRORCODE, getIntent());
                        finish();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiverNetworkBroadcast, filter);
        }
        else{
            // A missing or incomplete bundle ends the activity with RESULT_CANCELED; the receiver
            // is not registered in this case, which is why onDestroy checks it for null.
            ERRORCODE = Activity.RESULT_CANCELED;
            setResult(ERRORCODE, getIntent());
            finish();
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        seekBar.setProgress(0);
        seekBar.setMax(100);
        // Starts the progress task; see mUpdateTimeTask for how long it keeps running.
        updateProgressBar();
        mLoading.setVisibility(View.GONE);
        mp.start();
        // Reset after a successful prepare, so a later playLiveStream call, as from onResume,
        // starts again with sec_url.
        mMediaPlayerError = 0;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        setResult(ERRORCODE, getIntent());
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{

            // Playback stopped here is set up again through playLiveStream in onResume when the
            // activity returns.
            mVideo.stopPlayback();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandlerprogressbar.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(receiverNetworkBroadcast != null)
            unregisterReceiver(receiverNetworkBroadcast);

        mHandlerprogressbar.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onBackPressed() {
        //el botón atrás no hace nada durante la promo
    }

    private void playLiveStream() {

        //si el stream se está reproduciendo lo para
        AudioController.getInstance(getApplicationContext()).stop();

        // Shown while the new path loads; onPrepared hides it again.
        mLoading.setVisibility(View.VISIBLE);

        switch (mMediaPlayerError) {
            case 0: {
                Log.i(TAG, "Checking..."
                        + sec_url);

                mVideo.setVideoPath(sec_url);
            }
            break;
            case 1: {
                Log.i(TAG, "Checking..."
                        + sec_url);

                mVideo.setVideoPath(unsec_url);
            }
            break;
            // Reached when onError has counted two failures since the last prepare. This
            // overwrites ERRORCODE with RESULT_CANCELED before onError's switch runs.
            case 2: {
                Toast.makeText(getApplicationContext(), "Play error",
                        Toast.LENGTH_LONG).show();

                ERRORCODE = Activity.RESULT_CANCELED;
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //si el stream se está reproduciendo lo para
        AudioController.getInstance(getApplicationContext()).stop();

        playLiveStream();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        mLoading.setVisibility(View.INVISIBLE);

        Log.e("onErrorListener", "OnError: what = " + what + ", extra = "
                + extra);

        Toast.makeText(
                this, "onErrorListener" + " onError: what = " + what + ", extra = "
                        + extra, Toast.LENGTH_SHORT).show();

        // This value survives only for the first error; on a second error, playLiveStream replaces
        // it with RESULT_CANCELED.
        ERRORCODE = extra;

        // The first failure retries on the unsecured address; the second ends the video in
        // playLiveStream, and the switch below logs what it was.
        int errors = ++mMediaPlayerError;
        playLiveStream();
        if (errors < 2)
            return true;

        // Each branch sets the result and finishes, and only the named codes log a name. By now
        // ERRORCODE holds RESULT_CANCELED from playLiveStream, so that is the value sent.
        switch (what) {

            case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                Log.e(TAG, "MEDIA_ERROR_UNSUPPORTED");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;

            case IMediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;

            case IMediaPlayer.MEDIA_ERROR_MALFORMED: {
                Log.e(TAG, "MEDIA_ERROR_MALFORMED");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;

            case IMediaPlayer.MEDIA_ERROR_IO: {
                Log.e(TAG, "MEDIA_ERROR_IO");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;

            case IMediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                Log.e(TAG, "MEDIA_ERROR_TIMED_OUT");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;
            case IMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;

            case IMediaPlayer.MEDIA_ERROR_UNKNOWN: {
                Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;

            default: {
                setResult(ERRORCODE, getIntent());
                finish();
            }
            break;
        }
        return true;
    }

    private void updateProgressBar() {
        mHandlerprogressbar.postDelayed(mUpdateTimeTask, 1000);
    }

    /**
     * Runs on the main thread once a second: it checks playback, updates the progress and posts
     * itself again, until onStop or onDestroy removes the pending callback.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

            // Because of countError > 6, the seventh not-playing tick in total (about seven
            // seconds) finishes with RESULT_CANCELED; on earlier ticks, the loading indicator is
            // shown and hidden again in the same pass.
            if(!mVideo.isPlaying()){
                countError++;
                Log.e(TAG, "Not Playing!!");
                mLoading.setVisibility(View.VISIBLE);
                if(countError > 6){
                    ERRORCODE = Activity.RESULT_CANCELED;
                    setResult(ERRORCODE, getIntent());
                    finish();
                }else
                    mLoading.setVisibility(View.INVISIBLE);
            }

            if(mVideo != null) {
                long totalDuration = mVideo.getDuration();

                // Updating progress bar
                int progress = UtilsMediaPlayer.getProgressPercentage(mVideo.getCurrentPosition(), totalDuration);
                // Written against the max of 100 set in onPrepared.
                seekBar.setProgress(progress);
            }

            // Running this thread after 1000 milliseconds
            mHandlerprogressbar.postDelayed(this, 1000);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
