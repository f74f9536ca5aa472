/*
 * Backs a list of film rows, each showing a cover sized from the screen width, the title, a
 * multi-line description and the rating. getView inflates or reuses a row and its ViewHolder, and
 * LoadItem fills the row from the Film at the holder's position, loading the cover through the
 * shared Picasso instance from a URL built from the server address with auth added. The film list
 * is held by reference, so clearData and addData change the caller's list, and neither tells the
 * view to refresh.
 */
package com.dratefen.ticabusstreaming.film;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;

class Film_Adapter extends BaseAdapter {

    private static final int COVER_WIDTH_WEIGHT = 4;
    private static final float COVER_ASPECT_RATIO = 1.4f;

    /**
     * Computed once in the constructor as a quarter of the display width in pixels; a 1080 px wide
     * screen gives 270.
     */
    private int cover_w = 0;

    private Context context;
    private ArrayList<Film> mFilms;

    public FragmentActivity activity;

    /**
     * Looked up by list position in LoadItem before any network load is started.
     */
    private HashMap<Integer, Bitmap> imagesCache = new HashMap<>();

    public Film_Adapter(Context context, ArrayList<Film> mFilms) {
        this.context = context;
        this.mFilms = mFilms;

        /*
         * Calculate the cover width
         */
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        cover_w = wm.getDefaultDisplay().getWidth() / COVER_WIDTH_WEIGHT;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return mFilms.size();
    }

    @Override
    public Film getItem(int position) {
        return mFilms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when addData inserts an item ahead of
        // others.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.film_item, null);
            holder = new ViewHolder(row, cover_w, position);
        } else {
            holder = (ViewHolder) row.getTag();
            // A recycled row whose holder was built for another position gets a fresh holder, so
            // LoadItem reads the film at the new position rather than the old one.
            if (holder.position != position) {
                holder = new ViewHolder(row, cover_w, position);
            }
        }
        LoadItem(row, holder);
        return row;
    }

    void clearData() {
        mFilms.clear();
    }

    private void LoadItem(View row, ViewHolder holder) {
        // Cover height keeps a 1.4 ratio to width; with cover_w 270 the box is 270 by 378 pixels.
        int h = (int) (cover_w * COVER_ASPECT_RATIO);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cover_w, h);
        holder.image.setLayoutParams(layoutParams);

        // The tag set here is what getView reads back when this row is recycled.
        row.setTag(holder);

        Film item = getItem(holder.position);
        if (holder.image != null) {
            if (imagesCache.containsKey(holder.position)) {
                holder.image.setImageBitmap(imagesCache.get(holder.position));
            } else {
                // The default cover shows until Picasso finishes; the URL is the server address
                // plus the film's image path, then passed through AuthInUrl.
                holder.image.setImageResource(R.drawable.film_default);
                String Server = Utils.getServer(Constant.PREFS_SERVER_ADDRESS, context);
                String urlImage = Server + item.getImage();

                urlImage = Utils.AuthInUrl(urlImage, context);

                Utils.getPicasso(context)
                        .load(urlImage)
                        .into(holder.image);
            }
        }
        if (holder.title != null) {
            holder.title.setText(item.getName());
        }
        if (holder.description != null) {
            // Builds four lines: director, country, then the duration with the minutes label
            // followed by ", " and the language, or by a period when the language is empty, and
            // last the cast.
            holder.description.setText(item.getDirector() + "\n" + item.getCountry() + "\n" +
                    item.getDuration() + " " + context.getResources().getString(R.string.minutes) + (item.getLanguage().length() > 0 ? ", " + item.getLanguage() : ".") + "\n" +
                    item.getCast());
        }
        if (holder.rated != null) {
            holder.rated.setText(item.getRate());
        }
    }

    void addData(Film item, Integer current_position) {
        // Inserts at current_position, shifting later films down one index; the index must lie
        // between 0 and the list size.
        mFilms.add(current_position, item);
    }

    private class ViewHolder {
        LinearLayout layout;
        ImageView image;
        TextView title;
        TextView description;
        TextView rated;
        int w;
        int position;

        ViewHolder(View base, int w, int pos) {
            this.w = w;
            this.position = pos;
            this.layout = (LinearLayout) base.findViewById(R.id.film_item);
            this.image = (ImageView) base.findViewById(R.id.iFilm);
            this.title = (TextView) base.findViewById(R.id.sFilmTitle);
            this.description = (TextView) base.findViewById(R.id.sFilmDescription);
            this.rated = (TextView) base.findViewById(R.id.sRated);
        }
    }
}
