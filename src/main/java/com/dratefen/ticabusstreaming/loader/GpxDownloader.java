/*
 * Fetches a GPX file from sUrl and turns it into track points with GpxFileDataAccess.getPoints. It
 * reads straight from the buffered response stream instead of going through a string. Errors are
 * printed and give a null list, and the connection is closed in finally.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;

import com.dratefen.ticabusstreaming.helpers.Utils;
import com.fmt.gps.data.GpxFileDataAccess;
import com.fmt.gps.track.TrackPoint;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class GpxDownloader extends GenericLoader<List<TrackPoint>> {

	private String sUrl;

	public GpxDownloader(Context context, String url) {
		super(context);
		sUrl = url;
	}

	@Override
	public List<TrackPoint> loadInBackground() {

		HttpURLConnection urlConnection = null;
		InputStream in;
		List<TrackPoint> list = null;

		try {
			// mContext is the inherited field, because this class stores no context of its own.
			urlConnection = Utils.openConnection(sUrl, mContext);
			in = new BufferedInputStream(urlConnection.getInputStream());
			list = GpxFileDataAccess.getPoints(in);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return list;
	}

	@Override
	protected boolean verifyLoad() {
		return true;
	}

}
