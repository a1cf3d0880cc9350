/*
 * Checks the application's start on a fresh data directory: initialization writes the start image,
 * the execution count rises by one, a configuration value survives a save and reload, command-line
 * overrides take effect while an unknown option fails, and the Settings window sizes its page
 * list. All tests share one data directory and the static configuration fields, so values set by
 * one test remain for the next.
 */
package xy.phoyo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.TheConfiguration.AdministrationConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.window.ConfigurationWindow;
import xy.phoyo.window.ControlWindow;
import xy.phoyo.window.component.FadingTabbedPane;

public class StartTest {

	/**
	 * Runs once before all tests; dialogs titled "Information" are answered with OK so that none
	 * blocks a test.
	 */
	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		TestSupport.answerDialogs("Information", "OK");
	}

	@Test
	public void initializesTheApplicationOnAFreshDataDirectory() throws Exception {
		Main.initializeApplication();
		assertTrue(new File(TheConstants.imagesDirectoryPath, "start.png").isFile());

		int executionCount = Main.getExecutionCount();
		Main.incrementExecutionCount();
		assertEquals(executionCount + 1, Main.getExecutionCount());

		AdministrationConfiguration.remainingSessions = 42;
		TheConfiguration.save(TheConstants.configurationFilePath);
		// Changing the value to 1 between save and load shows that load replaced it: if load kept
		// the field as it was, 1 would remain and the assertion would fail.
		AdministrationConfiguration.remainingSessions = 1;
		TheConfiguration.load(TheConstants.configurationFilePath);
		assertEquals(42, AdministrationConfiguration.remainingSessions);
	}

	@Test
	public void appliesCommandLineOptions() throws Exception {
		Main.main(new String[] { "--override-config", "Administration.remainingSessions", "7" });
		assertEquals(7, AdministrationConfiguration.remainingSessions);

		StandardError error = assertThrows(StandardError.class, () -> Main.main(new String[] { "--wrong-option" }));
		assertTrue(error.getMessage().startsWith("Invalid command line parameters"), error.getMessage());
	}

	/** The Settings window opens with its page list on the tenth of its width that it asks for. */
	@Test
	public void settingsOpenWithThePageListOnATenthOfTheWidth() throws Exception {
		Main.initializeApplication();
		ControlWindow.get().showConfiguration();
		ConfigurationWindow window = TestSupport.waitForWindow(ConfigurationWindow.class, null);
		FadingTabbedPane pages = TestSupport.findComponent(window, FadingTabbedPane.class);
		// The sleep gives the window time to lay out, and the empty invokeAndWait returns only
		// after events queued before it on the event thread have run. The assertion allows 5
		// pixels, so an 800-pixel pane passes with a divider from 75 to 85.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(pages.getWidth() / 10, pages.getDividerLocation(), 5, pages.getWidth() + " wide");
		// The click happens on the event thread, where Swing components are used.
		SwingUtilities.invokeAndWait(() -> TestSupport.findButton(window, "Cancel").doClick());
	}
}
