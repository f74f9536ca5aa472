/*
 * Lists radio stations from a RadioLoader in a ListView through a RadioAdapter. onViewCreated
 * restarts loader 0 and wires the row click listener; onLoadFinished hides the progress bar and
 * puts the result into the adapter. Tapping a row turns that station into a one-track radio
 * playlist for the AudioController singleton, starts it and opens AudioPlayerActivity. A listener
 * with empty callbacks is attached on resume and detached on destroy.
 */
package com.dratefen.ticabusstreaming.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.RadioLoader;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;

import java.util.List;

public class RadioFragment extends Fragment {

    private static final int LOADER_ID_RADIO_DATA = 60107;

    private ListView mListView;
    private RadioAdapter mAdapter;


    /**
     * Callbacks for loader 0; each finished load replaces the data shown in the list.
     */
    private LoaderManager.LoaderCallbacks<List<MusicData>> mMusicDataLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<MusicData>>() {
        @Override
        public Loader<List<MusicData>> onCreateLoader(int id, Bundle args) {
            return new RadioLoader(getActivity());
        }


        @Override
        public void onLoadFinished(Loader<List<MusicData>> loader, List<MusicData> data) {
            // Hidden here because the list is about to receive its data.
            Utils.showProgressBar(getActivity(), false);

            // The adapter is created on the first result and only refreshed with setData on later
            // loads. It is attached each time, as the ListView may have been made again since.
            if (mAdapter == null) {
                mAdapter = new RadioAdapter(getActivity(), data);
            } else {
                mAdapter.setData(data);
            }
            mListView.setAdapter(mAdapter);

        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getLoaderManager().restartLoader(0, null, mMusicDataLoaderCallbacks);
        // mListView is kept so onLoadFinished can attach the adapter to it.
        mListView = (ListView) view.findViewById(R.id.radio_list);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }


    /**
     * Rows with no data behind them (getItem returning null) start nothing.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MusicData musicData = mAdapter.getItem(position);
            if (musicData != null) {
                TrackArrayList tracks = new TrackArrayList();
                // The station fields map onto the track: image URL as default image, playlist URL
                // as track URL, name as title and info as author.
                Track track = new Track();
                track.setDefaultImageUrl(musicData.getImageUrl());
                track.setTrackUrl(musicData.getPlaylistUrl());
                track.setTitle(musicData.getName());
                track.setAuthor(musicData.getInfo());
                // Radio mode marks the track as a station stream rather than a normal track.
                track.setRadioMode(true);
                tracks.add(track);
                AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
                audioController.setPlayList(tracks);
                // The playlist holds only this one track, so index 0 is the station just tapped.
                audioController.playTrackIndex(0);

                Intent i = new Intent(getActivity(), AudioPlayerActivity.class);
                startActivity(i);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the detach in onDestroy, which uses the same singleton and listener
        // instance.
        AudioController.getInstance(getActivity().getApplicationContext()).attach(mOnAudioServiceListener);
    }

    @Override
    public void onDestroy() {
        AudioController.getInstance(getActivity().getApplicationContext()).detach(mOnAudioServiceListener);
        super.onDestroy();
    }


    /**
     * Every callback is empty; the listener is only registered with the controller.
     */
    private AudioService.OnAudioServiceListener mOnAudioServiceListener = new AudioService.OnAudioServiceListener() {
        @Override
        public void onError(int errorCode, int extra) {

        }

        @Override
        public void onInfo(int type, int information) {

        }

        @Override
        public void onPlay(Track track) {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onLastTrack() {

        }

        @Override
        public void onFirstTrack() {

        }

        @Override
        public void onPreparing(Track track) {

        }

        @Override
        public void onInfoLoaded(Track track) {

        }
    };

}
