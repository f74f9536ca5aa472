/*
 * Robolectric tests for live TV. One follows the path from the main screen's live tile through the
 * channel list to the player and checks the stream URL it opens. The other drives the live
 * player's error and completion listeners to pin down when an error dialog appears. Before each
 * test, the process-wide AudioController is reset and AudioService is bound, because both players
 * stop the music service. ShadowMediaPlayer's media-info provider answers every data source with a
 * 60 s length, so each stream can prepare. In the first test the provider also records every
 * source opened, which shows that channel 2 opens exactly one stream, LIVE_STREAM_URL followed by
 * the channel number. The second test counts dialogs shown so far after idling the main looper.
 * Some error codes are only logged. Some show a dialog at once. The rest are counted, and the
 * third one shows a dialog, while completion reopens the same source and starts the count anew.
 */
package com.dratefen.ticabusstreaming.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;
import com.dratefen.ticabusstreaming.widgets.LiveStreamVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so no controller bound in an earlier test is reused.
     */
    @Before
    public void bindMusicService() {
        // The players stop the music service that AudioController (a process-wide singleton) binds.
        ReflectionHelpers.setStaticField(AudioController.class, "ourInstance", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    @Test
    public void liveTileOpensChannels_channelPlaysItsStream() throws Exception {
        final List<DataSource> played = new ArrayList<>();
        // Records every source a MediaPlayer opens, so the test can check that exactly one stream
        // was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // Reads the served settings so that LIVE_VIDEO can be restored, defaulting to "0" if it
        // has no entry.
        Properties settings = new Properties();
        try (Reader r = Files.newBufferedReader(TestServer.contentDir().resolve("settings.properties"))) {
            settings.load(r);
        }
        // Live video is switched on only while discovery runs and is restored right after, so the
        // app learns the setting during discovery.
        TestServer.setSetting("LIVE_VIDEO", "1");
        try {
            TestServer.discover(app);
        } finally {
            TestServer.setSetting("LIVE_VIDEO", settings.getProperty("LIVE_VIDEO", "0"));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The live tile must open the channel list.
        main.findViewById(R.id.rlLive).performClick();
        Intent channels = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveStreamActivity.class.getName(), channels.getComponent().getClassName());

        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class, channels).setup().get();
        // Clicking channel 2 starts the player, which is built from that intent.
        live.findViewById(R.id.liveCh2).performClick();
        LiveStreamPlayer player = Robolectric.buildActivity(LiveStreamPlayer.class,
                shadowOf(live).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // One source was opened, the live stream URL with the channel number 2 appended.
        assertEquals(Collections.singletonList(DataSource.toDataSource(LiveStreamPlayer.LIVE_STREAM_URL + "2")), played);
        assertTrue(((LiveStreamVideoView) player.findViewById(R.id.live_video_player)).isPlaying());
    }

    /** Shown dialogs so far, after the main looper has run. */
    private static int dialogs() {
        shadowOf(Looper.getMainLooper()).idle();
        // The count covers all dialogs shown since the test began, not only new ones, so the
        // expected values only go up.
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void streamErrorsShowDialogOnlyWhenFatal_endOfStreamReopensIt() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new shadow is added to the list, so the last entry is always the stream opened most
        // recently.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        LiveStreamPlayer p = Robolectric.buildActivity(LiveStreamPlayer.class,
                new Intent(app, LiveStreamPlayer.class).putExtra(LiveStreamPlayer.CHANNEL_ID, 1)).setup().get();
        ShadowMediaPlayer stream = players.get(players.size() - 1);
        // Six errors of these two kinds add no dialog, so they never reach the count of three.
        for (int what : new int[]{-1007, -110, -1007, -110, -1007, -110})
            stream.invokeErrorListener(what, 0); // malformed and timed out: only logged
        assertEquals(0, dialogs());
        // This code shows the unknown-error dialog on its own, without any count.
        stream.invokeErrorListener(-1010, 0); // unsupported: fatal at once
        assertEquals(1, dialogs());
        assertEquals(p.getString(R.string.ActiaVideoView_error_text_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Two counted errors, one short of a dialog. Completion then reopens the stream and resets
        // the count, so the dialog total stays at 1.
        stream.invokeErrorListener(-1004, 0);
        stream.invokeErrorListener(100, 0);
        stream.invokeCompletionListener(); // the stream is opened again and prepares: the count starts anew
        assertEquals(1, dialogs());
        ShadowMediaPlayer reopened = players.get(players.size() - 1);
        // The reopened player uses the same stream source.
        assertEquals(stream.getDataSource(), reopened.getDataSource());
        // These two are counted, and the third counted error, with code 100, raises the total to
        // 2.
        reopened.invokeErrorListener(1, 0);
        reopened.invokeErrorListener(-1004, 0);
        assertEquals(1, dialogs());
        reopened.invokeErrorListener(100, 0); // third counted error
        assertEquals(2, dialogs());

        // Code 200 shows a dialog at once, with the invalid-progressive-playback message.
        reopened.invokeErrorListener(200, 0);
        assertEquals(3, dialogs());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.ActiaVideoView_error_text_invalid_progressive_playback), shadowOf(d).getMessage());
        // Confirming that dialog closes the player.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
    }
}
