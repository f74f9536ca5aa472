package com.dratefen.ticabusstreaming.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.GpxDownloader;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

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
	@Config(qualifiers = "w960dp-h600dp-land")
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

		assertFramesRoute(map);
	}

	/** The map's view, laid out at a tablet's size, holds the whole route, which spans a fifth or more of it in latitude or longitude. */
	private static void assertFramesRoute(Map_Activity map) {
		BoundingBoxE6 view = map.mMapView.getBoundingBox();
		assertTrue(view.toString(), view.contains(new GeoPoint(40.4168, -3.7038)) && view.contains(new GeoPoint(39.9, -2.6)));
		assertTrue(view.toString(), 0.5168 >= view.getLatitudeSpanE6() / 5e6 || 1.1038 >= view.getLongitudeSpanE6() / 5e6);
	}

	/** A route that arrives before the map's first layout is framed once the map is laid out. */
	@Test
	@Config(qualifiers = "w960dp-h600dp-land")
	public void routeLoadedBeforeFirstLayoutIsFramedOnLayout() throws Exception {
		TestServer.discover(RuntimeEnvironment.getApplication());
		ActivityController<Map_Activity> controller = Robolectric.buildActivity(Map_Activity.class).create().start();
		Map_Activity map = controller.get();
		for (int i = 0; i < 200 && map.mRoute.getNumberOfPoints() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse(map.mMapView.isLayoutOccurred());
		controller.postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertFramesRoute(map);
	}

	private static String text(Map_Activity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	/** The map screen once its route info has arrived and its GPX loader is done. */
	private static Map_Activity openLoaded() throws Exception {
		TestServer.discover(RuntimeEnvironment.getApplication());
		Map_Activity map = Robolectric.buildActivity(Map_Activity.class).setup().get();
		for (int i = 0; i < 200 && (text(map, R.id.sOrigin).isEmpty() || map.getSupportLoaderManager().hasRunningLoaders()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("Capital Station", text(map, R.id.sOrigin));
		return map;
	}

	/** Map_Menu_Fragment: no next stop keeps the next-step line, an idx no POI has leaves its fields, null info is ignored. */
	@Test
	public void routePanel_noNextStop_unknownIdx_nullInfo() throws Exception {
		Map_Activity map = openLoaded();
		String nextStep = text(map, R.id.sRuta);
		map.frgMenu.setMenuInfo(new Info_Route(new JSONObject("{'speed':0,'altitude':-5,'first':'9','next':null,'last':'3',"
				+ "'pois':[{'idx':'3','name':'Bay','time':'12:00'}]}")));
		String shown = text(map, R.id.sVelocidad) + text(map, R.id.sDesnivel) + text(map, R.id.sRuta) + text(map, R.id.sOrigin)
				+ text(map, R.id.sDepartureTime) + text(map, R.id.sDestination) + text(map, R.id.sTLlegada);
		assertEquals("0km/h-5m" + nextStep + "Capital Station08:00Bay12:00", shown);
		map.frgMenu.setMenuInfo(null);
		assertEquals("Bay", text(map, R.id.sDestination));
	}

	/** Map_Menu_Fragment: the menu button hides the route table once the slide ends and shows it again. */
	@Test
	public void menuButtonHidesThenShowsRouteTable() throws Exception {
		Map_Activity map = openLoaded();
		View button = map.findViewById(R.id.bMenu), table = map.findViewById(R.id.lMenu), panel = map.frgMenu.getView(); // lLayout, given the fragment's id
		assertEquals(View.VISIBLE, table.getVisibility());
		button.performClick();
		assertEquals(1, panel.getTag());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, table.getVisibility());
		button.performClick();
		assertEquals(0, panel.getTag());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, table.getVisibility());
	}

	/** GpxDownloader gives null for a missing or non-GPX file; the map then draws no route but fills its panel. */
	@Test
	public void failedGpxGivesNull_mapShowsNoRoute() throws Exception {
		Path gpx = TestServer.contentDir().resolve("map/route.gpx"), aside = gpx.resolveSibling("route.keep");
		Files.move(gpx, aside);
		try {
			Map_Activity map = openLoaded();
			assertEquals(0, map.mRoute.getNumberOfPoints());
			String server = Utils.getServer("SERVER_ADDRESS", map);
			assertNull(new GpxDownloader(map, server + "/map/route.gpx").loadInBackground());
			assertNull(new GpxDownloader(map, server + "/map/route.json").loadInBackground());
		} finally {
			Files.move(aside, gpx);
		}
	}
}
