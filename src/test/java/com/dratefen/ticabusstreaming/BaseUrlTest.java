/*
 * Checks the result BaseUrl returns. It shows the BASE_URL extra in its edit field. Accept hands
 * back the edited address with RESULT_OK. Cancel finishes with RESULT_CANCELED and no result
 * intent.
 */
package com.dratefen.ticabusstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseUrlTest {

	/**
	 * Builds a fresh screen on each call, so the accept and cancel halves share no state. The
	 * first check proves the extra reached the field. The field then gets port 9090, so the
	 * returned address can only come from the edited text.
	 */
	private BaseUrl open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BaseUrl.class).putExtra("BASE_URL", "http://127.0.0.1:8080");
		BaseUrl b = Robolectric.buildActivity(BaseUrl.class, i).setup().get();
		assertEquals("http://127.0.0.1:8080", ((TextView) b.findViewById(R.id.eUrl)).getText().toString());
		((TextView) b.findViewById(R.id.eUrl)).setText("http://127.0.0.1:9090");
		return b;
	}

	@Test
	public void acceptHandsBackEditedUrlCancelNothing() {
		BaseUrl accepted = open();
		accepted.findViewById(R.id.bAccept).performClick();
		assertTrue(accepted.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
		assertEquals("http://127.0.0.1:9090", shadowOf(accepted).getResultIntent().getStringExtra("BASE_URL"));

		BaseUrl cancelled = open();
		cancelled.findViewById(R.id.bCancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
	}
}
