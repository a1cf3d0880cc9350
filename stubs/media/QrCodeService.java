// Stand-in for the QR code generator web service of the QR Code media (the setting
// QrcodeMedia.generatorAPIURLPrefix, by default api.qrserver.com), which can't be had here: an HTTP
// server on 127.0.0.1 answering GET /v1/create-qr-code/?size=<w>x<h>&data=<text> with a PNG image of
// the text encoded as a QR code by Maven's ZXing (com.google.zxing:core).
package media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class QrCodeService {

	/** Argument: [port, default 8082]. */
	public static void main(String[] args) throws IOException {
		QrCodeService service = start((args.length > 0) ? Integer.parseInt(args[0]) : 8082);
		System.out.println("QR code generator stand-in: QrcodeMedia.generatorAPIURLPrefix=" + service.getURLPrefix());
	}

	private final HttpServer server;

	private QrCodeService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/create-qr-code/", this::handle);
		server.start();
	}

	public static QrCodeService start(int port) throws IOException {
		return new QrCodeService(port);
	}

	/** The value of the generatorAPIURLPrefix setting: the data is appended URL-encoded. */
	public String getURLPrefix() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/create-qr-code/?size=300x300&data=";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String parameter : (query == null) ? new String[0] : query.split("&")) {
			int equal = parameter.indexOf('=');
			if (equal > 0)
				parameters.put(parameter.substring(0, equal), URLDecoder.decode(parameter.substring(equal + 1), StandardCharsets.UTF_8));
		}
		// Only size and data are read from the query; the other parameters that api.qrserver.com
		// accepts, such as format, ecc, margin or color, are ignored here, so the answer is always
		// a black-on-white PNG.
		String[] size = parameters.getOrDefault("size", "200x200").split("x");
		byte[] body;
		int status = 200;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(parameters.getOrDefault("data", ""), BarcodeFormat.QR_CODE,
					Integer.parseInt(size[0]), Integer.parseInt(size[size.length - 1]), hints);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < matrix.getHeight(); y++)
				for (int x = 0; x < matrix.getWidth(); x++)
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} catch (WriterException | IllegalArgumentException e) {
			status = 400;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
