/*
 * The top music screen loads a list of MusicData through MusicLoader and shows it with a
 * MusicAdapter. A tap opens PlayListActivity, passing the item's playlist URL and image URL under
 * the keys FragmentTrackList reads from its intent. The progress bar is shown when the load starts
 * and hidden when it finishes.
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

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.MusicLoader;

import java.util.List;

public class MusicFragment extends Fragment {
    /**
     * Typed as a plain AdapterView, so the layout's view may be any AdapterView subclass.
     */
    private AdapterView mListView;

    private MusicAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // restartLoader discards any earlier loader with id 0 and loads afresh each time the view
        // is created.
        getLoaderManager().restartLoader(0, null, mMusicDataLoaderCallbacks);
        Utils.showProgressBar(getActivity(), true);

        mListView = (AdapterView) view.findViewById(R.id.music_list);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    private LoaderManager.LoaderCallbacks<List<MusicData>> mMusicDataLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MusicData>>() {
        @Override
        public Loader<List<MusicData>> onCreateLoader(int id, Bundle args) {
            return new MusicLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<MusicData>> loader, List<MusicData> data) {
            Utils.showProgressBar(getActivity(), false);
            // The first result creates the adapter; later results reuse it. It is attached each time,
            // as the list view may have been made again since.
            if (mAdapter == null) {
                mAdapter = new MusicAdapter(getActivity(), data);
            } else
                mAdapter.setData(data);
            mListView.setAdapter(mAdapter);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem returns null past the end of the list, and such taps are ignored.
            MusicData data = mAdapter.getItem(position);
            if (data != null)
            {
                Intent intent = new Intent(getActivity(), PlayListActivity.class);
                // These key names must match what FragmentTrackList reads from the extras.
                intent.putExtra("KEY_PLAYLIST_URL", data.getPlaylistUrl());
                intent.putExtra("KEY_DEFAULT_IMAGE_URL", data.getImageUrl());
                startActivity(intent);
            }
        }
    };
}
