package xy.phoyo.screen;

import java.util.concurrent.CancellationException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import xy.phoyo.Main;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

/**
 * A screen that is displayed while the system is in standby mode and that
 * ends once the system wakes up.
 */

public class StandByScreen extends AbstractScreen {

    private static final long serialVersionUID = 1L;

    // ==== Worker ====
    private SwingWorker<Void, Void> jobWorker;

    /**
     * Create a new StandByScreen instance.
     *
     * @param executionWindow the controller window.
     */

    public StandByScreen(ExecutionWindow executionWindow) {
        super(executionWindow);
        // Initialize
        addScreenTitle(T.to("Wait"));
    }

    /**
     * {@inheritDoc}.
     */

    @Override
    public void prepareToDisplay() {
        // Nothing to do
    }

    /**
     * {@inheritDoc}.
     */

    @Override
    public void onceDisplayed() {
        // Start waiting
        waitForWakeUp();
    }

    /**
     * Called upon wake up.
     */

    private void wakeUpDetected() {
        // Exit
        endScreen();
    }

    /**
     * Wait until the system wakes up.
     */

    private void waitForWakeUp() {
        // Start background worker
        jobWorker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Polls the power state on the worker thread, never on the event thread, and
                // yields the CPU between checks until standby ends.
                while (PowerManager.get().isInStandByMode()) {
                    MiscUtils.relieveCPU();
                }
                // The screen must be ended on the Swing event thread, so the wake-up is handed
                // over rather than handled here.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        wakeUpDetected();
                    }
                });
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    // Cancellation comes from removeNotify when the screen goes away, so it is
                    // expected and not reported.
                    if (e instanceof CancellationException) {
                        // Ignore
                        return;
                    }
                    // get() wraps failures from doInBackground, so the cause is rethrown to report
                    // the original error.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        ErrorManager.rethrow(cause);
                    } else {
                        ErrorManager.rethrow(e);
                    }
                }
            }

        };
        jobWorker.execute();
    }

    /**
     * {@inheritDoc}.
     */

    @Override
    public void removeNotify() {
        if (jobWorker != null) {
            // Cancels the polling worker and requests its interruption, so it does not outlive the
            // screen.
            jobWorker.cancel(true);
        }
        super.removeNotify();
    }

    /**
     * Return true only if the screen is in the interruptible state.
     */

    @Override
    public boolean isScreenInterruptible() {
        // Standby cannot be interrupted; the screen ends only once wake-up is detected.
        return false;
    }

    /**
     * Debug.
     *
     * @param args Ignored.
     */

    public static void main(String[] args) {
        // Initialize
        Main.initializeApplication();
        // Create window
        ExecutionWindow window = new ExecutionWindow() {

            private static final long serialVersionUID = 1L;

            @Override
            public AbstractFeature getMainFeature() {
                // Build screen
                StandByScreen screen = getScreen(StandByScreen.class);
                // Build feature
                return getFeatureEngine().generateFeature(screen);
            }
        };
        window.setVisible(true);
    }

}
