/*
 * Binds MusicData to rows with a Picasso-loaded picture and a name, much like MusicAdapter. Each
 * new row is sized to half the screen height left below the status bar and action bar, so two rows
 * fill the view. setData swaps the list and asks attached views to redraw.
 */
package com.dratefen.ticabusstreaming.music;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.util.List;

public class RadioAdapter extends BaseAdapter {
    private Activity mContext;
    private List<MusicData> mData = null;
    private LayoutInflater mInflater = null;

    public RadioAdapter(Activity context, List<MusicData> data) {
        mData = data;
        mContext = context;
        mInflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public MusicData getItem(int position) {
        // Returns null past the end instead of throwing.
        return mData != null && mData.size() > position ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with the parent, but not attaching, gives the view the parent's layout
            // params, which are changed below.
            convertView = mInflater.inflate(R.layout.radio_list_item, parent, false);

            // The height is set only when a row is inflated, and recycled rows keep it.
            int screenH = Utils.getWindowHeight(mContext);
            int statusH = Utils.getStatusBarHeight(mContext);
            int actionH = Utils.getActionBarHeight(mContext);

            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            int height = screenH - actionH - statusH;
            // Integer division rounds down. For example, screen 1920 minus status 75 minus action
            // 168 is 1677, so each row is 838 high.
            params.height = height/2;

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.radio_image);
            viewHolder.text = (TextView) convertView.findViewById(R.id.radio_text);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        MusicData data = getItem(position);
        if (data != null) {

            if (viewHolder.image != null) {
                // Clears the recycled picture so the previous item's image is not shown while the
                // new one loads.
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

    /**
     * Replaces the list reference and triggers a redraw of attached views.
     */
    public void setData(List<MusicData> data) {
        mData = data;
        notifyDataSetChanged();
    }
}
