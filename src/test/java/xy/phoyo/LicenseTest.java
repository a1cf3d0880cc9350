/*
 * Tests that licence activation and deactivation both report the activation server's refusal and
 * leave no key file. The server is a local VendorSite started in a fresh data directory.
 * changeActivationStatus opens the window on a separate thread so the test thread stays free to
 * drive the dialogs. It types the key and clicks OK on the event thread, then reads the error
 * dialog's text and dismisses it.
 */
package xy.phoyo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vendor.VendorSite;

/** Licence activation against the activation server stand-in (www.vendor.example is 127.0.0.1), which refuses every key. */
public class LicenseTest {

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
	public void showsTheRefusalOfTheActivationServer() throws Exception {
		Main.initializeApplication();
		for (boolean active : new boolean[] { true, false }) {
			String error = changeActivationStatus(active, "PHOYO-1234-5678");
			// Both directions must fail with the same messages, and no key file may be written
			// after either.
			assertTrue(error.contains("Activation status change failed.") && error.contains("Invalid license key"), error);
			assertFalse(License.getKeyFile().exists());
		}
	}

	/** Enters the key in the window of the About page's button, as a user would, and returns the error shown. */
	private static String changeActivationStatus(final boolean active, final String key) throws Exception {
		Thread window = new Thread(() -> License.showActivationStatusChangeWindow(active));
		window.start();
		final JDialog input = TestSupport.waitForWindow(JDialog.class, active ? "Activation" : "Deactivation");
		// invokeAndWait runs the component changes and clicks on the event thread and returns only
		// when they are done, before the next dialog is looked for.
		SwingUtilities.invokeAndWait(() -> {
			TestSupport.findComponent(input, JTextField.class).setText(key);
			TestSupport.findButton(input, "OK").doClick();
		});
		final JDialog error = TestSupport.waitForWindow(JDialog.class, "Error - Phoyo");
		// The AtomicReference carries the text out of the event-thread lambda, which can capture
		// only effectively final variables.
		final AtomicReference<String> text = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			text.set(TestSupport.findComponent(error, JTextArea.class).getText());
			TestSupport.findButton(error, "OK").doClick();
		});
		// Waits at most ten seconds for the window thread to end.
		window.join(10000);
		return text.get();
	}
}
