/*
 * Runs the program's update check against a local VendorSite serving a temporary directory, whose
 * custom/binaries folder holds the published build properties and release notes. The single test
 * changes that folder between checks. A newer build makes the program ask through an "Update -
 * Phoyo" dialog at start, the same build makes the check return quietly, and a missing file makes
 * UpdateManager.check throw. Information dialogs are answered OK in the background throughout.
 */
package xy.phoyo;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vendor.VendorSite;
import xy.phoyo.error.UnexpectedError;

/** The update check against the vendor site stand-in (www.app-vendor.example is 127.0.0.1 through the hosts file). */
public class UpdateManagerTest {

	private static File binaries;
	private static VendorSite vendorSite;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		TestSupport.answerDialogs("Information", "OK");
		File site = Files.createTempDirectory("vendor-site").toFile();
		binaries = new File(site, "custom/binaries");
		binaries.mkdirs();
		vendorSite = VendorSite.start(site, Files.createTempDirectory("vendor-store").toFile());
	}

	@AfterAll
	public static void tearDown() {
		vendorSite.stop();
	}

	@Test
	public void offersOnlyANewerBuildAtStart() throws Exception {
		// buildId=2 is above the local build 1 that the dialog's text reports, so the start run by
		// Main.main offers the update.
		Files.writeString(new File(binaries, "app-build.properties").toPath(), "buildId=2\n");
		Files.writeString(new File(binaries, "app-releaseNotes.txt").toPath(), "- Faster printing\n");
		Main.main(new String[0]);
		JDialog dialog = TestSupport.waitForWindow(JDialog.class, "Update - Phoyo");
		String text = TestSupport.findComponent(dialog, JTextArea.class).getText();
		assertTrue(text.contains("Latest build = 2") && text.contains("Local build = 1") && text.endsWith("Release Notes:\n- Faster printing\n"), text);
		// The dialog is declined on the event thread before the direct checks below run.
		SwingUtilities.invokeAndWait(() -> TestSupport.findButton(dialog, "No").doClick());

		// The same build as this one: the check returns without asking
		Files.writeString(new File(binaries, "app-build.properties").toPath(), "buildId=1\n");
		// The preemptive timeout fails the test if check blocks, for instance on a dialog that
		// nobody answers.
		assertTimeoutPreemptively(Duration.ofSeconds(30), UpdateManager::check);

		// Nothing published: the failure is reported
		new File(binaries, "app-build.properties").delete();
		UnexpectedError error = assertThrows(UnexpectedError.class, UpdateManager::check);
		assertTrue(error.getMessage().startsWith("Failed to get the last build Id: java.io.FileNotFoundException"), error.getMessage());
	}
}
