// Stand-in for the vendor's web servers www.vendor.example and www.app-vendor.example (none can be
// had here): one HTTP server on 127.0.0.1:80, to which the hosts file src/test/resources/hosts
// points both names. It answers what the program asks of them:
// - GET of a path: the file at that path in the site directory (stubs/vendor-site holds the
//   published build properties and release notes that UpdateManager reads);
// - POST /custom/open/files.php (SystemInstance): action=read|write|delete of the file fileName,
//   kept in <store>/open-files;
// - POST /custom/forward-http(s)-to-google-analytics.php (Analytics, through google-analytics-java):
//   each hit's parameters, one URL-encoded line a hit, appended to <store>/tracking-hits.txt;
// - POST / with slm_action=slm_activate|slm_deactivate (License): the licence server's JSON answer.
//   It knows no licence key (none is made), so every request is refused with "Invalid license key".
package vendor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorSite {

	/** Arguments: [site directory, default stubs/vendor-site] [store directory, default a new temporary one]. */
	public static void main(String[] args) throws IOException {
		File site = new File(args.length > 0 ? args[0] : "stubs/vendor-site");
		File store = (args.length > 1) ? new File(args[1]) : Files.createTempDirectory("vendor-store").toFile();
		start(site, store);
		System.out.println("Vendor site stand-in on http://127.0.0.1:80, site " + site.getAbsolutePath() + ", store " + store.getAbsolutePath());
	}

	private final HttpServer server;
	private final File site;
	private final File store;

	private VendorSite(File site, File store) throws IOException {
		this.site = site;
		this.store = store;
		new File(store, "open-files").mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static VendorSite start(File site, File store) throws IOException {
		return new VendorSite(site, store);
	}

	public void stop() {
		server.stop(0);
	}

	/** The parameters of each tracking hit received so far, in order. */
	public List<Map<String, String>> getTrackingHits() throws IOException {
		List<Map<String, String>> result = new ArrayList<>();
		File hits = new File(store, "tracking-hits.txt");
		if (hits.exists())
			for (String line : Files.readAllLines(hits.toPath()))
				result.add(parseForm(line));
		return result;
	}

	public File getOpenFile(String fileName) {
		return new File(new File(store, "open-files"), fileName);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("Vendor site: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				File file = new File(site, path);
				if (path.contains("..") || !file.isFile())
					reply(exchange, 404, "Not found: " + path);
				else
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
			} else if (path.equals("/custom/open/files.php"))
				reply(exchange, 200, openFiles(parseForm(body)));
			else if (path.equals("/custom/forward-http-to-google-analytics.php") || path.equals("/custom/forward-https-to-google-analytics.php")) {
				Files.writeString(new File(store, "tracking-hits.txt").toPath(), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				reply(exchange, 200, "");
			} else if (path.equals("/") && parseForm(body).containsKey("slm_action"))
				reply(exchange, 200, "{\"result\":\"error\",\"message\":\"Invalid license key\",\"error_code\":60}");
			else
				reply(exchange, 404, "Not found: " + path);
		} catch (Exception e) {
			reply(exchange, 500, "Error: " + e);
		}
	}

	private String openFiles(Map<String, String> arguments) throws IOException {
		String fileName = arguments.get("fileName");
		if ((fileName == null) || fileName.isEmpty() || fileName.contains("/") || fileName.startsWith("."))
			return "Error: invalid file name";
		File file = getOpenFile(fileName);
		switch (String.valueOf(arguments.get("action"))) {
		case "read":
			return file.exists() ? Files.readString(file.toPath()) : "";
		case "write":
			Files.writeString(file.toPath(), arguments.getOrDefault("content", ""));
			return "OK";
		case "delete":
			return file.delete() ? "OK" : "Error: no file " + fileName;
		default:
			return "Error: unknown action";
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> result = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int equals = pair.indexOf('=');
			String key = (equals < 0) ? pair : pair.substring(0, equals);
			String value = (equals < 0) ? "" : pair.substring(equals + 1);
			result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] content) throws IOException {
		exchange.sendResponseHeaders(status, (content.length == 0) ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}
}
