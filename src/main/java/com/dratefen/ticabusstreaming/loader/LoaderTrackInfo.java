/*
 * Reads the album, artist, year and title tags of one audio track from its URL with
 * MediaMetadataRetriever and returns them in a new Track. The constructor percent-encodes the last
 * path segment when the URL looks unencoded. verifyLoad rejects an empty URL.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.dratefen.ticabusstreaming.music.Track;

import java.io.IOException;
import java.util.HashMap;

public class LoaderTrackInfo extends GenericLoader<Track>{

	private String mTrackUrl;
	
	public LoaderTrackInfo(Context context, String trackUrl)
	{
		super(context);
		mTrackUrl = trackUrl;
		if(!mTrackUrl.contains("%") && mTrackUrl.indexOf("://") > 0){
			int i = mTrackUrl.lastIndexOf("/") + 1;
			String m = mTrackUrl.substring(i);
			mTrackUrl = mTrackUrl.substring(0, i) + Uri.encode(m);
		}
	}
	
	@Override
	protected boolean verifyLoad() {
		return !TextUtils.isEmpty(mTrackUrl);
	}

	@Override
	public Track loadInBackground() {
		
		Track m = new Track();
		
	    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	    try {
		    // Unlike the download loaders, this has no catch, so a failure to open the source
		    // propagates out of loadInBackground.
		    mmr.setDataSource(mTrackUrl, new HashMap<String, String>());

		    // Each tag is set only when it is present and non-empty, so missing tags keep the
		    // Track's defaults.
		    String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		    if(!TextUtils.isEmpty(s))
	        	m.setAlbum(s);
	    
		    s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		    if(!TextUtils.isEmpty(s))
	        	m.setAuthor(s);
	    
		    s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		    if(!TextUtils.isEmpty(s))
	        	m.setYear(s);
	    
		    s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		    if(!TextUtils.isEmpty(s))
	        	m.setTitle(s);
	    } finally {
	    	// The finally block runs release even when reading fails, which frees the retriever
	    	// after every attempt.
	    	try {
	    		mmr.release();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
		return m;
	}
	
}
