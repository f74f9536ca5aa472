/*
 * Turns a JSON array of station objects into MusicData entries. The constructor parses the text;
 * on a parse error it prints the stack trace and leaves rJson null, and parse then returns an
 * empty list. Each element needs string fields name, image, url and info.
 */
package com.dratefen.ticabusstreaming.music;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Radio_Json {

    private JSONArray rJson;

    public Radio_Json(String source_json){

        try {
            rJson = new JSONArray(source_json);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public ArrayList<MusicData> parse()
    {
        ArrayList<MusicData> list = new ArrayList<>();
        // Source could not be parsed in the constructor
        if (rJson == null) {
            return list;
        }
        try {

                        // A missing field or a non-object element throws out of the loop, so the
                        // list keeps only the entries before it: with three elements where the
                        // second lacks "info", just the first is returned.
                        for(int i =0; i < rJson.length(); i++) {
                            MusicData music = new MusicData();
                            JSONObject channel = rJson.getJSONObject(i);
                            music.setName(channel.getString("name"));
                            music.setImageUrl(channel.getString("image"));
                            music.setPlaylistUrl(channel.getString("url"));
                            music.setInfo(channel.getString("info"));
                            list.add(music);

                        }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  list;
    }

}
