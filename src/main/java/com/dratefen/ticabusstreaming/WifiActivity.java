/*
 * The startup screen. It starts loading server messages and an app-update download, then
 * broadcasts over UDP on port 5000 for server information. A reply is parsed by UDPServerHandler,
 * sets dataReceived, and triggers the promo download through a main-thread handler. The promo
 * download then opens either PromoActivity or MainActivity and closes this screen. Meanwhile a
 * background task waits up to 10 seconds and, if no reply came, offers a dialog to open Wi-Fi
 * settings or retry. onResume starts a broadcast and a wait each time, and onPause cancels the
 * wait.
 */
package com.dratefen.ticabusstreaming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.handler.UDPServerHandler;
import com.dratefen.ticabusstreaming.helpers.AutoUpdate;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.HeadsetAudio;
import com.dratefen.ticabusstreaming.helpers.Messages_Json;
import com.dratefen.ticabusstreaming.helpers.ToastMessage;
import com.dratefen.ticabusstreaming.helpers.UDP_Broadcast;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.promos.OnPromosDownloaderListener;
import com.dratefen.ticabusstreaming.promos.PromoActivity;
import com.dratefen.ticabusstreaming.promos.PromoDownLoader;
import com.dratefen.ticabusstreaming.utils.SingletonConfig;
import com.dratefen.ticabusstreaming.widgets.AcceptFragmentDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WifiActivity extends FragmentActivity implements OnPromosDownloaderListener
{
	private static final String TAG = "WifiActivity";

	/**
	 * The only Message.what value mStartAppHandler acts on.
	 */
	private static final int START_APP_MESSAGE = 1;
	/**
	 * Used for the UDP broadcast here and passed by MainActivity to ServerInfoReceiver.
	 */
	public static final Integer iPortServer = 5000;
	
	Boolean continueSearching = true;
	WifiManager wifiManager;
	
	/**
	 * Set in onCreate and read by LongOperation, which needs a context for the server address and
	 * the HTTP connection.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context context;
	
	private CheckConnectionStatusAsyncTask mCheckConnectionStatusAsyncTask;
	
	/**
	 * Set only by the UDP listener, and never reset to false here. After one reply, every later
	 * wait ends at once and no dialog appears.
	 */
	private boolean	dataReceived;
	
	/**
	 * Cancel means retry: a new broadcast and a new 10 second wait. Accept opens system Wi-Fi
	 * settings. When the user comes back, onResume starts both again.
	 */
	private AcceptFragmentDialog.AcceptDialogInterface mOnWifiDialogButton = new AcceptFragmentDialog.AcceptDialogInterface() 
	{
		
		@Override
		public void onDialogCancel() 
		{
			waitForServerInfo();
			mCheckConnectionStatusAsyncTask = new CheckConnectionStatusAsyncTask();
			mCheckConnectionStatusAsyncTask.execute();
		}
		
		@Override
		public void onDialogAccept() 
		{
			Intent wifiSettIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(wifiSettIntent);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before loadMessages, since LongOperation reads it.
		context = this;

		// Initialize Messages
		Log.e(TAG, "OnCreate -> loadMessages()");
		// Started early so that server-provided text can replace the Wi-Fi dialog's default text
		// if it arrives within the wait.
		loadMessages();
		
		ToastMessage.init(getApplicationContext());
		HeadsetAudio.init(getApplicationContext());

		setContentView(R.layout.wifi_connection);

		// Initialize Wifi
		wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// The cast requires R.anim.wifi to be an animation-list drawable.
		AnimationDrawable wifi = (AnimationDrawable) getResources().getDrawable(R.anim.wifi);
		ImageView iv = (ImageView) findViewById(R.id.iWifi);
		iv.setImageDrawable(wifi);
		wifi.start();
		
		Constant.showQuestionnaire = true;

		//Obtain Version
		try
		{
			TextView sVersion = (TextView)findViewById(R.id.sVersion);
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
	    	sVersion.setText("v" + pInfo.versionName);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}	
		
		AutoUpdate update = new AutoUpdate();
		update.setContext(getApplicationContext());
		// The download URL is the configured server address followed by /packages/Actia.apk.
		update.execute(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, this) + "/packages/Actia.apk");
	}
	
	@Override
    protected void onResume() 
	{
	   	super.onResume();
	   	
        continueSearching = true;

        // Runs on every resume, including a return from Wi-Fi settings. Each call creates a new
        // UDP_Broadcast.
        waitForServerInfo();
        
        mCheckConnectionStatusAsyncTask = new CheckConnectionStatusAsyncTask();
        mCheckConnectionStatusAsyncTask.execute();
    }	
		
	@Override
	protected void onPause()
	{
		super.onPause(); 
		
		continueSearching = false;
		
		// Cancelling stops the wait loop through isCancelled. It also stops the dialog, because
		// the posted runnable checks isCancelled again.
		mCheckConnectionStatusAsyncTask.cancel(true);
	}
	
	/**
	 * Built on the main thread, so getPromos always runs there, whichever thread the UDP listener
	 * reports from.
	 */
	@SuppressLint("HandlerLeak")
	Handler mStartAppHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case START_APP_MESSAGE:
					getPromos();
					break;
			}
		}
	};
	
	private void startApplication()
	{
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP together with finish leaves MainActivity as the screen the user returns to.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private void getPromos()
	{
		PromoDownLoader promosDownLoader = new PromoDownLoader(this, this);
		promosDownLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	private void waitForServerInfo()
	{
		UDP_Broadcast mUdp_Broadcast = new UDP_Broadcast(wifiManager,iPortServer);
		mUdp_Broadcast.setListener(mUDP_BroadcastListener);
		mUdp_Broadcast.start();
	}

	/**
	 * The reply is parsed as UTF-8 XML by UDPServerHandler. dataReceived is set and the start
	 * message is sent only after parsing succeeds. Any failure is rethrown as a RuntimeException,
	 * leaving dataReceived false.
	 */
	UDP_Broadcast.UDP_BroadcastListener 	mUDP_BroadcastListener = new UDP_Broadcast.UDP_BroadcastListener() 
	{
		@Override
		public void onResponseReceive(String response) 
		{
			SAXParserFactory fabrica= SAXParserFactory.newInstance();
			try
			{
				InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
				
				InputSource inputSource = new InputSource(is);
				// Matches the UTF-8 bytes produced from the response string above.
				inputSource.setEncoding("UTF-8");
		
				SAXParser sac = fabrica.newSAXParser();
				XMLReader xmlReader = sac.getXMLReader();
				
				// Do not resolve external entities from the network response
				try
				{
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException ignored)
				{
				}
				
				UDPServerHandler gestor= new UDPServerHandler(getApplicationContext());
				xmlReader.setContentHandler(gestor);
				
				xmlReader.parse(inputSource);
				
				is.close();
				
				// Set before the start message so the wait task and its dialog check see the
				// reply.
				dataReceived = true;
				
				Message msg = new Message();
				msg.what = START_APP_MESSAGE;
				mStartAppHandler.sendMessage(msg);
				
			} 
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
		}
		
		// No action here; the 10 second check task handles the case where no reply arrives.
		@Override
		public void onReceiveTimeout() 
		{
		}
	};	


	
	/**
	 * PromoActivity opens only when the singleton holds at least one promo and promos are not yet
	 * marked passed; otherwise MainActivity opens. For example, 3 promos on a first start go to
	 * PromoActivity, but once MainActivity has set the flag, the next result goes straight to
	 * MainActivity. This screen closes in both cases, and bAvailable is only logged.
	 */
	@Override
	public void OnListenerPromosFinish(boolean bAvailable)
	{	
		boolean start = true;
		SingletonConfig config = SingletonConfig.getConfigSingleton();
		if (config.getPromos() != null && config.getPromos().size() > 0)
		{
			if (!config.isPromosPassed())
			{
				start = false;
				//Ir a las promociones
				Intent intent = new Intent(getApplicationContext(), PromoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}			
		}
		
		if (start)
			startApplication();
		
		finish();
		
		if (bAvailable)
			Log.i(TAG,"There are ads");
		else
			Log.i(TAG,"There aren't ads");
	}
	
    /**
     * Downloads messages.json, parses it into MainActivity's shared message map and reports
     * success. On any exception the map keeps its previous value, and the task returns false.
     */
    private class LongOperation extends AsyncTask<String, Void, Boolean> 
    {

        @Override 
        protected Boolean doInBackground(String... params) 
        {   
		    HttpURLConnection urlConnection = null;
		    try 
		    {			    	
		    	// Get URL
		    	Log.e(TAG, "LongOperation -> doInBackground -> openHttpConnection ("+Utils.getServer(Constant.PREFS_SERVER_ADDRESS, context)+"/vod/messages.json)");
		    	urlConnection = Utils.openHttpConnection(Utils.getServer(Constant.PREFS_SERVER_ADDRESS, context)+"/vod/messages.json", context);
		    	Log.e(TAG, "LongOperation -> doInBackground -> BufferedInputStream(urlConnection.getInputStream())");
    			// Input stream initialization
	    		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
	    		Log.e(TAG, "LongOperation -> doInBackground -> Utils.convertStreamToString(in)");
	    		String respJson = Utils.convertStreamToString(in);			
	    		Log.e(TAG, "LongOperation -> doInBackground -> new Messages_Json(respJson)");
	    		// Publishes the map that isMessage and getMessage read, including from the Wi-Fi
	    		// dialog.
	    		MainActivity.map_messages = new Messages_Json(respJson).Parse();
	    		MainActivity.messages_loaded = true;		
	    		Log.e(TAG, "LongOperation -> doInBackground -> finish");
		    	return true;
		    } 
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    	return false;

		    }
		    finally
		    {
		      if (urlConnection != null)
		        urlConnection.disconnect();
		    }
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {
        	// Writes the flag again on the main thread: true after a successful parse, false after
        	// a failure.
        	MainActivity.messages_loaded = result;
        }
        
        @Override 
        protected void onPreExecute() 
        {
        }


        @Override
        protected void onProgressUpdate(Void... values) 
        {
        }
    }	
    
	private void loadMessages()
	{	
		// Loads in the background; onPostExecute records whether the messages came
		new LongOperation().execute("");
	}
		
	
	/**
	 * The loop has an empty body, so it re-checks elapsed time, the reply flag and cancellation
	 * continuously. It stops after 10000 ms, on a reply or on cancel.
	 */
	private class CheckConnectionStatusAsyncTask extends AsyncTask 
	{
		@Override
		protected Object doInBackground(Object... params) 
		{

			long startTime = System.currentTimeMillis();
			
			while ((System.currentTimeMillis() - startTime < 10000) && !dataReceived && !isCancelled());
				
			// The dialog is shown on the main thread, where onPause cancels this task
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Checked again because a reply or a cancel can arrive after the loop ends.
					// For example, a reply at 9.9 seconds ends the loop early, and this check then
					// sees dataReceived true and shows no dialog.
					if (!dataReceived && !isCancelled())
					{
						AcceptFragmentDialog acceptFragment = new AcceptFragmentDialog();
						acceptFragment.setButtonListener(mOnWifiDialogButton);
						acceptFragment.setDialogTitle(getString(R.string.wifi_dialog_title));
						// Prefers the server-provided text. The bundled resource string is used
						// when the messages are not loaded or lack this id.
						if (MainActivity.isMessage("wifi_dialog_text"))
							acceptFragment.setDialogText(MainActivity.getMessage("wifi_dialog_text"));
						else
							acceptFragment.setDialogText(getString(R.string.wifi_dialog_text));
						acceptFragment.setRightButtonTitle(getString(R.string.dialog_yes_text));
						acceptFragment.setLeftButtonTitle(getString(R.string.dialog_no_text));
						acceptFragment.show(getSupportFragmentManager(), "wifi_dialog");
					}
				}
			});
				
			return null;
		}		
	}

}
