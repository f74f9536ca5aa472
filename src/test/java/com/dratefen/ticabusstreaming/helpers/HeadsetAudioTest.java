/*
 * Tests that HeadsetAudio mutes the music stream while no wired headset is plugged in, shows the
 * connect_headset toast, and brings back the earlier volume of 7 once a headset is reported,
 * polling with StartupTest.waitFor, which returns whether the condition became true in time.
 */
package com.dratefen.ticabusstreaming.helpers;

import static com.dratefen.ticabusstreaming.StartupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.dratefen.ticabusstreaming.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeadsetAudioTest {

	@Test
	@SuppressWarnings("deprecation")
	public void mutesWithoutHeadsetAndRestoresVolumeWithOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setWiredHeadsetOn(false);
		// Seven is the level the stream must return to once the headset is plugged in.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// The toast helper is set up first, because the test expects a toast from the start.
		ToastMessage.init(app);
		HeadsetAudio.mInstance = null; // a start of the app from an earlier test may have made one
		HeadsetAudio.init(app);

		assertTrue(waitFor(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0, 5000));
		assertTrue(waitFor(() -> app.getString(R.string.connect_headset).equals(ShadowToast.getTextOfLatestToast()), 2000));

		am.setWiredHeadsetOn(true);
		assertTrue(waitFor(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 7, 5000));
	}
}
