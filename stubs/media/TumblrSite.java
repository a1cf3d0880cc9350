// Stand-in for Tumblr's API, the QR Code media's "Tumblr" hosting service (util.TumblrHelper), which
// can't be had here: an HTTP server on 127.0.0.1 reached through the Tumblr settings' URLs
// (userInfoRequestURL, uploadToBlogURLPattern, blogPostInfoURLPattern). On start it grants an access
// token for one blog and writes it where TumblrHelper reads it (the data directory's
// work/.tumblrTokens), as the OAuth authorization would. Requests must be OAuth-signed with that
// token. It answers:
// - GET /v2/user/info: the user's blogs;
// - POST /v2/blog/<blog>.tumblr.com/post (multipart: type=photo, caption, data=<file>): stores the
//   photo and answers the new post's id;
// - GET /v2/blog/<blog>.tumblr.com/posts?id=<id>: the post, with its photo's original_size url,
//   served back by GET /media/<file>.
package media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TumblrSite {

	/** Arguments: <tokens file to write, e.g. <data directory>/work/.tumblrTokens> [blog name, default phoyo-booth] [port, default 8083] [media directory, default a new temporary one]. */
	public static void main(String[] args) throws IOException {
		File media = (args.length > 3) ? new File(args[3]) : Files.createTempDirectory("tumblr-media").toFile();
		TumblrSite site = start((args.length > 2) ? Integer.parseInt(args[2]) : 8083, (args.length > 1) ? args[1] : "phoyo-booth", new File(args[0]), media);
		System.out.println("Tumblr stand-in on " + site.getURL() + ", token written to " + args[0] + ", media in " + media.getAbsolutePath());
		System.out.println("Settings: QrcodeMedia.TumblrHostingService.userInfoRequestURL=" + site.getURL() + "v2/user/info, uploadToBlogURLPattern="
				+ site.getURL() + "v2/blog/{0}.tumblr.com/post, blogPostInfoURLPattern=" + site.getURL() + "v2/blog/{0}.tumblr.com/posts?id={1}, selectedBlogName=" + site.blogName);
	}

	private static final Pattern BLOG_PATH = Pattern.compile("/v2/blog/([^/]+)\\.tumblr\\.com/(post|posts)");

	private final HttpServer server;
	private final String blogName;
	private final String accessToken = UUID.randomUUID().toString().replace("-", "");
	private final File media;
	private long lastPostId = System.currentTimeMillis();

	private TumblrSite(int port, String blogName, File tokensFile, File media) throws IOException {
		this.blogName = blogName;
		this.media = media;
		media.mkdirs();
		Properties tokens = new Properties();
		tokens.setProperty("access_token", accessToken);
		tokens.setProperty("access_token_secret", UUID.randomUUID().toString().replace("-", ""));
		try (OutputStream out = new FileOutputStream(tokensFile)) {
			tokens.store(out, "OAuth Tokens");
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v2/", this::handleApi);
		server.createContext("/media/", this::handleMedia);
		server.start();
	}

	public static TumblrSite start(int port, String blogName, File tokensFile, File media) throws IOException {
		return new TumblrSite(port, blogName, tokensFile, media);
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handleApi(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the presence of the access token in an OAuth header is checked here; the signature
		// and the other OAuth parameters are not verified, unlike Tumblr's API, which checks the
		// OAuth 1.0a signature of each request.
		if ((authorization == null) || !authorization.startsWith("OAuth ") || !authorization.contains("oauth_token=\"" + accessToken + "\"")) {
			answer(exchange, 401, new JSONObject().put("meta", new JSONObject().put("status", 401).put("msg", "Unauthorized")));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Matcher blogPath = BLOG_PATH.matcher(path);
		if (path.equals("/v2/user/info")) {
			JSONObject user = new JSONObject().put("name", blogName).put("blogs", new JSONArray().put(new JSONObject().put("name", blogName)));
			answer(exchange, 200, new JSONObject().put("response", new JSONObject().put("user", user)));
		} else if (!blogPath.matches() || !blogPath.group(1).equals(blogName)) {
			answer(exchange, 404, new JSONObject().put("meta", new JSONObject().put("status", 404).put("msg", "Not Found")));
		} else if (blogPath.group(2).equals("post") && exchange.getRequestMethod().equals("POST")) {
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] photo = readPart(exchange.getRequestBody().readAllBytes(), contentType.substring(contentType.indexOf("boundary=") + 9), "data");
			if (photo == null) {
				answer(exchange, 400, new JSONObject().put("meta", new JSONObject().put("status", 400).put("msg", "Bad Request")));
				return;
			}
			long postId;
			synchronized (this) {
				postId = ++lastPostId;
			}
			Files.write(new File(media, postId + ".jpg").toPath(), photo);
			System.out.println("Posted " + postId);
			answer(exchange, 201, new JSONObject().put("response", new JSONObject().put("id", postId).put("id_string", Long.toString(postId))));
		} else {
			String query = exchange.getRequestURI().getQuery();
			String postId = (query == null) ? "" : query.replaceAll("(^|.*&)id=([0-9]*).*", "$2");
			JSONArray posts = new JSONArray();
			if (!postId.isEmpty() && new File(media, postId + ".jpg").isFile()) {
				JSONObject photo = new JSONObject().put("original_size", new JSONObject().put("url", getURL() + "media/" + postId + ".jpg"));
				posts.put(new JSONObject().put("id_string", postId).put("type", "photo").put("photos", new JSONArray().put(photo)));
			}
			answer(exchange, 200, new JSONObject().put("response", new JSONObject().put("posts", posts)));
		}
	}

	private void handleMedia(HttpExchange exchange) throws IOException {
		File file = new File(media, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}

	private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The content of the multipart/form-data part with this name, or null. */
	private static byte[] readPart(byte[] body, String boundary, String name) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String marker = new String(delimiter, StandardCharsets.ISO_8859_1);
		for (int start = text.indexOf(marker.substring(2)); start >= 0;) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int end = text.indexOf(marker, headersEnd);
			if ((headersEnd < 0) || (end < 0))
				return null;
			if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				result.write(body, headersEnd + 4, end - headersEnd - 4);
				return result.toByteArray();
			}
			start = end + 2;
		}
		return null;
	}
}
