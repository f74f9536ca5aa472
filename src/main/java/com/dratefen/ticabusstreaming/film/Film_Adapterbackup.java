/*
 * ArrayAdapter form of the film list, whose rows show a cover, title, description and rating. Its
 * ViewHolder is also the Picasso Target, so a finished download calls back into the holder, which
 * resizes the cover to the bitmap's shape before showing it. getView binds every row, new or
 * recycled, through LoadItem with a holder for the current position, and LoadItem stores that
 * holder as the row's tag for the next recycle.
 */
package com.dratefen.ticabusstreaming.film;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

class Film_Adapterbackup extends ArrayAdapter<Film> {

    private static final int COVER_WIDTH_WEIGHT = 4;
    private static final float COVER_ASPECT_RATIO = 1.4f;

    /**
     * A quarter of the display width in pixels, set once in the constructor.
     */
    private int cover_w = 0;

    /**
     * Kept as an Activity because getView uses its getLayoutInflater.
     */
    private Activity context;

    public FragmentActivity activity;

    private HashMap<Integer, Bitmap> imagesCache = new HashMap<>();

    Film_Adapterbackup(Activity context, List<Film> Films) {
        // The superclass holds the film list, so getItem and getCount come from ArrayAdapter.
        super(context, R.layout.film_item, Films);
        this.context = context;

        /*
         * Calculate the cover width
         */
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        cover_w = wm.getDefaultDisplay().getWidth() / COVER_WIDTH_WEIGHT;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = context.getLayoutInflater().inflate(R.layout.film_item, null);
            holder = new ViewHolder(row, cover_w, position);
            // A new row is bound at once. A recycled row is rebound too, even at the same
            // position, since the list may have changed; the cover still loading into its old
            // holder is cancelled first, so it cannot land in the row later.
            LoadItem(row, holder);
        } else {
            holder = (ViewHolder) row.getTag();
            // Cancelling by holder works because that holder was the Target handed to Picasso when
            // the row was last bound.
            Utils.getPicasso(context).cancelRequest(holder);
            // The fresh holder becomes the row's tag inside LoadItem, replacing the cancelled one.
            LoadItem(row, new ViewHolder(row, cover_w, position));
        }
        return row;
    }

    private void LoadItem(View row, ViewHolder holder) {
        // Sets a provisional box at a 1.4 ratio, such as 270 by 378 pixels, which onBitmapLoaded
        // later replaces.
        int h = (int) (cover_w * COVER_ASPECT_RATIO);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cover_w, h);
        holder.image.setLayoutParams(layoutParams);

        row.setTag(holder);

        Film item = getItem(holder.position);
        if (holder.image != null) {
            if (imagesCache.containsKey(holder.position)) {
                holder.image.setImageBitmap(imagesCache.get(holder.position));
            } else {
                // Placeholder first; the URL is the server address plus the image path, with auth
                // added by AuthInUrl.
                holder.image.setImageResource(R.drawable.film_default);
                String Server = Utils.getServer(Constant.PREFS_SERVER_ADDRESS, context);
                String urlImage = Server + item.getImage();

                urlImage = Utils.AuthInUrl(urlImage, context);

                // Loading into the holder rather than the ImageView sends the result to
                // onBitmapLoaded.
                Utils.getPicasso(context).load(urlImage).into(holder);
            }
        }
        if (holder.title != null) {
            holder.title.setText(item.getName());
        }
        if (holder.description != null) {
            // Same four-line description as the other adapter: director, country, duration with
            // minutes and then the language or a period, and last the cast.
            holder.description.setText(item.getDirector() + "\n" + item.getCountry() + "\n" +
                    item.getDuration() + " " + this.context.getResources().getString(R.string.minutes) + (item.getLanguage().length() > 0 ? ", " + item.getLanguage() : ".") + "\n" +
                    item.getCast());
        }
        if (holder.rated != null) {
            holder.rated.setText(item.getRate());
        }
    }

    /**
     * Holds the row's views, the cover width and the bound position, and receives Picasso's result
     * for that row.
     */
    private class ViewHolder implements Target {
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

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Scales the bitmap's height to width w, multiplying before dividing so less is lost
            // to integer truncation; a 300 by 450 bitmap with w 270 gives 405.
            int h = bitmap.getHeight() * w / bitmap.getWidth();
            int l_h = layout.getHeight();
            // The cover is never shorter than the row layout's current height: with the layout at
            // 420 pixels the box becomes 270 by 420.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, Math.max(h, l_h));
            image.setLayoutParams(layoutParams);
            image.setImageBitmap(bitmap);
        }

        /**
         * On failure nothing changes, so the default cover set in LoadItem stays.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        /**
         * No placeholder is given to the request, so there is nothing to show here.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
