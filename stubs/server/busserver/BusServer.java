/*
 * Stand-in for the bus's media server, which can't be had here. It answers the app's UDP discovery
 * with its settings and serves a content folder over HTTP with Basic auth, plus the few dynamic
 * pages the app calls (web service, banners, video, survey, statistics). Listens on 127.0.0.1 only.
 *
 * Run: java stubs/server/busserver/BusServer.java [content folder, default stubs/content]
 * Settings: <content>/settings.properties (read again for each answer; SERVER_PASSWORD is plain there).
 * In served .json/.m3u/.m3u8 files, ${HOST} (127.0.0.1:port), ${SERVER_ADDRESS} and ${KEY} of any
 * setting are replaced by their values.
 */
package busserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BusServer {

	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	private final Path root;
	private HttpServer http;
	private DatagramSocket udp;
	private ExecutorService pool;

	private BusServer(Path contentDir) {
		root = contentDir.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		BusServer s = start(Paths.get(args.length > 0 ? args[0] : "stubs/content"));
		System.out.println("Bus server: " + s.httpAddress() + " (UDP " + s.udp.getLocalPort() + ")");
	}

	/** Starts UDP discovery and HTTP over the content folder, with the ports its settings name. */
	public static BusServer start(Path contentDir) throws IOException {
		BusServer s = new BusServer(contentDir);
		Properties p = s.settings();
		s.udp = new DatagramSocket(new InetSocketAddress(LOCAL, Integer.parseInt(p.getProperty("UDP_PORT", "5000"))));
		try {
			s.http = HttpServer.create(new InetSocketAddress(LOCAL, Integer.parseInt(p.getProperty("HTTP_PORT", "8080"))), 0);
		} catch (IOException e) {
			s.udp.close();
			throw e;
		}
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		Thread t = new Thread(s::answerDiscovery, "BusServer-udp");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public String httpAddress() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		udp.close();
		http.stop(0);
		pool.shutdownNow();
	}

	private Properties settings() throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(root.resolve("settings.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	// ---- UDP discovery ----

	private void answerDiscovery() {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				udp.receive(in);
				byte[] out = settingsXml().getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
			} catch (Exception e) {
				if (!udp.isClosed())
					System.err.println("BusServer udp: " + e);
			}
		}
	}

	/** The settings as the app stores them: SERVER_ADDRESS first, SERVER_PASSWORD encrypted. */
	String settingsXml() throws Exception {
		Properties p = settings();
		Map<String, String> m = new TreeMap<>();
		for (String k : p.stringPropertyNames())
			if (!k.equals("HTTP_PORT") && !k.equals("UDP_PORT"))
				m.put(k, p.getProperty(k));
		if (m.containsKey("SERVER_PASSWORD"))
			m.put("SERVER_PASSWORD", encrypt(m.get("SERVER_PASSWORD"), p.getProperty("SERVER_IV", "")));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
		sb.append("<SERVER_ADDRESS>").append(esc(httpAddress())).append("</SERVER_ADDRESS>\n");
		for (Map.Entry<String, String> e : m.entrySet())
			sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append(">\n");
		return sb.append("</settings>\n").toString();
	}

	/** Base64(AES/CBC/PKCS5Padding(plain)) with the app's master key and the hex IV. */
	static String encrypt(String plain, String ivHex) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest("com.dratefen.ticabusstreaming".getBytes(StandardCharsets.UTF_8)), 16);
		byte[] iv = new byte[ivHex.length() / 2];
		for (int i = 0; i < iv.length; i++)
			iv[i] = (byte) Integer.parseInt(ivHex.substring(2 * i, 2 * i + 2), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			Properties p = settings();
			// The update package is public: AutoUpdate fetches it over a plain connection, with no credentials.
			if (!ex.getRequestURI().getPath().startsWith("/packages/") && !authorized(ex, p)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"bus\"");
				send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, List<String>> q = query(ex);
			switch (path) {
				case "/app/webservice.php":
				case "/video/video.php":
					serveFile(ex, first(q, "file"), p);
					break;
				case "/app/get_banner.php":
					serveFile(ex, "/banners/" + first(q, "id") + ".png", p);
					break;
				case "/app/statistics.php":
					List<String> line = new ArrayList<>();
					line.add(first(q, "type"));
					line.addAll(q.getOrDefault("v", new ArrayList<>()));
					append("stats.log", String.join("\t", line));
					send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
					break;
				case "/vod/banners/survey.php":
					survey(ex, q);
					break;
				default:
					serveFile(ex, path, p);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static boolean authorized(HttpExchange ex, Properties p) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		String want = p.getProperty("SERVER_USER", "") + ":" + p.getProperty("SERVER_PASSWORD", "");
		return h != null && h.startsWith("Basic ")
				&& new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).equals(want);
	}

	/** Query parameters, and for a POST the form fields of its body too, in order. */
	private static Map<String, List<String>> query(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			raw = raw == null ? body : raw + "&" + body;
		}
		Map<String, List<String>> m = new TreeMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				if (kv.isEmpty())
					continue;
				int i = kv.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
				m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static String first(Map<String, List<String>> q, String k) {
		List<String> v = q.get(k);
		return v == null ? "" : v.get(0);
	}

	private void serveFile(HttpExchange ex, String rel, Properties p) throws IOException {
		Path f = root.resolve(rel.replaceFirst("^/+", "")).normalize();
		if (!f.startsWith(root) || f.equals(root.resolve("settings.properties")) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = f.getFileName().toString().toLowerCase();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		byte[] data = Files.readAllBytes(f);
		if (ext.equals("json") || ext.startsWith("m3u")) {
			String s = new String(data, StandardCharsets.UTF_8)
					.replace("${HOST}", "127.0.0.1:" + http.getAddress().getPort())
					.replace("${SERVER_ADDRESS}", httpAddress());
			for (String k : p.stringPropertyNames())
				s = s.replace("${" + k + "}", p.getProperty(k));
			data = s.getBytes(StandardCharsets.UTF_8);
		}
		send(ex, 200, contentType(ext), data);
	}

	private static String contentType(String ext) {
		switch (ext) {
			case "json": return "application/json; charset=utf-8";
			case "xml": return "application/xml; charset=utf-8";
			case "gpx": return "application/gpx+xml; charset=utf-8";
			case "m3u": return "audio/x-mpegurl; charset=utf-8";
			case "m3u8": return "application/vnd.apple.mpegurl; charset=utf-8";
			case "html": return "text/html; charset=utf-8";
			case "txt": return "text/plain; charset=utf-8";
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "mp3": return "audio/mpeg";
			case "mp4": return "video/mp4";
			case "apk": return "application/vnd.android.package-archive";
			default: return "application/octet-stream";
		}
	}

	/** Form from survey/questions.txt; a sent form is logged to survey/answers.log, then action=ok. */
	private void survey(HttpExchange ex, Map<String, List<String>> q) throws IOException {
		String action = first(q, "action");
		if (action.equalsIgnoreCase("ok")) {
			send(ex, 200, "text/html; charset=utf-8", page("<p>Thank you for your answers.</p>"));
		} else if (action.equals("send")) {
			List<String> line = new ArrayList<>();
			for (Map.Entry<String, List<String>> e : q.entrySet())
				if (!e.getKey().equals("action"))
					line.add(e.getKey() + "=" + String.join(",", e.getValue()));
			append("survey/answers.log", String.join("\t", line));
			ex.getResponseHeaders().set("Location", "/vod/banners/survey.php?action=ok");
			send(ex, 302, "text/plain", new byte[0]);
		} else {
			StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"/vod/banners/survey.php\">\n")
					.append("<input type=\"hidden\" name=\"action\" value=\"send\">\n")
					.append("<input type=\"hidden\" name=\"id\" value=\"").append(esc(first(q, "id"))).append("\">\n");
			int n = 0;
			for (String question : Files.readAllLines(root.resolve("survey/questions.txt"), StandardCharsets.UTF_8))
				if (!question.trim().isEmpty())
					sb.append("<p>").append(esc(question.trim())).append("<br><input type=\"text\" name=\"q")
							.append(++n).append("\"></p>\n");
			send(ex, 200, "text/html; charset=utf-8", page(sb.append("<input type=\"submit\" value=\"Send\">\n</form>").toString()));
		}
	}

	private static byte[] page(String body) {
		return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Survey</title></head><body>\n"
				+ body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	private synchronized void append(String rel, String line) throws IOException {
		Files.write(root.resolve(rel), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
