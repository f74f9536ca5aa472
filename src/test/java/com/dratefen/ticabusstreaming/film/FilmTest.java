/*
 * Robolectric tests that run the film screens against TestServer: the catalogue and its category
 * filter, the detail screen, the full poster, the video player, the survey web page and the list
 * adapter. setUp discovers the test server, keeps its base address for building expected URLs,
 * starts the ServerInfoReceiver and binds AudioService so the player can stop the music. The
 * helpers build on each other: catalogue() opens the list, detail(row) clicks a row and opens the
 * started detail screen, and player() clicks Watch there and opens the player. Loading runs off
 * the main thread and posts back to it, so waitFor idles the main looper while it polls. Tests
 * that change server settings or served files put them back in finally blocks.
 */
package com.dratefen.ticabusstreaming.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.WifiActivity;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.ServerInfoReceiver;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.FilmDetailDownLoader;
import com.dratefen.ticabusstreaming.music.service.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilmTest {

	private Application app;
	/**
	 * Base address read after discovery; expected URLs are built as server plus a path, such as
	 * server + "/vod/movies/2.mp4".
	 */
	private String server;
	/**
	 * Set by the create listener that player() registers. Tests keep an earlier value and compare
	 * it with this one to see that the player has built a new MediaPlayer.
	 */
	private MediaPlayer made; // the film player's last MediaPlayer

	@Before
	public void setUp() throws Exception {
		// Discovery runs before the address is read, so the stored server address is the test
		// server's.
		app = RuntimeEnvironment.getApplication();
		TestServer.discover(app);
		server = Utils.getServer(Constant.PREFS_SERVER_ADDRESS, app);
		// The player unregisters from it on pause; MainActivity starts it in the app.
		ServerInfoReceiver.init(WifiActivity.iPortServer, app);
		// The player stops the music service when it opens.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
	}

	/**
	 * Ten seconds is enough for most loads; the server-setting tests pass a longer limit.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		waitFor(done, 10000);
	}

	private static void waitFor(Callable<Boolean> done, long ms) throws Exception {
		// The condition is checked before each wait, so a condition that is already true returns
		// at once without idling the looper; between checks the loop sleeps 50 ms.
		for (long end = System.currentTimeMillis() + ms; !done.call(); Thread.sleep(50)) {
			// Fails with "timed out" once the deadline passes and the condition is still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs whatever background work has posted to the main thread (list adapters,
			// drawables, player callbacks), because the condition can only become true after that
			// work runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Reads the adapter in order and casts each item to Film, so the list compares in catalogue
	 * order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Film) list.getAdapter().getItem(i)).getName());
		return names;
	}

	// A fragment from a layout gives its id to its root view, so the views are reached through the fragments.
	private static View fragmentView(FragmentActivity a, int id) {
		// Throws a NullPointerException if no fragment has this id or its view has not been
		// created yet.
		return a.getSupportFragmentManager().findFragmentById(id).getView();
	}

	private Film_Activity catalogue() throws Exception {
		// setup() takes the activity through create, start and resume. The film list then fills
		// only after the download, which is what the wait is for.
		final Film_Activity a = Robolectric.buildActivity(Film_Activity.class).setup().get();
		waitFor(() -> ((ListView) fragmentView(a, R.id.frgFilm)).getAdapter() != null);
		return a;
	}

	/** The detail screen of the film at this row of the catalogue, once loaded. */
	private Film_Detail_Activity detail(int row) throws Exception {
		Film_Activity c = catalogue();
		((ListView) fragmentView(c, R.id.frgFilm)).performItemClick(null, row, row);
		final Film_Detail_Activity a = Robolectric.buildActivity(Film_Detail_Activity.class,
				shadowOf(c).getNextStartedActivity()).setup().get();
		// The detail layout turns visible only after the film's detail has loaded, so the test
		// waits for it.
		waitFor(() -> a.findViewById(R.id.lFilmDetail).getVisibility() == View.VISIBLE);
		return a;
	}

	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Returns null if the click started no activity.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The player opened by Watch on the detail of this row, its file lasting ms. */
	private ActivityController<Film_Native_VideoView_Activity> player(int row, int ms) throws Exception {
		Intent watch = click(detail(row), R.id.bWatchMovie);
		// Media info is registered under the same authenticated video.php URL the player builds
		// from the intent's data, so the shadow player can prepare that source with a length of
		// ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.AuthInUrl(server + "/video/video.php?file=" + watch.getData(), app)),
				new ShadowMediaPlayer.MediaInfo(ms, 0));
		// Records each MediaPlayer the player creates, including ones created later by a rebuild.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> made = p);
		ActivityController<Film_Native_VideoView_Activity> c = Robolectric.buildActivity(Film_Native_VideoView_Activity.class, watch).setup();
		// Runs the prepare and start callbacks queued while the activity was set up.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void answer(FragmentActivity a, String dialog, int button) {
		// The dialog is found by its fragment tag. The button is a DialogInterface.BUTTON_*
		// constant.
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialog)).getDialog();
		d.getButton(button).performClick();
		// Idling lets the click's effects, such as a seek or a started activity, take place before
		// the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void catalogueListsServerFilms_categoryNarrowsIt() throws Exception {
		Film_Activity a = catalogue();
		ListView list = (ListView) fragmentView(a, R.id.frgFilm);
		assertEquals(Arrays.asList("The Long Road", "Night Bus"), names(list));

		ViewGroup row = (ViewGroup) ((ViewGroup) fragmentView(a, R.id.frgCategory)).getChildAt(0);
		assertEquals("Drama", ((ToggleButton) row.getChildAt(0)).getText().toString());
		ToggleButton comedy = (ToggleButton) row.getChildAt(1);
		assertEquals("Comedy", comedy.getText().toString());
		comedy.performClick();
		assertEquals(Arrays.asList("Night Bus"), names(list));
		comedy.performClick();
		assertEquals(Arrays.asList("The Long Road", "Night Bus"), names(list));
	}

	@Test
	public void detailShowsFilm_watchOpensPlayerWithItsSource() throws Exception {
		Film_Detail_Activity a = detail(1);
		assertEquals("Night Bus", ((TextView) a.findViewById(R.id.sFilmTitle)).getText().toString());

		Intent watch = click(a, R.id.bWatchMovie);
		assertEquals(Film_Native_VideoView_Activity.class.getName(), watch.getComponent().getClassName());
		// source2 wins over source
		assertEquals(Uri.parse("/vod/movies/2.mp4"), watch.getData());
		assertEquals(server + "/vod/movies/2.mp4", watch.getStringExtra("URL"));
		assertEquals(3, watch.getIntExtra("content_type", -1));
		assertEquals("intertrust", watch.getStringExtra("provider"));
		assertEquals("Night Bus", watch.getStringExtra("FILENAME"));
		assertNull(watch.getStringExtra("EXTRA_PARAM_SHOW_AD"));
	}

	@Test
	public void fullPosterOpensFromDetail() throws Exception {
		// The poster's intent carries the server address plus the image path from film 0's detail;
		// the full-image screen must end up showing a drawable loaded from it.
		Intent poster = click(detail(0), R.id.iFilm);
		assertEquals(server + "/vod/movies/1.png", poster.getStringExtra("URL"));
		final Activity full = Robolectric.buildActivity(Film_ImageFull_Activity.class, poster).setup().get();
		waitFor(() -> ((ImageView) full.findViewById(R.id.iFullImage)).getDrawable() != null);
	}

	@Test
	public void playerGetsReady_savesPosition_andAsksToResumeNextTime() throws Exception {
		Intent watch = click(detail(1), R.id.bWatchMovie);
		// VERSION 1 servers serve films through video.php; the player sends the server's user and password.
		String source = Utils.AuthInUrl(server + "/video/video.php?file=/vod/movies/2.mp4", app);
		// A 60 s source, long enough that five seconds of play is saved partway through the film.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));

		ActivityController<Film_Native_VideoView_Activity> c = Robolectric.buildActivity(Film_Native_VideoView_Activity.class, watch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The progress view is gone once the source has prepared.
		assertEquals(View.GONE, c.get().findViewById(R.id.video_progress).getVisibility());
		// Advances the looper clock by five seconds so that playback moves forward before the
		// activity is torn down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		c.pause().stop().destroy();

		// The position is kept in the private file vpositions as a serialized map from film name
		// to milliseconds; the saved value must be at least 5000 ms and below the 60000 ms length.
		try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("vpositions"))) {
			int saved = ((Map<String, Integer>) in.readObject()).get("Night Bus");
			assertTrue("saved " + saved, saved >= 5000 && saved < 60000);
		}
		Film_Native_VideoView_Activity again = Robolectric.buildActivity(Film_Native_VideoView_Activity.class, watch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the same film again finds the saved position and offers to resume it through the
		// "film_dialog" fragment.
		assertNotNull(again.getSupportFragmentManager().findFragmentByTag("film_dialog"));
	}

	@Test
	public void protectedDashFilmIsRefusedItsLicence() throws Exception {
		// A DASH manifest with content type 2 and a provider the player does not know, opened
		// straight from an intent with no detail screen.
		Intent dash = new Intent(app, Film_Native_VideoView_Activity.class)
				.setData(Uri.parse("/vod/movies/3/manifest.mpd")).putExtra("URL", "/vod/movies/3/manifest.mpd")
				.putExtra("FILENAME", "Protected").putExtra("content_type", 2).putExtra("provider", "other");
		Robolectric.buildActivity(Film_Native_VideoView_Activity.class, dash).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The unknown provider is shown as the unknown-DRM toast.
		assertEquals(app.getString(R.string.error_drm_unknown), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void surveyLoadsItsUrl_answersServerAuth_andClosesOnOk() throws Exception {
		Film_Questionnaire_Activity a = Robolectric.buildActivity(Film_Questionnaire_Activity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.questionnaire_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The survey URL is the server address plus survey.php, with the device id, OS, OS release
		// and app versionName as its query.
		assertEquals(server + "/vod/banners/survey.php?id=android_id&os=android&os_version=" + Build.VERSION.RELEASE
				+ "&app_version=" + version, url);

		// A request with no credentials gets 401, which shows that the page is protected.
		assertEquals(401, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		final String[] given = new String[1];
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Catches what the WebViewClient hands to proceed for the local host 127.0.0.1.
		client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				given[0] = user + ":" + password;
			}
		}, "127.0.0.1", "survey");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Sends those credentials as HTTP Basic (user:password in Base64). A 200 shows they are
		// the server's real user and password.
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(given[0].getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, conn.getResponseCode());

		// An ordinary page finishing leaves the screen open; only a URL with action=ok closes it.
		client.onPageFinished(web, url);
		assertFalse(a.isFinishing());
		client.onPageFinished(web, server + "/vod/banners/survey.php?action=ok");
		assertTrue(a.isFinishing());
	}

	@Test
	public void surveyGivesServerCredentialsToNoOtherHost() throws Exception {
		Film_Questionnaire_Activity a = Robolectric.buildActivity(Film_Questionnaire_Activity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.questionnaire_webview);
		final List<String> done = new ArrayList<>();
		// For any host other than the server, the handler must be cancelled and proceed never
		// called.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				done.add("proceed");
			}

			@Override
			public void cancel() {
				done.add("cancel");
			}
		}, "survey.example.org", "survey");
		assertEquals(Arrays.asList("cancel"), done);
	}

	@Test
	public void detailLoaderFetchesItsOwnFilm_afterAnotherIsMade() throws Exception {
		// Two loaders are built before either loads. The first must still fetch film 1, so the URL
		// each loader uses stays its own.
		FilmDetailDownLoader first = new FilmDetailDownLoader(app, server + "/vod/movies/1.json");
		new FilmDetailDownLoader(app, server + "/vod/movies/2.json");
		assertEquals("The Long Road", first.loadInBackground().getName());
	}

	private static Film cover(String name, String image) {
		// A film with only the fields the adapter's row needs.
		Film f = new Film();
		f.setName(name);
		f.setImage(image);
		f.setLanguage("");
		return f;
	}

	/** The width of the cover shown in this row, once Picasso's batch of loaded covers, sent each 200 ms, has come. */
	private static int coverWidth(View row) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ImageView v = (ImageView) row.findViewById(R.id.iFilm);
		// Gives 0 while the view holds no BitmapDrawable, for instance before its cover has
		// loaded.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** A recycled row shows the film now at its position, and no cover still loading for its earlier film. */
	@Test
	public void listRebindsRecycledRow_andDropsItsEarlierCoverLoad() throws Exception {
		Path movies = TestServer.contentDir().resolve("vod/movies");
		// Gives Tall's cover a path of its own, so its load is separate from any load of 1.png.
		Files.copy(movies.resolve("1.png"), movies.resolve("tall.png"), StandardCopyOption.REPLACE_EXISTING);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Film tall = cover("Tall", "/vod/movies/tall.png"), wide = cover("Wide", "/vod/movies/1_trailer.png");
		Film_Adapterbackup ad = new Film_Adapterbackup(a, new ArrayList<>(Arrays.asList(tall, wide)));
		ListView parent = new ListView(a);
		// Wide's cover (48 px wide) loads first, so that when the recycled row is later bound to
		// Wide it can show it.
		final View cached = ad.getView(1, null, parent);
		waitFor(() -> coverWidth(cached) == 48);

		View row = ad.getView(0, null, parent);
		Object loading = row.getTag(); // Tall's cover is still on its way to this holder
		ad.remove(tall);
		// The row from position 0, still waiting on Tall's cover, is recycled for position 0,
		// which now holds Wide after Tall was removed.
		ad.getView(0, row, parent);
		assertEquals("Wide", ((TextView) row.findViewById(R.id.sFilmTitle)).getText().toString());
		// Tall goes back at position 1, and a fresh row for it waits for its 32 px cover. Once
		// that has arrived, the recycled row must still show Wide's 48 px cover, so Tall's late
		// load never reached it.
		ad.add(tall);
		final View later = ad.getView(1, null, parent);
		waitFor(() -> coverWidth(later) == 32);
		assertEquals(48, coverWidth(row));
		Reference.reachabilityFence(loading); // the collector may as well not have taken it yet
	}

	@Test
	public void serverPauseOnePausesFilm_zeroResumesIt() throws Exception {
		// Playback starts with the server's PAUSE set to 0.
		TestServer.setSetting("PAUSE", "0");
		try {
			// A receiver made by an earlier test holds that test's context.
			ReflectionHelpers.setStaticField(ServerInfoReceiver.class, "mInstance", null);
			// The receiver is set up again with this test's application.
			ServerInfoReceiver.init(WifiActivity.iPortServer, app);
			// A ten-minute film, so it cannot end while the test waits.
			player(0, 600000);
			waitFor(() -> shadowOf(made).getState() == State.STARTED);

			TestServer.setSetting("PAUSE", "1");
			// The longer limit gives the receiver time to see the changed setting and pause or
			// restart the player.
			waitFor(() -> shadowOf(made).getState() == State.PAUSED, 15000);
			TestServer.setSetting("PAUSE", "0");
			waitFor(() -> shadowOf(made).getState() == State.STARTED, 15000);
		} finally {
			// Resets PAUSE even when a wait fails, so later tests are not paused.
			TestServer.setSetting("PAUSE", "0");
		}
	}

	/** The player's video_stats record (sent on resume, then each minute) carries the times it went back to buffering. */
	@Test
	public void videoStatsRecordCountsUnderflows() throws Exception {
		// A ten-minute film, so it does not end while records are being checked.
		ActivityController<Film_Native_VideoView_Activity> c = player(1, 600000);
		// The record sent on the first resume ends with the film name and two zero counts.
		waitFor(() -> videoStatsSent("Night Bus\t0\t0"));
		// Two pairs of buffering start and end make two underflows.
		for (int i = 0; i < 2; i++) {
			shadowOf(made).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			shadowOf(made).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		}
		// Pausing and resuming sends a new record, whose first count should now be 2.
		c.pause().resume();
		waitFor(() -> videoStatsSent("Night Bus\t2\t0"));
	}

	private static boolean videoStatsSent(String tail) throws Exception {
		Path log = TestServer.contentDir().resolve("stats.log");
		// Returns false until stats.log exists. A line matches when it is a video_stats record
		// whose last tab-separated fields equal tail.
		return Files.exists(log) && Files.readAllLines(log, StandardCharsets.UTF_8).stream().anyMatch(l -> l.startsWith("video_stats\t") && l.endsWith("\t" + tail));
	}

	private static String film(int id, String genre, String lang) {
		// Builds one catalogue entry. For example, id 1 gives the name F1 and a duration of 91,
		// and the image and detail paths are the same for every id.
		return "{\"id\":" + id + ",\"name\":\"F" + id + "\",\"genre\":\"" + genre + "\",\"duration\":9" + id + ",\"image\":\"/vod/movies/1.png\","
				+ "\"url\":\"/vod/movies/1.json\",\"director\":\"D\",\"country\":\"C\",\"lang\":\"" + lang + "\",\"cast\":\"A\",\"rate\":\"7\"}";
	}

	@Test
	public void catalogueRules_badEntryEndsList_genresMakeRowsOfTwo_filmInTwoCategoriesListedOnce_emptyLanguageEndsLine() throws Exception {
		Path movies = TestServer.contentDir().resolve("vod/movies/movies.json");
		byte[] served = Files.readAllBytes(movies);
		try {
			// F1 has three genres written with a comma and a period and an empty language. F2 is
			// Comedy in English. An entry whose id is "x" comes before F3.
			Files.write(movies, ("[" + film(1, "Drama, Comedy. Action", "") + "," + film(2, "Comedy", "English")
					+ ",{\"id\":\"x\"}," + film(3, "Drama", "") + "]").getBytes(StandardCharsets.UTF_8));
			Film_Activity a = catalogue();
			ListView list = (ListView) fragmentView(a, R.id.frgFilm);
			// Only F1 and F2 are listed, so the bad entry ends the list and F3 after it is never
			// read.
			assertEquals(Arrays.asList("F1", "F2"), names(list));

			TableLayout table = (TableLayout) fragmentView(a, R.id.frgCategory);
			// Drama, Comedy and Action make three genres in rows of two, so the second row holds
			// only Action.
			assertEquals(2, table.getChildCount());
			ViewGroup row = (ViewGroup) table.getChildAt(0), last = (ViewGroup) table.getChildAt(1);
			assertEquals("Drama", ((ToggleButton) row.getChildAt(0)).getText().toString());
			assertEquals(1, last.getChildCount());
			ToggleButton comedy = (ToggleButton) row.getChildAt(1), action = (ToggleButton) last.getChildAt(0);
			assertEquals("Action", action.getText().toString());
			// With Comedy and Action both on, F1, which is in both, is listed once. Turning Comedy
			// off leaves only F1, through Action.
			comedy.performClick();
			action.performClick();
			assertEquals(Arrays.asList("F1", "F2"), names(list));
			comedy.performClick();
			assertEquals(Arrays.asList("F1"), names(list));

			String minutes = app.getString(R.string.minutes);
			// When the language is empty, the duration line ends with a period, as in "91
			// minutes.".
			assertEquals("D\nC\n91 " + minutes + ".\nA", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sFilmDescription)).getText().toString());
			// Action goes off, so with no category on both films are back and index 1 is F2. With
			// a language, its line reads "92 minutes, English".
			action.performClick();
			assertEquals("D\nC\n92 " + minutes + ", English\nA", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.sFilmDescription)).getText().toString());
		} finally {
			// Restores the served catalogue even if an assertion failed.
			Files.write(movies, served);
		}
	}

	private Film_Detail_Activity detailOf(String path) {
		Film f = new Film();
		f.setName("?");
		f.setDetail(path);
		// Opens the detail screen straight from an intent whose Film names only the detail path,
		// skipping the catalogue.
		return Robolectric.buildActivity(Film_Detail_Activity.class, new Intent(app, Film_Detail_Activity.class).putExtra("FILM", f)).setup().get();
	}

	@Test
	public void detailRules_commaScore_minutes_ageWording_mpdHidesWatch_trailerPlaysAsAd_missingDetailCloses() throws Exception {
		// Film 9 has a DASH manifest as its source, a trailer and the score "7,46" written with a
		// comma.
		Files.write(TestServer.contentDir().resolve("vod/movies/9.json"), ("{\"name\":\"Cold Pass\",\"year\":2020,\"duration\":100,"
				+ "\"country\":\"C\",\"director\":\"D\",\"script\":\"S\",\"music\":\"M\",\"cast\":\"A\",\"genre\":\"Drama\",\"sinopsis\":\"-\","
				+ "\"image\":\"/vod/movies/1.png\",\"source\":\"/vod/movies/9/manifest.mpd\",\"image_trailer\":\"/vod/movies/1_trailer.png\","
				+ "\"trailer\":\"/vod/movies/9_trailer.mp4\",\"lang\":\"L\",\"subs\":\"\",\"rate\":\"16\",\"score\":\"7,46\"}").getBytes(StandardCharsets.UTF_8));
		final Film_Detail_Activity a = detailOf("/vod/movies/9.json");
		waitFor(() -> a.findViewById(R.id.lFilmDetail).getVisibility() == View.VISIBLE);
		// The comma is read as a decimal point: 7.46 times 10 is 74.6, which is rounded to 75/100.
		assertEquals(app.getString(R.string.score) + " 75/100", text(a, R.id.sScore));
		assertEquals(app.getString(R.string.duration) + " 100 " + app.getString(R.string.minutes), text(a, R.id.sDuration));
		assertEquals(app.getString(R.string.rate) + " " + app.getString(R.string.over) + ": 16.", text(a, R.id.sRate));
		// A manifest source hides Watch and ends the info text with the authentication-required
		// message.
		assertEquals(View.GONE, a.findViewById(R.id.bWatchMovie).getVisibility());
		assertTrue(text(a, R.id.sTInfo).endsWith(app.getString(R.string.expressplay_authentication_required)));

		Intent trailer = click(a, R.id.iTrailer);
		// A trailer opens the player with the ad extra "1", the trailer URL and the film's name
		// from the JSON.
		assertEquals("1", trailer.getStringExtra("EXTRA_PARAM_SHOW_AD"));
		assertEquals(server + "/vod/movies/9_trailer.mp4", trailer.getStringExtra("URL"));
		assertEquals("Cold Pass", trailer.getStringExtra("FILENAME"));

		final Film_Detail_Activity missing = detailOf("/vod/movies/none.json");
		// A detail path with no file behind it makes the screen close itself.
		waitFor(missing::isFinishing);
	}

	@Test
	public void playerRules_volumeBarSetsVolume_bannerFromServerShowsForBannerTime() throws Exception {
		// A delay of 0 shows the banner at once. Discovery runs again so that the app reads the
		// new setting.
		TestServer.setSetting("BANNER_DELAY", "0");
		try {
			TestServer.discover(app);
			Film_Native_VideoView_Activity a = player(1, 600000).get();
			String volume = app.getString(R.string.volume);
			assertEquals(volume + " 100%", text(a, R.id.textSeekBar));
			((SeekBar) a.findViewById(R.id.seekBar1)).setProgress(40);
			assertEquals(volume + " 40%", text(a, R.id.textSeekBar));
			assertEquals(0.4f, shadowOf(made).getLeftVolume(), 0.001f);

			final ImageView banner = (ImageView) a.findViewById(R.id.banner);
			waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) banner.getDrawable()).getBitmap() != null);
			// After the banner time of ten seconds has passed, the banner is hidden again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // BANNER_TIME
			assertEquals(View.GONE, banner.getVisibility());
		} finally {
			// Puts back the server's usual delay of 20.
			TestServer.setSetting("BANNER_DELAY", "20");
		}
	}

	@Test
	public void resumeYesSeeksToSavedPosition_filmEndOffersSurveyOnce() throws Exception {
		HashMap<String, Integer> saved = new HashMap<>();
		saved.put("The Long Road", 30000);
		// Writes the same serialized map the player saves, with 30 s for The Long Road.
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("vpositions", Context.MODE_PRIVATE))) {
			out.writeObject(saved);
		}
		Constant.showQuestionnaire = true;
		// A 40 s film, so only ten seconds of play remain after the seek to 30 s.
		Film_Native_VideoView_Activity a = player(0, 40000).get();
		answer(a, "film_dialog", DialogInterface.BUTTON_POSITIVE);
		assertTrue(made.getCurrentPosition() >= 30000);

		// Eleven seconds covers the last ten seconds of play, and the film's end offers the survey
		// dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		answer(a, "questionnaire_dialog", DialogInterface.BUTTON_POSITIVE);
		// Answering yes starts the survey, sets RESULT_OK and closes the player.
		assertEquals(Film_Questionnaire_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		Film_Native_VideoView_Activity next = player(1, 2000).get();
		// The 2 s film ends within three seconds and closes without a second survey dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(next.isFinishing());
		assertNull(next.getSupportFragmentManager().findFragmentByTag("questionnaire_dialog"));
	}

	/** provider is an optional extra: a film opened without it plays. */
	@Test
	public void playerWithoutProviderExtraPlaysFilm() throws Exception {
		Intent watch = click(detail(1), R.id.bWatchMovie);
		watch.removeExtra("provider");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.AuthInUrl(server + "/video/video.php?file=" + watch.getData(), app)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> made = p);
		Robolectric.buildActivity(Film_Native_VideoView_Activity.class, watch).setup();
		// made starts out null here because player() is not used, so the wait first checks that a
		// player exists.
		waitFor(() -> made != null && shadowOf(made).getState() == State.STARTED);
	}

	/** A protected film whose DRM proxy gives no address closes the player with the DRM error. */
	@Test
	public void protectedFilmWithoutProxyAddressClosesWithDrmError() throws Exception {
		Intent dash = new Intent(app, Film_Native_VideoView_Activity.class)
				.setData(Uri.parse("/vod/movies/3/manifest.mpd")).putExtra("URL", "/vod/movies/3/manifest.mpd")
				.putExtra("FILENAME", "Protected").putExtra("content_type", 2).putExtra("provider", "intertrust");
		Film_Native_VideoView_Activity a = Robolectric.buildActivity(Film_Native_VideoView_Activity.class, dash).setup().get();
		// The toast and finish are expected straight after setup, with no looper idle.
		assertEquals(app.getString(R.string.error_drm_unknown), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	/** A player rebuilt after HDMI audio is plugged in, or after Home and back, goes on from where it was. */
	@Test
	public void rebuiltPlayerKeepsPosition_audioChange_homeAndBack() throws Exception {
		ActivityController<Film_Native_VideoView_Activity> c = player(1, 600000);
		waitFor(() -> shadowOf(made).getState() == State.STARTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		MediaPlayer first = made;
		// Plug state 1 reports that HDMI audio was plugged in, which makes the player rebuild
		// itself.
		app.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
		waitFor(() -> made != first && shadowOf(made).getState() == State.STARTED);
		// After five seconds of play, the new MediaPlayer must start from at least 5000 ms.
		assertTrue("at " + made.getCurrentPosition(), made.getCurrentPosition() >= 5000);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		MediaPlayer second = made;
		// Goes through the Home-and-back lifecycle. After five more seconds, the next new
		// MediaPlayer must be at or past 10000 ms.
		c.pause().stop().restart().resume();
		waitFor(() -> made != second && shadowOf(made).getState() == State.STARTED);
		assertTrue("at " + made.getCurrentPosition(), made.getCurrentPosition() >= 10000);
	}
}
