/*
 * Turns JSON array text into a list of MusicData, taking each element's name, image and m3u8
 * strings. Text that is not a JSON array yields an empty list.
 */
package com.dratefen.ticabusstreaming.music;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Music_Json {

    private JSONArray rJson;

    public Music_Json(String rVal){
        try {
            // On a parse error rJson stays null, and parse returns an empty list.
            rJson = new JSONArray(rVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<MusicData> parse(){
        ArrayList<MusicData> arrResult = new ArrayList<MusicData>();
        // input that failed to parse yields an empty list
        if (rJson == null)
            return arrResult;
        // One bad element stops the loop, and earlier items are kept. For example, if the second
        // of three elements lacks "m3u8", the list holds one item.
        try {
            for(int i = 0 ; i < rJson.length(); i++) {
                MusicData data = new MusicData();
                JSONObject json = rJson.getJSONObject(i);

                data.setName(json.getString("name"));
                data.setImageUrl(json.getString("image"));
                data.setPlaylistUrl(json.getString("m3u8"));

                arrResult.add(data);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return arrResult;
    }
}
