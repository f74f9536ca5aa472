package com.dratefen.ticabusstreaming.promos.videoscorp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.promos.videoscorp.adapter.FragmentVideoCorpList;

public class ListVideoCorpActivity extends FragmentActivity implements onVideosCorpDownloaderListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_video_corp);


        getVideosCorp();


    }
    private void getVideosCorp()
    {
        VideosCorpDownloader dl=new VideosCorpDownloader(this, this);
        dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onListenerVideosCorpFinished(boolean result) {
        // se ejecuta al finalizar de obtener y parse el documento json
        // A screen rotated away meanwhile takes no list; one left with its state saved still does.
        if (getSupportFragmentManager().isDestroyed())
            return;
        Bundle bundle = new Bundle();
        bundle.putBoolean("genre",result);
        FragmentVideoCorpList fragobj = new FragmentVideoCorpList();
        fragobj.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_grid_movie,fragobj).commitAllowingStateLoss();
    }

}
