/*
 * The error feature shows a throwable on the error screen and then, depending on configuration and
 * the error type, offers to send a report of it. Execution moves from the error display, through
 * an optional confirmation, to an optional background job that sends the stack trace. Every route
 * ends by returning the next step given to the constructor. When that step is null, the engine
 * ends this feature through its resume stack.
 */
package xy.phoyo.feature;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.ConfirmationScreen;
import xy.phoyo.screen.ErrorDisplayScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.translation.T;
import xy.phoyo.util.ContactUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

public class ErrorFeature extends AbstractFeature {
	private Throwable exception;

	private AbstractFeature.AbstractStep nextStep;

	AbstractStep ERROR = new AbstractStep() {
		@Override
		public ErrorDisplayScreen getScreen(ExecutionWindow w) {
			ErrorDisplayScreen screen = w.getScreen(ErrorDisplayScreen.class);
			screen.setScreenError(exception);
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// Only errors that are not StandardError can be reported, and only when online
			// reporting is switched on. Expected errors go straight to the next step.
			if ((TheConfiguration.ScreensConfiguration.onlineUnexpectedErrorReportingEnabled)
					&& !(exception instanceof StandardError)) {
				return CONFIRM_REPORT_SENDING;
			}
			else {
				return nextStep;
			}
		}
	};

	AbstractStep CONFIRM_REPORT_SENDING = new AbstractStep() {
		@Override
		public ConfirmationScreen getScreen(ExecutionWindow w) {
			ConfirmationScreen screen = w.getScreen(ConfirmationScreen.class);
			screen.setScreenQuestion(T.to("Send a report?"));
			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			ConfirmationScreen screen = w.getScreen(ConfirmationScreen.class);
			// A declined confirmation skips sending and continues exactly as a finished report
			// would.
			if (getScreen(w).wasScreenConfirmed()) {
				return SENDING_REPORT;
			}
			else {
				return nextStep;
			}
		}
	};

	AbstractStep SENDING_REPORT = new AbstractStep() {
		@Override
		public JobScreen getScreen(ExecutionWindow w) {
			JobScreen screen = w.getScreen(JobScreen.class);

			screen.setScreenMessage(T.to("Sending the report..."));
			// The job sends the report and then signals completion; sendReport can be overridden
			// to change what is sent.
			screen.setScreenJob(new Runnable() {
				public void run() {
					sendReport();
					MiscUtils.alertForCompletion();
				}
			});

			return screen;
		}

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return nextStep;
		}
	};

	private AbstractStep errorFromStep;

	public ErrorFeature(ExecutionWindow executionWindow, Throwable t, AbstractFeature.AbstractStep nextStep) {
		super(executionWindow);
		this.exception = t;
		this.nextStep = nextStep;
	}

	@Override
	public AbstractFeature.AbstractStep getFirstStep() {
		// This records whatever step the engine holds at the moment the first step is requested,
		// that is, before the engine transits to the error display.
		errorFromStep = getExecutionWindow().getFeatureEngine().getCurrentStep();
		return ERROR;
	}

	protected void sendReport() {
		ContactUtils.sendReport(
				T.t("Session Error Report"),
				MiscUtils.getPrintedStackTrace(exception));
	}

	/**
	 * The standalone entry point opens a window whose main feature is an error feature with a test
	 * error and no next step.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();

		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				return new ErrorFeature(this, new UnexpectedError("test error"), null);
			}
		};

		w.setVisible(true);
	}
}
