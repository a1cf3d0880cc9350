/*
 * Gives the test classes their shared setup and Swing helpers. useFreshDataDirectory points the
 * program at a new temporary directory through a system property and drops any Administration
 * settings kept on the machine. answerDialogs starts a background thread that keeps pressing a
 * named button on dialogs with a given title. waitForWindow polls for a showing window, and the
 * two find methods search a container depth first. The find and wait helpers run on the calling
 * test thread, while clicks are always handed to the event dispatch thread.
 */
package xy.phoyo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import xy.phoyo.util.SystemInstance;

/**
 * What the tests share: a fresh data directory for each test class (set before any
 * program class reads it) and a user who answers the dialogs the program shows.
 */
public class TestSupport {

	public static void useFreshDataDirectory() throws Exception {
		System.setProperty("xy.phoyo.dataDirectory", Files.createTempDirectory("phoyo-data").toString());
		// The administration settings a test saved stay with the machine (SystemInstance): each test
		// class starts without them. The trial's dates stay.
		Properties installation = SystemInstance.getPropertiesFromTmpDir();
		// removeIf returns true only when at least one key went, so the properties are written
		// back only when something changed; a null result, meaning nothing is kept yet, leaves
		// them untouched.
		if ((installation != null) && installation.keySet().removeIf(key -> key.toString().startsWith("Administration.")))
			SystemInstance.setPropertiesToTmpDir(installation);
	}

	/** Clicks the given button of every dialog with the given title that shows up from now on, as a user would. */
	public static void answerDialogs(final String title, final String buttonText) {
		// The thread polls every 200 ms for as long as the JVM lives. A dialog still showing on
		// the next pass is clicked again, so a button that does not close its dialog is pressed
		// repeatedly. As a daemon it never keeps the JVM alive after the tests.
		Thread thread = new Thread() {
			@Override
			public void run() {
				while (true) {
					for (Window window : Window.getWindows())
						if ((window instanceof JDialog) && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
							final AbstractButton button = findButton(window, buttonText);
							if (button != null)
								SwingUtilities.invokeLater(() -> button.doClick());
						}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Waits up to a minute for a showing window of the given type (and title, unless null). */
	public static <T extends Window> T waitForWindow(Class<T> type, String title) throws InterruptedException {
		// 600 passes of 100 ms make the minute; the sleep sits in the update part of the for, so
		// it runs only after a pass that found nothing. With a non-null title the window is cast
		// to Dialog to read it, so a title is only meaningful for Dialog types.
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing() && ((title == null) || title.equals(((Dialog) window).getTitle())))
					return type.cast(window);
		throw new AssertionError("No " + type.getSimpleName() + " '" + title + "' showed up");
	}

	/** The first component of the given type in the container, depth first. */
	public static <T extends Component> T findComponent(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T result = findComponent((Container) c, type);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Works like findComponent but matches buttons by exact text. The first match in depth-first
	 * order wins, so a second button with the same label is never returned. text must not be null.
	 */
	public static AbstractButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if ((c instanceof AbstractButton) && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton result = findButton((Container) c, text);
				if (result != null)
					return result;
			}
		}
		return null;
	}
}
