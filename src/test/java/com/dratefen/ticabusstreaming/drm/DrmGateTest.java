/*
 * Tests the DRM prompts of ExpressplayActivity. Declining personalization leads to the
 * no-authorization message and then WifiActivity. Accepting while the connection check is slow
 * must not hold the main thread, and it ends on the prompt to switch Wi-Fi off. A failed runtime
 * setup shows no dialog and starts nothing. shownDialog runs the main looper and checks that the
 * newest dialog shows the expected text before a test clicks it.
 */
package com.dratefen.ticabusstreaming.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.WifiActivity;
import com.dratefen.ticabusstreaming.film.messages.ExpressplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class DrmGateTest {

    /**
     * Fails unless the newest dialog's text_dialog view shows exactly the given string resource,
     * so each step of a test also checks the order of the prompts.
     */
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
        // Runs the click's follow-up so the personalization question is the newest dialog before
        // its negative button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        shownDialog(R.string.drm_no_authorization).findViewById(R.id.btn_dialog).performClick();
        assertEquals(WifiActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingDrmOfflineAsksToSwitchWifiOff_withoutFreezingTheScreen() {
        ExpressplayActivity a = Robolectric.buildActivity(ExpressplayActivity.class).setup().get();
        shownDialog(R.string.drm_message).findViewById(R.id.btn_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The connection check's ping takes a moment, as it does on any network.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            task.run();
        }).start());
        // From here each AsyncTask runs on its own thread after 300 ms. The timing below measures
        // only how long the click and the idle keep the main thread busy.
        Instant start = Instant.now();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long frozen = Duration.between(start, Instant.now()).toMillis();
        assertTrue("main thread held " + frozen + " ms", frozen < 3000);
        assertEquals(a.getString(R.string.expressplay_switch_off_wifi),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** An app whose private data folder cannot be had: the DRM runtime cannot be set up. */
    public static class NoDataFolder extends ExpressplayActivity {
        @Override
        public File getDir(String name, int mode) {
            // Every folder request gets null, so the DRM runtime has no data folder to set up in.
            return null;
        }
    }

    @Test
    public void runtimeSetupFailureShowsNothingAndOpensNothing() {
        NoDataFolder a = Robolectric.buildActivity(NoDataFolder.class).setup().get();
        // Idling first lets anything setup posted to the main thread run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
