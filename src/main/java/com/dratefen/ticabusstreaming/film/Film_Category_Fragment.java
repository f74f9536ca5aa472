/*
 * Shows film categories as toggle buttons laid two per row in a table, and reports the current
 * selection to a listener on each tap. fillCategories must run after onViewCreated has found the
 * table. Every button shares one click listener that adds or removes its label in a single
 * selection list and passes that same list to the listener.
 */
package com.dratefen.ticabusstreaming.film;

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

public class Film_Category_Fragment extends Fragment {

    private Film_Category_Fragment_Listener mListener;

    private TableLayout lCategories;
    /**
     * Lives as long as the fragment and is passed live to the listener, so a listener that keeps
     * the reference sees later changes.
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
        // One params object, with 10 dp right and bottom margins, is shared by every button.
        int padding = Utils.convertDPtoPX(getResources(), 10);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.setMargins(0, 0, padding, padding);

        TableRow tr = null;
        for (int i = 0; i < categories.size(); i++) {
            // Even indexes start a new row and odd ones attach it; five categories give rows with
            // ids 3000, 3002 and 3004, the last holding one button.
            int mod = i % 2;
            if (mod == 0) {
                tr = new TableRow(getActivity());
                tr.setId(3000 + i);
            }

            // Creating the ToggleButton
            ToggleButton Tog = new ToggleButton(getActivity());
            Tog.setWidth(Utils.convertDPtoPX(getResources(), 125));
            Tog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            Tog.setTextColor(getResources().getColorStateList(R.drawable.touggle_button_color));
            Tog.setBackgroundDrawable(getResources().getDrawable(R.drawable.touggle_button_bg));
            Tog.setLayoutParams(layoutParams);
            Tog.setText(categories.get(i));
            // On and off texts equal the label, so the text stays the category name in either
            // state, which the click listener relies on.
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
                // Removes one matching entry; a label not in the list leaves it unchanged.
                mCategoriesSelected.remove(sCategory);
            }
            if (mListener != null) {
                mListener.onCategorySelected(mCategoriesSelected);
            }
        }
    };
}
