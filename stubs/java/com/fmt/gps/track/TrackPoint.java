// Stand-in for the com.fmt.gps GPX reader's track point, which no registry serves: one <trkpt> of a
// GPX track, written from the project's callers.
package com.fmt.gps.track;

public class TrackPoint {

	private final double latitude;
	private final double longitude;

	public TrackPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
