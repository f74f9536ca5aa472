package com.dratefen.ticabusstreaming.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The route's current state, read from the server's route info: the bus speed (km/h) and altitude
 * (m), the idx of the first, next and last stops, and the stops.
 */
public class Info_Route {

	private Integer speed;
	private Integer altitude;
	private String first;
	private String next;
	private String last;
	private List<POI> pois = new ArrayList<POI>();

	public Info_Route(JSONObject json) throws JSONException {
		speed = json.getInt("speed");
		altitude = json.getInt("altitude");
		first = json.getString("first");
		// The route info may give no next stop (null or absent), e.g. once the bus has arrived.
		next = json.isNull("next") ? null : json.getString("next");
		last = json.getString("last");

		JSONArray aPois = json.getJSONArray("pois");
		for (int i = 0; i < aPois.length(); i++)
			pois.add(new POI(aPois.getJSONObject(i)));
	}

	public List<POI> getPOIs() {
		return pois;
	}

	public Integer getSpeed() {
		return speed;
	}

	public Integer getAltitude() {
		return altitude;
	}

	public String getFirst() {
		return first;
	}

	public String getNext() {
		return next;
	}

	public String getLast() {
		return last;
	}
}
