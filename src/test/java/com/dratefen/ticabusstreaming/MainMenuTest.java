/*
 * Runs MainActivity against the local bus server and checks three things: each menu tile starts
 * its screen, startup sends a statistics record that the server logs, and startup syncs the local
 * network.xml on external storage with the server's promos/network.xml. setUp starts the shared
 * server and runs discovery before every test, so the app's stored server address points at it.
 * Background work is checked by polling with StartupTest.waitFor or by draining the AsyncTask
 * serial executor.
 */
package com.dratefen.ticabusstreaming;

import static com.dratefen.ticabusstreaming.StartupTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.dratefen.ticabusstreaming.film.Film_Activity;
import com.dratefen.ticabusstreaming.film.Film_Questionnaire_Activity;
import com.dratefen.ticabusstreaming.map.Map_Activity;
import com.dratefen.ticabusstreaming.music.MusicActivity;
import com.dratefen.ticabusstreaming.music.RadioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		TestServer.discover(app);
	}

	@Test
	public void eachTileOpensItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] tiles = {R.id.rlVod, R.id.rlMusic, R.id.rlRadio, R.id.rlMap, R.id.rlQuestionnaire};
		Class<?>[] screens = {Film_Activity.class, MusicActivity.class, RadioActivity.class, Map_Activity.class,
				Film_Questionnaire_Activity.class};
		// The tile and screen arrays are parallel. getNextStartedActivity removes the intent it
		// returns, so each click is checked only against the screen it started.
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void onStatisticsRecordReachesServer() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		String uuid = app.getSharedPreferences("ACTIA", Context.MODE_PRIVATE).getString("DEVICE_UUID", "");
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The expected log line is tab separated: record name, the device UUID the app stored in
		// preferences, platform, OS release, app version name and a trailing 1.
		final String line = "os_stats\t" + uuid + "\tandroid\t" + Build.VERSION.RELEASE + "\t" + version + "\t1";
		final Path log = TestServer.contentDir().resolve("stats.log");
		// The record is sent in the background, so the log is polled for up to ten seconds rather
		// than read once.
		assertTrue(waitFor(() -> Files.exists(log) && Files.readAllLines(log, StandardCharsets.UTF_8).contains(line), 10000));
	}

	@Test
	public void differingServerNetworkFileRewritesLocalOne() throws Exception {
		Files.write(TestServer.contentDir().resolve("promos/network.xml"),
				"<network><ssid>NEW-NET</ssid><pass>new pass</pass></network>".getBytes(StandardCharsets.UTF_8));
		File local = new File(Environment.getExternalStorageDirectory(), "launchActia/network.xml");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "<network><ssid>OLD-NET</ssid><pass>old</pass></network>".getBytes(StandardCharsets.UTF_8));

		Robolectric.buildActivity(MainActivity.class).setup();
		// (?s) lets .* cross line breaks and \s* allows any whitespace between the elements, so
		// the check holds whatever layout the app writes.
		assertTrue(waitFor(() -> new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8)
				.matches("(?s).*<ssid>NEW-NET</ssid>\\s*<pass>new pass</pass>.*"), 10000));
	}

	@Test
	public void localNetworkFileKeptWhenEqualAndNotMadeWhenMissing() throws Exception {
		File local = new File(Environment.getExternalStorageDirectory(), "launchActia/network.xml");
		local.getParentFile().mkdirs();
		// The local file gets the server's exact content plus an XML comment, so the bytes differ
		// while the network settings match. Finding it untouched shows that a byte difference
		// alone triggers no rewrite.
		byte[] same = (new String(Files.readAllBytes(TestServer.contentDir().resolve("promos/network.xml")), StandardCharsets.UTF_8)
				+ "<!-- as the launcher wrote it -->").getBytes(StandardCharsets.UTF_8);
		Files.write(local.toPath(), same);
		Robolectric.buildActivity(MainActivity.class).setup();
		serialTasksDone();
		assertArrayEquals(same, Files.readAllBytes(local.toPath()));

		// With no local file, startup must not create one.
		local.delete();
		Robolectric.buildActivity(MainActivity.class).setup();
		serialTasksDone();
		assertFalse(local.exists());
	}

	/** Waits for what MainActivity queued on AsyncTask's serial executor (the network file check). */
	private static void serialTasksDone() throws Exception {
		// The serial executor runs tasks one at a time in order, so this empty task completing
		// means everything queued before it has finished. get throws if that takes over fifteen
		// seconds.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}
		}.execute().get(15, TimeUnit.SECONDS);
	}
}
