package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio's backend on this machine (127.0.0.1, port 8765 by default): serves the
 * JSON files of its data folder (configuration, podcast catalogues, schedules, news, last songs,
 * frequencies...) at /<file>, looks song info up in the catalogue song_info.json
 * (/songinfo?artist=..&title=..), shortens links (/shorten?link=<Base64 or plain link> answers
 * {"shortUrl":"http://host/s/<id>"}, /s/<id> redirects there) and plays the radio's ICY audio
 * streams (/stream/<name>: a few seconds of silent bytes, with StreamTitle metadata taken from the
 * lines of streams/<name>.txt, else from the song catalogue).
 */
public class BackendServer {
	/** ICY stream: metadata every METAINT bytes; at BITRATE kbps that is one block a second. */
	static final int METAINT = 2000;
	static final int BITRATE = 16;
	static final int BLOCKS_PER_TITLE = 3;

	private static HttpServer server;
	private static ExecutorService executor;
	private static final List<String> links = new ArrayList<>();

	public static synchronized HttpServer start(int port, String dataDir) throws IOException {
		Path data = Paths.get(dataDir).toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, data);
			} catch (Exception e) {
				System.err.println("BackendServer " + exchange.getRequestURI() + ": " + e);
			} finally {
				exchange.close();
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return server;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String dataDir = args.length > 1 ? args[1] : "backend/data";
		start(port, dataDir);
		System.out.println("Backend on http://127.0.0.1:" + port + "/ serving " + Paths.get(dataDir).toAbsolutePath());
	}

	private static void handle(HttpExchange exchange, Path data) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		if (path.equals("/songinfo")) {
			JSONArray songs = songs(data);
			for (int i = 0; i < songs.length(); i++) {
				JSONObject song = songs.getJSONObject(i);
				if (song.optString("artist").trim().equalsIgnoreCase(query.getOrDefault("artist", "").trim())
						&& song.optString("title").trim().equalsIgnoreCase(query.getOrDefault("title", "").trim())) {
					send(exchange, 200, "application/json; charset=utf-8", song.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			send(exchange, 404, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/shorten")) {
			String link = query.getOrDefault("link", query.getOrDefault("url", "")).replace(' ', '+');
			if (!link.startsWith("http")) {
				link = new String(Base64.getMimeDecoder().decode(link), StandardCharsets.UTF_8).trim();
			}
			int id;
			synchronized (links) {
				id = links.indexOf(link);
				if (id < 0) {
					links.add(link);
					id = links.size() - 1;
				}
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			String shortUrl = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/s/" + id;
			send(exchange, 200, "application/json; charset=utf-8", ("{\"shortUrl\":\"" + shortUrl + "\"}").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/s/")) {
			String link;
			synchronized (links) {
				int id = Integer.parseInt(path.substring(3));
				link = id >= 0 && id < links.size() ? links.get(id) : null;
			}
			if (link == null) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Location", link);
			exchange.sendResponseHeaders(302, -1);
		} else if (path.startsWith("/stream/")) {
			Path titles = data.resolve("streams").resolve(path.substring(8) + ".txt").normalize();
			List<String> lines = new ArrayList<>();
			if (titles.startsWith(data) && Files.isRegularFile(titles)) {
				lines = Files.readAllLines(titles, StandardCharsets.UTF_8);
			} else {
				JSONArray songs = songs(data);
				for (int i = 0; i < songs.length(); i++) {
					lines.add(songs.getJSONObject(i).optString("artist") + " - " + songs.getJSONObject(i).optString("title"));
				}
			}
			stream(exchange, path.substring(8), lines);
		} else {
			Path file = data.resolve(path.substring(1)).normalize();
			if (!file.startsWith(data) || !Files.isRegularFile(file)) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			String name = file.getFileName().toString();
			String type = name.endsWith(".json") ? "application/json; charset=utf-8" : URLConnection.guessContentTypeFromName(name);
			send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
		}
	}

	/** The song-info catalogue: song_info.json's "songs". */
	private static JSONArray songs(Path data) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(data.resolve("song_info.json")), StandardCharsets.UTF_8)).getJSONArray("songs");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/** Sends each title for BLOCKS_PER_TITLE blocks of silence, paced at BITRATE, then ends. */
	private static void stream(HttpExchange exchange, String name, List<String> titles) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", name);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		byte[] audio = new byte[METAINT];
		long blockMillis = METAINT * 8L / BITRATE;
		int block = 0;
		for (String title : titles) {
			if (title.trim().isEmpty()) {
				continue;
			}
			byte[] text = ("StreamTitle='" + title.trim() + "';").getBytes(StandardCharsets.UTF_8);
			byte[] meta = new byte[1 + (text.length + 15) / 16 * 16];
			meta[0] = (byte) ((text.length + 15) / 16);
			System.arraycopy(text, 0, meta, 1, text.length);
			for (int i = 0; i < BLOCKS_PER_TITLE; i++) {
				if (block++ > 0) {
					Thread.sleep(blockMillis);
				}
				out.write(audio);
				out.write(meta);
				out.flush();
			}
		}
		out.close();
	}
}
