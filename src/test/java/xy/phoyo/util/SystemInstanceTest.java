/*
 * Starts a local vendor site in two temporary directories and answers dialogs titled Information
 * with OK, so the run does not wait for a user. The test runs the startup authorization check,
 * which writes the installation properties. It then compares the file the site stores with what
 * SystemInstance reads online and from the temporary directory. Finally it deletes the online copy
 * and checks that a second delete fails.
 */
package xy.phoyo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vendor.VendorSite;
import xy.phoyo.License;
import xy.phoyo.Main;
import xy.phoyo.TestSupport;

/** The installation properties kept through the open-files interface of the vendor site stand-in (www.vendor.example is 127.0.0.1). */
public class SystemInstanceTest {

	private static VendorSite vendorSite;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		TestSupport.answerDialogs("Information", "OK");
		vendorSite = VendorSite.start(Files.createTempDirectory("vendor-site").toFile(), Files.createTempDirectory("vendor-store").toFile());
	}

	@AfterAll
	public static void tearDown() {
		vendorSite.stop();
	}

	@Test
	public void keepsTheInstallationPropertiesOnline() throws Exception {
		Main.initializeApplication();
		// The trial check at start writes its startup times to every copy, the online one included
		License.checkStartupAuthorizations();
		// getOpenFile maps the name SystemInstance uses online to the file the vendor site keeps
		// on disk.
		File online = vendorSite.getOpenFile(SystemInstance.getInternetFileName());
		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(online)) {
			stored.load(in);
		}
		assertTrue(stored.containsKey("f") && stored.containsKey("l"), stored.toString());
		// Properties equality compares every key and value, so the online read must match the
		// stored file exactly.
		assertEquals(stored, SystemInstance.getPropertiesFromInternet());
		assertEquals(stored.getProperty("l"), SystemInstance.getPropertiesFromTmpDir().getProperty("l"));

		SystemInstance.deletePropertiesFromInternet();
		assertFalse(online.exists());
		// Once the online file is gone, reading it gives empty properties rather than an error.
		assertTrue(SystemInstance.getPropertiesFromInternet().isEmpty());
		// With nothing left to delete, the second delete throws, and its message starts with
		// "Error".
		Exception error = assertThrows(Exception.class, SystemInstance::deletePropertiesFromInternet);
		assertTrue(error.getMessage().startsWith("Error"), error.getMessage());
	}
}
