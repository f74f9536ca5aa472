/*
 * Fetches the promo list JSON from the configured server on a background thread and keeps the
 * entries of type videoc as VideosCorp objects in the shared config. It then tells the listener on
 * the main thread whether any were found. Each entry needs a non-empty name, src and expiration,
 * and its URLs are built from the server address plus src and passed through Utils.AuthInUrl. A
 * network or JSON error returns false, and an error raised before the lists are stored leaves the
 * shared config untouched.
 */
package com.dratefen.ticabusstreaming.promos.videoscorp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.utils.PromoMovie;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosCorpDownloader extends AsyncTask<Void, Void, Boolean> {

    private final  String TAG = "PromoDownLoader";
    /**
     * Appended to the server address read from the preferences to form the request URL.
     */
    private final String URL_PROMOS = "/promos/promos.json";
    private Context context = null;
    private onVideosCorpDownloaderListener listener = null;

    public VideosCorpDownloader(Context context, onVideosCorpDownloaderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        // Stays false unless at least one videoc entry is kept; both catch blocks set it back to
        // false.
        Boolean result = false;
        HttpURLConnection urlConnection = null;

        try{
            SingletonConfig singletonConfig = SingletonConfig.getConfigSingleton();
            String server = Utils.getServer(Constant.PREFS_SERVER_ADDRESS,context);
            String url = server + URL_PROMOS;
            urlConnection = Utils.openHttpConnection(url, context);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String resource = Utils.convertStreamToString(in);
            Log.i(TAG, "resource: " + resource);
            // An empty body skips parsing; a body that is not a JSON array throws JSONException
            // and ends in the catch below.
            if(!resource.isEmpty() && !resource.equals("")){
                JSONArray bigJson = new JSONArray(resource);
                int length = bigJson.length();
                if( length > 0) {
                    JSONObject jsonValue = null;
                    ArrayList<VideosCorp> arrayListVideo = new ArrayList<>();
                    ArrayList<PromoMovie> arrayListPromoMovie = new ArrayList<>();
                    for (int i = 0; i < length ; i++) {
                        //Obtener cada uno de los objetos del json.
                        jsonValue = bigJson.getJSONObject(i);
                        // getString throws JSONException when a key is missing, which abandons the
                        // whole list rather than only this entry.
                        String name = jsonValue.getString("name").trim();
                        String src = jsonValue.getString("src").trim();
                        String expiration = jsonValue.getString("expiration").trim();
                        String type = jsonValue.getString("type").trim();

                        // Entries with blank required values are logged and skipped, and the rest
                        // of the array is still processed.
                        if (name.isEmpty() || src.isEmpty() || expiration.isEmpty() || name.isEmpty()) {
                            Log.e(TAG, "values json empty");
                            continue;
                        }
                        //Creando la url securizada...
                        String securl = Utils.AuthInUrl(server+src,context);
                        // This routes src through the helper script path taken from the config.
                        // Its http variant, made by swapping the scheme, is the address the player
                        // falls back to after a first error. An address that is already http is
                        // left unchanged, so both URLs then match.
                        String webserviceurl = Utils.AuthInUrl(server+singletonConfig.getHelperWebServicePHP()+src,context);
                        String unsecurl = webserviceurl.replace("https://","http://");
                        Log.i(TAG,"webservice url: "+webserviceurl);
                        Log.i(TAG,"unsecurl: "+unsecurl);

                        // Only videoc entries are stored; entries of any other type are read and
                        // checked but not kept.
                        if (type.trim().equals("videoc")) {
                            //Obtenemos nuestros promos de videos para las lineas de empresas especificas...
                            VideosCorp video = new VideosCorp();
                            video.name = name;
                            video.src = src;
                            video.securl = securl;
                            video.webServiceUrl = webserviceurl;
                            video.unsecurl = unsecurl;
                            video.expiration = expiration;
                            arrayListVideo.add(video);
                        }
                    }

                    Collections.shuffle(arrayListPromoMovie);
                    // Both lists are replaced on every complete parse, even when they are empty,
                    // so a response with no videoc entries clears the videos stored earlier.
                    singletonConfig.setVideosCorp(arrayListVideo);
                    singletonConfig.setPromosMovies(arrayListPromoMovie);
                    if(arrayListVideo.size() > 0) {
                        result = true;
                    }
                } else {
                    Log.e(TAG, "Array Files JSON empty");
                }
            } else {
                Log.e(TAG, "Json empty");
            }

        }catch (JSONException e){
            e.printStackTrace();
            result = false;
            Log.e(TAG,e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Disconnect runs on success and on failure alike, so the connection is released
            // either way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            urlConnection = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread, so the listener may update views; the value is never null
        // because doInBackground always returns a non-null Boolean.
        listener.onListenerVideosCorpFinished(aBoolean);
    }
}
