/*
 * Shows a list of films fetched by a background loader and opens a detail screen for the film the
 * user taps. On the first view creation it shows a progress bar and starts the loader. The loader
 * callback keeps a copy of the result in fFilms, binds a Film_Adapter to the list, and sends the
 * distinct genre names to the listener. It then hides the progress bar. refreshList later rebuilds
 * the adapter's contents from fFilms through a genre filter, so it needs a finished load first.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.FilmDownLoader;

import java.util.ArrayList;

public class Film_Fragmentbackup extends Fragment {

    public interface Film_Fragment_Listener {
        void onCategorySet(ArrayList<String> categories);
    }

    /**
     * Loader id. onCreateLoader builds a loader only for this id and returns null for any other.
     * onLoadFinished ignores results from loaders with other ids.
     */
    private static final int FILM_LOADER = 2001;

    /**
     * Receives the genre list after each load that returns data. It may be null, in which case the
     * categories are built and then dropped.
     */
    private Film_Fragment_Listener mListener;

    public Film_Fragment_Listener getListener() {
        return mListener;
    }

    public void setListener(Film_Fragment_Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * The unfiltered films from the last load. refreshList filters from this list, and
     * onViewCreated uses a null value to mean nothing has been loaded yet.
     */
    private ArrayList<Film> fFilms;
    private ListView lstFilm;

    private LoaderManager.LoaderCallbacks<ArrayList<Film>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Film>>() {

        @Override
        public Loader<ArrayList<Film>> onCreateLoader(int id, Bundle args) {
            switch(id) {
                case FILM_LOADER: {
                    return new FilmDownLoader(getActivity());
                }
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<Film>> loader, ArrayList<Film> data) {
            switch(loader.getId()) {
                case FILM_LOADER: {
                    if (data != null) {
                        // A separate copy, so refreshList keeps the full result to filter from,
                        // whatever later happens to the adapter's contents.
                        fFilms = new ArrayList<>(data);
                        Film_Adapter adapter = new Film_Adapter(getActivity(), data);
                        adapter.setActivity(getActivity());
                        if (adapter != null) {
                            lstFilm.setAdapter(adapter);
                        }
                        setCategories(data);
                        // The progress bar is hidden only inside the non-null branch. A null
                        // result leaves it as it was.
                        Utils.showProgressBar(getActivity(), false);
                    }
                    break;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<Film>> loader) {
        }
    };

    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            // The item is read from the list's current adapter, so after refreshList the position
            // refers to the filtered list, not to fFilms.
            Film fItem = (Film) adapter.getAdapter().getItem(position);
            Utils.log("Film_Fragment", "row at index "+position+" clicked ("+fItem.getName()+")");

            Intent intent = new Intent(getActivity(), Film_Detail_Activity.class);
            // The whole Film object goes into the extra, which putExtra accepts only if Film is
            // Serializable or Parcelable.
            intent.putExtra(Film_Detail_Activity.EXTRA_PARAM_KEY, fItem);
            startActivity(intent);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.film_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lstFilm = (ListView)view.findViewById(R.id.lstFilm);
        lstFilm.setOnItemClickListener(mOnListItemClickListener);
        // The loader starts only while fFilms is null. initLoader reuses an existing loader with
        // the same id rather than building a new one.
        if (fFilms == null) {
            Utils.showProgressBar(getActivity(), true);
            getLoaderManager().initLoader(FILM_LOADER, null, mLoaderCallbacks);
        }
    }

    /**
     * Splits each non-empty genre string on commas and periods, trims each piece, and keeps only
     * the first occurrence of each piece, in first-seen order. For example, "Drama, Comedy.Action"
     * followed by "Comedy" gives [Drama, Comedy, Action].
     */
    private void setCategories(ArrayList<Film> pFilms)
    {
        String[] sub;
        String genre;
        ArrayList<String> categories = new ArrayList<>();

        for(int i=0; i<pFilms.size(); i++)
        {
            genre = pFilms.get(i).getGenre();
            if(!genre.equals(""))
            {
                sub = genre.split("[,\\.]");
                for(int j=0; j<sub.length; j++)
                {
                    if(!categories.contains(sub[j].trim()))
                        categories.add(sub[j].trim());
                }
            }
        }
        if (mListener != null) {
            mListener.onCategorySet(categories);
        }
    }

    /**
     * Rebuilds the list from fFilms. An empty filter shows every film. Otherwise a film is shown
     * if its genre string contains any filter entry as a case-sensitive substring. dest always
     * inserts at the end, so the order follows fFilms. Needs a finished load, since it uses both
     * the adapter and fFilms.
     */
    public void refreshList(ArrayList<String> pFilter){
        int dest = 0;
        ArrayAdapter<Film> adapter = (ArrayAdapter<Film>) lstFilm.getAdapter();
        ArrayList<Integer> added = new ArrayList<>();
        adapter.clear();
            for(int i = 0; i < fFilms.size(); i++)
            {
                if(pFilter.size()>0)
                {
                    for(int j = 0; j < pFilter.size(); j++)
                    {
                        if(fFilms.get(i).getGenre().contains(pFilter.get(j)))
                        {
                            // A film matching several filter entries, such as genre "Action,
                            // Drama" with filter [Drama, Action], is inserted only once, because
                            // its id is recorded on the first match.
                            if(!added.contains(fFilms.get(i).getId()))
                            {
                                added.add(fFilms.get(i).getId());
                                adapter.insert(fFilms.get(i), dest++);
                            }
                        }
                    }
                }
                else
                {
                    adapter.insert(fFilms.get(i), dest++);
                }
            }
            adapter.notifyDataSetChanged();
        }

}
