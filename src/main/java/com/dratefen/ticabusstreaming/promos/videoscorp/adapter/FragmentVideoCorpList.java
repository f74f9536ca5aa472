package com.dratefen.ticabusstreaming.promos.videoscorp.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorp;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorpMediaPlayer;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;

import java.util.ArrayList;

/**
 * Lists by name the corporate videos held in SingletonConfig; a tap plays that video in
 * VideosCorpMediaPlayer. The argument "genre" tells whether the download brought any video.
 */
public class FragmentVideoCorpList extends Fragment {

    private ArrayList<VideosCorp> videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_corp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = (ListView) view.findViewById(R.id.gridview_movie);

        if (getArguments().getBoolean("genre"))
            videos = SingletonConfig.getConfigSingleton().getVideosCorp();
        else
            Toast.makeText(getActivity(), "No hay videos corporativos disponibles", Toast.LENGTH_LONG).show();

        ArrayList<String> names = new ArrayList<>();
        for (VideosCorp video : videos)
            names.add(video.getName());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                VideosCorp video = videos.get(position);
                Intent intent = new Intent(getActivity(), VideosCorpMediaPlayer.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("sec_url_promomovie", video.getWebServiceUrl());
                bundle.putString("unsec_url_promomovie", video.getUnsecurl());
                intent.putExtra("video", bundle);
                startActivity(intent);
            }
        });
    }
}
