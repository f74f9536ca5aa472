package com.dratefen.ticabusstreaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.map.MapActivityTest;
import com.dratefen.ticabusstreaming.music.service.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not part of the suite (the pom leaves it out): runs the app under
 * Robolectric from its launcher against the bus-server stand-in already listening on 127.0.0.1,
 * steps through the screens as a passenger does, prints each screen's visible text and writes a
 * PNG of each to target/walkthrough/. The DRM prompts are declined: the licence stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land", shadows = MapActivityTest.ShadowZoomButtons.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Walkthrough {

	private final File out = new File("target/walkthrough");
	private int screen;

	@Test
	public void walk() throws Exception {
		out.mkdirs();
		for (File old : out.listFiles())
			old.delete();
		TestServer.pointWifiHere(RuntimeEnvironment.getApplication());
		// The sample content ships no media files: every stream plays as three silent seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		Activity launcher = open(new Intent(RuntimeEnvironment.getApplication(),
				com.dratefen.ticabusstreaming.film.messages.ExpressplayActivity.class), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		show("DRM message", dialog.getWindow().getDecorView());
		dialog.findViewById(R.id.btn_dialog).performClick();
		idle(0);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		show("DRM personalization", ask.getWindow().getDecorView());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		dialog = ShadowDialog.getLatestDialog();
		show("DRM not authorized", dialog.getWindow().getDecorView());
		dialog.findViewById(R.id.btn_dialog).performClick();

		Activity wifi = open(shadowOf(launcher).getNextStartedActivity(), 0);
		// What Android does on the players' first bind: the AudioService is created and handed over.
		AudioService service = Robolectric.setupService(AudioService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(wifi, AudioService.class), service.onBind(null));
		show("Searching the bus server", wifi.getWindow().getDecorView());
		Activity next = openNext(wifi), main = next;
		// Promotions first, each in its player, then the main menu.
		while (!(main instanceof MainActivity)) {
			ShadowActivity.IntentForResult started = shadowOf(next).getNextStartedActivityForResult();
			if (started.intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
				main = open(started.intent, 3);
				break;
			}
			Activity player = open(started.intent, 1);
			show("Promotion", player.getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			shadowOf(next).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
		}
		show("Main menu", main.getWindow().getDecorView());

		Activity films = tile(main, R.id.rlVod, "Films");
		firstList(films).performItemClick(null, 0, 0);
		show("Film detail", openNext(films).getWindow().getDecorView());

		Activity music = tile(main, R.id.rlMusic, "Music");
		firstList(music).performItemClick(null, 0, 0);
		show("Playlist", openNext(music).getWindow().getDecorView());

		tile(main, R.id.rlRadio, "Radio");
		tile(main, R.id.rlMap, "Route map");
		tile(main, R.id.rlQuestionnaire, "Survey");
	}

	/** The screen's list or grid (a fragment's list from a layout carries the fragment's id, not its own). */
	private static AdapterView<?> firstList(Activity a) {
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
		views.add(a.getWindow().getDecorView());
		while (!(views.peek() instanceof AdapterView)) {
			View v = views.remove();
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views.add(((ViewGroup) v).getChildAt(i));
		}
		return (AdapterView<?>) views.peek();
	}

	private Activity tile(Activity main, int id, String name) throws Exception {
		main.findViewById(id).performClick();
		Activity a = openNext(main);
		show(name, a.getWindow().getDecorView());
		return a;
	}

	/** Opens the activity that the given one started last, once it has started one. */
	private Activity openNext(Activity from) throws Exception {
		Intent i = null;
		for (long end = System.currentTimeMillis() + 20000; i == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			i = shadowOf(from).getNextStartedActivity();
		}
		if (i == null)
			throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
		return open(i, 3);
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent i, int seconds) throws Exception {
		Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i)
				.setup().get();
		idle(seconds);
		return a;
	}

	/** Lets the app's background work (downloads over HTTP), the main looper and its clock run for a while. */
	private static void idle(int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (System.currentTimeMillis() >= end)
				return;
		}
	}

	private void show(String name, View root) throws Exception {
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== Screen " + ++screen + ": " + name + " ==" + text);
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File(out, String.format("%02d-%s.png", screen, name.replace(' ', '-')));
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void collect(View v, StringBuilder text) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			text.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), text);
	}
}
