/*
 * Downloads messages.json from the configured server and parses it with Messages_Json into a map
 * of keys to texts. On success it sets the static MainActivity.messages_loaded flag, which
 * MainActivity can read to learn that the download finished. On any failure the flag is left
 * untouched, null is returned, and the connection is disconnected in finally.
 */
package com.dratefen.ticabusstreaming.loader;

import android.content.Context;
import android.util.Log;

import com.dratefen.ticabusstreaming.MainActivity;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Messages_Json;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class MessagesDownloader extends GenericLoader<HashMap<String, String>>{

	
	private Context mContext;

	public MessagesDownloader(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public HashMap<String, String> loadInBackground() {
		
		HttpURLConnection urlConnection = null;
		InputStream in;
		HashMap<String, String> messages = null;

		try {
			// Each step is logged at error level, so the log shows how far the download got before
			// a failure.
			Log.e("MessagesDownloader","loadInBackground -> openHttpConnection (" + Utils.getServer(Constant.PREFS_SERVER_ADDRESS, mContext) + "/vod/messages.json" + ")");
			urlConnection = Utils.openHttpConnection(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, mContext) + "/vod/messages.json", mContext);
			Log.e("MessagesDownloader","loadInBackground -> BufferedInputStream(urlConnection.getInputStream())");
			in = new BufferedInputStream(urlConnection.getInputStream());
			Log.e("MessagesDownloader","loadInBackground -> Utils.convertStreamToString(in)");
			String respJson = Utils.convertStreamToString(in);
			Log.e("MessagesDownloader","loadInBackground -> new Messages_Json(respJson)");
			messages = (new Messages_Json(respJson)).Parse();
			
			//Fix para saber cuándo completó la descarga el MainActivity
			MainActivity.messages_loaded = true;
			// This line is reached only after Parse returns, so a failed download never sets the
			// flag.
			Log.e("MessagesDownloader","loadInBackground -> finish");
		}
		catch (Exception e) {e.printStackTrace();}
		finally{
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return messages;
	}

	
	@Override
	protected boolean verifyLoad() {
		return true;
	}

}
