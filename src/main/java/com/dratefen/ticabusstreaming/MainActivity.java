/*
 * The home menu: it picks a layout from the live-video server setting, wires each tile to start
 * its section's activity, and marks promos as passed. It also sends an "on" statistic with a
 * device UUID kept in shared preferences when created and an "off" statistic when destroyed. In
 * the background it downloads the server's network.xml, compares its SSID and password with the
 * launcher's local copy, and rewrites the local file when they differ. Static message lookups read
 * the map that WifiActivity's loader fills from the server.
 */
package com.dratefen.ticabusstreaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dratefen.ticabusstreaming.film.Film_Activity;
import com.dratefen.ticabusstreaming.film.Film_Questionnaire_Activity;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.ServerInfoReceiver;
import com.dratefen.ticabusstreaming.helpers.Statistics;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.live.LiveStreamActivity;
import com.dratefen.ticabusstreaming.map.Map_Activity;
import com.dratefen.ticabusstreaming.music.MusicActivity;
import com.dratefen.ticabusstreaming.music.RadioActivity;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorpActivity;
import com.dratefen.ticabusstreaming.promos.videoscorp.VideosCorpDownloader;
import com.dratefen.ticabusstreaming.promos.videoscorp.onVideosCorpDownloaderListener;
import com.dratefen.ticabusstreaming.utils.HandleXML;
import com.dratefen.ticabusstreaming.utils.NetworkObj;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MainActivity extends FragmentActivity implements onVideosCorpDownloaderListener
{
	protected static final String TAG = "MainActivity";

	private View rlVod;
	private View rlMusic;
	private View rlRadio;
	private View rlMap;
	private View rlLive;
	private View rlQuestionnaire;
	@SuppressLint("StaticFieldLeak")
	public static HashMap<String, String> map_messages;
	public static boolean messages_loaded = false;
	/**
	 * Static, and assigned only in onCreate. sendStatistics reads it both from onCreate and from
	 * onDestroy, so it must be set before the first statistic is sent.
	 */
	private static SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Only the exact value "1" selects main_live. Any other value selects main.
		if (Utils.getServer(Constant.PREFS_LIVE_VIDEO, this).equals("1")) {
			setContentView(R.layout.main_live);
		} else
			setContentView(R.layout.main);

		// WifiActivity's promo callback checks this flag. Once the home screen has been reached,
		// later promo results open this screen instead of PromoActivity.
		SingletonConfig.getConfigSingleton().setPromosPassed(true);
		
		// Uses the same port, 5000, that WifiActivity broadcasts on.
		ServerInfoReceiver.init(WifiActivity.iPortServer, getApplicationContext());
		
		// findViewById returns null for ids missing from the chosen layout. Only rlLive is checked
		// below; the other initialize methods assume their tile exists in both layouts.
		rlVod = findViewById(R.id.rlVod);
		rlMap = findViewById(R.id.rlMap);
		rlMusic = findViewById(R.id.rlMusic);
		rlRadio = findViewById(R.id.rlRadio);
		rlQuestionnaire = findViewById(R.id.rlQuestionnaire);
		rlLive = findViewById(R.id.rlLive);
		
		initializeRadioButton();
		initializeMusicButton();
		initializeFilmsButton();
		initializeMapButton();
		initializeQuestionnaireButton();
		// Only the main_live layout has the Live tile
		if (rlLive != null)
			initializeLiveButton();
		
		// Must come before sendStatistics, which reads the saved UUID from these preferences.
		settings = getSharedPreferences(Constant.PREFS_NAME,Context.MODE_PRIVATE);
		
		// The app's one Picasso, downloading through ImageDownloader
		Utils.getPicasso(this);
		
		//Send ON statistics
		sendStatistics("1");
		
		//Update WiFi file
		updateWiFiFile();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	private void updateWiFiFile()
	{
		AsyncSSID atDownload = new AsyncSSID();
		atDownload.execute();
	}	

	/**
	 * The empty-string default marks the first run. A random UUID is then generated and stored, so
	 * the "on" (1) and "off" (2) statistics of every later session carry the same id. The
	 * Statistics object is sent the os_stats name, platform "android", the OS release, the app
	 * version and the message code.
	 */
	@SuppressLint("CommitPrefEdits")
	private void sendStatistics(String msg)
	{
		// Get UUID
		String uuid = settings.getString(Constant.PREFS_DEVICE_UUID, "");
		if (uuid.equals("")) {
			// Generate UUID
			uuid = UUID.randomUUID().toString();
			// Save uuid
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constant.PREFS_DEVICE_UUID, uuid);
			// commit writes synchronously, so the UUID is already stored before onDestroy can send
			// its "off" statistic.
			editor.commit();
		}
		
		Statistics statistics = new Statistics(getApplicationContext(), "os_stats", uuid, "android", Build.VERSION.RELEASE,
				Utils.getVersionName(this), msg);
		statistics.start();
	}

	/**
	 * Callback of the VideosCorpDownloader started by getVideosCorp. It opens VideosCorpActivity
	 * only when the download reports availability and the singleton holds at least one video.
	 * Every other case shows the same toast.
	 */
	public void onListenerVideosCorpFinished(boolean bAvailable)
	{
		if (bAvailable)
		{
			SingletonConfig config = SingletonConfig.getConfigSingleton();
			if (config.getVideosCorp() != null && config.getVideosCorp().size() > 0)
			{
				//Ir a los videos corporativos
				Intent intent = new Intent(getApplicationContext(), VideosCorpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else
				Toast.makeText(this, "No hay videos corporativos disponibles", Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, "No hay videos corporativos disponibles", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Both parsed lists are read as entry 0 = SSID and entry 1 = password. doInBackground returns
	 * null on every path, so the task's only effect is the local file rewrite.
	 */
	public class AsyncSSID extends AsyncTask<Void, Void, NetworkObj> 
	{		
		ArrayList<String> networkActies = new ArrayList<String>();
		ArrayList<String> network = new ArrayList<String>();
		
		protected NetworkObj doInBackground(Void... params) 
		{
			// Local directory of the launcher files
			File path = new File(Environment.getExternalStorageDirectory().getPath() + "/launchActia");
			HttpURLConnection urlConnection = null;
			
		    try
		    {			    	
		    	// Get URL
		    	String url = Utils.getServer(Constant.PREFS_SERVER_ADDRESS, MainActivity.this) + "/promos/network.xml";
		    	// Connection
		    	urlConnection = Utils.openHttpConnection(url, MainActivity.this);
    			// Input stream initialization
	    		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
	    		
	    		HandleXML handleXML = new HandleXML(MainActivity.this);
	    		// The parser is called once with the downloaded stream's element and no path, and
	    		// once below with the local file path and no element.
	    		networkActies = handleXML.parseNetworkXMLFile(null, handleXML.getStreamDomElement(in));		
			
	    		network = handleXML.parseNetworkXMLFile(path.getPath() + "/network.xml", null);
	    		
	    		// A list holding just one entry passes this check, but get(1) then throws
	    		// IndexOutOfBoundsException, which the catch below logs.
	    		if (networkActies == null || networkActies.isEmpty() || network == null || network.isEmpty())
	    			return null;
	    		
	    		String sSsidActies = networkActies.get(0);
	    		String sPassActies = networkActies.get(1);
	    		
	    		String sSsid = network.get(0);
	    		String sPass = network.get(1);
	    		
	    		if (sSsidActies == null || sPassActies == null || sSsid == null || sPass == null)
	    			return null;
	    		
	    		NetworkObj nObjActia = new NetworkObj(sSsidActies,sPassActies);
	    		NetworkObj nObject = new NetworkObj(sSsid,sPass);
	    		
	    		// Checks if is necessary to update
	    		if (!nObjActia.ssid.equals(nObject.ssid) || !nObjActia.pass.equals(nObject.pass))
	    			updateLocalXML(networkActies, handleXML);
	    		
	    		Log.d("", "");
	    		
		    } 
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		    finally
		    {
		      // Runs on every path, including the early null returns inside the try.
		      if (urlConnection != null)
		        urlConnection.disconnect();
		    }
			
			return null;
		}		
	}
	
	/**
	 * Called from AsyncSSID's background thread. It writes the server's first two entries (SSID
	 * and password) into the launcher's local network.xml.
	 */
	private void updateLocalXML(ArrayList<String> networkActies, HandleXML handleXML)
	{
		// Local network file of the launcher
		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/launchActia/network.xml");
		
		handleXML.replaceDocument(path.getPath(), networkActies.get(0), networkActies.get(1));
	}
		
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		//Send OFF statistics
		sendStatistics("2");
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
	
	public static boolean isMessage(String id)
	{
		if (map_messages != null)
			return map_messages.containsKey(id);
		else
			return false;
	}
	
	/**
	 * Returns "" when no messages are loaded. Once the map exists, an unknown id returns null from
	 * HashMap.get, so callers check isMessage first.
	 */
	public static String getMessage(String id)
	{
		if (map_messages != null)
			return map_messages.get(id);
		else
			return "";
	}
	
	private void initializeRadioButton()
	{
		rlRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Ir a la Radio
				Intent intent = new Intent(MainActivity.this, RadioActivity.class);
				startActivity(intent);
			}
		});
	}

	private void getVideosCorp()
	{	
		VideosCorpDownloader videosDownloader = new VideosCorpDownloader(this, this);
		// The thread pool runs this download in parallel instead of queueing it behind other tasks
		// started with execute, such as AsyncSSID.
		videosDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void initializeMusicButton()
	{
		rlMusic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				//Ir a Music
				Intent intent = new Intent(MainActivity.this, MusicActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initializeFilmsButton()
	{
		rlVod.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Ir a las pelis
				openFilmsActivity();
			}
		});
	}
	
	private void initializeMapButton()
	{
		rlMap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Ir al Mapa
				Intent intent = new Intent(MainActivity.this, Map_Activity.class);
				startActivity(intent);
			}
		});
	}
	
	

	private void initializeLiveButton()
	{
		rlLive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Ir a la TV en directo
				Intent intent = new Intent(MainActivity.this, LiveStreamActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initializeQuestionnaireButton()
	{
		rlQuestionnaire.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				//Ir al Cuestionario
				Intent intent = new Intent(getApplicationContext(), Film_Questionnaire_Activity.class);
				startActivity(intent);
			}
		});
	}
	
	
	public void openFilmsActivity()
	{
		Intent i = new Intent(this, Film_Activity.class);
		startActivity(i);
	}
}
