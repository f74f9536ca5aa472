/*
 * Tests WifiActivity's startup path and the helpers it uses. These cover UDP discovery of the bus
 * server, storing its settings, promos before the main menu, the Wi-Fi dialog after ten silent
 * seconds, message loading and the AutoUpdate install checks. wifiAt decides whether the broadcast
 * gets an answer by choosing which loopback address Wi-Fi reports. waitFor and nextStarted poll
 * while running the main looper, since the app works on background threads. setUp clears the
 * promos-passed flag on the config singleton, so a start shows promos unless a test sets it.
 */
package com.dratefen.ticabusstreaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.dratefen.ticabusstreaming.helpers.AutoUpdate;
import com.dratefen.ticabusstreaming.helpers.Messages_Json;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.promos.PromoActivity;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;
import com.dratefen.ticabusstreaming.widgets.AcceptFragmentDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		SingletonConfig.getConfigSingleton().setPromosPassed(false);
	}

	/** Points the Wi-Fi "network" at one loopback address: the server listens on 127.0.0.1 only. */
	private void wifiAt(int lastByte) {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 127 | (lastByte << 24);
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/**
	 * Shared with other tests. Before each check it idles the main looper, so callbacks posted
	 * from background threads run. It polls every 50 ms and returns false instead of throwing when
	 * time runs out; exceptions from the condition propagate.
	 */
	public static boolean waitFor(Callable<Boolean> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	private static Intent nextStarted(final WifiActivity a) throws Exception {
		// A one-element array lets the lambda hand back the intent. It stays null if nothing
		// starts within fifteen seconds, and the callers' getComponent then fails.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 15000);
		return next[0];
	}

	@Test
	public void startUpFindsServerStoresSettingsAndShowsPromosThenMenu() throws Exception {
		wifiAt(1);
		WifiActivity first = Robolectric.buildActivity(WifiActivity.class).setup().get();
		assertEquals(PromoActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences("ACTIA", Context.MODE_PRIVATE);
		assertTrue(prefs.getString("SERVER_ADDRESS", "").startsWith("http://127.0.0.1:"));
		assertEquals("bus", prefs.getString("SERVER_USER", ""));
		assertEquals("bus:buspass", Utils.HttpAuthorization(app));
		// The served content yields exactly one promotion.
		assertEquals(1, SingletonConfig.getConfigSingleton().getPromos().size());

		// Next start, with the settings stored and the promos seen: messages load, the menu opens.
		SingletonConfig.getConfigSingleton().setPromosPassed(true);
		// Clears the static message map the first start may have filled, before the second start
		// runs.
		MainActivity.map_messages = null;
		WifiActivity second = Robolectric.buildActivity(WifiActivity.class).setup().get();
		assertTrue(waitFor(() -> MainActivity.messages_loaded, 15000));
		assertTrue(MainActivity.getMessage("wifi_dialog_text").startsWith("Connect to the bus Wi-Fi"));
		assertEquals(MainActivity.class.getName(), nextStarted(second).getComponent().getClassName());
	}

	@Test
	public void wifiDialogAfterTenSecondsWithoutAnswerAndRetryFindsServer() throws Exception {
		wifiAt(2);
		long start = System.currentTimeMillis();
		final WifiActivity a = Robolectric.buildActivity(WifiActivity.class).setup().get();
		final DialogFragment[] dialog = new DialogFragment[1];
		assertTrue(waitFor(() -> (dialog[0] = (DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("wifi_dialog")) != null, 20000));
		// The dialog must not appear before about ten seconds; 9500 ms allows half a second of
		// slack.
		assertTrue(System.currentTimeMillis() - start >= 9500);
		assertNull(shadowOf(a).getNextStartedActivity());

		// Moving Wi-Fi to the answering address before the retry lets the second broadcast find
		// the server.
		wifiAt(1);
		((AlertDialog) dialog[0].getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(PromoActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void selfUpdateDownloadsPackageButOpensNoInstallerForForeignArchive() throws Exception {
		TestServer.discover(app);
		File apk = new File("/mnt/sdcard/Download/Actia.apk");
		// Deleting any earlier download first means the byte comparison can only pass on this
		// run's download.
		apk.delete();
		AutoUpdate update = new AutoUpdate();
		update.setContext(app);
		update.execute(Utils.getServer("SERVER_ADDRESS", app) + "/packages/Actia.apk").get(20, TimeUnit.SECONDS);
		assertArrayEquals(Files.readAllBytes(TestServer.contentDir().resolve("packages/Actia.apk")), Files.readAllBytes(apk.toPath()));
		// No archive info is set for the downloaded file here, and the update must start no
		// installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wifiDialogTakesItsTextFromServerMessages() throws Exception {
		TestServer.discover(app); // messages load from the server found before
		wifiAt(3);
		final WifiActivity a = Robolectric.buildActivity(WifiActivity.class).setup().get();
		final DialogFragment[] d = new DialogFragment[1];
		assertTrue(waitFor(() -> (d[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("wifi_dialog")) != null, 20000));
		assertEquals("Connect to the bus Wi-Fi network to watch films and listen to music.",
				shadowOf((AlertDialog) d[0].getDialog()).getMessage().toString());
	}

	@Test
	public void selfUpdateOpensInstallerOnlyForSamePackageAndSignerWithHigherVersion() throws Exception {
		TestServer.discover(app);
		String pkg = app.getPackageName();
		Signature own = new Signature("0102"), other = new Signature("0304");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[]{own};
		int installed = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		// Four archives: another package, the same package signed by another key, the same
		// version, and the one that qualifies, with the same package and signer and a higher
		// version code.
		Object[][] archives = {{"other.app", own, installed + 1}, {pkg, other, installed + 1}, {pkg, own, installed}, {pkg, own, installed + 1}};
		for (Object[] c : archives) {
			PackageInfo archive = new PackageInfo();
			archive.packageName = (String) c[0];
			archive.signatures = new Signature[]{(Signature) c[1]};
			archive.versionCode = (Integer) c[2];
			shadowOf(app.getPackageManager()).setPackageArchiveInfo("/mnt/sdcard/Download/Actia.apk", archive);
			AutoUpdate update = new AutoUpdate();
			update.setContext(app);
			update.execute(Utils.getServer("SERVER_ADDRESS", app) + "/packages/Actia.apk").get(20, TimeUnit.SECONDS);
			Intent installer = shadowOf(app).getNextStartedActivity();
			// Only the last case may start an activity, and its intent must carry the package
			// archive MIME type. Every other case must start nothing.
			assertEquals(c == archives[3] ? "application/vnd.android.package-archive" : null, installer == null ? null : installer.getType());
		}
	}

	@Test
	public void messagesLaterNameWinsAndBrokenEntryEndsTheList_textNotAListGivesNone() {
		HashMap<String, String> expected = new HashMap<>();
		expected.put("a", "three");
		expected.put("b", "two");
		// a appears twice and its later text wins. c has no text, which ends the list, so d is
		// dropped even though it is complete.
		assertEquals(expected, new Messages_Json(
				"[{name: a, text: one}, {name: b, text: two}, {name: a, text: three}, {name: c}, {name: d, text: four}]").Parse());
		// Text that is not a list, such as an HTML error page, parses to an empty map rather than
		// failing.
		assertEquals(new HashMap<String, String>(), new Messages_Json("<html>Not found</html>").Parse());
	}

	@Test
	public void searchScreenOpensAtOnceWhileMessagesServerIsSilent() throws Exception {
		TestServer.discover(app);
		// A loopback socket that is bound but never accepts, so connections to it get no reply. It
		// models a messages server that stays silent and is closed by try-with-resources when the
		// test ends.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			app.getSharedPreferences("ACTIA", Context.MODE_PRIVATE).edit()
					.putString("SERVER_ADDRESS", "http://127.0.0.1:" + silent.getLocalPort()).commit();
			wifiAt(2);
			long start = System.currentTimeMillis();
			ActivityController<WifiActivity> c = Robolectric.buildActivity(WifiActivity.class).setup();
			// Setup must return within five seconds, so the message request must not block the
			// main thread.
			assertTrue(System.currentTimeMillis() - start < 5000);
			c.pause(); // ends the ten-second wait for an answer
		}
	}

	@Test
	public void dialogLeftWithBackKeyTellsItsListener() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final int[] cancels = {0};
		AcceptFragmentDialog d = new AcceptFragmentDialog();
		d.setButtonListener(new AcceptFragmentDialog.AcceptDialogInterface() {
			public void onDialogAccept() {
			}

			public void onDialogCancel() {
				cancels[0]++;
			}
		});
		d.show(a.getSupportFragmentManager(), "d");
		// Runs the pending fragment transaction so the dialog exists before back is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		d.getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back must reach onDialogCancel exactly once.
		assertEquals(1, cancels[0]);
	}
}
