/*
 * Runs the program with payment on and the ProcessBased coin acceptor, then fires a coin from a
 * second JVM. That JVM shares this one's classpath and data directory and goes through Main's
 * --run-class entry to ProcessBasedCoinAcceptor.CoinReceived. The running window's credit must
 * reach channel 3's value. Closing the window with that credit must then leave an ABORTED_SALE
 * event whose value is the credit.
 */
package xy.phoyo.device.coin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration;
import xy.phoyo.TheDatabase;
import xy.phoyo.window.ExecutionWindow;

public class ProcessBasedCoinAcceptorTest {

	private static SessionDriver driver;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		driver = SessionDriver.start(
				"--override-config", "Payment.enabled", "true",
				"--override-config", "Payment.CoinAcceptor.deviceDriverWaferEU1OrKeyBasedOrProcessBased", "ProcessBased");
	}

	/** A coin fired from another process (the README's --run-class command) raises the credit; closing the window with it records an aborted sale. */
	@Test
	public void aCoinFromAnotherProcessRaisesTheCreditThenClosingRecordsAnAbortedSale() throws Exception {
		Process fire = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dxy.phoyo.dataDirectory=" + System.getProperty("xy.phoyo.dataDirectory"),
				"xy.phoyo.Main", "--run-class", ProcessBasedCoinAcceptor.CoinReceived.class.getName(), "fire", "3").inheritIO().start();
		assertEquals(0, fire.waitFor());
		final ExecutionWindow window = driver.getWindow();
		SessionDriver.waitUntil("the channel 3 coin's credit", () -> (window.getCurrentCredit() == CoinAcceptorConfiguration.channel3Value) ? true : null);

		window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		// The first event is taken as soon as any exists, which relies on the fresh data directory
		// holding no events before the window closes.
		TheDatabase.Event aborted = SessionDriver.waitUntil("the aborted sale", () -> (TheDatabase.getEvents().length > 0) ? TheDatabase.getEvents()[0] : null);
		assertEquals(TheDatabase.Event.Kind.ABORTED_SALE, aborted.getKind(), Arrays.toString(TheDatabase.getEvents()));
		assertEquals(CoinAcceptorConfiguration.channel3Value, Double.parseDouble(aborted.getValue()));
	}
}
