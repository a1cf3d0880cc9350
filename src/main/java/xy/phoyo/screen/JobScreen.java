/*
 * Runs a caller-supplied Runnable on a SwingWorker background thread while showing a wait title
 * and a message. setScreenJob must be called before display, as the assertion in prepareToDisplay
 * requires. onceDisplayed starts the worker, which runs the job and, if the job returns normally,
 * posts endScreen to the UI thread. Failures reach done(), which rethrows them through
 * ErrorManager. removeNotify cancels a started worker, and the screen reports itself
 * non-interruptible.
 */
package xy.phoyo.screen;

import java.util.concurrent.CancellationException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class JobScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;
	
	private JLabel messageLabel;

	private Runnable job;
	/**
	 * Null until the first display; each display creates a fresh worker.
	 */
	private SwingWorker<Void, Void> jobWorker;

	public JobScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
		addScreenTitle(T.to("Wait"));
		messageLabel = addScreenLabel("");
	}

	@Override
	public void prepareToDisplay() {
		Assertion.check(new Assertion.Predicate() {
			@Override
			protected boolean isTrue() {
				if (job != null) return true;
				return false;
			}
		});
	}
	
	@Override
	public void onceDisplayed() {
		startJob();
		// Assistance speech is scheduled only when vocal assistance is enabled and a speech was
		// set; the job starts either way.
		if (TheConfiguration.AudioConfiguration.vocalAssistanceEnabled && getScreenAssistanceSpeech() != null) {
			scheduleSessionEndAfterAssistanceSpeech(false, true, 999);
		}
	}
	
	@Override
	public void setScreenAssistanceSpeech(Sound vocalAssistance) {
		super.setScreenAssistanceSpeech(vocalAssistance);
	}
	
	private void startJob() {
		jobWorker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Runs off the UI thread. If it throws, endScreen is never posted and the
				// exception surfaces in done().
				job.run();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						endScreen();
					}
				});
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
				} catch (Exception e) {
					if (e instanceof CancellationException) return;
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
	
	@Override
	public void removeNotify() {
		if (jobWorker != null) {
			// Passing true interrupts the worker thread, for example waking a job blocked in a
			// sleep.
			jobWorker.cancel(true);
		}
		super.removeNotify();
	}
	public void setScreenJob(Runnable job) {
		this.job = job;
	}
	
	public void setScreenMessage(String string) {
		messageLabel.setText(string);
	}
	
	@Override
	public boolean isScreenInterruptible() {
		return false;
	}
	
	// TEST
	public static void main(String[] args) {
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;
			@Override
			public AbstractFeature getMainFeature() {
				JobScreen screen = getScreen(JobScreen.class);
				screen.setScreenMessage("busy test...");
				screen.setScreenJob(new Runnable() {
					@Override
					public void run() {
						// The test job simply sleeps for 5000 ms, after which the worker ends the
						// screen.
						MiscUtils.sleepSafely(5000L);
					}
				});
				screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.welcomeSpeechFilePath));
				return getFeatureEngine().generateFeature(screen);
			}
		};
		w.setVisible(true);
	}
	
}
