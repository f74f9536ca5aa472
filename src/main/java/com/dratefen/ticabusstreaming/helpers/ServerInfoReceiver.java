/*
 * Runs one daemon thread for the process's lifetime. In a loop, it broadcasts a settings request
 * through UDP_Broadcast, parses any reply with UDPServerHandler into shared preferences, and then
 * sleeps for PERIOD. After a reply parses, every registered listener is called on the main thread;
 * a timeout or a parse failure tells no one. get returns null until init has run, and later init
 * calls ignore their arguments.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dratefen.ticabusstreaming.handler.UDPServerHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Keeps asking the server for its settings (as WifiActivity does once), stores every answer through
 * UDPServerHandler and then tells the listeners on the main thread.
 */
public class ServerInfoReceiver {

	private static final String TAG = "ServerInfoReceiver";
	/**
	 * The pause after each attempt ends; with UDP_Broadcast's 3000 ms receive timeout added,
	 * unanswered attempts start about 8 s apart.
	 */
	private static final long PERIOD = 5000;

	public interface IServerInfoReceiverListener {
		void OnServerInfoReceived();
	}

	@SuppressLint("StaticFieldLeak")
	private static ServerInfoReceiver mInstance;

	private final Context mContext;
	private final Integer mPort;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<IServerInfoReceiverListener> mListeners = new CopyOnWriteArrayList<>();

	/** Creates the receiver once and starts asking; later calls return the same one. */
	public static synchronized ServerInfoReceiver init(Integer port, Context c) {
		if (mInstance == null) {
			// The static instance holds the application context, not the caller's, so no Activity
			// is kept alive by it.
			mInstance = new ServerInfoReceiver(port, c.getApplicationContext());
			mInstance.startLoop();
		}
		return mInstance;
	}

	/** null before init. */
	public static ServerInfoReceiver get() {
		return mInstance;
	}

	private ServerInfoReceiver(Integer port, Context c) {
		mPort = port;
		mContext = c;
	}

	private void startLoop() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				while (true) {
					// A fresh UDP_Broadcast is made each round, and its run is called directly, so
					// it works on this thread and attempts never overlap.
					UDP_Broadcast udp = new UDP_Broadcast(wm, mPort);
					udp.setListener(mUdpListener);
					udp.run();
					try {
						Thread.sleep(PERIOD);
					} catch (InterruptedException e) {
						// An interrupt during the pause ends the loop and the thread.
						return;
					}
				}
			}
		}, TAG);
		// As a daemon, this thread does not keep the process's JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	public void AddListener(IServerInfoReceiverListener l) {
		// The contains check stops a listener added twice from being called twice for each reply.
		if (!mListeners.contains(l))
			mListeners.add(l);
	}

	public void RemoveListener(IServerInfoReceiverListener l) {
		mListeners.remove(l);
	}

	private final UDP_Broadcast.UDP_BroadcastListener mUdpListener = new UDP_Broadcast.UDP_BroadcastListener() {
		@Override
		public void onResponseReceive(String response) {
			try {
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				try {
					// External entities are turned off so the reply cannot make the parser load
					// outside content; a parser that rejects either feature is used with its
					// defaults.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				reader.setContentHandler(new UDPServerHandler(mContext));
				reader.parse(new InputSource(new StringReader(response)));
			} catch (Exception e) {
				Log.e(TAG, "bad server info " + e);
				// A failed parse notifies no listener, and because UDPServerHandler commits only
				// in endDocument, its partial edits are not saved.
				return;
			}
			// Listeners run on the main thread, so they may touch views.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (IServerInfoReceiverListener l : mListeners)
						l.OnServerInfoReceived();
				}
			});
		}

		// A timeout is ignored, and the next round tries again.
		@Override
		public void onReceiveTimeout() {
		}
	};
}
