// Stand-in for the com.fmt.gps GPX reader's track point, which no registry serves: one <trkpt> of a
// GPX track, written from the project's callers.
package com.fmt.gps.track;

import java.util.Date;

public class TrackPoint {

	private final double latitude;
	private final double longitude;
	private final double elevation;
	private final Date time;

	/**
	 * elevation is NaN and time null when the point has no <ele> or <time>.
	 */
	public TrackPoint(double latitude, double longitude, double elevation, Date time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.elevation = elevation;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getElevation() {
		return elevation;
	}

	public Date getTime() {
		return time;
	}
}
