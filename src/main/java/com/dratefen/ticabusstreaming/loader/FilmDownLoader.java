/*
 * Downloads the film catalogue as JSON. The URL is the server address stored under
 * PREFS_SERVER_ADDRESS plus a fixed movies path, and Film_Json parses the response into a list of
 * Film. A failure at any step is printed and returns null rather than an empty list. The
 * connection is disconnected in finally whenever it was opened.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;
import android.util.Log;

import com.dratefen.ticabusstreaming.film.Film;
import com.dratefen.ticabusstreaming.film.Film_Json;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class FilmDownLoader extends GenericLoader<ArrayList<Film>> {

	
 private Context mContext;

 public FilmDownLoader(Context context) {
  super(context);
  mContext = context;
 }

 @Override
 public ArrayList<Film> loadInBackground() {

  HttpURLConnection urlConnection = null;
  InputStream in;
  ArrayList<Film> Films = null;

  try {
   Log.i("FilmDownLoader","loadInBackground->Utils.openHttpConnection");   
   // The path is concatenated as is, so a stored server value ending in a slash produces a double
   // slash in the URL.
   urlConnection = Utils.openHttpConnection( Utils.getServer(Constant.PREFS_SERVER_ADDRESS, mContext) + "/vod/movies/movies.json",mContext);
   in = new BufferedInputStream(urlConnection.getInputStream());

   String respJson = Utils.convertStreamToString(in);
   Films = (new Film_Json(respJson)).Parse();
  }
  catch (Exception e) {e.printStackTrace();}
  finally{
   if (urlConnection != null)
     urlConnection.disconnect();
  }

  return Films;
 }

 @Override
 protected boolean verifyLoad() {
  return true;
 }

	
}
