/*
 * Checks PowerManager's suspend and stand-by handling in a running program. Its monitor-off,
 * stand-by and shutdown commands are sh one-liners that append their name to a temporary calls
 * file, so each test asserts the order of commands read back from that file. The tests run by
 * @Order: the suspend request from another process comes first, then two stand-by-on-idle cycles.
 * Each cycle first empties the calls file and changes SystemConfiguration fields directly in the
 * live program. The program starts on the idle screen and the first two tests leave it there.
 */
package xy.phoyo.device.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import xy.phoyo.Main;
import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.SystemConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.screen.StandByScreen;

/** The suspend request runs on the idle screen the program starts with, then the stand-by cycle ends it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PowerManagerTest {

	private static SessionDriver driver;

	/** Where the power commands write their argument. */
	private static File calls;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		calls = File.createTempFile("phoyo-commands", ".txt");
		driver = SessionDriver.start(
				"--override-config", "Input.channelMouseOrKeyboardOrTouchScreen", "Keyboard",
				"--override-config", "Screens.startWithIdleScreenIfEnabled", "true",
				"--override-config", "System.allowActivePowerManagement", "true",
				"--override-config", "System.stanbyOnIdleDelaySeconds", "2",
				"--override-config", "System.standByEstimatedMinimalDurationSeconds", "2",
				"--override-config", "System.turnOffMonitorCommand", recordingCommand("monitor-off"),
				// The machine sleeps while the stand-by command runs: 3 seconds here
				"--override-config", "System.standByCommand", "sh -c 'echo $0 >> " + calls + "; sleep 3' standby",
				"--override-config", "System.shutdownCommand", recordingCommand("shutdown"));
		driver.waitFor(IdleScreen.class);
	}

	@Test
	@Order(1)
	public void suspendRequestFromAnotherProcess() throws Exception {
		requestSuspend();
		waitForCalls("standby");

		// The first request went to stand-by. Switching the mode field to ShutDown makes the
		// second request run the shutdown command, so the file lists standby then shutdown.
		SystemConfiguration.suspendRequestModeStandByOrShutDown = "ShutDown";
		requestSuspend();
		waitForCalls("standby", "shutdown");
		// The request file is gone once handled. The shutdown command only records its name, so
		// the program is still on the idle screen.
		assertFalse(new File(TheConstants.suspendRequestFilePath).exists());
		assertEquals(IdleScreen.class, driver.getWindow().getCurrentScreen().getClass());
	}

	/** Woken up to the idle screen (no session after stand-by), the booth waits the whole idle delay again. */
	@Test
	@Order(2)
	public void wakeUpToIdleWaitsTheWholeDelayAgain() throws Exception {
		Files.write(calls.toPath(), new byte[0]);
		SystemConfiguration.startSessionAfterStandby = false;
		// With a 4 s delay, the 2 s wait after waking to idle is shorter than the delay. Turning
		// stand-by off after it lets the file show exactly one monitor-off and one standby, with
		// no second cycle started.
		SystemConfiguration.stanbyOnIdleDelaySeconds = 4;
		SystemConfiguration.stanbyOnIdle = true;
		driver.waitFor(StandByScreen.class);
		driver.waitFor(IdleScreen.class);
		Thread.sleep(2000);
		SystemConfiguration.stanbyOnIdle = false;
		assertEquals(IdleScreen.class, driver.getWindow().getCurrentScreen().getClass());
		assertEquals(Arrays.asList("monitor-off", "standby"), Files.readAllLines(calls.toPath()));
	}

	@Test
	@Order(3)
	public void standByOnIdleThenWakeUp() throws Exception {
		Files.write(calls.toPath(), new byte[0]);
		SystemConfiguration.startSessionAfterStandby = true;
		SystemConfiguration.stanbyOnIdleDelaySeconds = 2;
		SystemConfiguration.stanbyOnIdle = true;
		driver.waitFor(StandByScreen.class);
		// The wake-up ends the stand-by screen and starts a session (System.startSessionAfterStandby): the only format shoots
		driver.waitFor(ShootingScreen.class);
		assertEquals(Arrays.asList("monitor-off", "standby"), Files.readAllLines(calls.toPath()));
		// Once the wake-up has led to a session, PowerManager no longer reports stand-by mode.
		assertFalse(PowerManager.get().isInStandByMode());
	}

	/** The README's command, run from another process on the same data directory. */
	private static void requestSuspend() throws Exception {
		// Runs PowerManager through Main's --run-class entry in a child JVM on the same data
		// directory. It must exit with 0 before the commands are awaited.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dxy.phoyo.dataDirectory=" + System.getProperty("xy.phoyo.dataDirectory"),
				Main.class.getName(), "--run-class", PowerManager.class.getName(), "--suspend-request").inheritIO().start();
		assertEquals(0, process.waitFor());
	}

	private static void waitForCalls(String... expected) throws Exception {
		final List<String> expectedCalls = Arrays.asList(expected);
		// The whole file must equal the expected list, so an extra or a missing line keeps the
		// wait going.
		SessionDriver.waitUntil("the commands " + expectedCalls, () -> expectedCalls.equals(Files.readAllLines(calls.toPath())) ? true : null);
	}

	/** A command line that appends its argument to the calls file. */
	private static String recordingCommand(String argument) {
		// sh -c runs the quoted script with the trailing word as $0, so echo appends exactly that
		// word as a line, e.g. "monitor-off". The file path is inserted unquoted, so it must hold
		// no spaces or shell characters.
		return "sh -c 'echo $0 >> " + calls + "' " + argument;
	}
}
