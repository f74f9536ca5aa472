/*
 * Hosts the film detail screen. It keeps the screen on and inflates the layout that holds
 * Film_Detail_Fragment. It then hands that fragment the Film passed in the starting Intent, which
 * starts the detail download. The action bar's home button acts as Back.
 */
package com.dratefen.ticabusstreaming.film;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.dratefen.ticabusstreaming.R;

public class Film_Detail_Activity extends FragmentActivity
{
	public static final String EXTRA_PARAM_KEY = "FILM";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.film_detail);

		try
		{
			if(getActionBar() != null)
			{
				this.getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Requires the starting Intent to carry a Film under EXTRA_PARAM_KEY, as Film_Fragment's
		// row click supplies. The fragment can only be found after setContentView has inflated it.
		Film f = (Film)getIntent().getExtras().get(EXTRA_PARAM_KEY);

		Film_Detail_Fragment frgFilmDetail = (Film_Detail_Fragment)getSupportFragmentManager().findFragmentById(R.id.frgFilmDetail);
		frgFilmDetail.setData(f);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {

        switch (item.getItemId()) 
        {
            case android.R.id.home:
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
