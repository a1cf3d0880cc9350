/*
 * Starts the whole program through SessionDriver with the WaferEU1 coin acceptor driver pointed at
 * the port that EU1Device exposes in a temporary directory. The test inserts a coin on the device
 * and waits for the execution window's credit to reach the configured channel 4 value. The class
 * is skipped unless socat -V runs successfully. tearDown closes the window first and waits for
 * CoinAcceptor to report that it is not set up, and only then closes the device.
 */
package xy.phoyo.device.coin;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import device.EU1Device;
import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration;
import xy.phoyo.window.ExecutionWindow;

/** The EU1 driver reads the stand-in device (stubs/device) through a socat pseudo-terminal pair opened by nrjavaserial. */
public class EU1CoinAcceptorTest {

	private static EU1Device device;
	private static SessionDriver driver;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		assumeTrue(hasSocat(), "Debian's socat is not installed");
		File directory = Files.createTempDirectory("eu1").toFile();
		device = new EU1Device(directory);
		String port = EU1Device.getPort(directory).getAbsolutePath();
		// The same port path is given as gnu.io.rxtx.SerialPorts, the serial library's list of
		// ports, and as the driver's serial port name.
		driver = SessionDriver.start(
				"--define", "gnu.io.rxtx.SerialPorts", port,
				"--override-config", "Payment.enabled", "true",
				"--override-config", "Payment.CoinAcceptor.deviceDriverWaferEU1OrKeyBasedOrProcessBased", "WaferEU1",
				"--override-config", "Payment.CoinAcceptor.WaferEU1.serialPortName", port);
	}

	/** Closes the window, which stops the driver: the port is closed (and nrjavaserial's lock file /var/lock/LCK..ttyS-EU1 removed). */
	@AfterAll
	public static void tearDown() throws Exception {
		if (driver != null) {
			ExecutionWindow window = driver.getWindow();
			window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			// waitUntil returns once the supplier gives a non-null value: null while the acceptor
			// is still set up, true once it is not.
			SessionDriver.waitUntil("the driver's stop", () -> CoinAcceptor.get().isSetup() ? null : true);
		}
		if (device != null)
			device.close();
	}

	@Test
	public void aCoinRaisesTheCreditByItsChannelValue() throws Exception {
		device.insertCoin(4);
		SessionDriver.waitUntil("the channel 4 coin's credit",
				() -> (driver.getWindow().getCurrentCredit() == CoinAcceptorConfiguration.channel4Value) ? true : null);
	}

	private static boolean hasSocat() throws InterruptedException {
		try {
			// An exit code of 0 counts as installed, and an IOException from start means the
			// command cannot be run; the version output is discarded.
			return new ProcessBuilder("socat", "-V").redirectOutput(Redirect.DISCARD).start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
	}
}
