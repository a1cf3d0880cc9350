package xy.phoyo.error;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import xy.lib.theme.EqualizedNimbusTheme;
import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.translation.T;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.ShutdownWindow;
import xy.phoyo.window.UnexpectedErrorDialog;

/**
 * Handles the uncaught exceptions. The aim is to display useful error messages to
 * help easy use. This class also provides utility methods to facilitate error
 * display by converting uncaught exceptions etc.
 * 
 */
public class ErrorManager {

	/**
	 * Lets one handler run at a time. Errors arriving while another thread holds it are only
	 * printed.
	 */
	protected static Lock exceptionHandlerLock = new ReentrantLock();
	protected static List<Listener<Throwable>> errorlisteners = new ArrayList<>();

	public static class TheUncaughtExceptionHandler
			implements Thread.UncaughtExceptionHandler {

		/**
		 * Handles the given uncaught throwable from the given thread.
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable t) {
			// Known harmless errors are logged and tracked, with any failure in doing so ignored,
			// and then dropped.
			if (isBenign(t)) {
				try {
					Log.info(new StringBuilder().append("Benign exception skipped: ").append(MiscUtils.getPrintedStackTrace(t)).toString());
					Analytics.track("Benign Exception", new StringBuilder().append(t.toString()).append("\n").append(Arrays.toString(t.getStackTrace())).toString());
				}
				catch (Throwable t2) {}
				return;
			}
			handleUncaughtException(t);
		}

		protected boolean isBenign(Throwable t) {
			// Benign errors are recognised by text in the printed stack trace, which covers nested
			// causes as well.
			String s = MiscUtils.getPrintedStackTrace(t);
			// For Equalized Nimbus Theme
			if (UIManager.getLookAndFeel() instanceof EqualizedNimbusTheme.EqualizedNimbusLookAndFeel) {
				if (EqualizedNimbusTheme.EqualizedNimbusLookAndFeel.isBeningException(t))
					return true;
			}
			// For font
			if (s.contains("java.lang.NullPointerException")
					&& s.contains("sun.font.FontDesignMetrics$MetricsKey.init"))
				return true;
			// For the JavaFX GTK event loop
			if (s.contains("java.lang.IncompatibleClassChangeError")
					&& s.contains("com.sun.glass.ui.gtk.GtkApplication._runLoop"))
				return true;
			// For the JavaFX screen adapters assignment
			if (s.contains("java.lang.NullPointerException")
					&& s.contains("com.sun.javafx.tk.quantum.QuantumToolkit.assignScreensAdapters"))
				return true;
			return false;
		}

		/**
		 * Forces the handling of such uncaught exception.
		 */
		public void handle(Throwable thrown) {
			// No thread is passed, so the handler must not depend on the thread argument.
			uncaughtException(null, thrown);
		}

	}

	/**
	 * Listeners notified of each new uncaught exception.
	 */
	public static List<Listener<Throwable>> getErrorlisteners() {
		return errorlisteners;
	}

	/**
	 * Installs the uncaught exception handler for all threads and
	 * for Swing events.
	 */
	public static void initialize() {
		// For Swing and other unknown threads errors.
		Thread.setDefaultUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		// For Swing event errors
		System.setProperty("sun.awt.exception.handler", TheUncaughtExceptionHandler.class.getName());
	}

	/**
	 * The uncaught exception handler entry point. The handler displays the exception,
	 * and potentially terminates the program instance(s).
	 * This method runs in the thread where there is an exception.
	 */
	public static void handleUncaughtException(Throwable t) {
		// Failures while logging or tracking are ignored so that handling still goes on.
		try {
			Log.error(t);
			Analytics.track("Uncaught Exception", MiscUtils.getPrintedStackTrace(t));
		}
		catch (Throwable t2) {}
		// Called before the lock is taken, so listeners hear of every error, including those the
		// lock later skips.
		notifyListeners(t);
		// The lock is reentrant, so an error raised in the thread that holds it still gets
		// through.
		if (! exceptionHandlerLock.tryLock()) {
			t.printStackTrace();
			return;
		}
		try {
			// Configured to exit on any error
			if (TheConfiguration.GlobalConfiguration.exitOnError)
				System.exit(1);
			// Get the current window to know where the error occured during online
			ExecutionWindow w = ExecutionWindow.getCurrentlyOnline();
			if (w != null) {
				// During online, the error was a truly unexpected one, so we try to reset the session
				if ((! (t instanceof StandardError)) &&
						(! TheConfiguration.ScreensConfiguration.onlineUnexpectedErrorReportingEnabled)) {
					// Only an error that is not a StandardError, with online error reporting
					// disabled, ends the session.
					scheduleAbnormalSessionInterruption(t);
				}
				// Otherwise we handle the error from the current feature, which ought to display the error
				// to the user and prepare the continuation of the online window.
				else {
					try {
						// Feature switching is only done on the event dispatch thread; errors from
						// other threads are queued.
						if (SwingUtilities.isEventDispatchThread()) {
							// Activate the error feature from the current feature
							w.getFeatureEngine().getCurrentFeature().setInError(true);
							w.getFeatureEngine().forceStartSubFeature(w.getErrorFeature(t));
						}
						else {
							// This error does not come from the EDT, presumably an asynchronous one
							putInErrorQueue(t);
						}
					}
					// The error cannot be handled but still occured during online, lets scheduled a restart
					catch (Throwable t2) {
						// If the error cannot be shown inside the session, the session is ended,
						// with both errors in the message.
						Log.error(t2);
						scheduleAbnormalSessionInterruption(new UnexpectedError(new StringBuilder()
								.append("Failed to handle this error (")
								.append(t2.toString())
								.append("):\n")
								.append(t.toString())
								.toString(), t));
					}
				}
			}
			// Otherwise (no session is currently online), we display immediately an error dialog
			else {
				// Without an online session, the dialog is shown on the event dispatch thread. A
				// StandardError gets the plain dialog.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (t instanceof StandardError)
							showErrorDialog(t);
						else
							showUnexpectedErrorDialog(t);
					}
				});
			}
		}
		// We make sure the handling lock is released
		finally {
			exceptionHandlerLock.unlock();
		}
	}

	/**
	 * Notifies every listener in a dedicated thread so that they can decide
	 * to take appropriate actions.
	 * @param t a non-null throwable which generated the action.
	 */
	protected static void notifyListeners(final Throwable t) {
		// Each listener runs in its own new thread for each error, so listeners run concurrently
		// in no fixed order.
		for (final Listener<Throwable> l : errorlisteners) {
			new Thread(MiscUtils.formatThreadName(ErrorManager.class, "Uncaught Exception Notifier")) {
				public void run() {
					l.handle(t);
				}
			}.start();
		}
	}

	/**
	 * Remove the current execution session in an orderly fashion.
	 * This method will then show the fatal error dialog.
	 * @param t the cause of the failure which occured during online.
	 */
	protected static void scheduleAbnormalSessionInterruption(final Throwable t) {
		new Thread(MiscUtils.formatThreadName(ErrorManager.class, "ExecutionWindowCloser")) {
			public void run() {
				try {
					// By now there may be no online window. Any failure here is ignored so that
					// the fatal dialog is still shown.
					ExecutionWindow.getCurrentlyOnline().dispose();
				}
				catch (Throwable t2) {
				}
				showFatalErrorDialog(t);
			}
		}.start();
	}


	protected static void putInErrorQueue(Throwable t) {
		Log.error(new StringBuilder()
				.append("Adding to the error display queue:\n")
				.append(formatError(t))
				.toString());
		// Join the queue
		AsynchronousErrorQueue.get().add(t);
	}

	/**
	 * Shows an error dialog which notifies the source of this error and
	 * notifies the user that the application is about to restart.
	 * @param t the cause of the fatal error
	 */
	protected static void showFatalErrorDialog(Throwable t) {
		// The PowerManager tells us if the system can be restarted
		if (PowerManager.get().canRestart()) {
			// Shows the restart dialog only if the system can restart; otherwise it falls back to
			// the unexpected-error dialog.
			Log.error(new StringBuilder().append("Showing the shutdown dialog for:\n").append(formatError(t)).toString());
			ShutdownWindow shutdownDialog = new ShutdownWindow(null,
					T.t("The system is about to be reset. If the problem persists, "
							+ "please contact the technical support. Check the event log for more information."),
					MiscUtils.getPrintedStackTrace(t), true);
			shutdownDialog.setVisible(true);
		}
		else {
			showUnexpectedErrorDialog(t);
		}
	}

	/**
	 * Shows an error dialog which notifies the source of this error.
	 * @param t a non-null throwable which represents the error to notify
	 */
	public static void showErrorDialog(Throwable t) {
		Log.error(new StringBuilder().append("Showing error dialog for:\n").append(formatError(t)).toString());
		String text = formatError(t);
		int messageType;
		messageType = JOptionPane.ERROR_MESSAGE;
		Component parent = MiscUtils.getCurrentWindow();
		String title = MessageFormat.format(T.t("Error - {0}"), TheConstants.applicationName);
		MiscUtils.showLargeMessageDialog(parent, title, text, messageType);
	}

	/**
	 * Shows a <i>fatal</i> error dialog which notifies its source.
	 */
	public static void showUnexpectedErrorDialog(Throwable t) {
		Log.error(new StringBuilder().append("Showing error dialog for:\n").append(formatError(t)).toString());
		UnexpectedErrorDialog.show(MiscUtils.getCurrentWindow(), t);
	}

	/**
	 * Cleanly writes the specified error as a text.
	 */
	public static String formatError(Throwable t) {
		// Out-of-memory and null-pointer errors get fixed messages, which hide their details.
		if (t instanceof OutOfMemoryError)
			return T.t("The memory is not enough to perform the requested action(s). You may need to restart the software.");
		if (t instanceof NullPointerException)
			return T.t("An internal error occurred. The system may become unstable.");
		String result = t.toString();
		// Makes sure the root error is always named
		if (result == null || result.length() == 0)
			result = t.getClass().getName();
		String className = t.getClass().getName();
		// Replaces the class name of the error by a readable caption
		if (result.contains(className)) {
			// A caption with "Exception" and no "Error" has "Error" put in place of "Exception".
			String classCaption = MiscUtils.identifierToCaption(t.getClass().getSimpleName());
			// Makes sure there is the word "Error" in the name
			if ((! classCaption.contains("Error")) && classCaption.contains("Exception"))
				classCaption = classCaption.replace("Exception", "Error");
			result = result.replace(className, classCaption);
		}
		if (t.getCause() != null) {
			// A throwable built from a cause carries the cause's toString in its message, so that
			// part is formatted recursively.
			result = result.replace(t.getCause().toString(), formatError(t.getCause()));
		}
		// "javax" must be replaced before "java", or it would come out as "systemx". Both are
		// replaced anywhere in the text.
		result = result.replace("javax", "system");
		result = result.replace("java", "system");
		return result;
	}

	/**
	 * Converts the specified throwable to a typed runtime exception to rethrow.
	 * @param t the throwable to convert to a typed runtime exception.
	 */
	public static void rethrow(Throwable t) {
		throw getToRethrow(t);
	}

	/**
	 * Converts the specified throwable to a typed runtime exception to rethrow.
	 * @param t the throwable to convert to a typed runtime exception.
	 */
	public static RuntimeException getToRethrow(Throwable t) {
		// By default, anything that is not a StandardError becomes an UnexpectedError.
		return getToRethrow(null, t, true);
	}

	/**
	 * Converts the specified throwable to a typed runtime exception to rethrow.
	 * @param errorContextDescription a description of the current throwable context.
	 * @param t the throwable to convert to a typed runtime exception.
	 */
	public static void rethrow(String errorContextDescription, Throwable t) {
		throw getToRethrow(errorContextDescription, t);
	}

	/**
	 * Converts the specified throwable to a typed runtime exception to rethrow.
	 * @param errorContextDescription a description of the current throwable context.
	 * @param t the throwable to convert to a typed runtime exception.
	 */
	public static RuntimeException getToRethrow(String errorContextDescription, Throwable t) {
		return getToRethrow(errorContextDescription, t, true);
	}

	/**
	 * Converts the specified throwable to a typed runtime exception to rethrow.
	 * @param errorContextDescription a description of the current throwable context.
	 * @param t the throwable to convert to a typed runtime exception.
	 */
	public static void rethrow(String errorContextDescription, Throwable t, boolean unknownErrorAsUnexpected) {
		throw getToRethrow(errorContextDescription, t, unknownErrorAsUnexpected);
	}

	/**
	 * Converts the specified throwable to a typed runtime exception to rethrow.
	 * @param errorContextDescription a description of the current throwable context.
	 * @param t the throwable to convert to a typed runtime exception.
	 * @param unknownErrorAsUnexpected indicates if the error will be wrapped as a standard error or an unexpected error
	 */
	private static RuntimeException getToRethrow(String errorContextDescription, Throwable t, boolean unknownErrorAsUnexpected) {
		// && binds tighter than ||. An UnexpectedError always stays unexpected. A StandardError,
		// or anything when the flag is false, gives a StandardError. Inputs are always wrapped in
		// a new instance.
		if ((t instanceof UnexpectedError) || unknownErrorAsUnexpected && (! (t instanceof StandardError))) {
			if (errorContextDescription != null)
				return new UnexpectedError(new StringBuilder()
						.append(errorContextDescription)
						.append(": ")
						.append(t.toString())
						.toString(), t);
			else
				return new UnexpectedError(new StringBuilder()
						.append(t.toString())
						.toString(), t);
		}
		else {
			if (errorContextDescription != null)
				return new StandardError(new StringBuilder()
						.append(errorContextDescription)
						.append(": ")
						.append(t.toString())
						.toString(), t);
			else
				return new StandardError(new StringBuilder()
						.append(t.toString())
						.toString(), t);
		}
	}

}
