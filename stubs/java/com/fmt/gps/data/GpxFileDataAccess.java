// Stand-in for the com.fmt.gps GPX reader, which no registry serves: reads the track points of a
// GPX document, written from the project's callers.
package com.fmt.gps.data;

import android.util.Xml;

import com.fmt.gps.track.TrackPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GpxFileDataAccess {

	/**
	 * Returns every <trkpt lat lon> of the document in order; waypoints and route points are not
	 * track points and are skipped.
	 */
	public static List<TrackPoint> getPoints(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);

		List<TrackPoint> points = new ArrayList<TrackPoint>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "trkpt".equals(parser.getName())) {
				points.add(new TrackPoint(Double.parseDouble(parser.getAttributeValue(null, "lat")),
						Double.parseDouble(parser.getAttributeValue(null, "lon"))));
			}
		}
		return points;
	}
}
