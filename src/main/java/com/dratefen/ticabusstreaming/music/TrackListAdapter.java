/*
 * Adapter that shows a TrackArrayList as rows with title and author text, artwork, a progress bar,
 * a duration and a play/stop button. getView inflates a row or reuses one whose ViewHolder caches
 * its subviews. It stamps the track with its list position, lets updateInfo set the text and
 * playing state, then loads artwork with Picasso. The artwork falls back to the track's default
 * image and then to a bundled icon. Play/stop clicks go to the listener given to
 * setOnPlayStopClickListener, and the button's tag holds the row's ViewHolder so that listener can
 * reach the track. One formatter and its builder are reused by every call to stringForTime.
 */
package com.dratefen.ticabusstreaming.music;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.service.AudioController;
import com.squareup.picasso.Callback;

import java.util.Formatter;
import java.util.Locale;

public class TrackListAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * May be null: getCount then reports 0 and getItem returns null.
     */
    private TrackArrayList mData;

    private View.OnClickListener mExternalPlayStopListener;

    private LayoutInflater mInflater;
    private final StringBuilder mFormatBuilder;
    /**
     * Writes into mFormatBuilder, which stringForTime empties before each use.
     */
    private final Formatter mFormatter;


    public TrackListAdapter(Context context, TrackArrayList data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    @Override
    public int getCount() {
        if (mData != null) {
            return mData.size();
        } else {
            return 0;
        }
    }

    @Override
    public Track getItem(int position) {
        if ((mData != null) && (mData.size() > position)) {
            return mData.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ViewHolder holder;
        if (row == null) {
            row = mInflater.inflate(R.layout.track_layout, parent, false);
            holder = new ViewHolder();
            holder.rootView = row.findViewById(R.id.track_root_view);
            holder.info = (TextView) row.findViewById(R.id.track_info_text);
            holder.image = (ImageView) row.findViewById(R.id.track_image);
            holder.progress = (ProgressBar) row.findViewById(R.id.track_position_progress);
            holder.duration = (TextView) row.findViewById(R.id.track_duration_text);
            holder.playStopButton = (ImageView) row.findViewById(R.id.track_play_button);
            // The click listener is attached only when a row is first inflated; reused rows keep
            // it.
            holder.playStopButton.setOnClickListener(mOnPlayStopClickListener);
            // updateInfo passes track.getPosition() straight to setProgress, so positions are read
            // against this maximum of 1000.
            holder.progress.setMax(1000);
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }

        final Track track = getItem(position);
        // Writes the row index into the Track itself each time the row is bound.
        track.setTrackNumber(position);
        holder.data = track;

        updateInfo(holder);


        if (holder.image != null) {
            Utils.getPicasso(mContext)
                    .load(("http://"+ track.getTrackUrl().substring(track.getTrackUrl().indexOf("@")+1)+".jpg").replace(" ", "%20"))
                    .resizeDimen(R.dimen.track_list_image_width, R.dimen.track_list_image_height)
                    .error(R.drawable.music_icon)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError() {
                            // A failed artwork load falls back to the track's default image, or
                            // straight to the bundled icon when there is none.
                            if (TextUtils.isEmpty(track.getDefaultImageUrl())) {
                                holder.image.setImageResource(R.drawable.music_icon);
                            } else {
                                Utils.getPicasso(mContext)
                                        .load(track.getDefaultImageUrl())
                                        .resizeDimen(R.dimen.track_list_image_width, R.dimen.track_list_image_height)
                                        .error(R.drawable.music_icon)
                                        .into(holder.image);
                            }
                        }
                    });
        }

        return row;
    }

    /**
     * Stays attached to every button, so a listener set later still receives clicks from rows
     * inflated earlier.
     */
    private View.OnClickListener mOnPlayStopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mExternalPlayStopListener != null) {
                mExternalPlayStopListener.onClick(v);
            }
        }
    };

    void setOnPlayStopClickListener(View.OnClickListener listener) {
        mExternalPlayStopListener = listener;
    }

    /**
     * A track with position above zero counts as started: its progress bar shows, its row gets the
     * highlight background, and its button shows stop while the controller is playing. Otherwise
     * the bar is hidden, the background cleared and the button shows play.
     */
    void updateInfo(ViewHolder holder) {
        if (holder != null) {
            Track track = holder.data;
            if (track.getPosition() > 0) {
                if (holder.progress != null) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setProgress(track.getPosition());
                }
                if (holder.rootView != null) {
                    holder.rootView.setBackgroundResource(R.drawable.music_item_bg_selector);
                }
                if (holder.playStopButton != null) {
                    // The tag lets the external play/stop listener get the row's ViewHolder, and
                    // so its track, from the clicked view.
                    holder.playStopButton.setTag(holder);
                    if (AudioController.getInstance(mContext.getApplicationContext()).isPlaying()) {
                        holder.playStopButton.setImageResource(R.drawable.stop_icon);
                    } else {
                        holder.playStopButton.setImageResource(R.drawable.pink_play);
                    }
                }
            } else {
                if (holder.progress != null) {
                    holder.progress.setVisibility(View.GONE);
                }
                if (holder.rootView != null) {
                    holder.rootView.setBackgroundDrawable(null);
                }
                if (holder.playStopButton != null) {
                    holder.playStopButton.setTag(holder);
                    holder.playStopButton.setImageResource(R.drawable.pink_play);
                }
            }
            if (holder.info != null) {
                // The text is title then author on the next line; an empty title still leaves a
                // blank first line.
                String info1 = null;
                if (TextUtils.isEmpty(track.getTitle())) {
                    info1 = "\n";
                } else {
                    info1 = track.getTitle() + "\n";
                }

                String info2 = null;
                if (TextUtils.isEmpty(track.getAuthor())) {
                    info2 = "\n";
                } else {
                    info2 = track.getAuthor();
                }

                Spannable spannable = new SpannableString(info1+info2);
                // Only the author part is coloured: for title "Song" and author "Band" the text is
                // "Song\nBand" and the span covers 5 to 9.
                spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_menu_music_color)),
                        info1.length(), 
                        info1.length()+info2.length(), 
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.info.setText(spannable);
            }
            if (holder.duration != null) {
                // The duration string is read as a number of seconds and cut to an int: "125.7"
                // becomes 125 and shows as "02:05".
                String value = TextUtils.isEmpty(track.getDuration()) ? "" :
                        stringForTime((int)Float.parseFloat(track.getDuration()));
                holder.duration.setText(value);
            }
        }
    }

    /**
     * Use this method to inform adapter about data changes.
     */
    public void setData(TrackArrayList data) {
        mData = data;
        this.notifyDataSetChanged();
    }

    public TrackArrayList getData() {
        return mData;
    }

    /**
     * Splits seconds into h:mm:ss, dropping the hour field when it is zero: 3725 gives "1:02:05"
     * and 59 gives "00:59".
     */
    private String stringForTime(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to the shared builder, so it is emptied first or earlier results
        // would stay in front.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }



    /**
     * Stored as the row's tag so a reused row gets its cached subviews back without looking them
     * up again.
     */
    static class ViewHolder {
        View rootView;
        public TextView info;
        public ImageView image;
        public ProgressBar progress;
        public TextView duration;
        public Track data;
        ImageView playStopButton;
    }
}
