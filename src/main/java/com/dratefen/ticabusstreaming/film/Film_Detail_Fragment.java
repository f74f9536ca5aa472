/*
 * Shows one film's full details. setData joins the server address to the Film's detail path and
 * restarts a loader that downloads a Film_Detail. onLoadFinished passes the result to fillData,
 * which fills the views, reveals the detail panel and may hide the watch button. The loaded record
 * is kept in fFilmDetail and read by the click listeners. These open the poster full size or start
 * the video player for the movie or the trailer. When the player returns RESULT_OK, the host
 * activity is finished. Views are looked up in onViewCreated, so fillData needs that to have run.
 */
package com.dratefen.ticabusstreaming.film;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.loader.FilmDetailDownLoader;
import com.intertrust.wasabi.Runtime;

public class Film_Detail_Fragment extends Fragment
{
    /**
     * Matched in onActivityResult to recognise the player's return.
     */
    static final int ACTIVITY_REQUEST_CODE = 241;
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    public static final String PROVIDER_EXTRA = "provider";
    
	/**
	 * Passed to restartLoader by setData and checked in both loader callbacks.
	 */
	private static final int FILM_DETAIL_LOADER = 2002;
	
	/**
	 * Null until a load finishes. Both click listeners dereference it, so they depend on fillData
	 * having stored a non-null record.
	 */
	private Film_Detail fFilmDetail;
	private ImageView iFilm = null;
	private ImageView iTrailer = null;
	private View bWatchMovie;
	private TextView sFilmTitle = null;
	private TextView sRated = null;
	private RatingBar rbScore = null;
	private TextView sScore = null;
	private TextView sYear = null;
	private TextView sDuration = null;
	private TextView sCountry = null;
	private TextView sDirector = null;
	private TextView sScript = null;
	private TextView sMusic = null;
	private TextView sCast = null;
	private TextView sGenre = null;
	private TextView sRate = null;
	private TextView sSynopsis = null;
	private TextView sTInfo = null;
	private LinearLayout lFilmDetail = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		return inflater.inflate(R.layout.film_detail_item, container, false);
    }
    
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	lFilmDetail = (LinearLayout) view.findViewById(R.id.lFilmDetail);
    	sFilmTitle = (TextView) view.findViewById(R.id.sFilmTitle);
    	sRated = (TextView) view.findViewById(R.id.sRated);
    	iFilm = (ImageView) view.findViewById(R.id.iFilm);
    	iTrailer = (ImageView) view.findViewById(R.id.iTrailer);
    	rbScore = (RatingBar) view.findViewById(R.id.ratingBar);
    	sScore = (TextView) view.findViewById(R.id.sScore);
    	sYear = (TextView) view.findViewById(R.id.sYear);
    	sDuration = (TextView) view.findViewById(R.id.sDuration);
    	sCountry = (TextView) view.findViewById(R.id.sCountry);
    	sDirector = (TextView) view.findViewById(R.id.sDirector);
    	sScript = (TextView) view.findViewById(R.id.sScript);
    	sMusic = (TextView) view.findViewById(R.id.sMusic);
    	sCast = (TextView) view.findViewById(R.id.sCast);
    	sGenre = (TextView) view.findViewById(R.id.sGenre);
    	sRate = (TextView) view.findViewById(R.id.sRate);
    	sSynopsis = (TextView) view.findViewById(R.id.sSynopsis);
    	sTInfo = (TextView) view.findViewById(R.id.sTInfo);
    	TextView sWatchTrailer = (TextView) view.findViewById(R.id.sWatchTrailer);
    	bWatchMovie = view.findViewById(R.id.bWatchMovie);
    	
    	iFilm.setOnClickListener(mOnClickListenerI);
    	iTrailer.setOnClickListener(mOnClickListenerV);
    	sWatchTrailer.setOnClickListener(mOnClickListenerV);
    	bWatchMovie.setOnClickListener(mOnClickListenerV);
    	
    	// Stays hidden until fillData has a record to show.
    	lFilmDetail.setVisibility(View.GONE);

    	// The poster takes a quarter of the screen width with height 1.4 times its width. The
    	// trailer image takes the remaining width at the same height. For example, a width of 1080
    	// gives a 270 x 378 poster and an 810 x 378 trailer image.
    	int Width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams ilParams = iFilm.getLayoutParams();
		ilParams.width = Width / 4;
		ilParams.height = (int) (ilParams.width * 1.4f);
		iFilm.setLayoutParams(ilParams);

		ViewGroup.LayoutParams itParams = iTrailer.getLayoutParams();
		itParams.width = Width - ilParams.width;
		itParams.height = ilParams.height;
		iTrailer.setLayoutParams(itParams);
    }

    public void setData(Film f)
    {
    	Utils.log("Film_Detail_Fragment", "Film data received " + f.getName());

		Bundle b = new Bundle();
		
		// The address comes from Utils.getServer with the server-address preference key, followed
		// by the Film's detail path. It is passed to the loader through the Bundle.
		b.putString("URL_DETAIL", Utils.getServer(Constant.PREFS_SERVER_ADDRESS,getActivity().getApplicationContext()) + f.getDetail());

        Utils.showProgressBar(getActivity(), true);
		// restartLoader, unlike initLoader, drops any earlier load under this ID and its result,
		// so each call fetches afresh.
		getLoaderManager().restartLoader(FILM_DETAIL_LOADER, b, mLoaderCallbacks);
    }
    
    private LoaderManager.LoaderCallbacks<Film_Detail> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Film_Detail>() 
    {
		@Override
		public Loader<Film_Detail> onCreateLoader(int id, Bundle args) 
		{
			Loader<Film_Detail> cLoader = null;

			switch(id) 
	        {
	            case FILM_DETAIL_LOADER:    
	            	// Any other ID leaves cLoader null.
	            	cLoader = new FilmDetailDownLoader(getActivity(), args.getString("URL_DETAIL"));
	            break;
			}

	        return cLoader;
		}

		@Override
		public void onLoadFinished(Loader<Film_Detail> loader, Film_Detail data) 
		{
			switch(loader.getId()) 
	        {
	            case FILM_DETAIL_LOADER:    
	            	// The progress bar is hidden only after fillData returns.
	            	fillData(data);
	            	
            		Utils.showProgressBar(getActivity(), false);
	            break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Film_Detail> loader) 
		{
		}
	};
    
	public void fillData(Film_Detail fd)
	{
		fFilmDetail = fd;

		// A null record finishes the activity, since there is nothing to show.
		if(fFilmDetail != null)
		{
			sFilmTitle.setText(fFilmDetail.getName());
			sRated.setText(fFilmDetail.getRate());
			Utils.getPicasso(getActivity()).load(Utils.getServer(Constant.PREFS_SERVER_ADDRESS,getActivity().getApplicationContext()) + fFilmDetail.getImage()).into(iFilm);
			Utils.getPicasso(getActivity()).load(Utils.getServer(Constant.PREFS_SERVER_ADDRESS,getActivity().getApplicationContext()) + fFilmDetail.getImage_Trailer()).into(iTrailer);
			// The score is parsed twice, so it must be numeric. The raw value sets the rating bar,
			// and ten times it, rounded, gives the percentage text. For example, "7.5" sets a
			// rating of 7.5 and appends "75/100".
			rbScore.setRating(Float.valueOf(fFilmDetail.getScore()));
			// Each text view keeps its current text from the layout as a label, and the value is
			// appended after a space.
			sScore.setText(sScore.getText() + " " + String.valueOf(Math.round(Float.valueOf(fFilmDetail.getScore()) * 10)) + "/100");
			sYear.setText(sYear.getText() + " " + fFilmDetail.getYear());
			sDuration.setText(sDuration.getText() + " " + fFilmDetail.getDuration() + " " + getResources().getString(R.string.minutes));
			sCountry.setText(sCountry.getText() + " " + fFilmDetail.getCountry());
			sDirector.setText(sDirector.getText() + " " + fFilmDetail.getDirector());
			sScript.setText(sScript.getText() + " " + fFilmDetail.getScript());
			sMusic.setText(sMusic.getText() + " " + fFilmDetail.getMusic());
			sCast.setText(sCast.getText() + " " + fFilmDetail.getCast());
			sGenre.setText(sGenre.getText() + " " + fFilmDetail.getGenre());
			sRate.setText(sRate.getText() + " " + getResources().getString(R.string.over) + ": " + fFilmDetail.getRate() + ".");
			sSynopsis.setText(fFilmDetail.getSynopsis());
	    	lFilmDetail.setVisibility(View.VISIBLE);
	    	
	    	String source = fFilmDetail.getSource();
	    	
	    	Log.i("Film_Detail_Fragment", "fillData -> ¿Runtime.isPersonalized?");
	    	// Source must not be null here. A source containing .mpd needs
	    	// Runtime.isPersonalized() to be true. Otherwise the watch button is hidden and a
	    	// notice is appended to sTInfo.
	    	if (source.contains(".mpd") && !Runtime.isPersonalized()) {
	    		Log.i("Film_Detail_Fragment", "fillData -> Runtime is not personalized");
	    		bWatchMovie.setVisibility(View.GONE);
	    		sTInfo.setText(sTInfo.getText() + " " + getString(R.string.expressplay_authentication_required));
	    		sTInfo.setBackgroundColor(Color.parseColor("#ae3a4b"));
	    	}
		}
		else
			getActivity().finish();
	}
	
    /**
     * Opens the poster full size, passing the server address plus the image path as the URL extra.
     */
    private View.OnClickListener mOnClickListenerI = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent ii = new Intent(getActivity(), Film_ImageFull_Activity.class);

			ii.putExtra("URL", Utils.getServer(Constant.PREFS_SERVER_ADDRESS,getActivity().getApplicationContext()) + fFilmDetail.getImage());
    		startActivity(ii);
		}
	};

    /**
     * Shared by the trailer image, the trailer text and the watch button. The clicked view's ID
     * decides between the film source and the trailer.
     */
    private View.OnClickListener mOnClickListenerV = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent iv;
			iv = new Intent(getActivity(), Film_Native_VideoView_Activity.class);
			
	    	if(v.getId() == bWatchMovie.getId())
    		{
		    		// An .mpd source is passed unchanged, with an empty license URL and content
		    		// type 2. Any other source gets the server address prefixed and content type
		    		// 3. In both branches the Intent data is the unprefixed source.
		    		if (fFilmDetail.getSource().contains(".mpd")) {
			    		iv.putExtra(Film_Native_VideoView_Activity.EXTRA_PARAM_KEY, fFilmDetail.getSource());
			    		iv.putExtra("drm_license_url", "");
			    		Uri uriVideo = Uri.parse(fFilmDetail.getSource());
			    		
			    		iv.setData(uriVideo);
						iv.putExtra(CONTENT_ID_EXTRA, "");
						iv.putExtra(CONTENT_TYPE_EXTRA, 2);
						iv.putExtra(PROVIDER_EXTRA, "intertrust");
		    		} else {
			    		iv.putExtra(Film_Native_VideoView_Activity.EXTRA_PARAM_KEY, Utils.getServer(Constant.PREFS_SERVER_ADDRESS,getActivity().getApplicationContext()) + fFilmDetail.getSource());
			    		Uri uriVideo = Uri.parse(fFilmDetail.getSource());
			    		
			    		iv.setData(uriVideo);
						iv.putExtra(CONTENT_ID_EXTRA, "");
						iv.putExtra(CONTENT_TYPE_EXTRA, 3);
						iv.putExtra(PROVIDER_EXTRA, "intertrust");
		    		}
	    		
    		}
    		else
    		{
				// Any view other than the watch button plays the trailer from the server address,
				// with the ad extra set to "1".
				iv.putExtra(Film_Native_VideoView_Activity.EXTRA_PARAM_KEY, Utils.getServer(Constant.PREFS_SERVER_ADDRESS,getActivity().getApplicationContext()) + fFilmDetail.getTrailer());
	    		iv.putExtra(Film_Native_VideoView_Activity.EXTRA_PARAM_SHOW_AD, "1");
	    		Uri uriVideo = Uri.parse(fFilmDetail.getTrailer());
	    		
	    		iv.setData(uriVideo);
	    		iv.putExtra(CONTENT_ID_EXTRA, "");
	    		iv.putExtra(CONTENT_TYPE_EXTRA, 3);
	    		iv.putExtra(PROVIDER_EXTRA, "intertrust");
    		}
	    	
	    	iv.putExtra(Film_Native_VideoView_Activity.EXTRA_PARAM_FILENAME,fFilmDetail.getName());
	    	// Started for a result so that onActivityResult can react to the player's RESULT_OK.
	    	startActivityForResult(iv, ACTIVITY_REQUEST_CODE);
		}
	};

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
	    // Check which request 
	    switch (requestCode)
	    {
		    // Other request codes are ignored.
		    case (ACTIVITY_REQUEST_CODE) :
		    {
		        if (resultCode == getActivity().RESULT_OK)
		        {
		        	//Cerrar el detalle al volver del reproductor con RESULT_OK
		        	getActivity().finish();
		        }  
		    }   
		    default:
		            break;
	    }
    }
	
}
