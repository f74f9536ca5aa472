package com.dratefen.ticabusstreaming;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dratefen.ticabusstreaming.handler.UDPServerHandler;
import com.dratefen.ticabusstreaming.helpers.UDP_Broadcast;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import busserver.BusServer;

/**
 * The bus-server stand-in for tests: one per JVM over a temp copy of stubs/content (any free HTTP
 * port, UDP 5000), and discovery through the app's own UDP_Broadcast and UDPServerHandler.
 */
public final class TestServer {

	private static BusServer server;
	private static Path dir;

	private TestServer() {
	}

	public static synchronized BusServer start() throws Exception {
		if (server == null) {
			Path src = Paths.get("stubs/content");
			dir = Files.createTempDirectory("bus-content");
			try (Stream<Path> files = Files.walk(src)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path t = dir.resolve(src.relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(t);
					else
						Files.copy(p, t);
				}
			}
			put("HTTP_PORT", "0");
			// Another test JVM on this machine may hold UDP 5000 for a while.
			for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(500)) {
				try {
					server = BusServer.start(dir);
				} catch (BindException e) {
					if (System.currentTimeMillis() > end)
						throw e;
				}
			}
			Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		}
		return server;
	}

	public static Path contentDir() throws Exception {
		start();
		return dir;
	}

	/** Changes a setting in the served copy; the server reads it again for each answer. */
	public static void setSetting(String key, String value) throws Exception {
		start();
		put(key, value);
	}

	private static synchronized void put(String key, String value) throws IOException {
		Path f = dir.resolve("settings.properties");
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		p.setProperty(key, value);
		// Written aside and moved in, so the server never reads half a file.
		Path tmp = f.resolveSibling("settings.tmp");
		try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Gives Wi-Fi the DHCP info of 127.0.0.1 with mask 255.255.255.255: the broadcast reaches this machine only. */
	public static WifiManager pointWifiHere(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, little-endian as Android gives it
		dhcp.netmask = 0xffffffff;
		shadowOf(wm).setDhcpInfo(dhcp);
		return wm;
	}

	/** Points Wi-Fi at 127.0.0.1 and stores the server's settings as WifiActivity does. */
	public static void discover(Context ctx) throws Exception {
		start();
		final Context app = ctx.getApplicationContext();
		WifiManager wm = pointWifiHere(app);
		UDP_Broadcast udp = new UDP_Broadcast(wm, WifiActivity.iPortServer);
		udp.setListener(new UDP_Broadcast.UDP_BroadcastListener() {
			@Override
			public void onResponseReceive(String response) {
				try {
					XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					reader.setContentHandler(new UDPServerHandler(app));
					reader.parse(new InputSource(new StringReader(response)));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void onReceiveTimeout() {
			}
		});
		udp.start();
		udp.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		if (Utils.getServer("SERVER_ADDRESS", app).isEmpty())
			throw new AssertionError("the bus server did not answer");
	}
}
