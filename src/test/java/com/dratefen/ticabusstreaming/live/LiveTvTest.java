package com.dratefen.ticabusstreaming.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Test
    public void liveTileOpensChannels_channelPlaysItsStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The players stop the music service that AudioController (a process-wide singleton) binds.
        ReflectionHelpers.setStaticField(AudioController.class, "ourInstance", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Properties settings = new Properties();
        try (Reader r = Files.newBufferedReader(TestServer.contentDir().resolve("settings.properties"))) {
            settings.load(r);
        }
        TestServer.setSetting("LIVE_VIDEO", "1");
        try {
            TestServer.discover(app);
        } finally {
            TestServer.setSetting("LIVE_VIDEO", settings.getProperty("LIVE_VIDEO", "0"));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rlLive).performClick();
        Intent channels = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveStreamActivity.class.getName(), channels.getComponent().getClassName());

        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class, channels).setup().get();
        live.findViewById(R.id.liveCh2).performClick();
        LiveStreamPlayer player = Robolectric.buildActivity(LiveStreamPlayer.class,
                shadowOf(live).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(DataSource.toDataSource(LiveStreamPlayer.LIVE_STREAM_URL + "2")), played);
        assertTrue(((LiveStreamVideoView) player.findViewById(R.id.live_video_player)).isPlaying());
    }
}
