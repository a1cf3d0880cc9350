// Stand-in for the OpenSwing pivot table (not served by any registry): the MDI application frame.
package org.openswing.swing.mdi.client;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

/**
 * Main frame of a multiple-document client: its content is a desktop that holds internal frames.
 */
public class MDIFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes a title, unlike OpenSwing's MDIFrame, which is built from an MDIController.
	 */
	public MDIFrame(String title) {
		super(title);
		setContentPane(new JDesktopPane());
	}
}
