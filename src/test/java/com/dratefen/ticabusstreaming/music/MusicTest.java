/*
 * Robolectric tests that drive the music side of the app against the local test server: catalogue
 * and m3u parsing, playlist rows, the player screen and notification, radio mode, server-driven
 * pause, volume, audio focus and fragment re-creation. setUp resets the process-wide singletons
 * and hooks MediaPlayer creation so the player field always names the newest player. Tests call
 * createService before any screen that binds AudioController, so the bind reaches this test's
 * service. Loaders and players work off the main thread, so waitFor polls a condition while idling
 * the main looper. Every URL that gets played is registered with ShadowMediaPlayer first so that
 * the shadow can prepare it.
 */
package com.dratefen.ticabusstreaming.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.HeadsetAudio;
import com.dratefen.ticabusstreaming.helpers.ServerInfoReceiver;
import com.dratefen.ticabusstreaming.helpers.ToastMessage;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.LoaderTrackList;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;
import com.dratefen.ticabusstreaming.promos.PromoActivity;
import com.dratefen.ticabusstreaming.promos.PromoDownLoader;
import com.dratefen.ticabusstreaming.promos.PromoMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Each test runs against a fresh Robolectric application, and Android framework calls reach its
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/**
	 * The context for every controller, loader and system service in these tests.
	 */
	private Application app;
	/**
	 * The base URL of the test server, read back once discovery has run; track URLs are built from
	 * it.
	 */
	private String server;
	/**
	 * Set only by createService, so any test that reads it must call createService, directly or
	 * through play.
	 */
	private AudioService service;
	/**
	 * Assigned by the create listener for every MediaPlayer made, promotion players included, so
	 * checks on it follow whichever player was created last.
	 */
	private MediaPlayer player; // the last one the service made

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestServer.discover(app);
		// discover runs first, and the address it leaves is then read back here under the prefs
		// key.
		server = Utils.getServer(Constant.PREFS_SERVER_ADDRESS, app);
		// Process-wide singletons: one made by an earlier test holds that test's context.
		ReflectionHelpers.setStaticField(AudioController.class, "ourInstance", null);
		ReflectionHelpers.setStaticField(ServerInfoReceiver.class, "mInstance", null);
		// WifiActivity starts these when the app starts.
		ToastMessage.init(app);
		HeadsetAudio.init(app);
		// The create listener is static on ShadowMediaPlayer, so each test installs it again to
		// point at its own instance.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
	}

	/** Creates the AudioService that AudioController binds. */
	private void createService() {
		// setupService runs the service's lifecycle up to onCreate.
		service = Robolectric.setupService(AudioService.class);
		// Ties bindService for this component to the service's own binder, so AudioController
		// works with this exact instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	/**
	 * Checks the condition first, then fails with "timed out" once ms has passed, then idles the
	 * main looper and sleeps 50 ms. A condition that is already true returns without idling; 10000
	 * ms allows about 200 polls.
	 */
	private static void waitFor(Callable<Boolean> done, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * False when no player exists yet. The URL goes through DataSource.toDataSource so it matches
	 * the key its MediaInfo was registered under, and only the STARTED state counts.
	 */
	private boolean playing(String url) {
		return player != null && DataSource.toDataSource(url).equals(shadowOf(player).getDataSource())
				&& shadowOf(player).getState() == State.STARTED;
	}

	/**
	 * getNextStartedActivity consumes the intent that from started last, so each started screen
	 * can be built only once; setup takes it through to resumed.
	 */
	private static <A extends Activity> A next(Activity from, Class<A> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Inflates the RemoteViews of the last foreground notification into a throwaway FrameLayout
	 * and reads one TextView from it; this throws if the service never went to the foreground.
	 */
	private String notificationText(int id) {
		return text(shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)), id);
	}

	/** The music tile's screen, its entry tapped, and the playlist screen once loaded. */
	private PlayListActivity playlist() throws Exception {
		// The catalogue is served by the test server and must hold exactly one entry, "Road
		// Songs"; tapping it opens the playlist screen.
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
		// A fragment from a layout gives its id to its root view, here the list itself.
		final AdapterView<?> catalogue = (AdapterView<?>) music.getSupportFragmentManager().findFragmentById(R.id.frgMusic).getView();
		// The adapter is set only once the catalogue has loaded, so a null adapter means the
		// loader has not finished.
		waitFor(() -> catalogue.getAdapter() != null, 10000);
		assertEquals(1, catalogue.getAdapter().getCount());
		assertEquals("Road Songs", ((MusicData) catalogue.getAdapter().getItem(0)).getName());
		catalogue.performItemClick(null, 0, 0);
		PlayListActivity a = next(music, PlayListActivity.class);
		final ListView tracks = (ListView) a.findViewById(R.id.track_list);
		// Waits for the m3u to load; callers then read the tracks from the adapter.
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
		// The cast binds before the multiplication: "185" parses to 185.0, is cut to 185 and
		// becomes 185000 ms, with a preparation delay of 0.
		for (Track t : tracks)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getTrackUrl()),
					new MediaInfo((int) Float.parseFloat(t.getDuration()) * 1000, 0));
		// The file's own tags win over the playlist's names.
		ShadowMediaMetadataRetriever.addMetadata(tracks.get(0).getTrackUrl(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Open Window (Live)");

		// Tapping row 0 starts the track and opens the player screen.
		list.performItemClick(null, 0, 0);
		AudioPlayerActivity screen = next(playlist, AudioPlayerActivity.class);
		final View ui = screen.findViewById(android.R.id.content);
		// Both must hold at once: the right data source has STARTED, and the notification already
		// shows the title read from the file's tags.
		waitFor(() -> playing(tracks.get(0).getTrackUrl()) && "Open Window (Live)".equals(notificationText(R.id.notification_title)), 10000);
		assertEquals("Ana Ruiz", notificationText(R.id.notification_text));
		assertEquals("Open Window (Live)", tracks.get(0).getTitle()); // and the list entry takes it
		waitFor(() -> "Open Window (Live)".equals(text(ui, R.id.player_track_title)), 5000);
		assertEquals("Ana Ruiz", text(ui, R.id.player_track_artist));
		// On the first track the previous button is hidden; on the last, next is hidden instead.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.prev_track).getVisibility());

		screen.findViewById(R.id.next_track).performClick();
		waitFor(() -> playing(tracks.get(1).getTrackUrl()) && "Last Stop".equals(notificationText(R.id.notification_title)), 10000);
		assertEquals("Last Stop", text(ui, R.id.player_track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.prev_track).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.next_track).getVisibility());

		screen.findViewById(R.id.prev_track).performClick();
		waitFor(() -> playing(tracks.get(0).getTrackUrl()), 10000);

		// The same button pauses and then resumes the current player.
		screen.findViewById(R.id.play_track).performClick();
		waitFor(() -> shadowOf(player).getState() == State.PAUSED, 5000);
		screen.findViewById(R.id.play_track).performClick();
		waitFor(() -> shadowOf(player).getState() == State.STARTED, 5000);

		// Dragging the bar to the middle seeks to the middle of the 185 s track.
		Bundle half = new Bundle();
		// Because 500 lands in the middle, the bar runs from 0 to 1000: 500/1000 × 185000 ms =
		// 92500 ms, checked within 100 ms.
		half.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 500);
		assertTrue(screen.findViewById(R.id.track_position_progress).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, half));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(92500, player.getCurrentPosition(), 100);
	}

	/**
	 * A radio station opens the same player screen, but in radio mode, with its name and info as
	 * title and artist.
	 */
	@Test
	public void radioStationPlaysInRadioMode() throws Exception {
		createService();
		final String url = server + "/music/radio1.mp3";
		// An Integer.MAX_VALUE duration keeps the stream from ever completing during the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(Integer.MAX_VALUE, 0)); // no end
		RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
		final TextView station = (TextView) radio.findViewById(R.id.radio1_text);
		// The station's name arrives from the server, so waiting for the text means the station
		// list has loaded.
		waitFor(() -> "Radio One".equals(station.getText().toString()), 10000);

		station.performClick();
		AudioPlayerActivity screen = next(radio, AudioPlayerActivity.class);
		View ui = screen.findViewById(android.R.id.content);
		waitFor(() -> playing(url), 5000);
		// In radio mode the screen shows the volume text and hides the track duration.
		assertTrue(service.getCurrentTrack().isRadioMode());
		assertEquals("Radio One", text(ui, R.id.player_track_title));
		assertEquals("News and talk", text(ui, R.id.player_track_artist));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.volume_text).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.track_duration).getVisibility());
	}

	@Test
	public void serverPauseOnePausesMusic_zeroResumesIt() throws Exception {
		// Starts unpaused, and the finally block resets the setting so later tests are not paused.
		TestServer.setSetting("PAUSE", "0");
		try {
			// As in the app: the promotion's player makes the music service, then MainActivity starts ServerInfoReceiver.
			createService();
			final boolean[] listed = {false};
			// A one-slot array, because the lambda can only write to an effectively final
			// variable.
			new PromoDownLoader(app, ok -> listed[0] = true).execute();
			waitFor(() -> listed[0], 10000);
			// The promotion video lasts 1 s, so the 2 s idle below carries it to its end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/app/webservice.php?file=/promos/promo1.mp4"),
					new MediaInfo(1000, 0));
			PromoActivity promos = Robolectric.buildActivity(PromoActivity.class).setup().get();
			Intent promo = shadowOf(promos).getNextStartedActivityForResult().intent;
			Activity promoPlayer = Robolectric.buildActivity(PromoMediaPlayer.class, promo).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// Hands the promo player's result back to PromoActivity, which then starts
			// MainActivity; next builds that screen.
			shadowOf(promos).receiveResult(promo, shadowOf(promoPlayer).getResultCode(), null);
			next(promos, MainActivity.class);
			final String url = server + "/music/radio2.mp3";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(Integer.MAX_VALUE, 0));
			Track track = new Track();
			track.setTrackUrl(url);
			TrackArrayList list = new TrackArrayList();
			list.add(track);
			// Plays an endless stream through the controller, so only the server setting can stop
			// it.
			AudioController.getInstance(app).setPlayList(list);
			AudioController.getInstance(app).playTrackIndex(0);
			waitFor(() -> playing(url), 5000);

			// The service is expected to notice the flag within 15 s, pause the player and report
			// not playing.
			TestServer.setSetting("PAUSE", "1");
			waitFor(() -> shadowOf(player).getState() == State.PAUSED, 15000);
			assertFalse(service.isPlaying());
			// Switching back to 0 restarts the same URL.
			TestServer.setSetting("PAUSE", "0");
			waitFor(() -> playing(url), 15000);
		} finally {
			TestServer.setSetting("PAUSE", "0");
		}
	}

	/** Music_Json, Radio_Json: an entry missing a key ends the list there, earlier ones kept; bad text gives none. */
	@Test
	public void jsonLists_missingKeyKeepsEarlierEntries_malformedGivesNone() {
		// Entry B has no m3u8 key, so parsing stops there: A is kept, and C is dropped although it
		// is complete.
		List<MusicData> music = new Music_Json("[{'name':'A','image':'a','m3u8':'a.m3u'},{'name':'B','image':'b'},"
				+ "{'name':'C','image':'c','m3u8':'c.m3u'}]").parse();
		assertEquals("[a.m3u]", String.valueOf(music.stream().map(MusicData::getPlaylistUrl).collect(Collectors.toList())));
		// Station S has no info key, so only R survives.
		List<MusicData> radio = new Radio_Json("[{'name':'R','image':'r','url':'r','info':'talk'},{'name':'S','image':'s','url':'s'},"
				+ "{'name':'T','image':'t','url':'t','info':'pop'}]").parse();
		assertEquals("[talk]", String.valueOf(radio.stream().map(MusicData::getInfo).collect(Collectors.toList())));
		// Text that is not JSON, and an object where an array is expected, both yield an empty
		// list.
		assertTrue(new Music_Json("not json").parse().isEmpty() && new Radio_Json("{}").parse().isEmpty());
	}

	/** LoaderTrackList over a served m3u: header and URL-less entries (none, or no scheme) skipped, Author---Title split, a title alone. */
	@Test
	public void m3uEntries_separatorHeaderAndUrlRules() throws Exception {
		// Four entries: a title padded with spaces, an Author---Title pair on https, a bare path
		// with no scheme, and a host-like string without one. Only the first two become tracks.
		Files.write(TestServer.contentDir().resolve("music/rules.m3u"), ("#EXTM3U\n#EXTINF:12.5, Solo \nhttp://${HOST}/a.mp3\n"
				+ "#EXTINF:30,Band---Song\nhttps://${HOST}/b.mp3\n#EXTINF:5,No Url\n/c.mp3\n#EXTINF:7,Bad\nwww.httpd.example/d.mp3\n")
				.getBytes(StandardCharsets.UTF_8));
		// The URL is given with the same credentials the app adds.
		String auth = server.replace("http://", "http://bus:buspass@");
		TrackArrayList list = new LoaderTrackList(app, auth + "/music/rules.m3u", "cover.png").loadInBackground();
		assertEquals(2, list.size());
		Track solo = list.get(0), band = list.get(1);
		// The duration is kept as text (12.5), the title is trimmed, the author stays null, and
		// the image comes from the loader's third argument.
		assertEquals("12.5 Solo null cover.png " + auth + "/a.mp3",
				solo.getDuration() + " " + solo.getTitle() + " " + solo.getAuthor() + " " + solo.getDefaultImageUrl() + " " + solo.getTrackUrl());
		// The text splits at "---" into author and title, and the https scheme is kept.
		assertEquals("Band Song " + auth.replace("http:", "https:") + "/b.mp3", band.getAuthor() + " " + band.getTitle() + " " + band.getTrackUrl());
	}

	/** TrackListAdapter: seconds shown as [h:]mm:ss (fraction cut), author on line two, a position marks the row. */
	@Test
	public void trackRows_durationText_emptyTitle_positionMarksRow() {
		// Any plain activity works here, because the adapter only needs a context to inflate rows.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Columns are duration, title, author, expected duration text and expected info text. 3725
		// s = 1 h 2 min 5 s gives "1:02:05"; 125.9 is cut to 125 = 2 min 5 s, giving "02:05"; an
		// empty duration stays empty.
		String[][] rows = {{"3725", "", "Solo", "1:02:05", "\nSolo"}, {"125.9", "Tune", "", "02:05", "Tune\n\n"}, {"", "X", "Y", "", "X\nY"}};
		TrackArrayList data = new TrackArrayList();
		for (String[] r : rows) {
			Track t = new Track();
			t.setTrackUrl(server + "/" + r[1] + ".mp3");
			t.setDuration(r[0]);
			t.setTitle(r[1]);
			t.setAuthor(r[2]);
			data.add(t);
		}
		// Only row 1 has a position, so only it shows the progress bar at 250 and gets a
		// background.
		data.get(1).setPosition(250);
		for (int i = 0; i < rows.length; i++) {
			View row = new TrackListAdapter(a, data).getView(i, null, new ListView(a));
			assertEquals(rows[i][3], text(row, R.id.track_duration_text));
			assertEquals(rows[i][4], text(row, R.id.track_info_text));
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.track_position_progress);
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, bar.getVisibility());
			assertEquals(i == 1 ? 250 : 0, bar.getProgress());
			assertEquals(i == 1, row.getBackground() != null);
			// getView gives each track its row index as track number.
			assertEquals(i, data.get(i).getTrackNumber());
		}
	}

	/**
	 * Tells the stop icon from the play icon by the shape of its GradientDrawable.
	 */
	private static boolean stopShown(View row) { // stop_icon is the square, pink_play the round one
		return ((GradientDrawable) ((ImageView) row.findViewById(R.id.track_play_button)).getDrawable()).getShape() == GradientDrawable.RECTANGLE;
	}

	/** FragmentTrackList play-all starts track 0 and marks its row; a finished track goes on to the next, the last
	 * ends there; play-all while playing opens the player. */
	@Test
	public void playAllStartsFirstTrack_endedTrackGoesOn_lastEndsThere() throws Exception {
		createService();
		PlayListActivity playlist = playlist();
		final ListView list = (ListView) playlist.findViewById(R.id.track_list);
		final TrackArrayList tracks = ((TrackListAdapter) list.getAdapter()).getData();
		for (Track t : tracks)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getTrackUrl()), new MediaInfo(3000, 0));
		TextView playAll = (TextView) playlist.findViewById(R.id.music_play_all);
		playAll.performClick();
		waitFor(() -> playing(tracks.get(0).getTrackUrl()), 10000);
		// One second of idle lets a progress update mark the playing row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a progress tick
		assertTrue(stopShown(list.getChildAt(0)));
		assertEquals(app.getString(R.string.music_list_now_playing), playAll.getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.track_position_progress).getVisibility());

		// A second tap while playing opens the player screen rather than restarting the list.
		playAll.performClick();
		assertEquals(AudioPlayerActivity.class.getName(), shadowOf(playlist).getNextStartedActivity().getComponent().getClassName());

		// Kept to show that the second track plays on the same MediaPlayer.
		MediaPlayer first = player;
		// Two more seconds reach the end of track 0's 3 s, and completion starts track 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> playing(tracks.get(1).getTrackUrl()), 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(stopShown(list.getChildAt(1)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.track_position_progress).getVisibility());
		// Four more seconds finish track 1. Being last, it ends playback, and it stays the current
		// track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(first).getState());
		assertTrue(player == first && !service.isPlaying());
		assertEquals(tracks.get(1), service.getCurrentTrack());
	}

	/** Endless tracks playing through the controller from the first. */
	private TrackArrayList play(String... urls) throws Exception {
		// Every URL is registered as endless, so no track ends and moves on by itself.
		createService();
		TrackArrayList list = new TrackArrayList();
		for (String url : urls) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(Integer.MAX_VALUE, 0));
			Track t = new Track();
			t.setTrackUrl(url);
			list.add(t);
		}
		// The list must be set before a track index can be played from it.
		AudioController.getInstance(app).setPlayList(list);
		AudioController.getInstance(app).playTrackIndex(0);
		waitFor(() -> playing(urls[0]), 5000);
		return list;
	}

	/**
	 * Inflates the current notification and clicks one of its views, then idles so the posted work
	 * runs.
	 */
	private void tapNotification(int id) {
		shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** AudioService: the notification's buttons act on it, a ringing call (only) stops it and clears the list, even
	 * before the track's tags are read, and closing the notification tears the service down and closes the player screen. */
	@Test
	public void notificationButtonsAct_ringingCallStops_closeEndsServiceAndScreen() throws Exception {
		// Covers the notification's play, next and previous buttons, the phone states, and close.
		final String[] urls = {server + "/music/radio1.mp3", server + "/music/radio2.mp3"};
		List<Runnable> tagReaders = new ArrayList<>();
		// AsyncTasks are collected rather than run, so the tag readers are still pending when the
		// call arrives.
		ShadowPausedAsyncTask.overrideExecutor(tagReaders::add);
		play(urls);
		AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		tapNotification(R.id.notification_play);
		waitFor(() -> shadowOf(player).getState() == State.PAUSED, 5000);
		tapNotification(R.id.notification_play);
		waitFor(() -> playing(urls[0]), 5000);
		tapNotification(R.id.notification_next);
		waitFor(() -> playing(urls[1]), 5000);
		tapNotification(R.id.notification_previous);
		waitFor(() -> playing(urls[0]), 5000);

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook followed by idle leaves playback running; only ringing stops it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(playing(urls[0]));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(State.STOPPED, shadowOf(player).getState());
		// The delayed tag readers run after the stop, and the current track stays null, so late
		// tags do not bring it back.
		tagReaders.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(service.getCurrentTrack());

		assertFalse(screen.isFinishing());
		// Close stops the service itself, finishes the open player screen and releases the player
		// to END.
		tapNotification(R.id.notification_close);
		assertTrue(shadowOf(service).isStoppedBySelf() && screen.isFinishing());
		assertEquals(State.END, shadowOf(player).getState());
	}

	/** FragmentAudioPlayer: for a track the volume bar is a percentage of the stream's range and never mutes; in
	 * radio mode it sets raw stream steps and the position bar shows the stream volume. */
	@Test
	public void playerVolumeBar_percentForTracksNeverMute_rawStepsInRadioMode() throws Exception {
		// Plays one endless track, so the player screen has something to show.
		TrackArrayList list = play(server + "/music/radio1.mp3");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar volume = (SeekBar) Robolectric.buildActivity(AudioPlayerActivity.class).setup().get().findViewById(R.id.volume_seek);
		// A percentage of the stream maximum with integer division: with a maximum of 15, 50 gives
		// 7.
		volume.setProgress(50);
		assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Zero is raised to one step, so the bar cannot mute.
		volume.setProgress(0);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Radio mode is switched on for the current track, and a new screen picks it up.
		list.get(0).setRadioMode(true);
		// Set directly, so the new screen's position bar should read back this 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		AudioPlayerActivity radio = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		SeekBar position = (SeekBar) radio.findViewById(R.id.track_position_progress);
		// In radio mode the position bar spans the stream's maximum and shows its current volume.
		assertEquals(max + "/4", position.getMax() + "/" + position.getProgress());
		((SeekBar) radio.findViewById(R.id.volume_seek)).setProgress(2);
		// Progress 2 becomes exactly 2 stream steps here, with no percentage scaling.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** AudioService: once another app has taken the focus for good, next in the player screen plays the next track on a
	 * new player; while that track prepares the service reads as playing, so play leaves the preparing player alone. */
	@Test
	public void focusLostForGood_nextPlaysOnNewPlayer_preparingTrackReadsPlaying() throws Exception {
		final String[] urls = {server + "/music/radio1.mp3", server + "/music/radio2.mp3"};
		play(urls);
		// Registered again, now taking 1 s to prepare, so the next track spends that time
		// preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[1]), new MediaInfo(Integer.MAX_VALUE, 1000)); // prepared in 1 s
		AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Calls the last focus listener directly, as if focus had been lost for good.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		screen.findViewById(R.id.next_track).performClick();
		// Checked right after next, while the new player is still preparing.
		assertTrue(service.isPlaying());
		// With ASSERT, a start or pause on the preparing player throws instead of being ignored.
		shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.ASSERT); // no start or pause while preparing
		screen.findViewById(R.id.play_track).performClick();
		// After the 1 s preparation the new player has started on the second URL.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(playing(urls[1]));
	}

	/** The music fragments added to a container by a transaction: each view goes into it. The catalogue's, stations' and
	 * tracks' list views made again while their fragments live on (detach, attach) get their rows again, each named. */
	@Test
	public void fragmentsAddedToContainer_listViewsMadeAgainShowNamedRows() throws Exception {
		// FragmentAudioPlayer needs the bound service.
		createService();
		// FragmentTrackList reads its m3u location from this extra.
		Intent playlist = new Intent().putExtra("KEY_PLAYLIST_URL", server.replace("http://", "http://bus:buspass@") + "/music/road.m3u");
		FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class, playlist).setup().get().getSupportFragmentManager();
		// Both go into the activity's content view before the list fragments are tested.
		fm.beginTransaction().add(android.R.id.content, new FragmentAudioPlayer()).add(android.R.id.content, new RadioFixFragment()).commitNow();
		// Each row holds a fragment, its list id, the text id in a row, and the text expected in
		// the first row.
		Object[][] lists = {{new MusicFragment(), R.id.music_list, R.id.music_text, "Road Songs"},
				{new RadioFragment(), R.id.radio_list, R.id.radio_text, "Radio One"},
				{new FragmentTrackList(), R.id.track_list, R.id.track_info_text, "Open Window\nAna Ruiz"}};
		for (Object[] l : lists) {
			Fragment f = (Fragment) l[0];
			fm.beginTransaction().add(android.R.id.content, f).commitNow();
			// The first pass uses the view made on add, and the second uses the view made again on
			// attach.
			for (int made = 0; made < 2; made++) {
				if (made > 0)
					fm.beginTransaction().attach(f).commitNow();
				final AdapterView<?> list = (AdapterView<?>) f.getView().findViewById((Integer) l[1]);
				waitFor(() -> list.getAdapter() != null, 10000);
				assertEquals(l[3], text(list.getAdapter().getView(0, null, list), (Integer) l[2]));
				// Detach destroys the fragment's view but keeps the fragment, so the next attach
				// builds a new list.
				fm.beginTransaction().detach(f).commitNow();
			}
		}
	}
}
