package com.dratefen.ticabusstreaming.music;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dratefen.ticabusstreaming.R;

/**
 * Radio stations screen; its layout holds RadioFixFragment.
 */
public class RadioActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_activity);
    }
}
