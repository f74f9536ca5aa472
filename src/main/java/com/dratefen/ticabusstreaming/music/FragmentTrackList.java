/*
 * Shows the tracks of one playlist and keeps each row's play state and progress in step with the
 * shared AudioController. The playlist URL and default image URL come from the host activity's
 * intent extras. A loader fetches the tracks, and when it finishes the current track's progress is
 * filled in before the list goes to a TrackListAdapter that is kept across loads. An audio
 * listener is attached in onResume and detached in onDestroy. Its callbacks switch the play-all
 * label and start or stop a Handler loop that repaints progress about once per position second.
 * Progress is stored on each Track in thousandths of the duration (0 to 1000) and pushed to
 * visible rows through updateViewAdapter.
 */
package com.dratefen.ticabusstreaming.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.LoaderTrackList;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.dratefen.ticabusstreaming.music.service.AudioService;

public class FragmentTrackList extends Fragment {
    /**
     * Null until the first load finishes; later loads only replace its data, so its play/stop
     * listener is set once.
     */
    private TrackListAdapter mAdapter = null;
    private ListView mListView;
    private TextView mPlayAllTextView;

    private String mPlayListUrl;
    private String mDefaultImageUrl;

    /**
     * The only message code the handler acts on. Sending it starts a self-repeating progress
     * update, and removing it ends the loop.
     */
    private static final int SHOW_PROGRESS = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An exception at any step is printed and the remaining setup steps are skipped.
        try {
            // Hidden again in onLoadFinished.
            Utils.showProgressBar(getActivity(), true);

            // play all
            mPlayAllTextView = (TextView) view.findViewById(R.id.music_play_all);
            mPlayAllTextView.setOnClickListener(mOnListenAllClickListener);

            // list arguments
            Bundle bundle = getActivity().getIntent().getExtras();
            // Both fields must be set before restartLoader below, because onCreateLoader passes
            // them to the loader.
            mPlayListUrl = bundle.getString("KEY_PLAYLIST_URL");
            mDefaultImageUrl = bundle.getString("KEY_DEFAULT_IMAGE_URL");

            // track list
            getLoaderManager().restartLoader(0, null, mLoaderCallbacks);

            // list view
            mListView = (ListView) view.findViewById(R.id.track_list);
            mListView.setOnItemClickListener(mOnItemClickListener);

            // handler
            createPositionHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the loop that onPause stopped. With no current track, updateProgress just
        // zeroes the visible rows.
        if (mHandler != null)
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

        AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
        // Pairs with detach in onDestroy.
        audioController.attach(mOnAudioServiceListener);

        // The label is set from the controller's state here because playback may already be
        // running when the fragment resumes.
        if (audioController.isPlaying()) {
            mPlayAllTextView.setText(getString(R.string.music_list_now_playing));
            mPlayAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        } else {
            mPlayAllTextView.setText(getString(R.string.music_list_play_all));
            mPlayAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_media_play, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any queued tick, so the loop stays stopped while the fragment is not in front.
        if (mHandler != null)
            mHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void onDestroy() {
        // Detaches before super.onDestroy, while getActivity still returns the host.
        AudioController.getInstance(getActivity().getApplicationContext()).detach(mOnAudioServiceListener);
        if (mHandler != null)
            mHandler.removeMessages(SHOW_PROGRESS);
        super.onDestroy();
    }

    /**
     * When playing, opens the player screen. Otherwise the whole loaded list becomes the playlist
     * and starts from index 0. With nothing loaded yet, a click does nothing.
     */
    private View.OnClickListener mOnListenAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
            if (audioController.isPlaying()) {
                Intent goPlay = new Intent(getActivity(), AudioPlayerActivity.class);
                goPlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goPlay);
            } else if (mAdapter != null && mAdapter.getCount() > 0) {
                audioController.setPlayList(mAdapter.getData());
                audioController.playTrackIndex(0);
            }
        }
    };

    /**
     * Preparing, play, pause and stop drive the label and the progress loop; the remaining
     * callbacks are ignored.
     */
    private AudioService.OnAudioServiceListener mOnAudioServiceListener = new AudioService.OnAudioServiceListener() {
        @Override
        public void onPreparing(Track track) {
            // The loop is stopped while the new track prepares, so no old position is drawn on it.
            if (mHandler != null)
                mHandler.removeMessages(SHOW_PROGRESS);

            mPlayAllTextView.setText(getString(R.string.music_list_now_playing));
            mPlayAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);

            // Marks the new track with position 1 and zeroes every other track, so the previous
            // bar resets before playback starts.
            clearProgress(track);
        }

        @Override
        public void onPlay(Track track) {
            // The loop runs only once audio is actually playing.
            if (mHandler != null)
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }

        @Override
        public void onFirstTrack() {

        }

        @Override
        public void onLastTrack() {

        }

        @Override
        public void onPause() {
            if (mHandler != null)
                mHandler.removeMessages(SHOW_PROGRESS);

            mPlayAllTextView.setText(getString(R.string.music_list_play_all));

            mPlayAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_media_play, 0);

            // One last update leaves the paused position visible on the row after the loop stops.
            updateProgress();
        }

        @Override
        public void onStop() {
            if (mHandler != null)
                mHandler.removeMessages(SHOW_PROGRESS);

            mPlayAllTextView.setText(getString(R.string.music_list_play_all));
            mPlayAllTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_media_play, 0);

            // Passing null marks no track as playing, since equals(null) is false under Java's
            // equals contract, so every visible row and every adapter track drops to 0.
            clearProgress(null);
        }

        @Override
        public void onInfoLoaded(Track track) {

        }

        @Override
        public void onError(int what, int extra) {
        }

        @Override
        public void onInfo(int what, int extra) {

        }
    };

    /**
     * TRACK LIST
     */
    private LoaderManager.LoaderCallbacks<TrackArrayList> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<TrackArrayList>() {
        @Override
        public Loader<TrackArrayList> onCreateLoader(int id, Bundle args) {
            // Built from the fields read from the intent extras in onViewCreated.
            return new LoaderTrackList(getActivity(), mPlayListUrl, mDefaultImageUrl);
        }

        @Override
        public void onLoadFinished(Loader<TrackArrayList> loader, TrackArrayList data) {
            Utils.showProgressBar(getActivity(), false);

            // Seeds the playing track's progress so its row shows it as soon as the list appears.
            AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
            Track track = audioController.getCurrentTrack();
            if (track != null) {
                int currentPosition = audioController.getCurrentPosition();
                int duration = audioController.getDuration();
                // The duration check avoids dividing by zero before playback has a duration.
                if (duration > 0) {
                    // The long multiplier keeps 1000 × position from overflowing int. For example,
                    // position 45000 of duration 180000 gives 1000 × 45000 / 180000 = 250.
                    long pos = 1000L * currentPosition / duration;
                    // Every equal track in the new list gets the value, not just the first.
                    for (Track p : data) {
                        if (p.equals(track))
                            p.setPosition((int) pos);
                    }
                }
            }

            // Only the first load creates the adapter. Later loads keep its listener, and it is
            // attached each time, as the ListView may have been made again since.
            if (mAdapter != null) {
                mAdapter.setData(data);
            } else {
                mAdapter = new TrackListAdapter(getActivity(), data);
                mAdapter.setOnPlayStopClickListener(mOnPlayStopListClickListener);
            }
            mListView.setAdapter(mAdapter);
        }

        @Override
        public void onLoaderReset(Loader<TrackArrayList> loader) {

        }
    };

    /**
     * Handles a row's play/stop button, whose tag is the row's ViewHolder. A tap on the current
     * track toggles pause and play. Any other track makes the loaded list the playlist and passes
     * the track's number to playTrackIndex.
     */
    private View.OnClickListener mOnPlayStopListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrackListAdapter.ViewHolder viewHolder = (TrackListAdapter.ViewHolder) v.getTag();
            if (viewHolder == null || viewHolder.data == null)
                return;

            Track track = viewHolder.data;
            AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
            if (track.equals(audioController.getCurrentTrack())) {
                if (audioController.isPlaying())
                    audioController.pause();
                else
                    audioController.play();
            } else {
                audioController.setPlayList(mAdapter.getData());
                audioController.playTrackIndex(track.getTrackNumber());
            }
        }
    };

    /**
     * The condition reduces to "not (same track and playing)". Tapping the current track while it
     * plays leaves it running. Tapping it while paused, or tapping any other track, starts it from
     * the loaded list. Either way the player screen opens.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Track track = mAdapter.getData().get(position);
            if (track != null) {
                AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
                if (!(audioController.isPlaying() && track.equals(audioController.getCurrentTrack()))
                        || !track.equals(audioController.getCurrentTrack())) {
                    audioController.setPlayList(mAdapter.getData());
                    audioController.playTrackIndex(position);
                }
                Intent goPlay = new Intent(getActivity(), AudioPlayerActivity.class);
                startActivity(goPlay);
            }
        }
    };

    /**
     * Null until createPositionHandler runs, so every use checks for null.
     */
    private Handler mHandler = null;

    private void createPositionHandler() {
        // A Handler built with no Looper uses the creating thread's; onViewCreated runs on the
        // main thread, so ticks run there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SHOW_PROGRESS) {
                    // Once the fragment is detached, the loop ends without rescheduling.
                    if (getActivity() == null)
                        return;

                    updateProgress();

                    AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
                    // Aims the next tick at the next whole 1000 of position. For example, position
                    // 12340 gives 12340 % 1000 = 340, so the delay is 660.
                    long pos = 1000L - (audioController.getCurrentPosition() % 1000);
                    // Only removeMessages or a null activity stops this self-rescheduling.
                    sendMessageDelayed(obtainMessage(SHOW_PROGRESS), pos);
                }
            }
        };
    }

    /**
     * TRACK LIST ADAPTER
     */
    private void clearProgress(Track playing) {
        // First pass covers visible rows only. The playing track is set to 1 and others with a
        // positive position are set to 0. Only rows whose value changed are redrawn.
        int nListItem = mListView.getChildCount();
        for (int i = 0; i < nListItem; i++) {
            View child = mListView.getChildAt(i);
            if (child != null && child.getTag() != null) {
                if (child.getTag() instanceof TrackListAdapter.ViewHolder) {
                    TrackListAdapter.ViewHolder viewHolder = (TrackListAdapter.ViewHolder) child.getTag();
                    if (viewHolder.data.equals(playing)) {
                        viewHolder.data.setPosition(1);
                        updateViewAdapter(viewHolder);
                    } else if (viewHolder.data.getPosition() > 0) {
                        viewHolder.data.setPosition(0);
                        updateViewAdapter(viewHolder);
                    }
                }
            }
        }

        // Second pass resets every track in the adapter, including those off screen, so rows bound
        // later also show zero.
        if (mAdapter != null && mAdapter.getData() != null) {
            for (Track p : mAdapter.getData()) {
                if (!p.equals(playing))
                    p.setPosition(0);
            }
        }
    }

    /**
     * With a current track and a positive duration, each visible row's track is zeroed until the
     * playing one is found, set to its progress and redrawn. With no current track, every visible
     * row is zeroed and redrawn. With a zero duration, nothing changes.
     */
    private void updateProgress() {
        AudioController audioController = AudioController.getInstance(getActivity().getApplicationContext());
        Track playingTrack = audioController.getCurrentTrack();
        if (playingTrack != null) {
            int currentPosition = audioController.getCurrentPosition();
            int duration = audioController.getDuration();
            if (duration > 0) {
                long pos = 1000L * currentPosition / duration;
                int nListItem = mListView.getChildCount();
                for (int i = 0; i < nListItem; i++) {
                    View child = mListView.getChildAt(i);
                    if (child != null && child.getTag() != null) {
                        if (child.getTag() instanceof TrackListAdapter.ViewHolder) {
                            TrackListAdapter.ViewHolder viewHolder = (TrackListAdapter.ViewHolder) child.getTag();
                            viewHolder.data.setPosition(0);
                            if (viewHolder.progress == null || viewHolder.data == null)
                                continue;
                            if (viewHolder.data.equals(playingTrack)) {
                                viewHolder.data.setPosition((int) pos);
                                updateViewAdapter(viewHolder);
                                // Only the first visible row equal to the playing track is
                                // updated; rows after it are not visited.
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            int nListItem = mListView.getChildCount();
            for (int i = 0; i < nListItem; i++) {
                View child = mListView.getChildAt(i);
                if (child != null && child.getTag() != null) {
                    if (child.getTag() instanceof TrackListAdapter.ViewHolder) {
                        TrackListAdapter.ViewHolder viewHolder = (TrackListAdapter.ViewHolder) child.getTag();
                        viewHolder.data.setPosition(0);
                        updateViewAdapter(viewHolder);
                    }
                }
            }
        }
    }

    /**
     * Posts the redraw to the UI thread (runOnUiThread runs it at once if already there). Nothing
     * happens once the fragment has no activity, and any failure in updateInfo is printed.
     */
    private void updateViewAdapter(final TrackListAdapter.ViewHolder holder) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((TrackListAdapter) mListView.getAdapter()).updateInfo(holder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
