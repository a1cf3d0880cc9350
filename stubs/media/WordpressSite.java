// Stand-in for a WordPress website, the QR Code media's "Wordpress Website" hosting service
// (QRCodeMedia.uploadToWordpressWebsiteAndGetDownloadURL), which can't be had here: an HTTP server on
// 127.0.0.1 answering XML-RPC at <site>/xmlrpc.php with Maven's Apache xmlrpc-server. It knows one
// user; wp.uploadFile(blogId, userName, password, {name, type, bits}) stores the file in the uploads
// directory (a taken name gets -1, -2... as WordPress does) and answers {id, file, url, type}, the url
// being where this server serves the file back (GET <site>/wp-content/uploads/<file>).
package media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WordpressSite {

	/** Arguments: [port, default 8081] [user name, default phoyo] [password, default phoyo] [uploads directory, default a new temporary one]. */
	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8081;
		File uploads = (args.length > 3) ? new File(args[3]) : Files.createTempDirectory("wordpress-uploads").toFile();
		WordpressSite site = start(port, (args.length > 1) ? args[1] : "phoyo", (args.length > 2) ? args[2] : "phoyo", uploads);
		System.out.println("WordPress site stand-in on " + site.getURL() + " (QrcodeMedia.WordpressWebsiteHostingService.websiteURL), uploads in " + uploads.getAbsolutePath());
	}

	private final HttpServer server;
	private final String userName;
	private final String password;
	private final File uploads;
	private final XmlRpcStreamServer xmlRpcServer = new XmlRpcStreamServer() {
	};
	private int lastId;

	private WordpressSite(int port, String userName, String password, File uploads) throws IOException {
		this.userName = userName;
		this.password = password;
		this.uploads = uploads;
		uploads.mkdirs();
		xmlRpcServer.setHandlerMapping(name -> {
			if (!"wp.uploadFile".equals(name)) throw new XmlRpcNoSuchHandlerException("server error. requested method " + name + " does not exist.");
			return this::uploadFile;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/xmlrpc.php", this::handleXmlRpc);
		server.createContext("/wp-content/uploads/", this::handleDownload);
		server.start();
	}

	public static WordpressSite start(int port, String userName, String password, File uploads) throws IOException {
		return new WordpressSite(port, userName, password, uploads);
	}

	/** The site's address, for the websiteURL setting. */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public File getUploads() {
		return uploads;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized Object uploadFile(XmlRpcRequest request) throws XmlRpcException {
		if (!userName.equals(request.getParameter(1)) || !password.equals(request.getParameter(2)))
			throw new XmlRpcException(403, "Incorrect username or password.");
		Map<?, ?> data = (Map<?, ?>) request.getParameter(3);
		String name = new File((String) data.get("name")).getName();
		String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		String extension = name.substring(base.length());
		// Files land directly in the uploads directory, while WordPress by default files them in
		// year and month subfolders, which then appear in its file urls.
		File file = new File(uploads, name);
		// The data's overwrite flag is never read, so a taken name always gets a suffix, unlike
		// WordPress, which replaces the existing upload when overwrite is true.
		for (int i = 1; file.exists(); i++)
			file = new File(uploads, base + "-" + i + extension);
		try {
			// Any type is stored for the one user here, whereas WordPress refuses file types it
			// does not allow and users lacking the upload capability.
			Files.write(file.toPath(), (byte[]) data.get("bits"));
		} catch (IOException e) {
			throw new XmlRpcException(500, "Could not write file " + name + " (" + e + ")");
		}
		Map<String, Object> result = new HashMap<>();
		result.put("id", Integer.toString(++lastId));
		result.put("file", file.getName());
		result.put("url", getURL() + "wp-content/uploads/" + file.getName());
		result.put("type", data.get("type"));
		System.out.println("Uploaded " + file);
		return result;
	}

	private void handleXmlRpc(final HttpExchange exchange) throws IOException {
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		try {
			xmlRpcServer.execute(config, new ServerStreamConnection() {
				@Override
				public InputStream newInputStream() {
					return exchange.getRequestBody();
				}

				@Override
				public OutputStream newOutputStream() throws IOException {
					exchange.sendResponseHeaders(200, 0);
					return exchange.getResponseBody();
				}

				@Override
				public void close() {
					exchange.close();
				}
			});
		} catch (XmlRpcException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	private void handleDownload(HttpExchange exchange) throws IOException {
		File file = new File(uploads, new File(exchange.getRequestURI().getPath()).getName());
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
}
