package com.dratefen.ticabusstreaming.music;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dratefen.ticabusstreaming.R;

/**
 * Track list of one playlist; its layout holds FragmentTrackList, which reads the
 * KEY_PLAYLIST_URL and KEY_DEFAULT_IMAGE_URL extras of this activity's intent.
 */
public class PlayListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_activity);
    }
}
