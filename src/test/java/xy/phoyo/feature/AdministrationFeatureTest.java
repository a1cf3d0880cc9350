/*
 * Plays one guest session and then an operator's walk through the administration board, using
 * keyboard presses and menu choices through SessionDriver. setUp builds the command-line tool list
 * as the CRUD model's list string and routes the volume and restart commands to the calls file. It
 * also enables the test printer so that prints can be counted through TestPrintService. The single
 * test depends on the order of screens: the sale and its print must exist before the board's
 * re-print and last events are used. At the end the calls file must list only volume-up and
 * restart.
 */
package xy.phoyo.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.PrintingConfiguration;
import xy.phoyo.device.printer.TestPrintService;
import xy.phoyo.feature.AdministrationFeature.Tool;
import xy.phoyo.screen.ConfirmationScreen;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.PasswordScreen;
import xy.phoyo.screen.TextualInformationScreen;
import xy.phoyo.window.AdministrationToolsEditor.ToolCrudItem;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel.SingleTypeCrudModel;

public class AdministrationFeatureTest {

	private static SessionDriver driver;

	/** Where the volume and restart commands write their argument. */
	private static File calls;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		calls = File.createTempFile("phoyo-commands", ".txt");
		Tool tool = new Tool();
		tool.title = "Disk report";
		// sh -c takes /data as $0, so the tool prints "report of /data", which the report screen
		// must show.
		tool.command = "sh -c 'echo report of $0' /data";
		SingleTypeCrudModel<Tool> tools = new SingleTypeCrudModel<Tool>(ToolCrudItem.class);
		// formatListString turns the one-item model into the string that the
		// Administration.commandLineTools setting takes.
		tools.setUnwrappedList(Arrays.asList(tool));
		driver = SessionDriver.start(
				"--override-config", "Input.channelMouseOrKeyboardOrTouchScreen", "Keyboard",
				"--override-config", "Administration.onlineAdministrationEnabled", "true",
				"--override-config", "Administration.administrationScreenAccessCheatCode", "1221",
				"--override-config", "Administration.commandLineTools", tools.formatListString(),
				"--override-config", "System.increaseVolumeCommand", recordingCommand("volume-up"),
				"--override-config", "System.decreaseVolumeCommand", recordingCommand("volume-down"),
				"--override-config", "System.restartCommand", recordingCommand("restart"),
				"--override-config", "RawFormat.enabled", "true",
				"--override-config", "CollageFormat.enabled", "false",
				"--override-config", "FileTransferMedia.enabled", "false",
				"--override-config", "PrintMedia.enabled", "true",
				"--override-config", "Printing.testPrinterEnabled", "true",
				"--override-config", "Screens.startWithIdleScreenIfEnabled", "true",
				"--override-config", "ImageProcessing.postProcessingEffectsEnabled", "false",
				"--override-config", "Camera.Photo.shotCountDownSeconds", "1");
		// The first start on a fresh data directory picks the first printer found: the operator chooses another one
		PrintingConfiguration.printerName = TestPrintService.INSTANCE.getName();
	}

	@Test
	public void administrationBoard() throws Exception {
		// A guest's session records a sale and prints
		driver.shoot("Simple Photo");
		// One printed page after the session; the re-print below must make it two.
		SessionDriver.waitUntil("the session's print", () -> (TestPrintService.INSTANCE.getLastPrintedPages().length == 1) ? true : null);

		driver.waitFor(IdleScreen.class);
		driver.press(1);
		driver.choose("Administration");
		// The first code does not match the administrationScreenAccessCheatCode override, so a
		// ConfirmationScreen offers a retry. Pressing 1 retries, and the second code matches.
		typeCode(1, 1, 1, 1);
		driver.waitFor(ConfirmationScreen.class); // Wrong code. Retry?
		driver.press(1);
		typeCode(1, 2, 2, 1);

		driver.choose("Tools");
		driver.choose("Disk report");
		driver.waitFor(ConfirmationScreen.class);
		driver.press(1);
		TextualInformationScreen report = driver.waitFor(TextualInformationScreen.class);
		assertTrue(getTexts(report).contains("report of /data"), getTexts(report));
		driver.press(1);
		driver.choose("Return");

		driver.choose("Re-print");
		driver.choose("Last print");
		SessionDriver.waitUntil("the re-print", () -> (TestPrintService.INSTANCE.getLastPrintedPages().length == 2) ? true : null);

		driver.choose("Last events");
		TextualInformationScreen events = driver.waitFor(TextualInformationScreen.class);
		assertTrue(getTexts(events).contains("Completed session"), getTexts(events));
		driver.press(1);

		driver.choose("Volume");
		driver.choose("Increase");
		driver.choose("Return");
		driver.choose("Reset");
		driver.waitFor(ConfirmationScreen.class);
		driver.press(1);
		// The confirmation stays while the system restarts: declining it goes back to the board
		driver.waitFor(ConfirmationScreen.class);
		driver.press(2);
		// Increase ran once and Decrease never, and restart came from the confirmed Reset, so the
		// file holds exactly these two lines.
		assertEquals(Arrays.asList("volume-up", "restart"), Files.readAllLines(calls.toPath()));
	}

	private static void typeCode(int... symbols) throws Exception {
		// Waits for the password screen before each sequence, so the presses reach that screen.
		driver.waitFor(PasswordScreen.class);
		for (int symbol : symbols)
			driver.press(symbol);
	}

	/** A command line that appends its argument to the calls file. */
	private static String recordingCommand(String argument) {
		return "sh -c 'echo $0 >> " + calls + "' " + argument;
	}

	/** The labels' and buttons' texts and the text areas' contents of a screen. */
	private static String getTexts(Container container) {
		// Starts from SessionDriver.getTexts of the container, then walks its children: it adds
		// each JTextComponent's text and recurses into each child container. The result is only
		// used with contains, so text gathered twice does no harm.
		StringBuilder result = new StringBuilder(SessionDriver.getTexts(container));
		for (Component c : container.getComponents()) {
			if (c instanceof JTextComponent)
				result.append(((JTextComponent) c).getText()).append(' ');
			if (c instanceof Container)
				result.append(getTexts((Container) c));
		}
		return result.toString();
	}
}
