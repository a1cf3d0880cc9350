/*
 * Starts the application in a fresh data directory and opens the help window from the control
 * window. It finds that window among the open frames by its title, then drives the chapter list,
 * search field and section list on the event thread. Finally it checks that the chosen section's
 * text marks the search term.
 */
package xy.phoyo.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.window.ControlWindow;

public class HelpTest {

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		Main.initializeApplication();
	}

	/** The Help button's window shows the chapters of the help data; a search keeps the chapter whose section matches, marked. */
	@Test
	public void searchFindsASectionInTheHelpWindow() throws Exception {
		ControlWindow.get().showHelp();
		JFrame frame = null;
		// Polls up to 100 times, 100 ms apart (about 10 s), for a showing frame titled Help. The
		// sleep sits in the loop update, so it also runs once after the frame is found.
		for (int i = 0; (i < 100) && (frame == null); i++, Thread.sleep(100))
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && "Help".equals(f.getTitle()))
					frame = (JFrame) f;
		assertNotNull(frame);
		// find lists components parent first and in child order, so the chapters list is the first
		// JList found and the sections list the second.
		final JList<?> chapters = find(frame, JList.class).get(0);
		assertEquals("[Control window, Sessions, Image filters]", items(chapters));

		final JTextField search = find(frame, JTextField.class).get(0);
		// One event-thread task sets the text, fires the field's action listeners to run the
		// search, and selects the first remaining chapter, all in that order before the lists are
		// read.
		SwingUtilities.invokeAndWait(() -> {
			search.setText("coin acceptor");
			search.postActionEvent();
			chapters.setSelectedIndex(0);
		});
		assertEquals("[Sessions]", items(chapters));
		final JList<?> sections = find(frame, JList.class).get(1);
		assertEquals("[Delivery and payment]", items(sections));
		SwingUtilities.invokeAndWait(() -> sections.setSelectedIndex(0));
		boolean marked = false;
		for (JEditorPane pane : find(frame, JEditorPane.class))
			marked |= pane.getText().contains("coin acceptor</font>");
		assertTrue(marked);
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	/**
	 * Builds a list of each element's toString, in model order, as a string such as "[a, b]", so
	 * one assertEquals checks both the items and their order.
	 */
	private static String items(JList<?> list) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			result.add(list.getModel().getElementAt(i).toString());
		return result.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				result.add((T) c);
			if (c instanceof Container)
				result.addAll(find((Container) c, type));
		}
		return result;
	}
}
