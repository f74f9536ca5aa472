/*
 * Turns a JSON array text into a list of Film objects. The constructor parses the text once, and
 * Parse copies fixed keys from each array element into a new Film. If the text is not a JSON
 * array, rJson stays null and Parse returns an empty list.
 */
package com.dratefen.ticabusstreaming.film;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Film_Json {

    private JSONArray rJson;

    public Film_Json(String pResponse)
    {
        try {
            rJson = new JSONArray(pResponse);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Film> Parse()
    {
        Film mFilm;
        JSONObject cJson;
        ArrayList<Film> rFilms = new ArrayList<Film>();
        // The response could not be parsed as an array
        if (rJson == null) {
            return rFilms;
        }
        int i;
        try {
            // The first element that lacks a key or has a wrongly typed value throws and ends the
            // loop. Films read before it are returned; that element and all later ones are
            // dropped. With an error in element 3 of 5, two films come back.
            for (i = 0; i < rJson.length(); i++) {
                mFilm = new Film();
                cJson = rJson.getJSONObject(i);
                mFilm.setId(cJson.getInt("id"));
                mFilm.setName(cJson.getString("name"));
                mFilm.setGenre(cJson.getString("genre"));
                mFilm.setDuration(cJson.getInt("duration"));
                mFilm.setImage(cJson.getString("image"));
                // The "url" key is stored as the film's detail.
                mFilm.setDetail(cJson.getString("url"));
                mFilm.setDirector(cJson.getString("director"));
                mFilm.setCountry(cJson.getString("country"));
                mFilm.setLanguage(cJson.getString("lang"));
                mFilm.setCast(cJson.getString("cast"));
                mFilm.setRate(cJson.getString("rate"));
                rFilms.add(mFilm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rFilms;
    }
}
