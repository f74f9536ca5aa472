/*
 * Shows the film list. When the view is created with no films held, a loader is started. Its
 * result is copied into fFilms, shown through a Film_Adapter and reduced to distinct genres for
 * the listener. refreshList rebuilds the adapter's rows from fFilms, keeping the films whose genre
 * contains any chosen category. Tapping a row opens Film_Detail_Activity with that Film.
 * refreshList needs a finished load, since it reads fFilms and the list's adapter.
 */
package com.dratefen.ticabusstreaming.film;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.FilmDownLoader;

import java.util.ArrayList;

public class Film_Fragment extends Fragment 
{
	private static final int FILM_LOADER = 2001;
	
	/**
	 * Optional. When it is null, categories are still computed but not delivered.
	 */
	private Film_Fragment_Listener mListener = null;
	
	private ArrayList<Film> fFilms;
	private Film_Adapter aAdapter;
	
	private ListView lstFilm = null;

	public interface Film_Fragment_Listener 
	{
		public void onCategorySet(ArrayList<String> cCategories);
	}
	
	public Film_Fragment_Listener getListener() 
	{
		return mListener;
	}
	
	public void setListener(Film_Fragment_Listener mListener) 
	{
		this.mListener = mListener;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.film_listview, container, false);
    }
    
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	lstFilm = (ListView) view.findViewById(R.id.lstFilm);
    	lstFilm.setOnItemClickListener(mOnListItemClickListener);

    	// Loads only when no films are held yet. initLoader reuses an existing loader with this ID
    	// and its delivered result.
    	if(fFilms == null)
    	{
            Utils.showProgressBar(getActivity(), true);
			getLoaderManager().initLoader(FILM_LOADER, null, mLoaderCallbacks);
    	}
    }
    
    private LoaderManager.LoaderCallbacks<ArrayList<Film>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Film>>() 
    {
		@Override
		public Loader<ArrayList<Film>> onCreateLoader(int id, Bundle args) 
		{
			Loader<ArrayList<Film>> cLoader = null;

			switch(id) 
	        {
	            case FILM_LOADER:    
	            	cLoader = new FilmDownLoader(getActivity());
	            break;
			}

	        return cLoader;
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<Film>> loader, ArrayList<Film> data) 
		{
			switch(loader.getId()) 
	        {
	            case FILM_LOADER:    
	            	// A null result changes nothing.
	            	if (data != null) 
	            	{
	            		// A separate copy, so refreshList can still read every film after clearing
	            		// the adapter's rows.
	            		fFilms = new ArrayList<Film>(data);
	            		
	            		aAdapter = new Film_Adapter(getActivity(), data);
	            		aAdapter.setActivity(getActivity());
	            		
	            		if(aAdapter != null)
	            		{
	            			lstFilm.setAdapter(aAdapter);
	            		}
	            		
	            		setCategories(data);
	            		
	            		Utils.showProgressBar(getActivity(), false);
	            	}
	            break;
			}
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<Film>> loader) 
		{
		}
	};
    
    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) 
		{
	        // retrieve selected item
	        Film f = (Film)a.getAdapter().getItem(position);

			Utils.log("Film_Fragment", "row at index " + position + " clicked (" + f.getName() + ")");
			
			Intent i = new Intent(getActivity(), Film_Detail_Activity.class);
			// Film_Detail_Activity reads the Film back under the same key. Putting it as an extra
			// requires it to be Serializable or Parcelable.
			i.putExtra(Film_Detail_Activity.EXTRA_PARAM_KEY, f);
			
			startActivity(i);
		}
	};
	
	/**
	 * Splits each non-empty genre on commas and dots, trims the parts and keeps only the first
	 * occurrence of each. For example, "Drama, Comedy" and "Comedy.Action" give [Drama, Comedy,
	 * Action]. Every film's genre must be non-null.
	 */
	private void setCategories(ArrayList<Film> sFilms)
	{
		ArrayList<String> aCategories  = new ArrayList<String>();
		for(int i=0; i<sFilms.size(); i++)
		{
			String aCategory = sFilms.get(i).getGenre();
			
			if(!aCategory.equals(""))
			{
				String[] aCategoryByFilm = aCategory.split("[,\\.]");

				for(int j=0;j<aCategoryByFilm.length;j++)
				{
					if (!aCategories.contains(aCategoryByFilm[j].trim()))
					{
						aCategories.add(aCategoryByFilm[j].trim());
					}
				}
			}
		}
		
		if(mListener != null)
		{
			mListener.onCategorySet(aCategories);
		}
	}
	
	/**
	 * An empty category list restores every film. Otherwise a film is added once if its genre
	 * contains any category as a case-sensitive substring, with aSectionFilm holding the IDs
	 * already added. section counts the rows added. For example, genres "Drama, Comedy" and
	 * "Action" with categories [Comedy, Drama] give one row, at section 0.
	 */
	public void refreshList(ArrayList<String> aCategories)
	{
		aAdapter = (Film_Adapter) lstFilm.getAdapter();

		ArrayList<Object> aSectionFilm = new ArrayList<Object>();
		Integer section = 0;

		aAdapter.clearData();
		
		for(int i=0; i<fFilms.size(); i++)
		{
			if (aCategories.size()>0)
			{
				for(int j=0; j<aCategories.size(); j++)
				{
					if (fFilms.get(i).getGenre().contains(aCategories.get(j)) && !aSectionFilm.contains(fFilms.get(i).getId()))
					{
						aSectionFilm.add(fFilms.get(i).getId());
						aAdapter.addData(fFilms.get(i), section);
						section ++;
					}
				}
			}
			else
			{
				aAdapter.addData(fFilms.get(i), section);
				section ++;
			}
		}

		// The adapter's rows were changed directly, so the list must be told to redraw.
		aAdapter.notifyDataSetChanged();
	}
}
