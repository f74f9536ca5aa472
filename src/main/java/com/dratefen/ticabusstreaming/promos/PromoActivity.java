/*
 * Plays each downloaded promo in turn and then opens MainActivity. onCreate takes the promo list
 * from SingletonConfig and starts PromoMediaPlayer for the first entry with request code 1. Each
 * time that player returns, onActivityResult starts the next entry, and countPromos, shared by
 * both methods, is the index of the next promo to play. The chain ends in startApplication when
 * the list is empty or used up, when the player returns 2506 (the code it sets on losing
 * connectivity), or on any other request code.
 */
package com.dratefen.ticabusstreaming.promos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;

import java.util.ArrayList;

/**
 * Activity principal de las promociones en donde se inicia la reproducción del
 * canal de las promociones y después se inicia el activity principal.
 * @see PromoMediaPlayer
 * @see MainActivity
 */
public class PromoActivity extends Activity {

    private ArrayList<Promo> promos = null;
    /**
     * Index of the next promo to launch; it is post-incremented at each launch, so with three
     * promos it reads 1, 2, 3, and reaching size() ends the chain.
     */
    private int countPromos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promo);

        promos = SingletonConfig.getConfigSingleton().getPromos();
        if(promos != null && promos.size() > 0){
            Promo p = promos.get(countPromos++);
            Intent i = new Intent(getApplicationContext(),
                    PromoMediaPlayer.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle bundle = new Bundle();
            // The sec key carries webServiceUrl, not securl. PromoMediaPlayer needs both keys
            // present, or it finishes at once with RESULT_CANCELED.
            bundle.putString("sec_url_promomovie", p.webServiceUrl);
            bundle.putString("unsec_url_promomovie", p.unsecurl);
            i.putExtra("video", bundle);
            // Request code 1 is what onActivityResult checks to keep the chain going.
            startActivityForResult(i, 1);
        }
        else{
            startApplication();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent i){
        super.onActivityResult(request, result, i);
        if(request == 1){
            if(countPromos < promos.size()){
                if(result != 2506){//si es diferente de error de conexión muestra el siguiente canal sino se va al principal
                    Promo p = promos.get(countPromos++);
                    Intent intent = new Intent(getApplicationContext(),
                            PromoMediaPlayer.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("sec_url_promomovie", p.webServiceUrl);
                    bundle.putString("unsec_url_promomovie", p.unsecurl);
                    intent.putExtra("video", bundle);
                    startActivityForResult(intent, 1);
                }
                else{
                    startApplication();
                }
            }
            else{
                startApplication();
            }
        }
        else{
            startApplication();
        }
    }

    /**
     * Inicia el activity principal y cierra este
     */
    private void startApplication(){
        Intent i = new Intent(getApplicationContext(),
                MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
