package com.dratefen.ticabusstreaming.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.WifiActivity;
import com.dratefen.ticabusstreaming.helpers.HeadsetAudio;
import com.dratefen.ticabusstreaming.helpers.ServerInfoReceiver;
import com.dratefen.ticabusstreaming.helpers.ToastMessage;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	private Application app;
	private String server;
	private AudioService service;
	private MediaPlayer player; // the last one the service made

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestServer.discover(app);
		server = Utils.getServer("SERVER_ADDRESS", app);
		// Process-wide singletons: one made by an earlier test holds that test's context.
		ReflectionHelpers.setStaticField(AudioController.class, "ourInstance", null);
		ReflectionHelpers.setStaticField(ServerInfoReceiver.class, "mInstance", null);
		// WifiActivity starts these when the app starts.
		ToastMessage.init(app);
		HeadsetAudio.init(app);
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
	}

	/** Creates the AudioService that AudioController binds (after ServerInfoReceiver, as in the app). */
	private void createService() {
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	private static void waitFor(Callable<Boolean> done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean playing(String url) {
		return player != null && DataSource.toDataSource(url).equals(shadowOf(player).getDataSource())
				&& shadowOf(player).getState() == State.STARTED;
	}

	private static <A extends Activity> A next(Activity from, Class<A> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String notificationText(int id) {
		return text(shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)), id);
	}

	/** The music tile's screen, its entry tapped, and the playlist screen once loaded. */
	private PlayListActivity playlist() throws Exception {
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
		// A fragment from a layout gives its id to its root view, here the list itself.
		final AdapterView<?> catalogue = (AdapterView<?>) music.getSupportFragmentManager().findFragmentById(R.id.frgMusic).getView();
		waitFor(() -> catalogue.getAdapter() != null, 10000);
		assertEquals(1, catalogue.getAdapter().getCount());
		assertEquals("Road Songs", ((MusicData) catalogue.getAdapter().getItem(0)).getName());
		catalogue.performItemClick(null, 0, 0);
		PlayListActivity a = next(music, PlayListActivity.class);
		final ListView tracks = (ListView) a.findViewById(R.id.track_list);
		waitFor(() -> tracks.getAdapter() != null, 10000);
		return a;
	}

	@Test
	public void catalogueEntryOpensItsPlaylist_m3uBecomesTracks() throws Exception {
		createService();
		ListView list = (ListView) playlist().findViewById(R.id.track_list);
		TrackArrayList tracks = ((TrackListAdapter) list.getAdapter()).getData();
		assertEquals(2, tracks.size());
		String[][] expected = {{"185", "Ana Ruiz", "Open Window", "open_window"}, {"210", "Tom Hale", "Last Stop", "last_stop"}};
		for (int i = 0; i < 2; i++) {
			Track t = tracks.get(i);
			assertEquals(expected[i][0], t.getDuration());
			assertEquals(expected[i][1], t.getAuthor());
			assertEquals(expected[i][2], t.getTitle());
			assertEquals(server.replace("http://", "http://bus:buspass@") + "/music/" + expected[i][3] + ".mp3", t.getTrackUrl());
		}
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Open Window\nAna Ruiz", text(row, R.id.track_info_text));
		assertEquals("03:05", text(row, R.id.track_duration_text));
	}

	@Test
	public void trackPlaysWithPlayerScreenAndNotification_nextPreviousPauseSeekActOnIt() throws Exception {
		createService();
		PlayListActivity playlist = playlist();
		ListView list = (ListView) playlist.findViewById(R.id.track_list);
		final TrackArrayList tracks = ((TrackListAdapter) list.getAdapter()).getData();
		for (Track t : tracks)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getTrackUrl()),
					new MediaInfo((int) Float.parseFloat(t.getDuration()) * 1000, 0));
		// The file's own tags win over the playlist's names.
		ShadowMediaMetadataRetriever.addMetadata(tracks.get(0).getTrackUrl(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Open Window (Live)");

		list.performItemClick(null, 0, 0);
		AudioPlayerActivity screen = next(playlist, AudioPlayerActivity.class);
		final View ui = screen.findViewById(android.R.id.content);
		waitFor(() -> playing(tracks.get(0).getTrackUrl()) && "Open Window (Live)".equals(notificationText(R.id.notification_title)), 10000);
		assertEquals("Ana Ruiz", notificationText(R.id.notification_text));
		assertEquals("Open Window (Live)", tracks.get(0).getTitle()); // and the list entry takes it
		waitFor(() -> "Open Window (Live)".equals(text(ui, R.id.player_track_title)), 5000);
		assertEquals("Ana Ruiz", text(ui, R.id.player_track_artist));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.prev_track).getVisibility());

		screen.findViewById(R.id.next_track).performClick();
		waitFor(() -> playing(tracks.get(1).getTrackUrl()) && "Last Stop".equals(notificationText(R.id.notification_title)), 10000);
		assertEquals("Last Stop", text(ui, R.id.player_track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.prev_track).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.next_track).getVisibility());

		screen.findViewById(R.id.prev_track).performClick();
		waitFor(() -> playing(tracks.get(0).getTrackUrl()), 10000);

		screen.findViewById(R.id.play_track).performClick();
		waitFor(() -> shadowOf(player).getState() == State.PAUSED, 5000);
		screen.findViewById(R.id.play_track).performClick();
		waitFor(() -> shadowOf(player).getState() == State.STARTED, 5000);

		// Dragging the bar to the middle seeks to the middle of the 185 s track.
		Bundle half = new Bundle();
		half.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 500);
		assertTrue(screen.findViewById(R.id.track_position_progress).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, half));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(92500, player.getCurrentPosition(), 100);
	}

	@Test
	public void radioStationPlaysInRadioMode() throws Exception {
		createService();
		final String url = server + "/music/radio1.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(Integer.MAX_VALUE, 0)); // no end
		RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
		final TextView station = (TextView) radio.findViewById(R.id.radio1_text);
		waitFor(() -> "Radio One".equals(station.getText().toString()), 10000);

		station.performClick();
		AudioPlayerActivity screen = next(radio, AudioPlayerActivity.class);
		View ui = screen.findViewById(android.R.id.content);
		waitFor(() -> playing(url), 5000);
		assertTrue(service.getCurrentTrack().isRadioMode());
		assertEquals("Radio One", text(ui, R.id.player_track_title));
		assertEquals("News and talk", text(ui, R.id.player_track_artist));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.volume_text).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.track_duration).getVisibility());
	}

	@Test
	public void serverPauseOnePausesMusic_zeroResumesIt() throws Exception {
		TestServer.setSetting("PAUSE", "0");
		try {
			ServerInfoReceiver.init(WifiActivity.iPortServer, app); // as MainActivity does
			createService();
			final String url = server + "/music/radio2.mp3";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(Integer.MAX_VALUE, 0));
			Track track = new Track();
			track.setTrackUrl(url);
			TrackArrayList list = new TrackArrayList();
			list.add(track);
			AudioController.getInstance(app).setPlayList(list);
			AudioController.getInstance(app).playTrackIndex(0);
			waitFor(() -> playing(url), 5000);

			TestServer.setSetting("PAUSE", "1");
			waitFor(() -> shadowOf(player).getState() == State.PAUSED, 15000);
			assertFalse(service.isPlaying());
			TestServer.setSetting("PAUSE", "0");
			waitFor(() -> playing(url), 15000);
		} finally {
			TestServer.setSetting("PAUSE", "0");
		}
	}
}
