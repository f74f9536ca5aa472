/*
 * Same two-per-row toggle grid of film categories as the other category fragment, but each button
 * is a narrow 35 dp button whose background is chosen from its category name, with the text at the
 * bottom. Clicks add or remove the label in one shared selection list and pass that list to the
 * listener. fillCategories needs onViewCreated to have run first, since it adds rows to the table
 * found there.
 */
package com.dratefen.ticabusstreaming.film;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.util.ArrayList;

public class Film_Category_Fragmentcopy extends Fragment {

    private Film_Category_Fragment_Listener mListener;

    private TableLayout lCategories;
    /**
     * Selected labels in tap order; the same list object goes to the listener on every click.
     */
    private ArrayList<String> mCategoriesSelected = new ArrayList<>();

    public Film_Category_Fragment_Listener getListener() {
        return mListener;
    }

    public void setListener(Film_Category_Fragment_Listener mListener) {
        this.mListener = mListener;
    }

    public interface Film_Category_Fragment_Listener {
        void onCategorySelected(ArrayList<String> mCategoriesSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.film_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lCategories = (TableLayout) view.findViewById(R.id.lCategories);
    }

    public void fillCategories(ArrayList<String> categories) {
        int padding = Utils.convertDPtoPX(getResources(), 10);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.setMargins(0, 0, padding, padding);

        TableRow tr = null;
        for (int i = 0; i < categories.size(); i++) {
            // An even index opens a row and an odd one attaches it; three categories make rows
            // 3000 and 3002, the second holding one button and added after the loop.
            int mod = i % 2;
            if (mod == 0) {
                tr = new TableRow(getActivity());
                tr.setId(3000 + i);
            }

            // Creating the ToggleButton
            ToggleButton Tog = new ToggleButton(getActivity());
            Tog.setWidth(Utils.convertDPtoPX(getResources(), 35));
            Tog.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            Tog.setTextColor(getResources().getColorStateList(R.drawable.touggle_button_color));
            Tog.setLayoutParams(layoutParams);
            Tog.setText(categories.get(i));
            // The background is picked per label, so buttons in one row can look different.
            Tog.setBackgroundDrawable(getCategoryDraw(categories.get(i)));
            // Equal on and off texts keep the label fixed, and onClick reads it back as the
            // category name.
            Tog.setTextOn(categories.get(i));
            Tog.setTextOff(categories.get(i));

            Tog.setOnClickListener(mOnClickListenerCategory);

            if (tr != null) {
                tr.addView(Tog);        // two buttons per row
            }

            if (mod != 0) {
                lCategories.addView(tr);
            }
        }
        // a trailing row holding a single button
        if (categories.size() % 2 != 0 && tr != null) {
            lCategories.addView(tr);
        }
    }

    private View.OnClickListener mOnClickListenerCategory = new View.OnClickListener() {
        @Override
        public void onClick(View vButton) {
            ToggleButton thisbtn = (ToggleButton) vButton;
            String sCategory = thisbtn.getText().toString();
            if (thisbtn.isChecked()) {
                mCategoriesSelected.add(sCategory);
            } else {
                // Removes only the first equal entry.
                mCategoriesSelected.remove(sCategory);
            }
            if (mListener != null) {
                mListener.onCategorySelected(mCategoriesSelected);
            }
        }
    };

    /**
     * Checks substrings in a fixed order and returns on the first match, so "Series Drama" gets
     * the series image; a label matching none of the five words gets the musical drawable.
     */
    private Drawable getCategoryDraw(String categoria) {
        if (categoria.contains("Series")) {
            return getResources().getDrawable(R.drawable.series);
        }
        if (categoria.contains("Infantil")) {
            return getResources().getDrawable(R.drawable.infantil);
        }
        if (categoria.contains("Acción")) {
            return getResources().getDrawable(R.drawable.accion);
        }
        if (categoria.contains("Comedia")) {
            return getResources().getDrawable(R.drawable.comedia);
        }
        if (categoria.contains("Drama")) {
            return getResources().getDrawable(R.drawable.drama);
        }
        return getResources().getDrawable(R.drawable.musical);
    }
}
