package com.dratefen.ticabusstreaming.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.ShadowZoomButtons.class)
public class MapActivityTest {

	/** Robolectric's ZoomButtonsController inflates no zoom controls, and the map enables them on every zoom. */
	@Implements(ZoomButtonsController.class)
	public static class ShadowZoomButtons {
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	@Test
	public void mapTileShowsServerRouteAndInfo() throws Exception {
		TestServer.discover(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rlMap).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Map_Activity.class.getName(), intent.getComponent().getClassName());
		Map_Activity map = Robolectric.buildActivity(Map_Activity.class, intent).setup().get();

		TextView sOrigin = (TextView) map.findViewById(R.id.sOrigin);
		for (int i = 0; i < 200 && (map.mRoute.getNumberOfPoints() == 0 || sOrigin.length() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// stubs/content/map/route.json
		assertEquals("Capital Station", sOrigin.getText().toString());
		assertEquals("08:00", text(map, R.id.sDepartureTime));
		assertEquals("Coast Terminal", text(map, R.id.sDestination));
		assertEquals("11:00", text(map, R.id.sTLlegada));
		assertEquals(map.getString(R.string.map_next_step) + ": Hill Town " + map.getString(R.string.map_at) + " 09:30", text(map, R.id.sRuta));
		assertEquals("80km/h", text(map, R.id.sVelocidad));
		assertEquals("1150m", text(map, R.id.sDesnivel));

		// stubs/content/map/route.gpx: 5 track points between 39.9/-3.7038 and 40.4168/-2.6; the map
		// is centred on them and fetches no tiles from outside.
		assertEquals(5, map.mRoute.getNumberOfPoints());
		IGeoPoint center = map.mMapView.getMapCenter();
		assertEquals(40.1584, center.getLatitude(), 0.02);
		assertEquals(-3.1519, center.getLongitude(), 0.02);
		assertFalse(map.mMapView.useDataConnection());
	}

	private static String text(Map_Activity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}
}
