/*
 * Binds a list of MusicData to rows showing a picture loaded through Picasso and a name. Row views
 * are recycled, with their child views kept in a ViewHolder stored as the view's tag. setData
 * swaps the list and asks attached views to redraw.
 */
package com.dratefen.ticabusstreaming.music;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.util.List;

public class MusicAdapter extends BaseAdapter {
    private Context mContext;
    private List<MusicData> mData = null;
    private LayoutInflater mInflater = null;

    public MusicAdapter(Activity context, List<MusicData> data) {
        mData = data;
        mContext = context;
        mInflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public MusicData getItem(int position) {
        // Returns null past the end instead of throwing, and callers check for null.
        return mData != null && mData.size() > position ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the data is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; recycled views carry their
        // holder in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.iMusic);
            viewHolder.text = (TextView) convertView.findViewById(R.id.music_text);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        MusicData data = getItem(position);
        if (data != null) {

            if (viewHolder.image != null) {
                // Clears the recycled picture first, so a reused row does not show the previous
                // item's image while the new one loads.
                viewHolder.image.setImageDrawable(null);
                Utils.getPicasso(mContext).load(data.getImageUrl()).into(viewHolder.image);
            }

            if (viewHolder.text != null) {
                viewHolder.text.setText(data.getName());
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        public TextView text;
        public ImageView image;
    }

    public void setData(List<MusicData> data) {
        mData = data;
        notifyDataSetChanged();
    }
}
