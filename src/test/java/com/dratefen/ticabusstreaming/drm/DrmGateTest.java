package com.dratefen.ticabusstreaming.drm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.WifiActivity;
import com.dratefen.ticabusstreaming.film.Film;
import com.dratefen.ticabusstreaming.film.Film_Detail_Activity;
import com.dratefen.ticabusstreaming.film.Film_Json;
import com.dratefen.ticabusstreaming.film.messages.ExpressplayActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class DrmGateTest {

    private static Dialog shownDialog(int text) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(d.getContext().getString(text),
                ((TextView) d.findViewById(R.id.text_dialog)).getText().toString());
        return d;
    }

    @Test
    public void launcherAsksForDrm_decliningEndsInNoAuthorization_whichOpensWifi() {
        ExpressplayActivity a = Robolectric.buildActivity(ExpressplayActivity.class).setup().get();

        shownDialog(R.string.drm_message).findViewById(R.id.btn_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        shownDialog(R.string.drm_no_authorization).findViewById(R.id.btn_dialog).performClick();
        assertEquals(WifiActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protectedFilmHidesWatchAndAsksForAuthentication() throws Exception {
        TestServer.discover(RuntimeEnvironment.getApplication());
        Path movies = TestServer.contentDir().resolve("vod/movies");
        JSONArray list = new JSONArray(new String(Files.readAllBytes(movies.resolve("movies.json")), UTF_8));
        JSONObject film = list.getJSONObject(0);
        JSONObject detail = new JSONObject(new String(Files.readAllBytes(
                movies.resolve(film.getString("url").substring("/vod/movies/".length()))), UTF_8));
        Path drm = movies.resolve("drm.json");
        Files.write(drm, detail.put("source", "/vod/movies/drm.mpd").put("source2", JSONObject.NULL).toString().getBytes(UTF_8));
        try {
            Film f = new Film_Json(new JSONArray().put(film.put("url", "/vod/movies/drm.json")).toString()).Parse().get(0);
            final Film_Detail_Activity a = Robolectric.buildActivity(Film_Detail_Activity.class,
                    new Intent().putExtra(Film_Detail_Activity.EXTRA_PARAM_KEY, f)).setup().get();
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                    && a.findViewById(R.id.lFilmDetail).getVisibility() != View.VISIBLE; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idle();

            assertEquals(View.VISIBLE, a.findViewById(R.id.lFilmDetail).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.bWatchMovie).getVisibility());
            assertTrue(((TextView) a.findViewById(R.id.sTInfo)).getText().toString()
                    .endsWith(a.getString(R.string.expressplay_authentication_required)));
        } finally {
            Files.delete(drm);
        }
    }
}
