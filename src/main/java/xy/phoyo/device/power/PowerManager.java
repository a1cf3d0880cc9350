/*
 * A single shared instance polls, while an execution window is online, for three things in turn: a
 * suspend request, idleness, and waking from standby. A suspend request is the existence of a file
 * that main creates when run with --suspend-request. The poll deletes that file and then runs
 * either standBy or shutDown. Idleness means staying on the IdleScreen for the configured delay;
 * the poll then turns the monitor off, notifies listeners and waits for the StandByScreen before
 * running the standby command. Waking is inferred from a long gap between polls. Emergency standby
 * sets the flags directly and disables this wake detection until exitEmergencyStandByMode is
 * called.
 */
package xy.phoyo.device.power;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.AbstractDevicePollingService;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.StandByScreen;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

public class PowerManager extends AbstractDevicePollingService {
	private final static String SUSPEND_REQUEST_COMMAND_LINE_OPTION = "--suspend-request";
	/**
	 * Created eagerly; the private constructor leaves get() as the only way to reach it.
	 */
	private static final PowerManager INSTANCE = new PowerManager();
	private boolean inStandByMode = false;
	private boolean inEmergencyStandByMode = false;
	private List<StandByListener> standByListeners = new ArrayList<StandByListener>();
	/**
	 * Set at the end of each poll that found an online window; detectWaking measures the gap from
	 * it, and reset clears it so a stale value cannot fake a wake.
	 */
	private Date lastPollingTime;
	private Date standByStartTime;
	/**
	 * -1 means idle time is not being measured; otherwise it holds the millisecond clock value at
	 * which the IdleScreen was first seen.
	 */
	private long idleSince = -1;
	
	private PowerManager() {
	}
	
	public static PowerManager get() {
		return INSTANCE;
	}

	/**
	 * A polling interval of 5 seconds gives 5000 milliseconds between polls.
	 */
	protected long getSleepDurationMilliseconds() {
		return 1000*TheConfiguration.SystemConfiguration.managerPollingIntervalSeconds;
	}

	@Override
	protected void reset() {
		lastPollingTime=null;
		idleSince=-1;
	}	
	
	public boolean isInStandByMode() {
		return inStandByMode;
	}

	@Override
	protected void doPollingAction() {
		ExecutionWindow executionWindow = ExecutionWindow.getCurrentlyOnline();
		if(executionWindow==null) return;
		// Each step re-reads inStandByMode, so a change made by an earlier step is seen by the
		// later ones in the same poll; after the idle path sets the flag, detectWaking also runs
		// in this poll.
		if(!inStandByMode)
			suspendOnDemand(executionWindow);
		if(!inStandByMode)
			standByOnInactivity(executionWindow);
		if(inStandByMode)
			detectWaking(executionWindow);
		// Stamped after the actions, so the next poll measures the gap from the end of this one.
		lastPollingTime = MiscUtils.now();
	}

	private void standByOnInactivity(ExecutionWindow executionWindow) {
		if(!TheConfiguration.SystemConfiguration.stanbyOnIdle) return;
		AbstractScreen currentScreen = executionWindow.getCurrentScreen();
		if(!(currentScreen instanceof IdleScreen)) {
			// Leaving the IdleScreen restarts the idle count from zero next time.
			idleSince = -1;
			return;
		}
		if(idleSince==-1) idleSince = System.currentTimeMillis();
		long idleDuration = System.currentTimeMillis() - idleSince;
		// With a delay of 300 seconds, the first idle poll stores idleSince and later polls return
		// until 300000 ms have passed.
		if(idleDuration < 1000*TheConfiguration.SystemConfiguration.stanbyOnIdleDelaySeconds) return;
		Log.info("Inactivity timeout detected");
		Log.info("Preparing standby mode");
		this.inStandByMode = true;
		// Cleared so that idle timing starts afresh after waking.
		idleSince = -1;
		turnOffMonitor();
		fireStandByEvent();
		Log.info("Waiting for the standby screen to display");
		// Waits, pausing between checks so the screen change made on the event thread is seen, until
		// a listener shows the StandByScreen. If another window comes online first, it returns with
		// inStandByMode still true and the standby command not run.
		while(true) {
			currentScreen = executionWindow.getCurrentScreen();
			if(currentScreen instanceof StandByScreen) {
				standByStartTime=MiscUtils.now();
				standBy();
				return;
			}
			if(ExecutionWindow.getCurrentlyOnline()!=executionWindow) return;
			MiscUtils.relieveCPU();
		}
	}
	private void suspendOnDemand(ExecutionWindow executionWindow) {
		if(!isSuspendRequested()) return;
		Log.info("Suspend request detected");
		// Cleared before the screen check, so a request made on a non-interruptible screen is
		// dropped rather than kept for later.
		setSuspendRequested(false);
		AbstractScreen currentScreen = executionWindow.getCurrentScreen();
		if(!currentScreen.isScreenInterruptible()) {
			Log.info("Suspend request ignored: The current screen (" + currentScreen + ") is not interruptible");
			return;
		}
		// Any mode other than exactly "StandBy" or "ShutDown" throws a StandardError out of the
		// poll.
		if("StandBy".equals(TheConfiguration.SystemConfiguration.suspendRequestModeStandByOrShutDown)) standBy();
		else if("ShutDown".equals(TheConfiguration.SystemConfiguration.suspendRequestModeStandByOrShutDown)) shutDown();
		else throw new StandardError("Illegal suspend request mode: '"+TheConfiguration.SystemConfiguration.suspendRequestModeStandByOrShutDown+"'");
	}
	
	private void setSuspendRequested(boolean requested) {
		Log.info(requested ? "Suspend requested" : "Clearing suspend request");
		// Returns early when the file already matches the requested state, so delete is only
		// attempted on an existing file.
		if(requested==isSuspendRequested()) return;
		File file = new File(TheConstants.suspendRequestFilePath);
		if(requested) {
			try {
				file.createNewFile();
			} catch (IOException e) { throw new UnexpectedError(e); }
		} else {
			if(!file.delete()) throw new UnexpectedError("Error occurred while deleting file '"+file+"'");
		}
	}

	private boolean isSuspendRequested() {
		return new File(TheConstants.suspendRequestFilePath).exists();
	}

	private void detectWaking(ExecutionWindow executionWindow) {
		// Emergency standby ends only through exitEmergencyStandByMode, never through these timing
		// checks.
		if(inEmergencyStandByMode) return;
		if(lastPollingTime!=null) {
			int secondsElapsedSinceLastPolling = MiscUtils.secondsElapsedSince(lastPollingTime);
			// With polling every 5 s and a threshold of 30 s, a previous poll 120 s ago counts as
			// a wake.
			if( secondsElapsedSinceLastPolling > TheConfiguration.SystemConfiguration.standByEstimatedMinimalDurationSeconds) {
				Log.info("Standby mode duration: " + secondsElapsedSinceLastPolling + " seconds");
				wokeUp();
				return;
			}
		}
		// standByStartTime is set only on the idle path; if more than the maximum time has passed
		// since the command ran and no gap was seen, the standby is treated as failed and the mode
		// is left.
		if(standByStartTime!=null) {
			int secondsElapsedSinceStandbyStart = MiscUtils.secondsElapsedSince(standByStartTime);
			if(secondsElapsedSinceStandbyStart > TheConfiguration.SystemConfiguration.standByCommandRealizationEstimatedMaximumDurationSeconds) {
				Log.info("Standby failure detected: WAKE-UP not detected while the command was executed " + secondsElapsedSinceStandbyStart + " seconds ago");
				wokeUp();
			}	
		}
	}
	
	private void wokeUp() {
		Log.info("Exiting standby mode");
		// Requires inStandByMode to be true when called.
		Assertion.check(new Assertion.Predicate() {protected boolean isTrue() {return inStandByMode;}});
		inStandByMode = false;
		fireWakeUpEvent();
	}
	
	public boolean canStandBy() {
		// An empty command string means the operation is unavailable; the same rule holds in
		// canRestart and canTurnOffMonitor.
		if(TheConfiguration.SystemConfiguration.standByCommand.length()>0) return true;
		return false;
	}

	/**
	 * synchronized keeps two threads from running the standby command at the same time on this
	 * instance.
	 */
	public synchronized void standBy() {
		Log.info("Entering standby mode");
		CommandExecutor.run(TheConfiguration.SystemConfiguration.standByCommand, true, null, null);
	}

	public static void shutDown() {
		Log.info("Shutting down the system");
		// With no shutdown command configured, the JVM exits with status 0 instead.
		if(TheConfiguration.SystemConfiguration.shutdownCommand.length()>0) {
			CommandExecutor.run(TheConfiguration.SystemConfiguration.shutdownCommand, true, null, null);
		} else System.exit(0);
	}

	public boolean canRestart() {
		if(TheConfiguration.SystemConfiguration.restartCommand.length()>0) return true;
		return false;
	}

	public static void restart() {
		Log.info("Restarting the system");
		CommandExecutor.run(TheConfiguration.SystemConfiguration.restartCommand, true, null, null);
	}

	public boolean canTurnOffMonitor() {
		if(TheConfiguration.SystemConfiguration.turnOffMonitorCommand.length()>0) return true;
		return false;
	}
	
	public void turnOffMonitor() {
		Log.info("Turning off the monitor");
		CommandExecutor.run(TheConfiguration.SystemConfiguration.turnOffMonitorCommand, true, null, null);
	}

	public List<StandByListener> getPowerListeners() {
		// Returns the live list, so adding to it registers a listener for both events.
		return this.standByListeners;
	}
	
	private void fireWakeUpEvent() {
		for(StandByListener l : standByListeners)
			l.justAfterStandBy();
	}

	private void fireStandByEvent() {
		for(StandByListener l : standByListeners)
			l.justBeforeStandBy();
	}

	/**
	 * Unlike the idle path, this runs no command and does not turn off the monitor.
	 */
	public void enterEmergencyStandByMode() {
		Log.info("Entering emergency standby mode");
		inEmergencyStandByMode = true;
		inStandByMode = true;
		fireStandByEvent();
	}

	public void exitEmergencyStandByMode() {
		Log.info("Exiting emergency standby mode");
		// Listeners are notified while the flags are still set; they are cleared only afterwards.
		fireWakeUpEvent();
		inStandByMode = false;
		inEmergencyStandByMode = false;
	}
	
	public static void main(String[] args) {
		// Run as a separate process, the only accepted argument creates the request file that the
		// running poller picks up.
		if(args.length==1 && args[0].equals(SUSPEND_REQUEST_COMMAND_LINE_OPTION)) {
			get().setSuspendRequested(true);
		}
		else throw new RuntimeException("Invalid command line parameters. Expected: "+SUSPEND_REQUEST_COMMAND_LINE_OPTION);
	}

}
