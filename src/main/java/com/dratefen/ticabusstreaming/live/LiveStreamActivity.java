/*
 * Shows four channel views and opens the live player for the one tapped. onCreate must fill mCh
 * before any click arrives, because onClick takes the channel number from the clicked view's index
 * in that array. It then passes that number to LiveStreamPlayer under the CHANNEL_ID extra.
 */
package com.dratefen.ticabusstreaming.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dratefen.ticabusstreaming.R;

public class LiveStreamActivity extends Activity implements View.OnClickListener {

	private View[] mCh;

	/**
	 * NCH sizes mCh and bounds both loops, but the four findViewById calls are written out by
	 * hand, so the constant and those lines must change together.
	 */
	public static final int NCH = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_stream_activity);

		mCh = new View[NCH];
		mCh[0] = findViewById(R.id.liveCh0);
		mCh[1] = findViewById(R.id.liveCh1);
		mCh[2] = findViewById(R.id.liveCh2);
		mCh[3] = findViewById(R.id.liveCh3);

		for (int i = 0; i < NCH; i++)
			mCh[i].setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		
		int i, channel = 0;
		
		// A view not found in mCh leaves channel at 0, so an unmatched click opens channel 0.
		for(i = 0; i < NCH; i++)
			if(mCh[i] == v){
				channel = i;
				break;
			}

		// The channel index travels as an int extra; LiveStreamPlayer appends it to its base URL.
		Intent iLsp = new Intent(this, LiveStreamPlayer.class);
		iLsp.putExtra(LiveStreamPlayer.CHANNEL_ID, channel);
		startActivity(iLsp);
	}

}
