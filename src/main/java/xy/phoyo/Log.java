/*
 * Builds each message into one line with its date, level and thread name. It writes that line to
 * the console and, when file logging is on and the logs directory exists, appends it to the log
 * file. It then hands a new LogEvent to every listener. Console and file output share a lock on
 * the class, so lines from different threads never interleave and rotation never splits a line.
 */
package xy.phoyo;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xy.phoyo.TheConfiguration.LoggingConfiguration;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;

/**
 * The application log: each message goes to the console, to the log file
 * (rotated when it grows past the configured size) and to the listeners.
 */
public class Log {

	public enum Level {
		INFO, ERROR
	}

	/**
	 * One logged message, as handed to the listeners.
	 */
	public static class LogEvent {
		private final Level level;
		private final String message;

		public LogEvent(Level level, String message) {
			this.level = level;
			this.message = message;
		}

		public Level getLevel() {
			return level;
		}

		public String getMessage() {
			return message;
		}
	}

	private static final List<Listener<LogEvent>> listeners = new CopyOnWriteArrayList<Listener<LogEvent>>();

	public static List<Listener<LogEvent>> getListeners() {
		return listeners;
	}

	public static void info(String message) {
		log(Level.INFO, message);
	}

	public static void error(String message) {
		log(Level.ERROR, message);
	}

	public static void error(Throwable t) {
		log(Level.ERROR, MiscUtils.getPrintedStackTrace(t));
	}

	protected static void log(Level level, String message) {
		// The arguments are used by index, so the line reads date, level, thread name, then
		// message: "... INFO - [main] Starting NOCamDriver".
		String line = String.format("%1$s %3$s - [%2$s] %4$s", new Date(), Thread.currentThread().getName(), level, message);
		synchronized (Log.class) {
			((level == Level.ERROR) ? System.err : System.out).println(line);
			// The log file path is still null while TheConstants is being initialized.
			if (LoggingConfiguration.fileEnabled && (TheConstants.logFilePath != null)
					&& new File(TheConstants.logsDirectoryPath).isDirectory()) {
				try {
					File logFile = new File(TheConstants.logFilePath);
					// Rotation happens before the write, so the file may pass the limit by one
					// line. With fileMaxCount 3, two history files (-1 and -2) are kept beside the
					// current one.
					if (logFile.length() > LoggingConfiguration.fileMaxSizeBytes)
						FileUtils.historizeFile(logFile.getPath(), LoggingConfiguration.fileMaxCount - 1);
					FileUtils.write(logFile, line + "\n", true);
				} catch (Exception e) {
					// Printed directly, since reporting it through log() would come back to this
					// same failing write.
					e.printStackTrace();
				}
			}
		}
		// Listeners run after the lock is released. The copy-on-write list lets them be added or
		// removed while this loop runs.
		for (Listener<LogEvent> listener : listeners)
			listener.handle(new LogEvent(level, message));
	}
}
