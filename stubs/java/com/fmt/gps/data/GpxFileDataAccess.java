// Stand-in for the com.fmt.gps GPX reader, which no registry serves: reads the track points of a
// GPX document, written from the project's callers.
package com.fmt.gps.data;

import android.util.Xml;

import com.fmt.gps.track.TrackPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GpxFileDataAccess {

	/**
	 * Returns every <trkpt lat lon> of the document in order, with its <ele> and <time>; waypoints
	 * and route points are not track points and are skipped.
	 */
	public static List<TrackPoint> getPoints(InputStream in) throws XmlPullParserException, IOException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);

		List<TrackPoint> points = new ArrayList<TrackPoint>();
		boolean inPoint = false;
		double lat = 0, lon = 0, ele = Double.NaN;
		Date time = null;

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("trkpt".equals(name)) {
					inPoint = true;
					lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
					lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
					ele = Double.NaN;
					time = null;
				} else if (inPoint && "ele".equals(name)) {
					ele = Double.parseDouble(parser.nextText().trim());
				} else if (inPoint && "time".equals(name)) {
					time = parseTime(parser.nextText());
				}
			} else if (event == XmlPullParser.END_TAG && "trkpt".equals(name)) {
				points.add(new TrackPoint(lat, lon, ele, time));
				inPoint = false;
			}
		}
		return points;
	}

	/**
	 * GPX times are xsd:dateTime, e.g. 2024-05-01T08:00:00Z or 2024-05-01T10:00:00.5+02:00; without
	 * a zone they are taken as UTC.
	 */
	private static Date parseTime(String text) throws ParseException {
		String s = text.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		if (!s.matches(".*T.*[+-]\\d{4}$"))
			s += "+0000";
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
	}
}
