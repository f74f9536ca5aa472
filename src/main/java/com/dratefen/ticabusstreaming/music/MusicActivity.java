package com.dratefen.ticabusstreaming.music;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dratefen.ticabusstreaming.R;

/**
 * Music catalogue screen; its layout holds MusicFragment.
 */
public class MusicActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity);
    }
}
