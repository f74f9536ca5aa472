/*
 * A singleton BroadcastReceiver that, once created through init, listens for headset plug
 * broadcasts and starts a timer that checks audio output every second. With neither a wired
 * headset nor Bluetooth A2DP active, it saves any nonzero music volume, shows a toast and mutes.
 * When a headset is back and the volume is 0, it restores the saved volume. On boards whose name
 * contains "rk" or "nuclear", the timer does nothing until a plug broadcast sets mDetectionOK, and
 * hasBug reports that state.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.dratefen.ticabusstreaming.R;

import java.util.Timer;
import java.util.TimerTask;

public class HeadsetAudio extends BroadcastReceiver {


    static final String TAG = "HeadsetAudio";
    @SuppressLint("StaticFieldLeak")
    static HeadsetAudio mInstance;
    private Context mContext = null;
    private final Object mMutex = new Object();
    /**
     * Volume restored when a headset returns. It starts at 10 and changes only when the speaker is
     * muted, e.g. volume 7 with the headset unplugged gives mLastVol 7, and plugging back in
     * restores 7.
     */
    private int mLastVol = 10;
    /**
     * Volatile because onReceive writes it on the main thread while the timer thread reads it.
     */
    private volatile boolean mDetectionOK = true;

    /**
     * Only the first call's context is used; later calls return the same instance, and get returns
     * null until init has run.
     */
    public static HeadsetAudio init(Context context) {
        if (mInstance == null) {
            mInstance = new HeadsetAudio(context);
        }
        return mInstance;
    }

    public static HeadsetAudio get() {
        return mInstance;
    }

    public boolean hasBug() {
        return !mDetectionOK;
    }

    private HeadsetAudio(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(this, filter);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    if (mDetectionOK && mContext != null) {
                        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                        Log.d(TAG, "CURRENT VOL => " + vol);
                        if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {
                            // A zero volume with a headset on is restored, including a zero the
                            // user set on purpose.
                            if (vol == 0) {
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVol, 0);
                            }
                            Log.d(TAG, "HEADSET ON");
                        } else {
                            if (vol > 0) {
                                mLastVol = vol;
                                ToastMessage.get().showToastMessage(R.string.connect_headset);
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            }
                            Log.d(TAG, "HEADSET OFF");
                        }

                    }
                }
            }
        };
        String board = android.os.Build.BOARD;
        // The timer is still scheduled on these boards, but its body is skipped while the flag is
        // false.
        if (board.contains("rk") || board.contains("nuclear")) {
            mDetectionOK = false;
        }
        Timer timer = new Timer();
        timer.schedule(task, 0, 1000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra defaults to 4, which is logged as "others".
            int state = intent.getIntExtra("state", 4);
            String stateName = state == 0 ? "out" : state == 1 ? "in" : "others";
            // Any plug event, in or out, re-enables the timer's checks.
            mDetectionOK = true;
            Log.d(TAG, "ACTION_HEADSET_PLUG => " + stateName);
        }
    }
}
