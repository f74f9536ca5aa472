/*
 * Shows a collapsible route summary panel over the map and fills it from an Info_Route.
 * onViewCreated binds the text views and loads the two button animations, and it must run before
 * setMenuInfo, whose view writes would otherwise throw and be swallowed by its catch. setMenuInfo
 * resolves the next, first and last POI ids through findPOIById and writes names and times into
 * the labels. The menu button calls closeOpenMenu, which slides lLayout by the menu height plus
 * 2dp and flips an open/closed flag kept in that view's tag. The animating field blocks new clicks
 * until the current slide ends.
 */
package com.dratefen.ticabusstreaming.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;

public class Map_Menu_Fragment extends Fragment {

    TextView sRuta;
    TextView sOrigin;
    TextView sDestination;

    TextView sVelocidad;
    TextView sDepartureTime;
    TextView sTLlegada;
    TextView sDesnivel;

    TableLayout lMenu;
    LinearLayout lLayout;
    ImageButton bMenu;

    Animation animRotate;
    Animation animRotate180;
    /**
     * True from the start to the end of a slide; onClick ignores taps while it is set.
     */
    boolean animating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate( R.layout.map_menu, container, false);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lLayout = (LinearLayout) view.findViewById(R.id.lLayout);

        //Menu layout
        lMenu = (TableLayout) view.findViewById(R.id.lMenu);

        //Menu button
        bMenu = (ImageButton) view.findViewById(R.id.bMenu);

        sRuta = (TextView) view.findViewById(R.id.sRuta);
        sOrigin = (TextView) view.findViewById(R.id.sOrigin);
        sDestination = (TextView) view.findViewById(R.id.sDestination);
        sVelocidad = (TextView) view.findViewById(R.id.sVelocidad);
        sDepartureTime = (TextView) view.findViewById(R.id.sDepartureTime);
        sTLlegada = (TextView) view.findViewById(R.id.sTLlegada);
        sDesnivel = (TextView) view.findViewById(R.id.sDesnivel);

        // Loaded once here and reused on every toggle: animRotate plays when the panel closes,
        // animRotate180 when it opens.
        animRotate = AnimationUtils.loadAnimation(getActivity(),R.anim.rotate);
        animRotate180 = AnimationUtils.loadAnimation(getActivity(),R.anim.rotate180);

        bMenu.setOnClickListener(mOnClickListener);

    }

    /**
     * Does nothing unless both the route and its POI list are non-null. Any exception, such as a
     * null speed or altitude, is caught and printed, so labels set before the failure keep their
     * new text.
     */
    @SuppressLint("SetTextI18n")
    public void setMenuInfo(Info_Route infoRoute){

        try {
            if(infoRoute!=null && infoRoute.getPOIs()!=null) {

                sVelocidad.setText(infoRoute.getSpeed().toString() + "km/h");
                sDesnivel.setText(infoRoute.getAltitude().toString() + "m");

                // The next-step label changes only when a next id exists and matches a POI;
                // otherwise it keeps its previous text.
                if(infoRoute.getNext()!=null) {

                    POI poi1 = findPOIById(infoRoute, infoRoute.getNext());
                    if(poi1!=null)
                        sRuta.setText(String.format("%s: %s %s %s", getString(R.string.map_next_step), poi1.getName(), getString(R.string.map_at), poi1.getTime()));
                }

                POI poi1 = findPOIById(infoRoute, infoRoute.getFirst());
                POI poi2 = findPOIById(infoRoute, infoRoute.getLast());

                if(poi1!=null){
                    sOrigin.setText(poi1.getName());
                    sDepartureTime.setText(poi1.getTime());
                }
                if(poi2!=null){
                    sDestination.setText(poi2.getName());
                    sTLlegada.setText(poi2.getTime());
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Linear scan that returns the first POI whose idx equals the id, or null when none match. A
     * null id matches nothing, because equals(null) is false.
     */
    private POI findPOIById(Info_Route infoRoute, String idx){

        if(infoRoute!=null) {
            for (POI poi : infoRoute.getPOIs()) {
                if (poi.getIdx().equals(idx)) {
                    return poi;
                }
            }
        }
        return null;
    }

    private void closeOpenMenu(final View lView, final int factor, View bView) {

        int visibility;
        int yFrom;
        int yTo;

        // A null or 0 tag means the panel is open, so this branch closes it and stores 1; the else
        // branch reopens it and stores 0.
        if (lView.getTag() == null || lView.getTag().equals(0)) {
            lView.setTag(1);
            bView.startAnimation(animRotate);
            visibility = View.GONE;

            yFrom = 0;
            // Worked example: with a factor of 304 px the view slides from its place to 304 px
            // above it.
            yTo = -factor;
        }
        else {
            lView.setTag(0);
            bView.startAnimation(animRotate180);
            visibility = View.VISIBLE;

            yFrom = -factor;
            yTo = 0;
        }

        TranslateAnimation anim = new TranslateAnimation(0,0,yFrom,yTo);
        anim.setDuration(800);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                // The menu is made visible at the start in both directions so it can be seen while
                // sliding.
                lMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // No fill-after is set, so the view returns to its layout position when the slide
                // ends; switching the menu to GONE here is what keeps a closed panel hidden.
                lMenu.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        lView.startAnimation(anim);

    }

    /** ON CLICK LISTENER */

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!animating) {
                // The offset is read at click time, so a change in menu height is picked up on the
                // next toggle.
                closeOpenMenu(lLayout, (lMenu.getHeight()+ Utils.convertDPtoPX(getResources(),2)), v);
            }
        }
    };

}
