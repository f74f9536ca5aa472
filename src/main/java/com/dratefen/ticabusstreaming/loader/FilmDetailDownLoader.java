/*
 * Loads one film's details in the background. It opens sUrl with Utils.openConnection, reads the
 * whole response into a string and parses it with Film_Detail_Json. Any exception is printed and
 * leaves the result null, so callers must handle null. The connection is disconnected in the
 * finally block whenever one was opened.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;

import com.dratefen.ticabusstreaming.film.Film_Detail;
import com.dratefen.ticabusstreaming.film.Film_Detail_Json;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FilmDetailDownLoader extends GenericLoader<Film_Detail> {

	private String sUrl;
	private Context mContext;

	public FilmDetailDownLoader(Context context, String url) {
		super(context);
		sUrl = url;
		mContext = context;
	}

	@Override
	public Film_Detail loadInBackground() {

		HttpURLConnection urlConnection = null;
		InputStream in;
		Film_Detail result = null;

		try {
			urlConnection = Utils.openConnection(sUrl, mContext);
			in = new BufferedInputStream(urlConnection.getInputStream());
			String respJson = Utils.convertStreamToString(in);
			result = (new Film_Detail_Json(respJson)).Parse();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return result;
	}

	/**
	 * Returns true unconditionally: unlike the track loaders, it makes no check on sUrl.
	 */
	@Override
	protected boolean verifyLoad() {
		return true;
	}

}
