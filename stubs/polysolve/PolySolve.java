// Stand-in for the PolySolve polynomial-fit applet (not served by any registry): least-squares polynomial fit of typed data points.
package polysolve;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Fits a polynomial of degree poly_order to the points typed in dataTextArea (one "x y" pair per
 * line or per ";"-separated item, x and y separated by spaces, tabs or a comma) by least squares,
 * plots them in a GraphPanel and writes the polynomial in resultText. Lifecycle as an applet:
 * initComponents, then start (live refit on each data edit) and destroy (stops it).
 */
public class PolySolve extends JPanel {
	private static final long serialVersionUID = 1L;

	/** When true, initComponents lays out the data, plot and listing inside this panel. */
	private boolean applet = true;
	public JTextArea dataTextArea;
	private JTextArea resultText;
	private GraphPanel middlePanel;
	private List<Pair> userDataList = new ArrayList<Pair>();
	/** Coefficients of the fitted polynomial, from degree 0 up; null when there is no point. */
	private double[] coefficients;
	private DocumentListener liveRefit = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
			process(true);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			process(true);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			process(true);
		}
	};

	public int poly_order = 2;
	/** 3 lists the polynomial as a Java function; any other value lists its coefficients. */
	public int listingForm = 0;
	/** Plotted area: the points' extent with a 5% margin. */
	public double xmin = 0, xmax = 1, ymin = 0, ymax = 1;

	private void initComponents() {
		dataTextArea = new JTextArea(10, 15);
		resultText = new JTextArea(6, 40);
		resultText.setEditable(false);
		middlePanel = new GraphPanel(this);
		if (applet) {
			setLayout(new BorderLayout());
			add(new JScrollPane(dataTextArea), BorderLayout.WEST);
			add(middlePanel, BorderLayout.CENTER);
			add(new JScrollPane(resultText), BorderLayout.SOUTH);
		}
	}

	public void start() {
		dataTextArea.getDocument().addDocumentListener(liveRefit);
	}

	public void destroy() {
		dataTextArea.getDocument().removeDocumentListener(liveRefit);
	}

	/**
	 * Reads the points from dataTextArea into userDataList and the plotted area. When fit is
	 * true, also fits the polynomial, rewrites resultText and repaints the plot.
	 */
	public void process(boolean fit) {
		userDataList.clear();
		for (String item : dataTextArea.getText().split("[\\n;]")) {
			String[] numbers = item.trim().split("[\\s,]+");
			if (numbers.length < 2) {
				continue;
			}
			try {
				userDataList.add(new Pair(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1])));
			} catch (NumberFormatException e) {
				// Not a point (e.g. a heading line): skipped
			}
		}
		updateBounds();
		if (!fit) {
			return;
		}
		coefficients = userDataList.isEmpty() ? null : fit();
		resultText.setText(coefficients == null ? "" : listing());
		middlePanel.repaint();
	}

	private void updateBounds() {
		if (userDataList.isEmpty()) {
			xmin = ymin = 0;
			xmax = ymax = 1;
			return;
		}
		xmin = ymin = Double.POSITIVE_INFINITY;
		xmax = ymax = Double.NEGATIVE_INFINITY;
		for (Pair p : userDataList) {
			xmin = Math.min(xmin, p.x);
			xmax = Math.max(xmax, p.x);
			ymin = Math.min(ymin, p.y);
			ymax = Math.max(ymax, p.y);
		}
		double xMargin = (xmax > xmin) ? 0.05 * (xmax - xmin) : 1;
		double yMargin = (ymax > ymin) ? 0.05 * (ymax - ymin) : 1;
		xmin -= xMargin;
		xmax += xMargin;
		ymin -= yMargin;
		ymax += yMargin;
	}

	/**
	 * Solves the normal equations by Gaussian elimination with partial pivoting. The degree is
	 * lowered to the number of distinct x values less one, so that the system has one solution.
	 * x is divided by its largest magnitude first, to keep the powers well scaled.
	 */
	private double[] fit() {
		List<Double> distinctXs = new ArrayList<Double>();
		double scale = 0;
		for (Pair p : userDataList) {
			if (!distinctXs.contains(p.x)) {
				distinctXs.add(p.x);
			}
			scale = Math.max(scale, Math.abs(p.x));
		}
		if (scale == 0) {
			scale = 1;
		}
		int size = Math.max(0, Math.min(poly_order, distinctXs.size() - 1)) + 1;
		double[][] a = new double[size][size + 1];
		for (Pair p : userDataList) {
			double t = p.x / scale;
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					a[i][j] += Math.pow(t, i + j);
				}
				a[i][size] += p.y * Math.pow(t, i);
			}
		}
		for (int col = 0; col < size; col++) {
			int pivot = col;
			for (int row = col + 1; row < size; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
					pivot = row;
				}
			}
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			for (int row = 0; row < size; row++) {
				if (row != col) {
					double factor = a[row][col] / a[col][col];
					for (int k = col; k <= size; k++) {
						a[row][k] -= factor * a[col][k];
					}
				}
			}
		}
		double[] result = new double[size];
		for (int i = 0; i < size; i++) {
			result[i] = a[i][size] / a[i][i] / Math.pow(scale, i);
		}
		return result;
	}

	private String listing() {
		StringBuilder result = new StringBuilder();
		if (listingForm == 3) {
			result.append("double f(double x) {\n    return ").append(coefficients[0]);
			for (int i = 1; i < coefficients.length; i++) {
				result.append("\n        ").append(coefficients[i] < 0 ? "- " : "+ ").append(Math.abs(coefficients[i]));
				result.append(i == 1 ? " * x" : " * Math.pow(x," + i + ")");
			}
			result.append(";\n}\n");
		} else {
			result.append("Degree ").append(coefficients.length - 1).append(" coefficients, from x^0 up:\n");
			for (double c : coefficients) {
				result.append(c).append("\n");
			}
		}
		return result.toString();
	}

	List<Pair> getUserDataList() {
		return userDataList;
	}

	boolean hasFit() {
		return coefficients != null;
	}

	/**
	 * Value of the fitted polynomial at x (Horner's scheme).
	 */
	double evaluate(double x) {
		double result = 0;
		for (int i = coefficients.length - 1; i >= 0; i--) {
			result = result * x + coefficients[i];
		}
		return result;
	}
}
