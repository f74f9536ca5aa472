package com.dratefen.ticabusstreaming.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Test
	public void mapTileShowsServerRouteAndInfo() throws Exception {
		TestServer.start();
		Path dir = Files.createDirectories(TestServer.contentDir().resolve("map"));
		Files.write(dir.resolve("route.json"), ("{\"speed\": 80, \"altitude\": 1150, \"first\": \"1\", \"next\": \"2\", \"last\": \"3\","
				+ " \"pois\": [{\"idx\": \"1\", \"name\": \"Madrid\", \"time\": \"08:00\"}, {\"idx\": \"3\", \"name\": \"Burgos\", \"time\": \"11:30\"},"
				+ " {\"idx\": \"2\", \"name\": \"Aranda\", \"time\": \"10:05\"}]}").getBytes(StandardCharsets.UTF_8));
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
		for (int i = 0; i < 3; i++)
			gpx.append("<trkpt lat=\"").append(40 + i * 0.5).append("\" lon=\"").append(-3 - i * 0.5)
					.append("\"><ele>").append(600 + i * 300).append("</ele><time>2024-05-01T0").append(8 + i).append(":00:00Z</time></trkpt>");
		Files.write(dir.resolve("route.gpx"), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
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

		assertEquals("Madrid", sOrigin.getText().toString());
		assertEquals("08:00", text(map, R.id.sDepartureTime));
		assertEquals("Burgos", text(map, R.id.sDestination));
		assertEquals("11:30", text(map, R.id.sTLlegada));
		assertEquals(map.getString(R.string.map_next_step) + ": Aranda " + map.getString(R.string.map_at) + " 10:05", text(map, R.id.sRuta));
		assertEquals("80km/h", text(map, R.id.sVelocidad));
		assertEquals("1150m", text(map, R.id.sDesnivel));

		// The route holds the three track points and the map is centred on them, with no tiles from outside.
		assertEquals(3, map.mRoute.getNumberOfPoints());
		IGeoPoint center = map.mMapView.getMapCenter();
		assertEquals(40.5, center.getLatitude(), 0.05);
		assertEquals(-3.5, center.getLongitude(), 0.05);
		assertFalse(map.mMapView.useDataConnection());
	}

	private static String text(Map_Activity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}
}
