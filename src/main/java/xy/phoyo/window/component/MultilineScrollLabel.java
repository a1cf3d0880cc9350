/*
 * Displays read-only text that wraps at word boundaries inside a scroll pane, with the pane's and
 * viewport's opacity and borders turned off; getTextControl exposes the text area for further
 * styling.
 */
package xy.phoyo.window.component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MultilineScrollLabel
	extends JScrollPane {
	
	private static final long serialVersionUID = 1L;
	
	private JTextArea textControl;
	
	public MultilineScrollLabel(String text) {
		this.textControl = new JTextArea(text);
		this.textControl.setEditable(false);
		this.textControl.setLineWrap(true);
		this.textControl.setWrapStyleWord(true);
		setViewportView(this.textControl);
		super.setOpaque(false);
		super.setBorder(null);
		super.getViewport().setOpaque(false);
		super.getViewport().setBorder(null);
	}
	
	//============================================================
	// ACCESSORS
	//============================================================
	public JTextArea getTextControl() {
		return textControl;
	}

}
