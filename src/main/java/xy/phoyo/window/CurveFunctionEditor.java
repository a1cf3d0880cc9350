/*
 * Wraps a PolySolve polynomial fitter in a modal dialog where the user edits "x y" points, either
 * as text or by clicking and dragging on its graph, and the curve is refitted after each change.
 * Text edits reach dataChanged through a document listener. dataChanged sets the polynomial order
 * from the point count, reprocesses and notifies the registered ChangeListeners. Mouse edits
 * change PolySolve's point list, then rewrite the text area from it, so they take the same path. A
 * shared static instance also backs getPolynomialExpression, which turns a point list into an
 * expression string.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import polysolve.GraphPanel;
import polysolve.Pair;
import polysolve.PolySolve;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;

public class CurveFunctionEditor extends AbstractDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared instance built when the class loads, with no owner; only getPolynomialExpression uses
	 * it.
	 */
	private static CurveFunctionEditor expressionGenerator = new CurveFunctionEditor(null);

	static {
		// Queued on the event dispatch thread, so the shared instance is disposed after class
		// initialization rather than during it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				expressionGenerator.dispose();
			}
		});
	}

	/**
	 * Standalone launcher that opens the dialog on its own.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();
		try {
			CurveFunctionEditor dialog = new CurveFunctionEditor(null);
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static synchronized because every call reconfigures and reads the same shared instance. For
	 * a result text such as "return 2.0 * Math.pow(x, 2);" it returns "2.0 * pow(x, 2)".
	 */
	public static synchronized String getPolynomialExpression(String points) {
		// Set before the points are loaded, because the listing PolySolve writes is produced while
		// those points are processed.
		expressionGenerator.polySolve.listingForm = 3;
		// Holding the translation mutex keeps other code that synchronizes on it from seeing or
		// changing the default locale during the swap.
		synchronized (T.TRANSLATION_CHANGE_MUTEX) {
			// Compute the expression with the English locale, then restore the previous one
			Locale localeToRestore = Locale.getDefault();
			try {
				Locale.setDefault(Locale.ENGLISH);
				expressionGenerator.setPoints(points);
			} finally {
				// The finally block restores the user's locale even when processing throws.
				Locale.setDefault(localeToRestore);
			}
		}
		JTextArea resultTextArea = (JTextArea) MiscUtils.getInaccesibleFieldValue(expressionGenerator.polySolve,
				"resultText");
		String output = resultTextArea.getText();
		// An empty result text yields "x", the identity expression.
		if (output.length() == 0) {
			return "x";
		}
		// DOTALL lets the match span line breaks, and the greedy group runs to the last ';' after
		// the first "return".
		Matcher matcher = Pattern.compile("return(.*);", Pattern.DOTALL).matcher(output);
		if (!matcher.find()) {
			throw new UnexpectedError();
		}
		String result = matcher.group(1);
		// The Math. prefixes are stripped and runs of whitespace, including line breaks, collapse
		// to single spaces.
		result = result.replace("Math.", "");
		result = result.replaceAll("\\s+", " ");
		result = result.trim();
		return result;
	}

	private PolySolve polySolve;
	/**
	 * Becomes true only through the OK button; Cancel and closing the window leave it false.
	 */
	private boolean okPressed = false;
	/**
	 * Loaded by the constructor and restored by Reset.
	 */
	private String defaultPoints = "0 0\n10 10";
	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private JPanel editorPanel;

	/**
	 * Create the dialog.
	 */
	public CurveFunctionEditor(Window owner) {
		// createAndConfigurePolySolve must run first, because setPoints and createEditorPanel both
		// use polySolve.
		super(owner);
		createAndConfigurePolySolve();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);
		setTitle(MessageFormat.format(T.t("Curve - {0}"), TheConstants.applicationName));
		setIconImage(TheConstants.applicationIcon.getImage());
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		getContentPane().setLayout(new BorderLayout());
		setPoints(getDefaultPoints());
		getContentPane().add(createEditorPanel(), BorderLayout.CENTER);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton(T.t("OK"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okButtonPressed();
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(T.t("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButtonPressed();
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}

	@Override
	public void dispose() {
		// Guard so polySolve.destroy runs once, even when dispose is reached both from closing the
		// window and from editorPanel's removeNotify.
		if (isDisposed()) {
			return;
		}
		super.dispose();
		polySolve.destroy();
	}

	public String getDefaultPoints() {
		return defaultPoints;
	}

	public void setDefaultPoints(String defaultPoints) {
		this.defaultPoints = defaultPoints;
	}

	protected void resetButtonPressed() {
		// Setting the text already triggers dataChanged through the document listener;
		// process(true) then refits once more.
		this.polySolve.dataTextArea.setText(this.defaultPoints);
		this.polySolve.process(true);
	}

	private PolySolve createAndConfigurePolySolve() {
		polySolve = new PolySolve();
		// The applet field is set and initComponents is called before middlePanel and dataTextArea
		// are used.
		MiscUtils.setInaccesibleFieldValue(polySolve, "applet", Boolean.FALSE);
		MiscUtils.invokeInaccessibleMethod(polySolve, "initComponents", null, null);
		
		GraphPanel graphPanel = (GraphPanel) MiscUtils.getInaccesibleFieldValue(polySolve, "middlePanel");
		// One listener receives both press and drag events, so the point chosen on press is the
		// one moved by the drag.
		GraphMouseListener graphMouseListener = new GraphMouseListener(graphPanel);
		graphPanel.addMouseListener(graphMouseListener);
		graphPanel.addMouseMotionListener(graphMouseListener);
		polySolve.dataTextArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				dataChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				dataChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				dataChanged();
			}
		});		
		// The document listener is installed first, so this seed text already passes through
		// dataChanged.
		polySolve.dataTextArea.setText("0 0\n1 1");
		
		polySolve.process(true);
		polySolve.start();
		
		return polySolve;
	}
	
	private void dataChanged() {
		// PolySolve is processed once before its point list is counted; the order is then set and
		// the fit rerun. Examples: 4 points give order 3; 2 points, 1 point or none give order 2.
		polySolve.process(false);
		// Set the degree of the polynomial to the number of points minus 1 (at least 2)
		polySolve.poly_order = Math.max(2, getUserDataList().size() - 1);
		polySolve.process(true);
		for (ChangeListener listener : listeners) {
			listener.stateChanged(new ChangeEvent(CurveFunctionEditor.this));
		}
	}

	@SuppressWarnings("unchecked")
	private List<Pair> getUserDataList() {
		// The live list inside PolySolve; the mouse edits change it in place before rewriting the
		// text.
		List<Pair> userDataList = (List<Pair>) MiscUtils.getInaccesibleFieldValue(polySolve, "userDataList");
		return userDataList;
	}

	private void movePoint(int i, Pair mp) {
		getUserDataList().remove(i);
		getUserDataList().add(i, mp);
		// Rewriting the text fires the document listener and so dataChanged, which notifies the
		// change listeners.
		polySolve.dataTextArea.setText(format(getUserDataList()));
		polySolve.process(true);
	}

	private void addPoint(Pair mp) {
		getUserDataList().add(mp);
		polySolve.dataTextArea.setText(format(getUserDataList()));
		polySolve.process(true);		
	}

	/**
	 * Writes one "x y" line per point, the format that setPoints and defaultPoints use.
	 */
	private String format(List<Pair> userDataList) {
		StringBuilder result = new StringBuilder();
		for (Pair p : userDataList) {
			result.append(new StringBuilder().append(p.x).append(" ").append(p.y).append("\n"));
		}
		return result.toString();
	}

	// return the index of the nearest point close to mp, or -1 if none is near
	private int getSelectedPointIndex(List<Pair> userDataList, Pair mp) {
		int result = -1;
		for (int i = 0; i < userDataList.size(); i++) {
			Pair point = userDataList.get(i);
			if (near(mp, point)) {
				if (result == -1 || !(this.distance(mp, point) >= this.distance(mp, userDataList.get(result)))) {
					result = i;
				}
			}
		}
		return result;
	}

	private boolean near(Pair p1, Pair p2) {
		Pair min = new Pair(polySolve.xmin, polySolve.ymin);
		Pair max = new Pair(polySolve.xmax, polySolve.ymax);
		// The radius is one twentieth of the visible range's diagonal. With x and y both from 0 to
		// 10, the diagonal is about 14.14, so points closer than about 0.707 are near.
		double maxDistance = this.distance(min, max) / 20.0;
		if (maxDistance > this.distance(p1, p2)) {
			return true;
		}
		return false;
	}

	private double distance(Pair p1, Pair p2) {
		return Math.sqrt(Math.pow(Math.abs(p1.x - p2.x), 2) + Math.pow(Math.abs(p1.y - p2.y), 2));
	}

	protected void cancelButtonPressed() {
		this.dispose();
	}

	protected void okButtonPressed() {
		okPressed = true;
		this.dispose();
	}

	public void setPoints(String points) {
		// The new text reaches dataChanged through the document listener before this explicit
		// process(true).
		polySolve.dataTextArea.setText(points);
		polySolve.process(true);
	}

	public String getPoints() {
		// Returns the raw text, which after mouse edits is in the one-point-per-line form that
		// format writes.
		return polySolve.dataTextArea.getText();
	}

	public boolean hasOkBeenPressed() {
		return okPressed;
	}

	public JPanel getEditorPanel() {
		return editorPanel;
	}

	private JPanel createEditorPanel() {
		editorPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			private boolean disposed = false;

			@Override
			public void removeNotify() {
				if (!disposed) {
					disposed = true;
					CurveFunctionEditor.this.dispose();
				}
				super.removeNotify();
			}
		};
		editorPanel.setPreferredSize(new Dimension(200, 200));
		editorPanel.setLayout(new BorderLayout());
		// The same GraphPanel that carries the mouse listener is placed here.
		GraphPanel graphPanel = (GraphPanel) MiscUtils.getInaccesibleFieldValue(polySolve, "middlePanel");
		editorPanel.add(graphPanel, BorderLayout.CENTER);
		// Buttons:
		JPanel buttonSubPanel = new JPanel();
		editorPanel.add(buttonSubPanel, BorderLayout.SOUTH);
		buttonSubPanel.setLayout(new FlowLayout());
		JButton resetButton = new JButton(T.t("Reset"));
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetButtonPressed();
			}
		});
		buttonSubPanel.add(resetButton);
		return editorPanel;
	}

	public void addDataChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * A press picks the nearest point within reach, or adds a point at the cursor and picks it. A
	 * drag moves the picked point, and a release clears the pick.
	 */
	private class GraphMouseListener extends MouseAdapter {
		private int selectedPointIndex = -1;
		private GraphPanel graphPanel;

		public GraphMouseListener(GraphPanel graphPanel) {
			this.graphPanel = graphPanel;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			selectedPointIndex = getSelectedPointIndex(getUserDataList(), graphPanel.mousePos(e.getX(), e.getY()));
			if (selectedPointIndex == -1) {
				addPoint(graphPanel.mousePos(e.getX(), e.getY()));
				// addPoint appends, so the new point is the last in the list.
				selectedPointIndex = getUserDataList().size() - 1;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			selectedPointIndex = -1;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (selectedPointIndex != -1) {
				movePoint(selectedPointIndex, graphPanel.mousePos(e.getX(), e.getY()));
			}
		}
	}
}
