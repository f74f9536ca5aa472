/*
 * Fetches the music catalogue from the stored server address plus URL_MUSIC and parses it with
 * Music_Json into a list of MusicData. Like the other download loaders, it prints any exception
 * and returns null. The connection is disconnected whenever one was opened, and verifyLoad always
 * returns true.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;

import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.MusicData;
import com.dratefen.ticabusstreaming.music.Music_Json;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class MusicLoader extends GenericLoader<List<MusicData>> {

	/**
	 * Appended directly to the server address, which is why it starts with a slash.
	 */
	private static final String URL_MUSIC = "/music/music.json";

	public MusicLoader(Context context) {
		super(context);
	}

	@Override
	public List<MusicData> loadInBackground() {

		HttpURLConnection urlConnection = null;
		InputStream in;
		List<MusicData> music = null;

		try {

			// mContext is inherited, because the constructor stores no context of its own.
			urlConnection = Utils.openHttpConnection(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, mContext) + URL_MUSIC, mContext);
			in = new BufferedInputStream(urlConnection.getInputStream());
			String respJson = Utils.convertStreamToString(in);
			music = (new Music_Json(respJson)).parse();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return music;
	}

	@Override
	protected boolean verifyLoad() {
		return true;
	}

}
