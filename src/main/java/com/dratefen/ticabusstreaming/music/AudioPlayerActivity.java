package com.dratefen.ticabusstreaming.music;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dratefen.ticabusstreaming.R;

/**
 * Player screen; its layout holds FragmentAudioPlayer.
 */
public class AudioPlayerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
    }
}
