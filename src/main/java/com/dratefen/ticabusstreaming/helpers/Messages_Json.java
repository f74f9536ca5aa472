/*
 * Turns a JSON array of objects, each with "name" and "text" string fields, into a map from name
 * to text.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages_Json {
	private JSONArray rJson;
	
	public Messages_Json(String json){
		try {
			rJson = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
			// Text that is not a JSON array parses as no messages
			rJson = new JSONArray();
		}
	}
	
	/**
	 * A duplicate name overwrites the earlier text. The first element that is not an object or
	 * lacks either field stops parsing, and the entries read before it are still returned.
	 */
	public HashMap<String, String> Parse(){
		HashMap<String, String> messages = new HashMap<String, String>();
		Log.e("Messages_Json", "new ArrayList<Message>()");
		try {
			for (int i=0;i<rJson.length();i++){
		        Log.e("Messages_Json", "new Message()");
		        JSONObject oMess= rJson.getJSONObject(i);
		        String key = oMess.getString("name");
		        Log.e("Messages_Json","oMess.getString(key) ... "+key);
		        String value = oMess.getString("text");
		        Log.e("Messages_Json","oMess.getString(value) ... "+value);
		       
		        messages.put(key,value);
		       
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}
}
