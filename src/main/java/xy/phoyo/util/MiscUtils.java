/*
 * Static helpers used across the application. The timeout helpers run work on an executor or a
 * daemon thread and wait on its Future; on timeout they cancel it with an interrupt, then poll a
 * shared integer (0 not started, 1 running, 2 ended) to learn whether it really stopped. readUntil
 * repeats such tasks one chunk at a time, while a window of the last bytes, shared by successive
 * tasks, detects the terminators. The field-line format builds on serialize, deserialize and the
 * public-field reflection helpers, the Swing helpers read the screen margins from the
 * configuration, and the rest reach the printing, audio and camera objects.
 */
package xy.phoyo.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;

import xy.phoyo.ClassInMainPackage;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.printer.PrintingManager;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.translation.T;

/**
 * Miscellaneous static helpers: threads and timeouts, reflection, value serialization, HTTP and
 * Swing.
 */
public class MiscUtils {

	/** Returned by a read task that stopped because no more byte was available yet. */
	private static final int NO_TERMINATOR_YET = -2;

	//
	// THREADS AND TIMEOUTS
	//

	/**
	 * The class simple name (the full name for anonymous classes) and the thread role, e.g.
	 * "Audio - Clip Runner".
	 */
	public static String formatThreadName(Class<?> c, String name) {
		// Anonymous classes have an empty simple name, so their binary name, such as Outer$1, is
		// used instead.
		String className = c.getSimpleName();
		if (className.length() == 0) className = c.getName();
		return className + " - " + name;
	}

	/**
	 * Sleeps without throwing. An interruption ends the sleep early and sets the interrupted flag
	 * again, so callers can test it afterwards. A negative duration does not sleep.
	 */
	public static void sleepSafely(long milliseconds) {
		try {
			// Negative durations are clamped to 0 because Thread.sleep rejects them with an
			// IllegalArgumentException.
			Thread.sleep(Math.max(0, milliseconds));
		} catch (InterruptedException e) {
			// Catching the exception cleared the flag, which is why it is set again here.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Pause of one millisecond for polling loops. It also pauses when the thread is interrupted,
	 * and leaves the interrupted flag as it was.
	 */
	public static void relieveCPU() {
		// The flag is cleared first because sleep would otherwise throw at once and no pause would
		// happen.
		boolean interrupted = Thread.interrupted();
		sleepSafely(1);
		if (interrupted) Thread.currentThread().interrupt();
	}

	public static void clearCurrentThreadInterruptedStatus() {
		// Thread.interrupted() reads and clears the flag; the result is discarded.
		Thread.interrupted();
	}

	/**
	 * The error thrown when a timed out task cannot be stopped. Its message identifies this case
	 * wherever the error is reported.
	 */
	public static UnexpectedError getTaskCancellationFailureException() {
		return new UnexpectedError("Task cancellation failure: the timed out task is still running");
	}

	/**
	 * Waits with no cancellation check and no timeout callback.
	 */
	public static boolean runWithTimeout(Runnable target, int timeoutMilliseconds, ExecutorService executor) {
		return runWithTimeout(target, timeoutMilliseconds, 0, null, executor);
	}

	/**
	 * Runs the target on the executor, or on a new daemon thread when the executor is null, and
	 * waits at most timeoutMilliseconds for it. Returns true when it completed; its failure is
	 * rethrown. On timeout, or interruption of the waiting thread, the task is cancelled with an
	 * interrupt, runOnTimeout (if any) runs, and false is returned. With a positive
	 * cancellationTimeoutMilliseconds, a task still running that long after its cancellation
	 * makes getTaskCancellationFailureException() thrown instead.
	 */
	public static boolean runWithTimeout(final Runnable target, int timeoutMilliseconds, int cancellationTimeoutMilliseconds,
			Runnable runOnTimeout, ExecutorService executor) {
		// 0 before the task starts, 1 while target runs, 2 once it has returned or thrown.
		// waitForTaskEnd polls this value because a cancelled Future reports itself done at once,
		// whether or not its code has stopped.
		final AtomicInteger state = new AtomicInteger();
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				state.set(1);
				try {
					target.run();
				} finally {
					state.set(2);
				}
			}
		}, null);
		if (executor == null) {
			// The thread is a daemon, so a task that ignores the interrupt cannot keep the JVM
			// alive.
			Thread thread = new Thread(task, formatThreadName(MiscUtils.class, "Time Limited Task"));
			thread.setDaemon(true);
			thread.start();
		} else {
			executor.execute(task);
		}
		try {
			// A zero or negative timeout does not wait: an unfinished task times out at once.
			task.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
			return true;
		} catch (ExecutionException e) {
			// A Runnable can only fail with an unchecked throwable.
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw (RuntimeException) e.getCause();
		} catch (TimeoutException | InterruptedException e) {
			// The flag is restored because catching InterruptedException cleared it; the rest of
			// the timeout path still runs.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			// If the task never started, cancel keeps it from running at all: state stays 0, and
			// waitForTaskEnd returns true at once.
			task.cancel(true);
			if (runOnTimeout != null) runOnTimeout.run();
			// Example: with 500, a target that ignores the interrupt and is still in state 1 after
			// 500 ms makes the error thrown; by then runOnTimeout has already run.
			if ((cancellationTimeoutMilliseconds > 0) && !waitForTaskEnd(state, cancellationTimeoutMilliseconds))
				throw getTaskCancellationFailureException();
			return false;
		}
	}

	/**
	 * Reads the input into the output until one of the terminators has been read, and returns
	 * its index (the first one when several match). Returns -1 at the end of the stream. All the
	 * bytes read, terminator included, are written to the output, and nothing after the
	 * terminator is consumed. With no terminator the whole stream is read.
	 * <p>
	 * The reading runs on the executor; each wait for data lasts at most timeoutMilliseconds.
	 * On timeout the pending read is given to onTimeout when there is one, otherwise it is
	 * cancelled, and an IOException is thrown; if the cancelled read is still blocked,
	 * getTaskCancellationFailureException() is thrown instead.
	 */
	public static int readUntil(ExecutorService executor, final InputStream input, OutputStream output, long timeoutMilliseconds,
			Listener<Future> onTimeout, final byte[]... terminators) throws IOException {
		// maxLength is the length of the longest terminator. It is 0 when there is none, in which
		// case no window is kept and only the end of the stream stops reading.
		int maxLength = 0;
		for (byte[] terminator : terminators) maxLength = Math.max(maxLength, terminator.length);
		// The last bytes read, oldest first; filled[0] tells how many are meaningful.
		final byte[] window = new byte[maxLength];
		final int[] filled = { 0 };
		while (true) {
			// State and chunk are new for each task, while window and filled carry over, so a
			// terminator split between two tasks is still found.
			final AtomicInteger state = new AtomicInteger();
			final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			// Each task blocks for the first byte only, then reads what is already available.
			Future<Integer> future = executor.submit(new Callable<Integer>() {
				@Override
				public Integer call() throws IOException {
					state.set(1);
					try {
						do {
							int b = input.read();
							// At the end of the stream, the bytes already in chunk are still
							// written to the output by the loop before -1 is returned.
							if (b == -1) return -1;
							chunk.write(b);
							if (window.length > 0) {
								// Shifts the window left by one and puts the new byte last.
								// Example: window [a, b, c] and byte d give [b, c, d], and filled
								// grows up to the window length.
								System.arraycopy(window, 1, window, 0, window.length - 1);
								window[window.length - 1] = (byte) b;
								filled[0] = Math.min(filled[0] + 1, window.length);
							}
							for (int i = 0; i < terminators.length; i++) {
								// Terminators are tried in their order, so the lowest matching
								// index wins.
								if (endsWith(window, filled[0], terminators[i])) return i;
							}
						} while (input.available() > 0);
						// Reached when available() reports nothing more; the next task blocks for
						// the byte after this one.
						return NO_TERMINATOR_YET;
					} finally {
						state.set(2);
					}
				}
			});
			int result;
			try {
				result = future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				if (onTimeout != null) {
					onTimeout.handle(future);
				} else {
					future.cancel(true);
					if (!waitForTaskEnd(state, 100)) throw getTaskCancellationFailureException();
				}
				// Bytes read by the timed out task are never written to the output.
				throw new IOException("Reading timed out after " + timeoutMilliseconds + " ms", e);
			} catch (InterruptedException e) {
				// A running read task is interrupted, and its bytes are dropped as on timeout.
				future.cancel(true);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Reading interrupted");
			} catch (ExecutionException e) {
				// An IOException from the stream is rethrown as it is; any other failure is
				// wrapped.
				if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
				throw new IOException(e.getCause());
			}
			// Each completed chunk goes to the output before the result is checked, so the
			// terminator bytes are included.
			output.write(chunk.toByteArray());
			// Only NO_TERMINATOR_YET loops; -1 and any terminator index end the call.
			if (result != NO_TERMINATOR_YET) return result;
		}
	}

	private static boolean endsWith(byte[] window, int filled, byte[] terminator) {
		// An empty terminator never matches, and one longer than the bytes seen so far cannot
		// match yet.
		if ((terminator.length == 0) || (terminator.length > filled)) return false;
		for (int i = 0; i < terminator.length; i++) {
			// Compares against the end of the window, which holds the newest bytes: a 2-byte
			// terminator in a window of 4 is checked at positions 2 and 3.
			if (window[window.length - terminator.length + i] != terminator[i]) return false;
		}
		return true;
	}

	/**
	 * Waits until the task state is no longer "running" (1); false if it still is after the
	 * given duration.
	 */
	private static boolean waitForTaskEnd(AtomicInteger state, long milliseconds) {
		long endTime = System.currentTimeMillis() + milliseconds;
		// State 0 (never started) counts as ended, just like 2.
		while (state.get() == 1) {
			if (System.currentTimeMillis() >= endTime) return false;
			// Polls about every millisecond until the deadline.
			relieveCPU();
		}
		return true;
	}

	/**
	 * The name, state and full stack of every live thread, in the JVM thread dump style.
	 */
	public static String captureThreadDump() {
		StringBuilder result = new StringBuilder();
		// Thread.getAllStackTraces takes a snapshot, in no defined thread order.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			result.append('"').append(thread.getName()).append("\" ").append(thread.isDaemon() ? "daemon " : "")
					.append("prio=").append(thread.getPriority()).append(' ').append(thread.getState()).append('\n');
			for (StackTraceElement element : entry.getValue()) result.append("\tat ").append(element).append('\n');
			result.append('\n');
		}
		return result.toString();
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * Whole seconds, rounded down.
	 */
	public static int secondsElapsedSince(Date date) {
		// Example: 2999 ms ago gives 2.
		return (int) ((System.currentTimeMillis() - date.getTime()) / 1000);
	}

	//
	// TEXT AND COLLECTIONS
	//

	public static String getPrintedStackTrace(Throwable t) {
		StringWriter result = new StringWriter();
		t.printStackTrace(new PrintWriter(result));
		return result.toString();
	}

	/**
	 * Lowercase hexadecimal form of the UTF-8 bytes, e.g. "AB" gives "4142".
	 */
	public static String hexEncode(String s) {
		StringBuilder result = new StringBuilder();
		// Masking with 0xFF formats each byte as its unsigned value from 0 to 255, always as two
		// digits, so a character taking two UTF-8 bytes gives four digits.
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) result.append(String.format("%02x", b & 0xFF));
		return result.toString();
	}

	/**
	 * The string forms of the items, with the separator between them.
	 */
	public static String stringJoin(List<?> list, String separator) {
		return TextUtils.stringJoin(list, separator);
	}

	/**
	 * Splits an identifier into capitalized words, e.g. "NullPointerException" gives "Null Pointer
	 * Exception" and "SMTPServer" gives "SMTP Server".
	 */
	public static String identifierToCaption(String identifier) {
		// Underscores become spaces. Then a space goes between a lowercase letter or digit and a
		// following uppercase letter, and then between an uppercase run and the capital that
		// starts the next word. In SMTPServer only the second rule matches, between P and Se.
		String result = identifier.replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("([A-Z])([A-Z][a-z])", "$1 $2").trim();
		// Only the first character is capitalized, and an empty or blank input gives an empty
		// string.
		return (result.length() == 0) ? result : Character.toUpperCase(result.charAt(0)) + result.substring(1);
	}

	/**
	 * HTML color code, e.g. "#ff0000" for red.
	 */
	public static String toHTML(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * A new list holding the same items.
	 */
	public static <T> List<T> convertCollection(Collection<? extends T> collection) {
		return new ArrayList<T>(collection);
	}

	/**
	 * The same list, seen with another item type: the caller guarantees the item types.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> convertCollectionUnsafely(List<?> list) {
		// No item is checked or copied; a wrong type surfaces as a ClassCastException where an
		// item is read.
		return (List<T>) list;
	}

	public static <T> T getLast(List<T> list) {
		// An empty list throws, since get(-1) is out of bounds.
		return list.get(list.size() - 1);
	}

	public static boolean equalsOrBothNull(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}

	public static InputStream getNullInputStream() {
		return InputStream.nullInputStream();
	}

	public static OutputStream getNullOutputStream() {
		return OutputStream.nullOutputStream();
	}

	public static void defineSystemProperty(String key, String value) {
		System.setProperty(key, value);
	}

	/**
	 * Properties stored with their keys in alphabetical order.
	 */
	public static Properties getSortedProperties() {
		// Both keys() and entrySet() return sorted snapshots, so walking by keys or by entries
		// gives the same alphabetical order. Changes made through the returned views do not reach
		// the properties.
		return new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Enumeration<Object> keys() {
				return Collections.enumeration(sortedCopy().keySet());
			}

			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				return sortedCopy().entrySet();
			}

			private Map<Object, Object> sortedCopy() {
				// TreeMap sorts the keys in their natural order, so they must be comparable with
				// one another, as String keys are.
				Map<Object, Object> result = new TreeMap<Object, Object>();
				// super.entrySet() is the unsorted live view; calling the overridden entrySet here
				// would recurse.
				for (Map.Entry<Object, Object> entry : super.entrySet()) result.put(entry.getKey(), entry.getValue());
				return result;
			}
		};
	}

	//
	// SERIALIZATION
	//

	/**
	 * Text form of a value of the given type: String, Color ("r,g,b", with ",a" when not opaque),
	 * primitive wrapper or primitive type.
	 */
	public static String serialize(Object value, Class<?> type) {
		if (Color.class.isAssignableFrom(type)) {
			Color color = (Color) value;
			String result = color.getRed() + "," + color.getGreen() + "," + color.getBlue();
			// Example: opaque red gives 255,0,0, and black with alpha 128 gives 0,0,0,128.
			return (color.getAlpha() == 255) ? result : result + "," + color.getAlpha();
		}
		// type.isPrimitive() also lets the remaining primitives (byte, short, ...) through, in
		// their String.valueOf form.
		if ((type == String.class) || (type == Character.class) || (type == char.class) || (type == Boolean.class) || (type == boolean.class)
				|| Number.class.isAssignableFrom(type) || type.isPrimitive())
			return String.valueOf(value);
		throw new UnexpectedError("Unhandled type: " + type.getName());
	}

	/**
	 * Inverse of serialize.
	 */
	public static Object deserialize(String s, Class<?> type) {
		if (type == String.class) return s;
		// Numbers and booleans are trimmed first, so " 12" gives 12; strings and characters are
		// taken as they are.
		if ((type == Integer.class) || (type == int.class)) return Integer.valueOf(s.trim());
		if ((type == Long.class) || (type == long.class)) return Long.valueOf(s.trim());
		if ((type == Float.class) || (type == float.class)) return Float.valueOf(s.trim());
		if ((type == Double.class) || (type == double.class)) return Double.valueOf(s.trim());
		// Boolean.valueOf gives false for any text other than true in any case, so this branch
		// never fails.
		if ((type == Boolean.class) || (type == boolean.class)) return Boolean.valueOf(s.trim());
		if ((type == Character.class) || (type == char.class)) return s.charAt(0);
		if (Color.class.isAssignableFrom(type)) {
			String[] components = s.split(",");
			if ((components.length != 3) && (components.length != 4)) throw new UnexpectedError("Invalid color: '" + s + "'");
			int[] values = new int[] { 0, 0, 0, 255 };
			// A missing alpha keeps 255, so 255,0,0 gives opaque red. A non-numeric component
			// throws NumberFormatException.
			for (int i = 0; i < components.length; i++) values[i] = Integer.parseInt(components[i].trim());
			return new Color(values[0], values[1], values[2], values[3]);
		}
		throw new UnexpectedError("Unhandled type: " + type.getName());
	}

	/**
	 * One line "name1=value1; name2=value2" with the serialized values of the named public fields.
	 * In values, '\', ';', line feed and carriage return are escaped as "\\", "\;", "\n" and "\r".
	 * Null values are left out.
	 */
	public static String saveFieldValuesLine(String[] fieldNames, Object object) {
		StringBuilder result = new StringBuilder();
		for (String name : fieldNames) {
			// Every listed name must be a public field, even when its value is null and left out.
			Field field = getPublicField(object.getClass(), name);
			Object value = getFieldValue(object, name);
			if (value == null) continue;
			if (result.length() > 0) result.append("; ");
			String text = serialize(value, field.getType());
			// The backslash is escaped first, so the backslashes added for the other characters
			// are not doubled. Example: a;b becomes a\;b. An equals sign needs no escape, since
			// the reader only splits on the first one.
			text = text.replace("\\", "\\\\").replace(";", "\\;").replace("\n", "\\n").replace("\r", "\\r");
			result.append(name).append('=').append(text);
		}
		return result.toString();
	}

	/**
	 * Reads a line written by saveFieldValuesLine into the named public fields. Fields absent from
	 * the line keep their value, and names that are not in fieldNames are ignored.
	 */
	public static void loadFieldValuesLine(String line, String[] fieldNames, Object object) {
		// Example: the line a=1\;2; b=x gives a mapped to 1;2 and b mapped to x.
		Map<String, String> valueByName = new LinkedHashMap<String, String>();
		StringBuilder current = new StringBuilder();
		String name = null;
		// A ';' past the end closes the last entry.
		for (int i = 0; i <= line.length(); i++) {
			char c = (i < line.length()) ? line.charAt(i) : ';';
			// A backslash as the last character has nothing to escape and is kept as a plain
			// character.
			if ((c == '\\') && (i + 1 < line.length())) {
				char escaped = line.charAt(++i);
				current.append((escaped == 'n') ? '\n' : (escaped == 'r') ? '\r' : escaped);
			} else if ((c == '=') && (name == null)) {
				// Only the first '=' of an entry marks the name, because name is set from then on,
				// and later ones go into the value. The name is trimmed and the value is not;
				// deserialize trims numbers itself.
				name = current.toString().trim();
				current.setLength(0);
			} else if (c == ';') {
				// A repeated name keeps its last value.
				if (name != null) {
					valueByName.put(name, current.toString());
				} else if (current.toString().trim().length() > 0) {
					// A non-blank entry without '=' is rejected, while empty ones, such as after a
					// trailing ';', are skipped.
					throw new UnexpectedError("Invalid field values line: '" + line + "'");
				}
				name = null;
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		for (String fieldName : fieldNames) {
			String text = valueByName.get(fieldName);
			// Each value is parsed for the declared type of its field, so a primitive field
			// receives a wrapper, which Field.set unwraps.
			if (text != null) setFieldValue(object, fieldName, deserialize(text, getPublicField(object.getClass(), fieldName).getType()));
		}
	}

	//
	// REFLECTION
	//

	/**
	 * Names of the public instance fields, inherited ones included.
	 */
	public static String[] getPublicFieldNames(Class<?> c) {
		List<String> result = new ArrayList<String>();
		// getFields includes inherited public fields but returns them in no particular order.
		for (Field field : c.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) result.add(field.getName());
		}
		return result.toArray(new String[result.size()]);
	}

	private static Field getPublicField(Class<?> c, String name) {
		try {
			Field result = c.getField(name);
			// Public fields of non-public classes need this to be accessed from here.
			result.trySetAccessible();
			return result;
		} catch (NoSuchFieldException e) {
			throw new UnexpectedError("Field '" + name + "' not found in " + c.getName(), e);
		}
	}

	/**
	 * Value of a public field of the object.
	 */
	public static Object getFieldValue(Object object, String fieldName) {
		return getFieldValue(object.getClass(), fieldName, object);
	}

	/**
	 * Value of a public field of the class, read on the given object (null for a static field).
	 */
	public static Object getFieldValue(Class<?> c, String fieldName, Object object) {
		try {
			// For a static field, Field.get ignores the object argument, so null works.
			return getPublicField(c, fieldName).get(object);
		} catch (IllegalAccessException e) {
			throw new UnexpectedError(e);
		}
	}

	public static void setFieldValue(Object object, String fieldName, Object value) {
		try {
			getPublicField(object.getClass(), fieldName).set(object, value);
		} catch (IllegalAccessException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * A field of any visibility, declared by the object class or one of its superclasses.
	 */
	private static Field getDeclaredField(Object object, String fieldName) {
		// The nearest declaration wins, so a field hidden by a subclass field of the same name is
		// not reached.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field result = c.getDeclaredField(fieldName);
				result.setAccessible(true);
				return result;
			} catch (NoSuchFieldException e) {
				// Try the superclass
			}
		}
		throw new UnexpectedError("Field '" + fieldName + "' not found in " + object.getClass().getName());
	}

	public static Object getInaccesibleFieldValue(Object object, String fieldName) {
		try {
			return getDeclaredField(object, fieldName).get(object);
		} catch (IllegalAccessException e) {
			throw new UnexpectedError(e);
		}
	}

	public static void setInaccesibleFieldValue(Object object, String fieldName, Object value) {
		try {
			getDeclaredField(object, fieldName).set(object, value);
		} catch (IllegalAccessException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Invokes a method of any visibility, declared by the object class or one of its
	 * superclasses. Null parameter types or arguments mean none. The method's own failure is
	 * wrapped in an UnexpectedError.
	 */
	public static Object invokeInaccessibleMethod(Object object, String methodName, Class<?>[] parameterTypes, Object[] arguments) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			Method method;
			try {
				// Parameter types must match the declaration exactly, and a method declared closer
				// to the object class is found first.
				method = c.getDeclaredMethod(methodName, (parameterTypes == null) ? new Class<?>[0] : parameterTypes);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				method.setAccessible(true);
				return method.invoke(object, (arguments == null) ? new Object[0] : arguments);
			} catch (Exception e) {
				// Catching Exception wraps both the reflection failures and the
				// InvocationTargetException that carries the method's own exception.
				throw new UnexpectedError(e);
			}
		}
		throw new UnexpectedError("Method '" + methodName + "' not found in " + object.getClass().getName());
	}

	//
	// HTTP
	//

	/**
	 * The response body of a GET request, read fully. An error status throws an IOException.
	 */
	public static InputStream sendHttpGet(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// readResponse copies the whole body into memory, so the returned stream stays
			// readable after the disconnect in the finally block.
			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The response body of a POST request sending the arguments as an URL-encoded form, read
	 * fully. An error status throws an IOException.
	 */
	public static InputStream sendHttpPost(URL url, Map<String, String> arguments) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : arguments.entrySet()) {
			if (body.length() > 0) body.append('&');
			// Keys and values are URL-encoded in UTF-8 and joined in the map's iteration order;
			// for example, "a b" mapped to 1 and c mapped to 2 give a+b=1&c=2.
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is written and its stream closed before the response is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static InputStream readResponse(HttpURLConnection connection) throws IOException {
		// HttpURLConnection throws an IOException here for error statuses, which is how they reach
		// the caller.
		try (InputStream in = connection.getInputStream()) {
			return new ByteArrayInputStream(in.readAllBytes());
		}
	}

	/**
	 * Opens the page in the default browser.
	 */
	public static void openWebPage(String url) {
		try {
			// URISyntaxException, IOException and UnsupportedOperationException all end in the
			// same wrapped error.
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			throw new UnexpectedError("Failed to open the web page '" + url + "': " + e.toString(), e);
		}
	}

	//
	// SWING
	//

	/**
	 * The usable screen area (without the task bar), or 800x600 when there is no screen.
	 */
	public static Rectangle getWindowMaximumBounds() {
		// Headless mode is checked first because the screen query fails without a display.
		if (GraphicsEnvironment.isHeadless()) return new Rectangle(0, 0, 800, 600);
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	/**
	 * The usable screen area reduced by the configured screen margins.
	 */
	public static Rectangle getWindowBoundsWithoutMargins() {
		Rectangle result = getWindowMaximumBounds();
		int left = TheConfiguration.ScreensConfiguration.leftMarginExtentPixels;
		int top = TheConfiguration.ScreensConfiguration.topMarginExtentPixels;
		result.x += left;
		result.y += top;
		// Example: 1920x1040 with left margin 10 and right margin 20 gives x + 10 and width 1890.
		result.width -= left + TheConfiguration.ScreensConfiguration.rightMarginExtentPixels;
		result.height -= top + TheConfiguration.ScreensConfiguration.bottomMarginExtentPixels;
		return result;
	}

	/**
	 * The active window, or else the last showing one, or null.
	 */
	public static Window getCurrentWindow() {
		Window result = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (result != null) return result;
		for (Window window : Window.getWindows()) {
			// Window.getWindows lists every window; the last showing one in that array is kept.
			if (window.isShowing()) result = window;
		}
		return result;
	}

	public static Window getWindowAncestorOrSelf(Component c) {
		return (c instanceof Window) ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * The outermost screen holding the component: a screen's boxes (AbstractScreen.createBox) are
	 * screens too, but their buttons belong to the screen that the window displays.
	 */
	public static AbstractScreen getScreenAncestor(Component c) {
		AbstractScreen result = null;
		// The walk starts at the parent, so c itself never counts, and it goes up to the root,
		// keeping the last screen met.
		for (Container parent = c.getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof AbstractScreen) result = (AbstractScreen) parent;
		return result;
	}

	/**
	 * Position of the component among the container children, -1 if absent.
	 */
	public static int indexOf(Container container, Component component) {
		// The lookup compares with equals, which for components is identity.
		return Arrays.asList(container.getComponents()).indexOf(component);
	}

	/**
	 * A transparent panel holding the component at its preferred size in a centered flow layout
	 * with the given gaps.
	 */
	public static JPanel flowInLayout(JComponent c, int gap) {
		// The gap is used both horizontally and vertically, around the component as well as
		// between components.
		JPanel result = new JPanel(new FlowLayout(FlowLayout.CENTER, gap, gap));
		result.setOpaque(false);
		result.add(c);
		return result;
	}

	/**
	 * Lets the component grow without limit in a BoxLayout.
	 */
	public static void fillBoxLayout(Component c) {
		// Integer.MAX_VALUE in both directions removes the cap that BoxLayout takes from the
		// maximum size.
		c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	/**
	 * Paints the component now instead of waiting for the event queue.
	 */
	public static void repaintImmediately(JComponent c) {
		c.paintImmediately(0, 0, c.getWidth(), c.getHeight());
	}

	public static void showBusyCursor(Component c, boolean busy) {
		// A null cursor makes the component use its parent's cursor again.
		c.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
	}

	/**
	 * Average width of the letters and digits in the component font.
	 */
	public static int getStandardCharacterWidth(JComponent c) {
		String sample = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		FontMetrics metrics = c.getFontMetrics(c.getFont());
		// The 62 sample characters are measured together and the mean is rounded up: 434 pixels
		// gives 7.
		return (int) Math.ceil(metrics.stringWidth(sample) / (double) sample.length());
	}

	/**
	 * Sets the divider at the given ratio of the size as soon as the split pane gets its size.
	 */
	public static void setSplitPaneDividerLocationBeforeRealization(final JSplitPane splitPane, final double ratio) {
		// The resize weight hands this share of later size changes to the left or top side.
		splitPane.setResizeWeight(ratio);
		splitPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// setDividerLocation(double) needs a real size, hence the wait for the first
				// resize. The listener removes itself, so later resizes do not reset the divider.
				splitPane.removeComponentListener(this);
				splitPane.setDividerLocation(ratio);
			}
		});
	}

	/**
	 * Sets the background in a way that also works with the Nimbus based look and feels, whose
	 * painters ignore setBackground for some components (text areas, ...).
	 */
	public static void setCrossLookAndFeelBackground(JComponent c, final Color color) {
		c.setBackground(color);
		Painter<JComponent> painter = new Painter<JComponent>() {
			@Override
			public void paint(Graphics2D g, JComponent object, int width, int height) {
				g.setColor(color);
				g.fillRect(0, 0, width, height);
			}
		};
		UIDefaults overrides = new UIDefaults();
		// Nimbus keys use the UI class identifier without its UI suffix, so a text area's
		// TextAreaUI gives TextArea[Enabled].backgroundPainter.
		String region = c.getUIClassID().replaceAll("UI$", "");
		for (String state : new String[] { "Enabled", "Disabled", "Selected", "Enabled+NotInScrollPane", "Disabled+NotInScrollPane" })
			overrides.put(region + "[" + state + "].backgroundPainter", painter);
		// InheritDefaults keeps every other Nimbus default for the component, so only these
		// painters change.
		c.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);
		c.putClientProperty("Nimbus.Overrides", overrides);
		c.repaint();
	}

	public static void removeCrossLookAndFeelBorder(JScrollPane scrollPane) {
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// Clearing the viewport border as well leaves no line around the view.
		scrollPane.setViewportBorder(null);
	}

	/**
	 * Removes the listener from the AWT toolkit, and returns how many registrations were removed.
	 */
	public static int removeAWTEventListener(AWTEventListener listener) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		int result = 0;
		// Registrations made with an event mask come back wrapped in AWTEventListenerProxy, so
		// both forms are counted, and counting happens before the removal, which drops them from
		// the list.
		for (AWTEventListener registered : toolkit.getAWTEventListeners()) {
			if ((registered == listener) || ((registered instanceof AWTEventListenerProxy) && (((AWTEventListenerProxy) registered).getListener() == listener)))
				result++;
		}
		toolkit.removeAWTEventListener(listener);
		return result;
	}

	/**
	 * Shows the text in a scrollable read-only area, at most two thirds of the usable screen.
	 */
	public static void showLargeMessageDialog(Component parent, String title, String message, int messageType) {
		JTextArea textArea = new JTextArea(message);
		textArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(textArea);
		Dimension size = textArea.getPreferredSize();
		Rectangle maximum = getWindowBoundsWithoutMargins();
		// The text size plus 30 pixels, capped at two thirds of the usable area: with 1200x900
		// usable, the cap is 800x600.
		scrollPane.setPreferredSize(new Dimension(Math.min(size.width + 30, maximum.width * 2 / 3), Math.min(size.height + 30, maximum.height * 2 / 3)));
		JOptionPane.showMessageDialog(parent, scrollPane, title, messageType);
	}

	/**
	 * Asks for the password held by the given configuration field, in a dialog titled with the
	 * message. True when it is typed correctly, or when the password is empty.
	 */
	public static boolean userknowsPassword(String passwordFieldIdentifier, String message, Component parent) {
		String password;
		try {
			// get(null) reads the identified field as a static field.
			password = (String) TheConfiguration.getFieldFromIdentifier(passwordFieldIdentifier).get(null);
		} catch (IllegalAccessException e) {
			throw new UnexpectedError(e);
		}
		if ((password == null) || (password.length() == 0)) return true;
		final JPasswordField passwordField = new JPasswordField(20);
		JOptionPane pane = new JOptionPane(new Object[] { new JLabel(T.t("Password")), passwordField }, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION) {
			private static final long serialVersionUID = 1L;

			@Override
			public void selectInitialValue() {
				passwordField.requestFocusInWindow();
			}
		};
		JDialog dialog = pane.createDialog(parent, message);
		// The dialog is modal, so this returns once it is closed, and dispose frees it right
		// after.
		dialog.setVisible(true);
		dialog.dispose();
		// Cancel, or closing the window, leaves a value other than OK_OPTION;
		// Integer.valueOf(...).equals also handles a null value.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) return false;
		// The typed characters are compared exactly, case included.
		if (password.equals(new String(passwordField.getPassword()))) return true;
		JOptionPane.showMessageDialog(parent, T.t("Invalid password"), message, JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Asks for confirmation, then prints the image in the background. The button is disabled
	 * during the printing, and a failure is shown in an error dialog.
	 */
	public static void askAndPrintAsynchronously(final BufferedImage image, final JButton button) {
		// Anything but OK, closing the dialog included, cancels.
		if (JOptionPane.showConfirmDialog(button, T.t("Print?"), T.t("Printing"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		button.setEnabled(false);
		// The print runs off the event thread, so the interface keeps responding during it.
		new Thread(formatThreadName(MiscUtils.class, "Printer")) {
			@Override
			public void run() {
				try {
					new PrintingManager().print(image);
				} catch (Throwable t) {
					ErrorManager.showErrorDialog(t);
				} finally {
					// The button is re-enabled on the event thread after success and failure
					// alike, since Swing components are updated there.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							button.setEnabled(true);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Plays the success sound without waiting for its end.
	 */
	public static void alertForCompletion() {
		Audio.play(SoundTrack.DEFAULT, TheConstants.successSoundData, false);
	}

	public static void ensureCameraActive() {
		if (!Camera.get().isActive()) Camera.get().start();
	}

	public static void ensureCameraInactive() {
		if (Camera.get().isActive()) Camera.get().stop();
	}

	/**
	 * Loads a TrueType font resource located next to ClassInMainPackage (e.g. "fontNice.ttf" is
	 * "/xy/phoyo/fontNice.ttf"), registers it and returns it at size 1. A missing resource
	 * throws.
	 */
	public static Font requireFont(String fileName) {
		// A relative name resolves against the package of ClassInMainPackage. try-with-resources
		// skips closing a null stream, so the null check below can throw first.
		try (InputStream in = ClassInMainPackage.class.getResourceAsStream(fileName)) {
			if (in == null) throw new UnexpectedError("Font resource not found: '" + fileName + "'");
			Font result = Font.createFont(Font.TRUETYPE_FONT, in);
			GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(result);
			return result;
		} catch (UnexpectedError e) {
			// The not-found error is rethrown as it is, so the generic catch below does not wrap
			// it again.
			throw e;
		} catch (Exception e) {
			throw new UnexpectedError("Failed to load the font '" + fileName + "': " + e.toString(), e);
		}
	}
}
