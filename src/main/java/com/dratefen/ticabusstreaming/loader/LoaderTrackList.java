/*
 * Parses an M3U-style playlist into Tracks. It fetches the playlist as text and splits it on
 * "#EXTINF:". Each piece that contains a URL becomes a Track with a duration, a title, an optional
 * author, the default image and a URL passed through Utils.AuthInUrl. Entries that fail to parse
 * are printed and skipped, and a failed fetch returns an empty list rather than null.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;
import android.text.TextUtils;

import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.Track;
import com.dratefen.ticabusstreaming.music.TrackArrayList;

import java.io.IOException;

public class LoaderTrackList extends GenericLoader<TrackArrayList>{

	private String mPlayListUrl;
	private String mDefaultImageUrl;
	private Context mContext;
	
	public LoaderTrackList(Context context, String playListUrl, String defaultImageUrl)
	{
		super(context);
		mContext = context;
		mPlayListUrl = playListUrl;
		mDefaultImageUrl = defaultImageUrl;
	}
	
	@Override
	protected boolean verifyLoad() {
		return !TextUtils.isEmpty(mPlayListUrl);
	}

	@Override
	public TrackArrayList loadInBackground() {
		
		String separator = "#EXTINF:";
		TrackArrayList m3uList = new TrackArrayList();
		
		try {
			
			String entries[] = Utils.fetchUrlAsString(mPlayListUrl).split(separator); // the first one is ignorable 
			
			for (String s : entries) {
				
				String lowerEntry = s.toLowerCase();
				// The match is case-insensitive: lowerEntry is used for searching and s for the
				// text that is kept. A piece with no "http", such as the header, is skipped.
				if (lowerEntry.contains("http")) { 
					Track m = new Track();
					try {	
						
						// If an entry contains "http" but neither scheme prefix, start is -1.
						// substring then throws, and the entry is skipped.
						int start = lowerEntry.indexOf("http://");
						if (start < 0)
							start = lowerEntry.indexOf("https://");
						
						String url = s.substring(start).trim();
						m.setTrackUrl(Utils.AuthInUrl(url, mContext));
						
						String data[] = s.substring(0, start).split(",");
						m.setDuration(data[0].trim());
						m.setDefaultImageUrl(mDefaultImageUrl);
						data[1] = data[1].trim();
						if(data[1].contains("---"))
						{
							String a[] = data[1].split("---");
							m.setAuthor(a[0]);
							m.setTitle(a[1]);
						}
						else
						{
							m.setTitle(data[1]);
						}
						// Added only when the entry parsed: one with no comma before its title
						// is skipped too.
						m3uList.add(m);
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				
				}
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return m3uList;
	}
	
}
