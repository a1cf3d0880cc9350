/*
 * Tests usage tracking end to end against a local VendorSite server, in a fresh data directory. A
 * tracked event must arrive as a hit and then leave the tracking queue in the database; with
 * tracking disabled, nothing is queued or sent. waitForHit polls the hits the server recorded.
 */
package xy.phoyo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vendor.VendorSite;
import xy.phoyo.TheConfiguration.GlobalConfiguration;
import xy.phoyo.TheConfiguration.SystemConfiguration;

/** Usage tracking delivered to the forwarding URL of the vendor site stand-in (www.vendor.example is 127.0.0.1). */
public class AnalyticsTest {

	private static VendorSite vendorSite;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		vendorSite = VendorSite.start(Files.createTempDirectory("vendor-site").toFile(), Files.createTempDirectory("vendor-store").toFile());
	}

	@AfterAll
	public static void tearDown() {
		vendorSite.stop();
	}

	@Test
	public void deliversTheQueuedTrackingsRegularly() throws Exception {
		// The regular delivery (hourly by default) every second
		SystemConfiguration.trackingsDeliveryPeriodSeconds = 1;
		Main.initializeApplication();
		Analytics.track("Printing", "printer=Test", "password=secret");
		Map<String, String> hit = waitForHit("Printing");
		assertEquals("event", hit.get("t"));
		// The details are joined with " - ", and the value after "password=" is replaced with
		// asterisks in the label.
		assertEquals("TestUser-b1", hit.get("ec"));
		assertEquals("printer=Test - password=**********", hit.get("el"));
		// Initialization itself is expected to have sent a "Start" event.
		assertTrue(vendorSite.getTrackingHits().stream().anyMatch(h -> "Start".equals(h.get("ea"))));
		// The queue may empty a moment after the server records the hit, so the count is polled
		// for up to five seconds.
		for (int i = 0; (i < 50) && (TheDatabase.getTrackingCount() > 0); i++) Thread.sleep(100);
		assertEquals(0, TheDatabase.getTrackingCount());

		// Tracking off: nothing is queued nor delivered
		GlobalConfiguration.usageTrackingEnabled = false;
		Analytics.track("Hidden");
		// Checked at once: with tracking off, track must not queue anything.
		assertEquals(0, TheDatabase.getTrackingCount());
		Analytics.sendAllTrackings();
		assertFalse(vendorSite.getTrackingHits().stream().anyMatch(h -> "Hidden".equals(h.get("ea"))));
	}

	private static Map<String, String> waitForHit(String used) throws Exception {
		// Up to 300 tries 100 ms apart, about 30 seconds; returns the first hit whose "ea" field
		// equals the name.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Map<String, String> hit : vendorSite.getTrackingHits())
				if (used.equals(hit.get("ea"))) return hit;
		throw new AssertionError("No tracking '" + used + "' delivered: " + vendorSite.getTrackingHits());
	}
}
