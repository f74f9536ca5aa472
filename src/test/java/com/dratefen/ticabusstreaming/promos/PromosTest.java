/*
 * Tests the promo and corporate-video flow against the test server's promos.json under
 * Robolectric. setUp appends one promo and one corporate entry to that file and records the
 * expected sources by type. It also binds a real AudioService for the players and makes the shadow
 * MediaPlayer log every source it opens into played. Each test waits for PromoDownLoader or
 * VideosCorpDownloader to report through its callback before building a host activity. playStarted
 * then runs each player the host starts for result and hands its result back, and tearDown
 * restores the original file bytes.
 */
package com.dratefen.ticabusstreaming.promos;

import static java.nio.charset.StandardCharsets.UTF_8;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.promos.videoscorp.ListVideoCorpActivity;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorpActivity;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorpDownloader;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorpMediaPlayer;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;
import com.dratefen.ticabusstreaming.widgets.LiveStreamVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Promos and corporate videos from the server's promos.json, given a second entry of each kind. */
@RunWith(RobolectricTestRunner.class)
public class PromosTest {

    private Application app;
    private Path json;
    /**
     * The file's bytes as they were before setUp rewrote it; tearDown writes them back so the next
     * test sees the same starting list.
     */
    private byte[] served;
    /**
     * Expected values in file order, built from the whole rewritten list, so entries already in
     * the file count too; an entry of any other type goes into neither list.
     */
    private final List<String> promos = new ArrayList<>(), corpNames = new ArrayList<>(), corpSrcs = new ArrayList<>();
    /**
     * Every DataSource the shadow MediaPlayer is asked to open, in order; tests compare it with
     * served(...) to check which files played and in what sequence.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        json = TestServer.contentDir().resolve("promos/promos.json");
        // Read before the file is overwritten, so the JSON parse below starts from the served
        // content.
        served = Files.readAllBytes(json);
        // org.json parses these lenient literals: unquoted keys, single-quoted strings, and the
        // bare promo and videoc, which become the strings "promo" and "videoc".
        JSONArray list = new JSONArray(new String(served, UTF_8))
                .put(new JSONObject("{name: 'Second promo', src: '/promos/promo2.mp4', expiration: '2099-12-31', type: promo}"))
                .put(new JSONObject("{name: 'Safety on board', src: '/promos/corp2.mp4', expiration: '2099-12-31', type: videoc}"));
        Files.write(json, list.toString().getBytes(UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.getString("type").equals("promo"))
                promos.add(o.getString("src"));
            else if (o.getString("type").equals("videoc")) {
                corpNames.add(o.getString("name"));
                corpSrcs.add(o.getString("src"));
            }
        }
        TestServer.discover(app);
        // The players stop the music service that AudioController (a process-wide singleton) binds.
        ReflectionHelpers.setStaticField(AudioController.class, "ourInstance", null);
        // bindService for AudioService now hands back this real service's binder, so the players'
        // attempt to stop the music finds a bound service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // Every source opens as a 1000 ms video with no preparation delay, which is why
        // playStarted's 2-second idle lets each one end; tests that need a failing source install
        // a provider returning null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so a test's rewritten list never leaks into later tests.
        Files.write(json, served);
    }

    /**
     * Polls for up to 15 s, idling the main looper every 50 ms so results that background work
     * posts to the main thread get delivered. It returns false on timeout instead of throwing, so
     * callers assert on the result.
     */
    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return true;
        }
        return false;
    }

    /** What the player opens for a content file: the server's web service, credentials as a header. */
    private List<DataSource> served(List<String> srcs) {
        // For example, src "/promos/promo2.mp4" becomes the address Utils.getServer gives for
        // SERVER_ADDRESS followed by "/app/webservice.php?file=/promos/promo2.mp4".
        List<DataSource> l = new ArrayList<>();
        for (String src : srcs)
            l.add(DataSource.toDataSource(Utils.getServer("SERVER_ADDRESS", app) + "/app/webservice.php?file=" + src));
        return l;
    }

    /** Runs the player the host started to the end of its video and hands its result back. */
    private static void playStarted(Activity host, Class<? extends Activity> player) {
        // The host must already have started a player for result; this takes that pending start,
        // so each call consumes exactly one.
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(player.getName(), next.intent.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(player, next.intent).setup().get();
        // Two seconds is longer than the 1000 ms video from the default provider, so playback
        // completes and the player finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(p.isFinishing());
        // Delivering the player's result is what makes the host move on to its next video or its
        // final step.
        shadowOf(host).receiveResult(next.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    @Test
    public void promosPlayInTurnThenMenuOpens() throws Exception {
        final boolean[] done = {false};
        // The flag is a one-element array because the lambda can only capture effectively final
        // locals.
        new PromoDownLoader(app, ok -> done[0] = true).execute();
        assertTrue(waitFor(() -> done[0]));

        PromoActivity a = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // One playStarted per promo; a host that started fewer players would fail the class
        // assertion, and one that started more would leave a start unchecked.
        for (int i = 0; i < promos.size(); i++)
            playStarted(a, PromoMediaPlayer.class);

        assertEquals(served(promos), played);
        // After the last promo the host opens the main menu with a plain start, not for result.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void corporateListShowsServerVideos_tapPlaysThatOne() throws Exception {
        final ListVideoCorpActivity a = Robolectric.buildActivity(ListVideoCorpActivity.class).setup().get();
        // The grid view is looked up until it exists, since the list screen only shows it once the
        // corporate list has loaded.
        assertTrue(waitFor(() -> a.findViewById(R.id.gridview_movie) != null));
        ListView list = (ListView) a.findViewById(R.id.gridview_movie);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i));
        assertEquals(corpNames, names);

        // Taps position 1, so the one source opened must be corpSrcs.get(1), the second corporate
        // entry in file order.
        shadowOf(list).performItemClick(1);
        VideosCorpMediaPlayer p = Robolectric.buildActivity(VideosCorpMediaPlayer.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Lets the player prepare its source before the played list and the view's playing state
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(served(corpSrcs.subList(1, 2)), played);
        assertTrue(((LiveStreamVideoView) p.findViewById(R.id.promo_video_player)).isPlaying());
    }

    @Test
    public void corporateVideosPlayInTurnThenClose() throws Exception {
        final boolean[] done = {false};
        new VideosCorpDownloader(app, ok -> done[0] = true).execute();
        assertTrue(waitFor(() -> done[0]));

        VideosCorpActivity a = Robolectric.buildActivity(VideosCorpActivity.class).setup().get();
        for (int i = 0; i < corpSrcs.size(); i++)
            playStarted(a, VideosCorpMediaPlayer.class);

        assertEquals(served(corpSrcs), played);
        // Unlike the promo host, the corporate host starts nothing after its last video; it only
        // finishes.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(a.isFinishing());
    }

    private static String entry(String name, String src, String type) {
        // For example, entry("D", "/promos/d.mp4", "promo") gives {name: 'D', src:
        // '/promos/d.mp4', expiration: '2099-12-31', type: promo}.
        return "{name: '" + name + "', src: '" + src + "', expiration: '2099-12-31', type: " + type + "}";
    }

    /** Serves the list and runs the promo or the corporate downloader on it. */
    private Boolean download(boolean corp, String... entries) throws Exception {
        // Replaces the whole file, including setUp's additions, with just these entries; with none
        // it writes "[]".
        Files.write(json, ("[" + String.join(",", entries) + "]").getBytes(UTF_8));
        // Null means no report yet; because waitFor's result is ignored, a downloader that never
        // reports makes this method return null.
        final Boolean[] ok = {null};
        if (corp)
            new VideosCorpDownloader(app, b -> ok[0] = b).execute();
        else
            new PromoDownLoader(app, b -> ok[0] = b).execute();
        waitFor(() -> ok[0] != null);
        return ok[0];
    }

    @Test
    public void listsSkipEntriesWithAnEmptyField_noPromoMeansStraightToMenu() throws Exception {
        // A has a blank name, B an empty src and C a blank expiration, so only D survives as a
        // promo and only E as a corporate video; whitespace-only fields count as empty.
        String[] list = {entry(" ", "/promos/a.mp4", "promo"), entry("B", "", "videoc"),
                entry("C", "/promos/c.mp4", "promo").replace("2099-12-31", " "), entry("D", "/promos/d.mp4", "promo"),
                entry("E", "/promos/e.mp4", "videoc")};
        SingletonConfig config = SingletonConfig.getConfigSingleton();
        assertTrue(download(false, list));
        assertEquals(1, config.getPromos().size());
        assertEquals("/promos/d.mp4", config.getPromos().get(0).src);
        assertTrue(download(true, list));
        assertEquals(1, config.getVideosCorp().size());
        assertEquals("E", config.getVideosCorp().get(0).getName());

        // An empty list and a list holding only a corporate entry both make the promo download
        // report false.
        assertFalse(download(false));
        assertFalse(download(false, list[4]));
        // With no promo to play, the host starts MainActivity at once and finishes.
        PromoActivity a = Robolectric.buildActivity(PromoActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedVideoMovesOn_lostConnectionEndsTheRun() throws Exception {
        final DataSource bad = served(Collections.singletonList("/promos/bad.mp4")).get(0);
        // Opening the bad source fails because the provider has no media info for it; every other
        // source plays for 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(s -> s.equals(bad) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved here because the first round leaves the network set to null; it is restored before
        // the second round.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The same script runs for promos, then for corporate videos, each with its own downloaded
        // list of A, B and C.
        for (boolean corp : new boolean[]{false, true}) {
            String type = corp ? "videoc" : "promo";
            assertTrue(download(corp, entry("A", "/promos/bad.mp4", type), entry("B", "/promos/b.mp4", type),
                    entry("C", "/promos/c.mp4", type)));
            shadowOf(cm).setActiveNetworkInfo(online);
            Activity host = corp ? Robolectric.buildActivity(VideosCorpActivity.class).setup().get()
                    : Robolectric.buildActivity(PromoActivity.class).setup().get();
            List<Activity> players = new ArrayList<>();
            // Only A and B get players; the lost connection during B must stop the run before C.
            for (int i = 0; i < 2; i++) {
                ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
                players.add(corp ? Robolectric.buildActivity(VideosCorpMediaPlayer.class, next.intent).setup().get()
                        : Robolectric.buildActivity(PromoMediaPlayer.class, next.intent).setup().get());
                shadowOf(Looper.getMainLooper()).idle();
                // A ends at once, failing to open; B plays until the network goes.
                assertEquals(i == 0, players.get(i).isFinishing());
                if (i == 1) {
                    shadowOf(cm).setActiveNetworkInfo(null);
                    // The player only learns of the loss through this broadcast; clearing the
                    // network info alone would leave B playing.
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    shadowOf(Looper.getMainLooper()).idle();
                    assertTrue(players.get(i).isFinishing());
                    // A player cut off by the lost connection finishes with result code 2506,
                    // which is handed to the host below.
                    assertEquals(2506, shadowOf(players.get(i)).getResultCode());
                }
                shadowOf(host).receiveResult(next.intent, shadowOf(players.get(i)).getResultCode(), null);
            }
            // C is never started: promos go on to the menu, corporate videos just close.
            ShadowActivity.IntentForResult after = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(corp ? null : MainActivity.class.getName(), after == null ? null : after.intent.getComponent().getClassName());
            assertTrue(host.isFinishing());
        }
    }

    /**
     * Both player classes take the same intent extras and are expected to behave alike in the
     * tests below.
     */
    private static final List<Class<? extends Activity>> PLAYERS = Arrays.asList(PromoMediaPlayer.class, VideosCorpMediaPlayer.class);

    /** A player started as the hosts start it, with a secure and an unsecured address. */
    private Activity player(Class<? extends Activity> player, String sec, String unsec) {
        Bundle b = new Bundle();
        // The hosts pass the addresses inside a Bundle under the "video" extra, keyed
        // sec_url_promomovie and unsec_url_promomovie.
        b.putString("sec_url_promomovie", sec);
        b.putString("unsec_url_promomovie", unsec);
        return Robolectric.buildActivity(player, new Intent(app, player).putExtra("video", b)).setup().get();
    }

    @Test
    public void playersBarFollowsTheVideoWhileItPlays() throws Exception {
        // A 10-second video, so playback still runs through both 3-second idles below.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (Class<? extends Activity> c : PLAYERS) {
            Activity p = player(c, "http://127.0.0.1/v.mp4", "http://127.0.0.1/v.mp4");
            ProgressBar bar = (ProgressBar) p.findViewById(R.id.seekbar_promo);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            int early = bar.getProgress();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Progress must be non-zero after 3 s and larger after 6 s, so the bar keeps updating
            // while playing.
            assertTrue(early > 0 && bar.getProgress() > early);
        }
    }

    @Test
    public void playersRetryOnTheUnsecuredAddress_whenThatFailsTooTheVideoEnds() throws Exception {
        final String sec = "https://127.0.0.1/v.mp4", unsec = "http://127.0.0.1/v.mp4";
        for (Class<? extends Activity> c : PLAYERS)
            for (final boolean unsecPlays : new boolean[]{true, false}) {
                played.clear();
                ShadowMediaPlayer.setMediaInfoProvider(s -> {
                    played.add(s);
                    // Only the unsecured address can open, and only in the unsecPlays round; the
                    // secure one always fails.
                    return unsecPlays && s.equals(DataSource.toDataSource(unsec)) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
                });
                Activity p = player(c, sec, unsec);
                shadowOf(Looper.getMainLooper()).idle();
                // Exactly two opens, secure first: the player retries once on the unsecured
                // address and never again.
                assertEquals(Arrays.asList(DataSource.toDataSource(sec), DataSource.toDataSource(unsec)), played);
                assertEquals(unsecPlays, ((LiveStreamVideoView) p.findViewById(R.id.promo_video_player)).isPlaying());
                assertEquals(!unsecPlays, p.isFinishing());
                if (!unsecPlays) {
                    // When both addresses fail, the player cancels and shows the "Play error"
                    // toast.
                    assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
                    assertEquals("Play error", ShadowToast.getTextOfLatestToast());
                }
            }
    }

    @Test
    public void corporateListDownloadEndingAfterTheScreenIsLeftOrRotated() throws Exception {
        List<Runnable> downloads = new ArrayList<>();
        // Any AsyncTask the two activities start while being set up is queued here instead of run,
        // so the downloads can be finished later.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<ListVideoCorpActivity> left = Robolectric.buildActivity(ListVideoCorpActivity.class).setup();
        ActivityController<ListVideoCorpActivity> rotated = Robolectric.buildActivity(ListVideoCorpActivity.class).setup();
        // Clears the override so later AsyncTasks run normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // left is only stopped, as when the user leaves the screen; rotated is also destroyed
        // after saving state, as on a rotation.
        left.pause().saveInstanceState(new Bundle()).stop();
        rotated.pause().saveInstanceState(new Bundle()).stop().destroy();
        // The held downloads finish only now, after their activities are stopped or destroyed, and
        // their results are delivered by the idle below.
        for (Runnable download : downloads)
            download.run();
        shadowOf(Looper.getMainLooper()).idle();
        left.restart().resume();
        // The restarted screen still has its list view, so a download finishing while the screen
        // was stopped did not break it; the destroyed one must not throw.
        assertTrue(left.get().findViewById(R.id.gridview_movie) != null);
    }
}
