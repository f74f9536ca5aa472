/*
 * Downloads the promo list as JSON from the configured server on a background thread, turns each
 * entry into a Promo or PromoMovie with ready-to-use URLs, and stores both lists in
 * SingletonConfig. doInBackground does all network and parsing work; onPostExecute then hands its
 * boolean to the listener on the UI thread. The result is true only when at least one entry of
 * type promo was kept, so a list holding only promo movies still reports false even though those
 * movies are stored.
 */
package com.dratefen.ticabusstreaming.promos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.utils.PromoMovie;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task que descarga en segundo plano la lista de promos, parsea el JSON y lo genera un objeto
 */
public class PromoDownLoader extends AsyncTask<Void, Void, Boolean> {

    private final String TAG                = "PromoDownLoader";
    private final String URL_PROMOS         = "/promos/promos.json";
    private Context context                 = null;

    /**
     * Called from onPostExecute without a null check, so a listener must be supplied.
     */
    private OnPromosDownloaderListener listener = null;

    public PromoDownLoader(Context context, OnPromosDownloaderListener listener){
        super();
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        SingletonConfig config  = SingletonConfig.getConfigSingleton();
        HttpURLConnection conn  = null;

        try {

            // Read once and reused as the base of every URL built in the loop.
            String server = Utils.getServer(Constant.PREFS_SERVER_ADDRESS, context);
            conn = Utils.openHttpConnection(Utils.getServer(Constant.PREFS_SERVER_ADDRESS,
                    context) + URL_PROMOS, context);
            String response = Utils.convertStreamToString(new BufferedInputStream(conn.getInputStream()));
            Log.i(TAG, "resource: " + response);
            // An empty body counts as failure before any parsing, leaving the singleton lists
            // untouched.
            if(response.isEmpty() || response.equals("")) {
                Log.e(TAG, "Json empty");
                return false;
            }
            JSONArray jArray    = new JSONArray(response);
            int length          = jArray.length();
            if(length > 0) {
                ArrayList<Promo> temporalPromos         = new ArrayList<Promo>();
                ArrayList<PromoMovie> temporalPromoMovs = new ArrayList<PromoMovie>();
                for(int i = 0; i < length; i++){
                    JSONObject values   = jArray.getJSONObject(i);
                    // getString throws JSONException when a key is missing, which aborts the whole
                    // parse into the catch below and leaves the singleton lists as they were; a
                    // present but blank value only skips that entry.
                    String name         = values.getString("name").trim();
                    String src          = values.getString("src").trim();
                    String expiration   = values.getString("expiration").trim();
                    String type         = values.getString("type").trim();

                    if(name.isEmpty() || src.isEmpty() ||
                            expiration.isEmpty() || name.isEmpty()) {
                        Log.e(TAG, "values json empty");
                        continue;
                    }

                    // securl points straight at server plus src, while webServiceUrl inserts the
                    // helper web service path from the config between them; both pass through
                    // Utils.AuthInUrl.
                    String secUrl           = Utils.AuthInUrl(server + src, context);

                    String web_service      = Utils.AuthInUrl(server +
                                                        config.getHelperWebServicePHP()
                                                        + src, context);

                    String web_serv_unsec   = web_service.replace("https://", "http://");

                    //se registra la dirección sin los datos de autenticación
                    String logUrl           = server + config.getHelperWebServicePHP() + src;
                    Log.i(TAG, "webservice url: " + logUrl);
                    Log.i(TAG, "unsecurl: " + logUrl.replace("https://", "http://"));

                    // Entries whose type is neither promo nor promomovie are dropped without a log
                    // line.
                    if(type.equals("promo")) {
                        Promo prom          = new Promo();
                        prom.name           = name;
                        prom.src            = src;
                        prom.securl         = secUrl;
                        prom.webServiceUrl  = web_service;
                        prom.unsecurl       = web_serv_unsec;
                        prom.expiration     = expiration;

                        temporalPromos.add(prom);
                    }
                    else if(type.trim().equals("promomovie")){
                        PromoMovie p = new PromoMovie();
                        p.name = name;
                        p.src = src;
                        p.securl = secUrl;
                        p.webServiceUrl = web_service;
                        p.unsecurl = web_serv_unsec;
                        p.expiration = expiration;

                        temporalPromoMovs.add(p);
                    }
                }

                // Only the movie list is shuffled; promos keep their JSON order, which is the
                // order PromoActivity plays them in.
                Collections.shuffle(temporalPromoMovs);
                // Both lists are replaced even when empty, so a new download with no promos clears
                // any older list.
                config.setPromos(temporalPromos);
                config.setPromosMovies(temporalPromoMovs);

                if(temporalPromos.size() > 0)
                    return true;
                else return false;
            } else{
                Log.e(TAG, "Array Files JSON empty");
                return false;
            }

        } catch (JSONException jsone){
            // After either exception, the connection is closed in finally and the method falls
            // through to return false.
            jsone.printStackTrace();
            Log.e(TAG, jsone.toString());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(conn != null)
                conn.disconnect();
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        listener.OnListenerPromosFinish(aBoolean);
    }
}
