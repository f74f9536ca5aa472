package com.dratefen.ticabusstreaming.film;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.dratefen.ticabusstreaming.R;

import java.util.ArrayList;

/**
 * The film catalogue: the film list and the category buttons. The list's genres fill the buttons,
 * and a button click narrows the list.
 */
public class Film_Activity extends FragmentActivity implements Film_Fragment.Film_Fragment_Listener,
		Film_Category_Fragment.Film_Category_Fragment_Listener
{
	private Film_Fragment frgFilm;
	private Film_Category_Fragment frgCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Film_Fragment shows a progress bar while the list loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.film);

		frgFilm = (Film_Fragment) getSupportFragmentManager().findFragmentById(R.id.frgFilm);
		frgCategory = (Film_Category_Fragment) getSupportFragmentManager().findFragmentById(R.id.frgCategory);
		frgFilm.setListener(this);
		frgCategory.setListener(this);
	}

	@Override
	public void onCategorySet(ArrayList<String> cCategories)
	{
		frgCategory.fillCategories(cCategories);
	}

	@Override
	public void onCategorySelected(ArrayList<String> mCategoriesSelected)
	{
		frgFilm.refreshList(mCategoriesSelected);
	}
}
