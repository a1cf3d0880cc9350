/*
 * Drives whole sessions of the program from a test thread. start launches Main.main with update
 * checks and tracking turned off plus the caller's options, then clicks Start until an execution
 * window is online; the driver keeps that window. waitFor, press, choose and shoot walk the
 * screens, and answeredStep keeps a screen still showing from before the last answer from passing
 * for the next one. Static helpers poll with a timeout, run code on the event thread, search
 * component trees by label text and locate the vivid shot in album pictures.
 */
package xy.phoyo;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import xy.phoyo.TheConfiguration.FileTransferMediaConfiguration;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.screen.ErrorDisplayScreen;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.window.ControlWindow;
import xy.phoyo.window.ExecutionWindow;

/**
 * Runs guest sessions as a guest would: the program is started as the README says (Main.main with
 * command-line options, the trial dialog answered OK), the control window's Start button opens the
 * execution window, and each screen is answered with B1/B2 through the window's own Input, so the
 * configured channel delivers them (a key press or mouse press posted on the AWT event queue, or a
 * touch on the screen's button). Entries of selection screens are picked as the guest does: B2
 * ("Change") until the entry is selected, or a touch on its box when there is no B2, then B1.
 */
public class SessionDriver {

	/** The stand-in webcam (stubs/native) as the camera settings page lists it. */
	public static final String STAND_IN_WEBCAM = "[Webcam] Phoyo Stand-in Webcam";

	/**
	 * Limit for every waitUntil, which checks every 100 ms.
	 */
	public static final long TIMEOUT_MILLISECONDS = 60000;

	private final ExecutionWindow window;

	/** The feature engine's step count when the last answer was given: later screens are new ones. */
	private int answeredStep = -1;

	private SessionDriver(ExecutionWindow window) {
		this.window = window;
	}

	/**
	 * Starts the program with the given command-line options (e.g. "--override-config",
	 * "RawFormat.enabled", "true"), waits for the control window and clicks its Start button.
	 * Update checks and usage tracking are turned off: no vendor server is reached.
	 */
	public static SessionDriver start(String... options) throws Exception {
		// Registered before Main.main so that the Information dialog is answered OK when it
		// appears.
		TestSupport.answerDialogs("Information", "OK");
		List<String> args = new ArrayList<>(Arrays.asList("--override-config", "Global.updateNotificationsEnabled", "false",
				"--override-config", "Global.usageTrackingEnabled", "false"));
		args.addAll(Arrays.asList(options));
		Main.main(args.toArray(new String[0]));
		// Only a showing button counts, so no click is made before the control window is on
		// screen.
		final AbstractButton startButton = waitUntil("the control window's Start button", () -> {
			AbstractButton button = findControlWindowButton("START");
			return ((button != null) && button.isShowing()) ? button : null;
		});
		// The control window ignores Start while it is still busy (setting itself up): a user clicks again
		ExecutionWindow window = null;
		// Up to 12 clicks, each followed by up to 5 seconds of polling, about a minute in all;
		// invokeLater puts each click on the event thread.
		for (int i = 0; (window == null) && (i < 12); i++) {
			SwingUtilities.invokeLater(() -> startButton.doClick());
			for (int j = 0; (window == null) && (j < 50); j++, Thread.sleep(100))
				window = ExecutionWindow.getCurrentlyOnline();
		}
		assertTrue(window != null, "The execution window did not open");
		return new SessionDriver(window);
	}

	public ExecutionWindow getWindow() {
		return window;
	}

	/** Waits for the next screen of this class, shown after the last answer, and returns it once it is displayed. */
	public <S extends AbstractScreen> S waitFor(final Class<S> screenClass) throws Exception {
		// An error display screen fails the test at once instead of letting it time out.
		return waitUntil(screenClass.getSimpleName(), () -> {
			AbstractScreen screen = window.getCurrentScreen();
			if ((screen != null) && (screen.getClass() != screenClass) && (screen instanceof ErrorDisplayScreen))
				fail("Error screen instead of " + screenClass.getSimpleName() + ": " + getTexts(screen));
			// Counts only an active screen of exactly this class, once the feature engine has run
			// more steps than at the last answer. Before any answer, answeredStep is -1, so any
			// step count passes.
			if ((screen == null) || (screen.getClass() != screenClass) || !screen.isScreenActive()
					|| (window.getFeatureEngine().getExecutedStepCount() <= answeredStep))
				return null;
			return screenClass.cast(screen);
		});
	}

	/** Answers the current screen with B1 or B2, as the configured input channel delivers it. */
	public void press(int button) throws Exception {
		// A screen ignores input for a short while after each action (pending events discarding)
		Thread.sleep(TheConfiguration.InputConfiguration.pendingEventsDiscardingTimeMilliseconds + 200);
		// Recorded before triggering, so waitFor skips the screen being answered even when the
		// next one awaited has the same class.
		answeredStep = window.getFeatureEngine().getExecutedStepCount();
		if (button == 1)
			window.getInput().B1().trigger();
		else
			window.getInput().B2().trigger();
	}

	/** Waits for the next selection screen, selects the entry with this title and validates it with B1. */
	public SelectionScreen choose(String title) throws Exception {
		final SelectionScreen screen = waitFor(SelectionScreen.class);
		// Each pass moves the selection once; the test fails after 21 moves that do not reach the
		// title.
		for (int i = 0; !title.equals(screen.getScreenChoice().getTitle()); i++) {
			assertTrue(i <= 20, "No entry '" + title + "' on the selection screen");
			final int selection = screen.getScreenSelectionIndex();
			// Asked on the event thread; without a B2 button, the entry's box is touched instead.
			if (onEventThread(() -> window.getInput().getCurrentScreenButton(2)) != null) {
				press(2);
			} else {
				touch(findTitledComponent(screen, title, screen));
			}
			// Waiting for the index to change keeps the next move from arriving before the last
			// one took effect.
			waitUntil("a selection change", () -> (screen.getScreenSelectionIndex() != selection) ? true : null);
		}
		press(1);
		return screen;
	}

	/** From the idle screen: B1, the entries chosen on the selection screens (a format, or a category then a format), then B1 on the shooting screen. */
	public void shoot(String... entries) throws Exception {
		waitFor(IdleScreen.class);
		press(1);
		for (String entry : entries)
			choose(entry);
		waitFor(ShootingScreen.class);
		press(1);
	}

	/** Waits for a new picture in the File transfer media's directory (album/) and reads it. */
	public BufferedImage waitForAlbumPicture(final List<File> before) throws Exception {
		// Only a file that is not in the before list and is not empty counts.
		File file = waitUntil("a new picture in the album", () -> {
			for (File each : listAlbum())
				if (!before.contains(each) && (each.length() > 0))
					return each;
			return null;
		});
		Thread.sleep(500); // the file may still be being written
		return ImageIO.read(file);
	}

	public static List<File> listAlbum() {
		// Names starting with a dot are left out; when listFiles returns null (missing directory),
		// the result is an empty list.
		File[] files = new File(FileTransferMediaConfiguration.targetDirectory).listFiles((dir, name) -> !name.startsWith("."));
		return (files == null) ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/** A guest's touch on a component: press and release at its centre, through the AWT event queue. */
	public static void touch(final Component component) throws Exception {
		// The size is read on the event thread. The press and release are posted to the queue
		// rather than dispatched, so they arrive in order like a real touch.
		onEventThread(() -> {
			Point center = new Point(component.getWidth() / 2, component.getHeight() / 2);
			EventQueue queue = component.getToolkit().getSystemEventQueue();
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				queue.postEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, center.x, center.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/**
	 * Calls the condition until it returns something other than null and returns that. Exceptions
	 * and assertion failures thrown by the condition propagate at once.
	 */
	public static <T> T waitUntil(String what, Callable<T> condition) throws Exception {
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
		while (System.currentTimeMillis() < deadline) {
			T result = condition.call();
			if (result != null)
				return result;
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	public static <T> T onEventThread(final Callable<T> callable) throws Exception {
		// The arrays let the Runnable hand back a result and a checked exception, which
		// invokeAndWait cannot return; the exception is rethrown on the calling thread.
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** The texts of the labels and buttons inside a container, e.g. an error screen's message. */
	public static String getTexts(Container container) {
		// Depth first: a label's or button's own text, each followed by a space, comes before the
		// texts inside it.
		StringBuilder result = new StringBuilder();
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel)
				result.append(((JLabel) c).getText()).append(' ');
			else if (c instanceof AbstractButton)
				result.append(((AbstractButton) c).getText()).append(' ');
			if (c instanceof Container)
				result.append(getTexts((Container) c));
		}
		return result.toString();
	}

	/** The box of a selection entry: the parent of the label showing its title. */
	private static Component findTitledComponent(Container container, String title, SelectionScreen screen) {
		// Ignores case and returns the label's parent. Only the top call passes the screen, so
		// only it throws, with every text on the screen; nested calls return null.
		for (Component c : container.getComponents()) {
			if ((c instanceof JLabel) && title.equalsIgnoreCase(((JLabel) c).getText()))
				return c.getParent();
			if (c instanceof Container) {
				Component result = findTitledComponent((Container) c, title, null);
				if (result != null)
					return result;
			}
		}
		if (screen != null)
			throw new AssertionError("No entry titled '" + title + "' among " + getTexts(screen));
		return null;
	}

	/** The control window's buttons have an icon and a title label below them. */
	private static AbstractButton findControlWindowButton(String title) {
		// Searches only showing control windows and returns the first button in the same parent as
		// the label whose text matches exactly.
		for (Window window : Window.getWindows())
			if ((window instanceof ControlWindow) && window.isShowing()) {
				Component label = findLabel(window, title);
				if (label != null)
					for (Component sibling : label.getParent().getComponents())
						if (sibling instanceof AbstractButton)
							return (AbstractButton) sibling;
			}
		return null;
	}

	private static Component findLabel(Container container, String text) {
		for (Component c : container.getComponents()) {
			if ((c instanceof JLabel) && text.equals(((JLabel) c).getText()))
				return c;
			if (c instanceof Container) {
				Component result = findLabel((Container) c, text);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/** The share of the picture's pixels (one in 4x4) that pass the test. */
	public static double share(BufferedImage picture, Predicate<Color> test) {
		// Samples every fourth pixel both ways. For example, a 100x100 picture samples 25x25 = 625
		// pixels, and 125 passing gives 0.2. An empty picture gives 0/0, which is NaN.
		int count = 0, total = 0;
		for (int y = 0; y < picture.getHeight(); y += 4)
			for (int x = 0; x < picture.getWidth(); x += 4, total++)
				if (test.test(new Color(picture.getRGB(x, y))))
					count++;
		return (double) count / total;
	}

	/** Vivid colour, as the stand-in webcam's bands have: not the white page, nor the gray "TRIAL" mark. */
	public static boolean isVivid(Color c) {
		// The spread between the strongest and weakest channel must be over 80: white or any gray
		// has a spread of 0, while pure red (255,0,0) has 255.
		return Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) - Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue())) > 80;
	}

	/** The bounds of the vivid pixels: where the shot lies on the page. */
	public static Rectangle vividBounds(BufferedImage picture) {
		// Stays null when no pixel is vivid; otherwise it grows by union to the smallest rectangle
		// holding every vivid pixel.
		Rectangle result = null;
		for (int y = 0; y < picture.getHeight(); y++)
			for (int x = 0; x < picture.getWidth(); x++)
				if (isVivid(new Color(picture.getRGB(x, y))))
					result = (result == null) ? new Rectangle(x, y, 1, 1) : result.union(new Rectangle(x, y, 1, 1));
		return result;
	}
}
