// Stand-in for the DSLR control program "dcmgr" that LinuxDSLRDriver unpacks from the pack l64dc.dat
// (no camera can be had here): run by the sh launcher stubs/dcmgr/dcmgr, it answers the driver's
// command lines for one simulated camera whose JPEG pictures are drawn from the clock.
package dcmgr;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * Supported command lines (options in any order):
 * <ul>
 * <li>(none) or --help: the usage, listing the options</li>
 * <li>--auto-detect: the "Model  Port" table with the simulated camera</li>
 * <li>--summary: a short camera summary</li>
 * <li>[--camera MODEL] --capture-image-and-download [--filename FILE]: a photo JPEG in FILE</li>
 * <li>[--camera MODEL] --capture-movie[=FRAMES|=SECONDSs] [--stdout]: preview JPEGs one after the
 * other (to standard output, else to movie.mjpg) at 20 per second until the count, the time or a
 * SIGTERM (sent by the launcher on SIGINT) ends it</li>
 * <li>[--camera MODEL] --shell [--filename FILE]: reads commands, each answered and followed by the
 * prompt "dcmgr: {/} /> ": capture-preview writes thumb_FILE, capture-image-and-download writes
 * FILE, exit (or quit, q, end of input) ends</li>
 * </ul>
 * An unknown MODEL ends with "*** Error: No camera found. ***" on standard error and exit code 1.
 */
public class Dcmgr {

	static final String MODEL = "Phoyo Stand-in DSLR (PTP mode)";
	static final String PROMPT = "dcmgr: {/} /> ";
	static final int FRAME_MILLISECONDS = 50;
	static volatile boolean interrupted = false;
	static long frameCount = 0;
	static long lastPreviewTime = 0;

	public static void main(String[] args) throws Exception {
		String action = null, movieLimit = null, camera = null, fileName = "capt0000.jpg";
		boolean toStdout = false;
		ImageIO.setUseCache(false);
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--camera") && (i + 1 < args.length)) {
				camera = args[++i];
			} else if (args[i].equals("--filename") && (i + 1 < args.length)) {
				fileName = args[++i];
			} else if (args[i].equals("--stdout")) {
				toStdout = true;
			} else if (args[i].startsWith("--capture-movie")) {
				action = "--capture-movie";
				movieLimit = args[i].contains("=") ? args[i].substring(args[i].indexOf('=') + 1) : null;
			} else if (args[i].matches("--(auto-detect|summary|capture-image-and-download|shell|help)")) {
				action = args[i];
			} else {
				System.err.println("*** Error: Unknown option '" + args[i] + "' ***");
				usage();
				System.exit(1);
			}
		}
		if ((action == null) || action.equals("--help")) {
			usage();
		} else if (action.equals("--auto-detect")) {
			System.out.print(String.format("%-31s%-48s\n%s\n%-31s%-48s\n", "Model", "Port", "-".repeat(58), MODEL, "usb:001,004"));
		} else if ((camera != null) && !camera.equals(MODEL)) {
			System.err.println("*** Error: No camera found. ***");
			System.exit(1);
		} else if (action.equals("--summary")) {
			System.out.print("Camera summary:\nManufacturer: Phoyo\nModel: " + MODEL + "\n  Version: 1.0\n  Serial Number: 0000001\n");
		} else if (action.equals("--capture-image-and-download")) {
			capturePhoto(fileName);
		} else if (action.equals("--capture-movie")) {
			captureMovie(movieLimit, toStdout);
		} else {
			shell(fileName);
		}
	}

	static void usage() {
		System.out.print("Usage: dcmgr [OPTION...]\n" + "  --auto-detect                  List auto-detected cameras\n"
				+ "  --summary                      Show camera summary\n" + "  --camera MODEL                 Specify camera model\n"
				+ "  --filename FILENAME            Specify a filename\n" + "  --stdout                       Send file to stdout\n"
				+ "  --capture-image-and-download   Capture an image and download it\n"
				+ "  --capture-movie[=COUNT or SECONDSs]  Capture a movie of preview frames\n"
				+ "  --shell                        Camera control shell\n");
	}

	/**
	 * Saves a photo as the camera's first file would be downloaded and deleted.
	 */
	static void capturePhoto(String fileName) throws IOException {
		try (OutputStream output = new FileOutputStream(fileName)) {
			ImageIO.write(draw(2400, 1600), "jpg", output);
		}
		System.out.print("New file is in location /capt0000.jpg on the camera\nSaving file as " + fileName
				+ "\nDeleting file /capt0000.jpg on the camera\n");
	}

	/**
	 * Writes a preview JPEG every FRAME_MILLISECONDS. The limit is a frame count, or a duration
	 * when it ends with "s"; without it only a SIGTERM ends the capture, after the current frame.
	 */
	static void captureMovie(String limit, boolean toStdout) throws Exception {
		final Thread captureThread = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				interrupted = true;
				try {
					captureThread.join(2000);
				} catch (InterruptedException e) {
					// exiting anyway
				}
			}
		});
		long endTime = ((limit != null) && limit.endsWith("s")) ? System.currentTimeMillis() + 1000 * Long.parseLong(limit.substring(0, limit.length() - 1)) : Long.MAX_VALUE;
		long maxFrames = ((limit != null) && !limit.endsWith("s")) ? Long.parseLong(limit) : Long.MAX_VALUE;
		// Not System.out, which would hide the error of a closed pipe and keep the process alive.
		try (OutputStream output = new BufferedOutputStream(toStdout ? new FileOutputStream(FileDescriptor.out) : new FileOutputStream("movie.mjpg"))) {
			System.err.println("Capturing preview frames as movie to '" + (toStdout ? "stdout" : "movie.mjpg") + "'.");
			long startCount = frameCount;
			while (!interrupted && (frameCount - startCount < maxFrames) && (System.currentTimeMillis() < endTime)) {
				ImageIO.write(preview(), "jpg", output);
				output.flush();
			}
			System.err.println("Movie capture finished (" + (frameCount - startCount) + " frames)");
		}
	}

	static void shell(String fileName) throws Exception {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (;;) {
			System.out.print(PROMPT);
			System.out.flush();
			String line = input.readLine();
			if ((line == null) || line.trim().matches("exit|quit|q")) {
				return;
			}
			String command = line.trim();
			if (command.equals("capture-preview")) {
				ImageIO.write(preview(), "jpg", new java.io.File("thumb_" + fileName));
				System.out.print("Saving file as thumb_" + fileName + "\n");
			} else if (command.equals("capture-image-and-download")) {
				capturePhoto(fileName);
			} else if (command.equals("help")) {
				System.out.print("capture-preview, capture-image-and-download, exit\n");
			} else if (command.length() > 0) {
				System.err.println("*** Error: Unknown command '" + command + "' ***");
			}
		}
	}

	/**
	 * The next live view frame, no sooner than FRAME_MILLISECONDS after the previous one.
	 */
	static BufferedImage preview() throws InterruptedException {
		long delay = lastPreviewTime + FRAME_MILLISECONDS - System.currentTimeMillis();
		if (delay > 0) {
			Thread.sleep(delay);
		}
		lastPreviewTime = System.currentTimeMillis();
		return draw(720, 480);
	}

	/**
	 * Colour bands sliding with the time, a clock face whose hands show it (the second hand moves
	 * every tenth of a second) and the frame number in block digits.
	 */
	static BufferedImage draw(int width, int height) {
		long time = System.currentTimeMillis();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float shift = (time % 4000) * width / 2000f;
		g.setPaint(new GradientPaint(shift, 0, new Color(40, 90, 200), shift + width / 4f, height / 4f, new Color(230, 140, 40), true));
		g.fillRect(0, 0, width, height);
		int radius = height / 3, centerX = width / 2, centerY = height / 2;
		g.setColor(Color.WHITE);
		g.fillOval(centerX - radius, centerY - radius, 2 * radius, 2 * radius);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		double[][] hands = {{(calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE) / 60.0) / 12, 0.5, 8},
				{calendar.get(Calendar.MINUTE) / 60.0, 0.8, 5}, {(time / 100 % 600) / 600.0, 0.9, 2}};
		g.setColor(Color.BLACK);
		for (double[] hand: hands) {
			g.setStroke(new java.awt.BasicStroke((float) hand[2] * height / 480));
			double angle = 2 * Math.PI * hand[0];
			g.drawLine(centerX, centerY, centerX + (int) (Math.sin(angle) * radius * hand[1]), centerY - (int) (Math.cos(angle) * radius * hand[1]));
		}
		// 3x5 digit glyphs, one row per 3 bits
		int[][] glyphs = {{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1}, {7, 4, 7, 1, 7},
				{7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};
		String text = Long.toString(frameCount++);
		int scale = height / 48;
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, (text.length() * 4 + 1) * scale, 7 * scale);
		g.setColor(Color.BLACK);
		for (int i = 0; i < text.length(); i++) {
			for (int row = 0; row < 5; row++) {
				for (int column = 0; column < 3; column++) {
					if ((glyphs[text.charAt(i) - '0'][row] & (4 >> column)) != 0) {
						g.fillRect((1 + i * 4 + column) * scale, (1 + row) * scale, scale, scale);
					}
				}
			}
		}
		g.dispose();
		return image;
	}
}
