package com.dratefen.ticabusstreaming.loader;

import android.content.Context;

import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.music.MusicData;
import com.dratefen.ticabusstreaming.music.Radio_Json;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class RadioLoader extends GenericLoader<List<MusicData>> {

	private static final String URL_RADIO = "/music/radio.json";

	public RadioLoader(Context context) {
		super(context);
	}

	/**
	 * Reads the station list at SERVER_ADDRESS followed by /music/radio.json. Returns null if the
	 * request or the parse fails.
	 */
	@Override
	public List<MusicData> loadInBackground() {

		HttpURLConnection urlConnection = null;
		InputStream in;
		List<MusicData> radios = null;

		try {
			urlConnection = Utils.openHttpConnection(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, mContext) + URL_RADIO, mContext);
			in = new BufferedInputStream(urlConnection.getInputStream());
			radios = (new Radio_Json(Utils.convertStreamToString(in))).parse();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return radios;
	}

	@Override
	protected boolean verifyLoad() {
		return true;
	}

}
