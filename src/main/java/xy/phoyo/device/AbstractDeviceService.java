/*
 * Drives the life cycle of a device. start() runs setUp() once and then triggerActivation();
 * stop() interrupts, waits, then runs cleanUp(). The two flags record how far each step got, so a
 * later call resumes from there. Any failure in either path resets both flags through
 * handleInconsistentState(), so the next start() sets the device up from scratch. Errors raised on
 * service threads go through handleRunErrorAndStop(), and pauseOnStandBy() connects the same start
 * and stop to the power manager's stand-by events.
 */
package xy.phoyo.device;

import xy.phoyo.Log;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.device.power.StandByListener;
import xy.phoyo.error.ErrorManager;

/**
 * Base of the device services. start() sets the device up when needed and activates it; stop()
 * interrupts it, waits until the interruption is complete and cleans it up. Both synchronize on
 * the service instance, so code synchronizing on it is never interleaved with them.
 */
public abstract class AbstractDeviceService {

	/**
	 * Volatile so isActive() and isSetup() read the current state without taking the lock held by
	 * start() and stop().
	 */
	protected volatile boolean active = false;
	protected volatile boolean initialized = false;
	/**
	 * Kept so that a later pauseOnStandBy() call removes this listener instead of adding a second
	 * one.
	 */
	private StandByListener standByListener;

	/**
	 * Acquires the device resources. Called by start() only when the service is not set up.
	 */
	protected abstract void setUp() throws Exception;

	protected abstract void triggerActivation() throws Exception;

	/**
	 * Requests the interruption only; waitForCompleteInterruption() is called right after.
	 */
	protected abstract void triggerInterruption() throws Exception;

	protected abstract void waitForCompleteInterruption();

	/**
	 * Releases what setUp() acquired.
	 */
	protected abstract void cleanUp() throws Exception;

	/**
	 * The simple class name, or the full one for anonymous classes.
	 */
	public String getServiceName() {
		String result = getClass().getSimpleName();
		return (result.length() > 0) ? result : getClass().getName();
	}

	public boolean isActive() {
		return active;
	}

	public boolean isSetup() {
		return initialized;
	}

	/**
	 * Does nothing if already active. On failure the device is cleaned up, the state is reset and
	 * the error is rethrown.
	 */
	public synchronized void start() {
		if (active) {
			return;
		}
		Log.info("Starting " + getServiceName());
		try {
			if (!initialized) {
				setUp();
				// Set only after setUp() returns, so a failed setup is attempted again on the next
				// start().
				initialized = true;
			}
			triggerActivation();
			active = true;
		} catch (Exception e) {
			try {
				// Called even when setUp() itself failed partway, to release whatever it had
				// acquired. Its own failure is dropped, so the activation error is the one
				// rethrown.
				cleanUp();
			} catch (Exception ignore) {
			}
			handleInconsistentState();
			throw ErrorManager.getToRethrow(getServiceName() + " activation error", e);
		}
	}

	/**
	 * Does nothing if neither active nor set up. On failure the state is reset and the error is
	 * rethrown.
	 */
	public synchronized void stop() {
		if (!active && !initialized) {
			return;
		}
		Log.info("Stopping " + getServiceName());
		try {
			if (active) {
				triggerInterruption();
				// The device is fully stopped before cleanUp() releases what it uses.
				waitForCompleteInterruption();
				active = false;
			}
			if (initialized) {
				cleanUp();
				initialized = false;
			}
		} catch (Exception e) {
			handleInconsistentState();
			throw ErrorManager.getToRethrow(getServiceName() + " deactivation error", e);
		}
	}

	/**
	 * Called when the device state could not be restored: the service is then considered as
	 * stopped and not set up, so the next start() sets it up again.
	 */
	protected void handleInconsistentState() {
		Log.error(getServiceName() + " state may be inconsistent: now considered as stopped and not set up");
		active = false;
		initialized = false;
	}

	/**
	 * For errors that occur while the service runs (typically on its own threads): the service is
	 * stopped and the error is rethrown to the uncaught exception handler, both from a new thread,
	 * so that a service thread reporting its own failure is not waited for by itself.
	 */
	public void handleRunErrorAndStop(final Throwable t) {
		new Thread(getServiceName() + " Run Error Handler") {
			@Override
			public void run() {
				try {
					AbstractDeviceService.this.stop();
				} catch (Throwable t2) {
					Log.error(t2);
				}
				// Thrown on this new thread, so it reaches the uncaught exception handler rather
				// than the service thread that reported it.
				throw ErrorManager.getToRethrow(getServiceName() + " run error", t);
			}
		}.start();
	}

	/**
	 * Stops the service while the runnable runs if it is active, and restarts it afterwards.
	 */
	public synchronized void withTemporaryInterruptionIfActive(Runnable runnable) {
		// The monitor is reentrant, so the nested stop() and start() run while this method still
		// holds it. No other thread can restart the service in between.
		boolean wasActive = active;
		if (wasActive) {
			stop();
		}
		try {
			runnable.run();
		} finally {
			if (wasActive) {
				// Runs even when the runnable throws; an exception from start() then replaces the
				// runnable's one.
				start();
			}
		}
	}

	/**
	 * When enabled, the service is stopped just before the system stand-by and restarted just
	 * after it if it was active. Errors are then reported through handleRunErrorAndStop, so they
	 * do not reach the power manager.
	 */
	public void pauseOnStandBy(boolean enabled) {
		if (standByListener != null) {
			PowerManager.get().getPowerListeners().remove(standByListener);
			standByListener = null;
		}
		if (!enabled) {
			return;
		}
		standByListener = new StandByListener() {
			private boolean activeBeforeStandBy = false;

			@Override
			public void justBeforeStandBy() {
				// Read before stop(), which clears the flag.
				activeBeforeStandBy = isActive();
				try {
					stop();
				} catch (Throwable t) {
					handleRunErrorAndStop(t);
				}
			}

			@Override
			public void justAfterStandBy() {
				if (!activeBeforeStandBy) {
					return;
				}
				try {
					start();
				} catch (Throwable t) {
					handleRunErrorAndStop(t);
				}
			}
		};
		PowerManager.get().getPowerListeners().add(standByListener);
	}
}
