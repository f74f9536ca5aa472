/*
 * Shows up to two fixed radio stations, each as an image and a label, filled from the list a
 * RadioLoader produces. onViewCreated binds the views of both slots, makes both views of each slot
 * clickable and restarts loader 0; onLoadFinished stores the list and fills the slots in list
 * order, or shows a toast and finishes the activity when the list is null. A click on either view
 * of a slot builds a one-track radio playlist from the entry at that slot's index, hands it to the
 * AudioController singleton, plays it and opens AudioPlayerActivity. A listener with empty
 * callbacks is attached to the controller on resume and detached on destroy.
 */
package com.dratefen.ticabusstreaming.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.RadioLoader;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;

import java.util.List;

public class RadioFixFragment  extends Fragment implements View.OnClickListener {

    private static final String TAG = "RadioFixFragment";

    private final Object mMutex = new Object();
    /**
     * Slot i of this array and of mTexts shows entry i of the loaded list; both are filled in
     * onViewCreated, so they hold nulls until the view exists.
     */
    private ImageView[] mImages = new ImageView[MAX_RADIO_STATIONS];
    private TextView[] mTexts = new TextView[MAX_RADIO_STATIONS];
    private static final int MAX_RADIO_STATIONS = 2;

    /**
     * Stays null until the first load finishes, so StartRadio ignores clicks made before then.
     */
    private List<MusicData> mRadioData = null;

    private LoaderManager.LoaderCallbacks<List<MusicData>> mMusicDataLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<MusicData>>() {

        @Override
        public Loader<List<MusicData>> onCreateLoader(int id, Bundle args) {
            return new RadioLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<MusicData>> loader, List<MusicData> data) {
            // Counts positions in the list, null entries included, so a null entry leaves its slot
            // untouched instead of moving later stations up: for [null, A], A goes to slot 1.
            int i = 0;
            // The progress bar is hidden before the null check, so it is not left showing when the
            // activity is closed below.
            Utils.showProgressBar(getActivity(), false);
            synchronized (mMutex) {
                mRadioData = data;
                if (mRadioData == null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Radio not available", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }
            }
            for (MusicData item : data) {
                // Entries past the second are skipped, but the loop still walks the rest of the
                // list.
                if ((item != null) && (i < MAX_RADIO_STATIONS)) {
                    try {
                        mTexts[i].setText(item.getName());
                        // With an empty image URL the slot keeps whatever image the layout gave
                        // it.
                        if (item.getImageUrl().length() > 0) {
                            // The picture is scaled to the ImageView's current width and height
                            // and fitted inside them.
                            Utils.getPicasso(getView().getContext())
                                    .load(item.getImageUrl())
                                    .resize(mImages[i].getWidth(), mImages[i].getHeight())
                                    .centerInside()
                                    .into(mImages[i]);
                        }
                    } catch (Exception e) {
                        // A failure for one station is only logged; the loop goes on to the next
                        // entry.
                        Log.e(TAG, e.getMessage());
                    }
                }
                i++;
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radio_fix, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImages[0] = (ImageView)view.findViewById(R.id.radio1_image);
        mImages[1] = (ImageView)view.findViewById(R.id.radio2_image);
        mTexts[0] = (TextView) view.findViewById(R.id.radio1_text);
        mTexts[1] = (TextView) view.findViewById(R.id.radio2_text);
        for (int i = 0; i < MAX_RADIO_STATIONS; i++) {
            mImages[i].setOnClickListener(this);
            mTexts[i].setOnClickListener(this);
        }
        // Restarting rather than initialising the loader makes a recreated view get a new load
        // result to fill its fresh slots.
        getLoaderManager().restartLoader(0, null, mMusicDataLoaderCallbacks);
    }

    @Override
    public void onClick(View view) {
        boolean notFound = true;
        // The loop ends at the first slot whose image or label is the clicked view.
        for (int i = 0; (i < MAX_RADIO_STATIONS) && notFound; i++) {
            if ((view == mImages[i]) || (view == mTexts[i])) {
                StartRadio(i);
                notFound = false;
            }
        }
    }


    /**
     * Does nothing when no list has loaded or the index is past its end; otherwise the playlist
     * has exactly one track, so playback starts at index 0.
     */
    private void StartRadio(int index) {
        try {
            if ((mRadioData != null) && (mRadioData.size() > index)) {
                MusicData musicData = mRadioData.get(index);
                TrackArrayList tracks = new TrackArrayList();
                Track track = new Track();
                track.setDefaultImageUrl(musicData.getImageUrl());
                track.setTrackUrl(musicData.getPlaylistUrl());
                track.setTitle(musicData.getName());
                track.setAuthor(musicData.getInfo());
                track.setRadioMode(true);
                tracks.add(track);
                AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
                audioController.setPlayList(tracks);
                audioController.playTrackIndex(0);

                Intent i = new Intent(getActivity(), AudioPlayerActivity.class);
                startActivity(i);
        }
    } catch (Exception e) {
            Log.e(TAG, e.getMessage());
    }
    }


    /**
     * Every callback is empty; the listener is only registered and unregistered with the
     * controller.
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

}
