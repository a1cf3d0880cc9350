// Stand-in for the SWMEu1 multi-coin acceptor on a serial port, read by EU1CoinAcceptor, which can't
// be had here. It starts Debian's socat to make a pseudo-terminal pair: the program opens one end,
// <directory>/ttyS-EU1, through nrjavaserial (named to it by -Dgnu.io.rxtx.SerialPorts), and this
// stand-in plays the device on the other end, in the frames EU1CoinAcceptor parses: an idle
// (heartbeat) frame 0x98 every 2 seconds, and a coin frame 0x97 ... 0x91 ... 0x94 carrying the
// channel number in its 14th byte for each coin inserted (a channel number on standard input).
package device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;

public class EU1Device implements Closeable {

	public static final long HEARTBEAT_MILLISECONDS = 2000;
	private static final int PULSE_WIDTH = 50;

	private final Process socat;
	private final OutputStream out;
	private final Thread heartbeat;

	/** Argument: [directory of the pseudo-terminal pair, default a new temporary one]. */
	public static void main(String[] args) throws Exception {
		File directory = (args.length > 0) ? new File(args[0]) : Files.createTempDirectory("eu1").toFile();
		try (EU1Device device = new EU1Device(directory)) {
			String port = getPort(directory).getAbsolutePath();
			System.out.println("EU1 coin acceptor stand-in on " + port + ": start the program with the options --define gnu.io.rxtx.SerialPorts " + port
					+ " --override-config Payment.enabled true --override-config Payment.CoinAcceptor.deviceDriverWaferEU1OrKeyBasedOrProcessBased WaferEU1"
					+ " --override-config Payment.CoinAcceptor.WaferEU1.serialPortName " + port
					+ "\nType a channel number (1 to 6) and Enter to insert a coin.");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;)
				if (line.trim().length() > 0)
					device.insertCoin(Integer.parseInt(line.trim()));
		}
	}

	/** The end of the pair that the program opens. */
	public static File getPort(File directory) {
		return new File(directory, "ttyS-EU1");
	}

	public EU1Device(File directory) throws Exception {
		File port = getPort(directory), deviceEnd = new File(directory, "ttyS-EU1-device");
		directory.mkdirs();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + deviceEnd).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> socat.destroy()));
		for (int i = 0; !port.exists() || !deviceEnd.exists(); i++, Thread.sleep(100))
			if ((i > 100) || !socat.isAlive()) {
				socat.destroy();
				throw new IOException("socat made no pseudo-terminal pair in " + directory);
			}
		out = new FileOutputStream(deviceEnd);
		heartbeat = new Thread("EU1 heartbeat") {
			@Override
			public void run() {
				try {
					for (;; Thread.sleep(HEARTBEAT_MILLISECONDS))
						send(0x98, 1, 1, 0);
				} catch (InterruptedException | IOException e) {
					return;
				}
			}
		};
		heartbeat.setDaemon(true);
		heartbeat.start();
	}

	/**
	 * A coin accepted on this channel. EU1CoinAcceptor completes a frame when the next frame's header
	 * arrives, so the coin is counted at the next heartbeat.
	 */
	public void insertCoin(int channel) throws IOException {
		send(0x97, 1, 1, channel, -1, 0x91, 0, PULSE_WIDTH, 0, -1, 0x94, 0, PULSE_WIDTH, channel);
	}

	/** Writes the frame with a checksum in each -1 and at its end: the sum modulo 256 of the bytes since the previous one. */
	private synchronized void send(int... bytes) throws IOException {
		byte[] frame = new byte[bytes.length + 1];
		int sum = 0;
		for (int i = 0; i < frame.length; i++) {
			int value = ((i == bytes.length) || (bytes[i] == -1)) ? sum % 256 : bytes[i];
			sum = ((i == bytes.length) || (bytes[i] == -1)) ? 0 : sum + value;
			frame[i] = (byte) value;
		}
		out.write(frame);
		out.flush();
	}

	@Override
	public void close() throws IOException {
		heartbeat.interrupt();
		synchronized (this) {
			out.close();
		}
		socat.destroy();
	}
}
