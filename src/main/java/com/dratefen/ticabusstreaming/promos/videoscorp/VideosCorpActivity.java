/*
 * Plays the corporate promo videos held in the shared config one after another, then finishes.
 * onCreate launches the player for the first entry, and each player result under request code 1
 * launches the next entry. A network-loss result, a different request code or the end of the list
 * closes the activity. An absent or empty list finishes it at once.
 */
package com.dratefen.ticabusstreaming.promos.videoscorp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;

import java.util.ArrayList;

public class VideosCorpActivity extends Activity {

    private ArrayList<VideosCorp> promos = null;
    /**
     * Index of the next promo to launch, incremented as each one starts, so it is 1 after the
     * first launch and equals the list size once all have started.
     */
    private int countPromos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promo);
        // Obtener los videos desde el singleton
        promos = SingletonConfig.getConfigSingleton().getVideosCorp();
        if( promos != null && promos.size() > 0) {
            VideosCorp promo = promos.get(countPromos++);
            Intent intent = new Intent(getApplicationContext(), VideosCorpMediaPlayer.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            // The player tries the secured webservice address first and switches to the http form
            // only after a playback error.
            bundle.putString("sec_url_promomovie",promo.webServiceUrl);
            bundle.putString("unsec_url_promomovie",promo.unsecurl);
            intent.putExtra("video",bundle);
            startActivityForResult(intent,1);
        }else{
            startApplication();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // promos is non-null here because request 1 is started only after the list was checked
            // to hold entries.
            if (countPromos < promos.size()) {
               //Obtenemos el promo para ejecutarlo....
               if(resultCode == 2506){//Problemas de red
                   startApplication();
               }else{
                   VideosCorp promo = promos.get(countPromos++);
                   Intent intent = new Intent(getApplicationContext(), VideosCorpMediaPlayer.class);
                   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   Bundle bundle = new Bundle();
                   bundle.putString("sec_url_promomovie",promo.webServiceUrl);
                   bundle.putString("unsec_url_promomovie",promo.unsecurl);
                   intent.putExtra("video",bundle);
                   startActivityForResult(intent,1);
               }

            }else{
                //Iniciar la actividad de Android.
                startApplication();
            }
        } else {
            // Iniciar la actividad de Android.
            startApplication();
        }
    }

    private void startApplication() {
        // Ya termino el tiempo de los videos o no habia promos
        finish();
    }



}
