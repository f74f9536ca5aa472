package com.dratefen.ticabusstreaming.map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stop on the route, as the server's route info lists it: {"idx": "1", "name": "...", "time": "08:00"}.
 */
public class POI {

	private String idx;
	private String name;
	private String time;

	public POI(JSONObject json) throws JSONException {
		idx = json.getString("idx");
		name = json.getString("name");
		time = json.getString("time");
	}

	public String getIdx() {
		return idx;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}
}
