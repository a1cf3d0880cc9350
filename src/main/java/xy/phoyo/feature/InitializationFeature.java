/*
 * Runs environment preparation as a single job step and, if the job threw, hands control to an
 * error feature; otherwise the step returns no next step. The anonymous step keeps the caught
 * exception in a field that the job writes and getNext reads, so getNext depends on the job having
 * run. Going idle during this feature is treated as unexpected.
 */
package xy.phoyo.feature;

import java.util.Arrays;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.translation.T;
import xy.phoyo.window.ExecutionWindow;

/**
 * Feature that prepares the execution environment before the main flow starts.
 *
 */
public class InitializationFeature extends AbstractFeature {

	/**
	 * Runs the environment preparation job and goes to the error feature if it failed.
	 */
	AbstractStep INIT = new AbstractStep() {
		
		// Written by the screen job and read by getNext; null means the last run finished without
		// an exception.
		private Exception error;

		public JobScreen getScreen(final ExecutionWindow w) {
			final JobScreen screen = w.getScreen(JobScreen.class);
			screen.setScreenJob(new Runnable() {
				public void run() {
					try {
						w.prepareEnvironment();
						// An interrupted job returns here without touching error, leaving whatever
						// value it held before.
						if (Thread.currentThread().isInterrupted())
							return;
						error = null;
					} catch (Exception e) {
						Analytics.track("Execution Initialization Exception", e.toString() + " " + Arrays.toString(e.getStackTrace()));
						Log.error(e);
						error = e;
					}
				}
			});
			screen.setScreenMessage(T.to("Initializing..."));
			screen.setScreenAssistanceSpeech(null);
			return screen;
		}
		
		public AbstractStep getNext(ExecutionWindow w) {
			if (error == null)
				return null;
			else
				return new ErrorFeature(w, error, INIT).getFirstStep();
		}
	};
	
	public InitializationFeature(ExecutionWindow executionWindow) {
		super(executionWindow);
	}
	
	@Override
	public AbstractStep getFirstStep() {
		return INIT;
	}
	
	@Override
	protected AbstractStep defaultOnIdle(AbstractStep abstractStep, ExecutionWindow w) {
		//No going back after initialization
		throw new UnexpectedError();
	}
}
