/*
 * Turns the detail JSON text into a Film_Detail. The constructor parses the text once, and Parse
 * copies each required key into a new object.
 */
package com.dratefen.ticabusstreaming.film;

import org.json.JSONException;
import org.json.JSONObject;

public class Film_Detail_Json
{
	private JSONObject rJson;
	
	public Film_Detail_Json(String sJson)
	{
		try 
		{
			// On malformed JSON, rJson stays null and Parse reports the failure with null.
			rJson = new JSONObject(sJson);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public Film_Detail Parse()
	{
		if (rJson == null)
			return null;
		Film_Detail fFilmDetail = new Film_Detail();
		
		// A missing key is a parse failure too: null is returned, not a partly filled object.
		try 
		{
			fFilmDetail.setName(rJson.getString("name"));
			fFilmDetail.setYear(rJson.getInt("year"));
			fFilmDetail.setDuration(rJson.getInt("duration"));
			fFilmDetail.setCountry(rJson.getString("country"));
			fFilmDetail.setDirector(rJson.getString("director"));
			fFilmDetail.setScript(rJson.getString("script"));
			fFilmDetail.setMusic(rJson.getString("music"));
			fFilmDetail.setCast(rJson.getString("cast"));
			fFilmDetail.setGenre(rJson.getString("genre"));
			fFilmDetail.setSynopsis(rJson.getString("sinopsis"));
			fFilmDetail.setImage(rJson.getString("image"));
			// isNull is true when source2 is missing or JSON null, and only then is source read.
			// For example, {"source2": null, "source": "a.mp4"} yields a.mp4.
			if(!rJson.isNull("source2"))
				fFilmDetail.setSource(rJson.getString("source2"));
			else
				fFilmDetail.setSource(rJson.getString("source"));
			fFilmDetail.setImage_Trailer(rJson.getString("image_trailer"));
			fFilmDetail.setTrailer(rJson.getString("trailer"));
			fFilmDetail.setLanguage(rJson.getString("lang"));
			fFilmDetail.setSubs(rJson.getString("subs"));
			fFilmDetail.setRate(rJson.getString("rate"));
			fFilmDetail.setScore(rJson.getString("score"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		return fFilmDetail;
	}
}
