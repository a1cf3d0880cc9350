/*
 * Runs a subclass's polling action over and over on a low-priority background thread, sleeping a
 * subclass-chosen interval between passes, until a stop flag is set. The inherited lifecycle hooks
 * create the thread, start it, set the flag, join the thread and then drop it. An exception from a
 * pass goes to handleRunErrorAndStop. Jobs can be queued on the Swing event thread, with at most
 * one pending at a time.
 */
package xy.phoyo.device;

import javax.swing.SwingUtilities;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MiscUtils;

//TODO prevent races
public abstract class AbstractDevicePollingService extends AbstractDeviceService {

    private Thread thread;
    /**
     * Volatile so the polling thread sees the flag written by whichever thread requests the stop.
     */
    private volatile boolean mustStop;
    private boolean executionWindowMonopolizingJobInQueue = false;

    protected abstract void doPollingAction();
    protected abstract void reset();
    protected abstract long getSleepDurationMilliseconds();


    @Override
    public final void start() {
        // Subclass state is reset before the base start runs.
        reset();
        super.start();
    }

    @Override
    public final void stop() {
        super.stop();
    }

    private void run() {
        while (!mustStop) {
            try {
                doPollingAction();
            } catch (Exception e) {
                handleRunErrorAndStop(e);
            }
            sleep();
        }
    }

    protected void scheduleInterruption() {
        // Stop runs on its own named thread, so the caller, which may be the polling thread
        // itself, does not block inside stop.
        new Thread(getServiceName() + "Stopper") {
            @Override public void run() {
                AbstractDevicePollingService.this.stop();
            }
        } .start();
    }

    private void sleep() {
        // Skips the sleep once a stop is requested, so the loop ends right after the current
        // action.
        if (mustStop) {
            return;
        }
        MiscUtils.sleepSafely(getSleepDurationMilliseconds());
    }
    

    @Override
    protected final void setUp() throws Exception {
        mustStop = false;
        thread = new Thread(getServiceName()) {
            @Override public void run() {
                AbstractDevicePollingService.this.run();
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    protected final void triggerActivation() throws Exception {
        thread.start();
    }

    @Override
    protected final void triggerInterruption() throws Exception {
        mustStop = true;
    }

    @Override
    protected final void waitForCompleteInterruption() {
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new UnexpectedError(e);
        }
    }

    @Override
    protected final void cleanUp() throws Exception {
        thread = null;
    }


    protected void monopolizeExecutionWindowLaterAndRun(final Runnable runnable) {
        // The flag is cleared on the event thread just before the job runs, so calls made while
        // one is pending are dropped; three calls before it runs run only the first runnable.
        if (executionWindowMonopolizingJobInQueue) {
            return;
        }
        executionWindowMonopolizingJobInQueue = true;
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            executionWindowMonopolizingJobInQueue = false;
            runnable.run();
        } });
    }

}
