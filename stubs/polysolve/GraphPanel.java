// Stand-in for the PolySolve polynomial-fit applet (not served by any registry): its plot.
package polysolve;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Plots the data points and the fitted polynomial of a PolySolve over its xmin..xmax, ymin..ymax
 * area, which fills the whole panel.
 */
public class GraphPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private PolySolve polySolve;

	public GraphPanel(PolySolve polySolve) {
		this.polySolve = polySolve;
		setBackground(Color.WHITE);
	}

	/**
	 * Converts a position in pixels into data coordinates.
	 */
	public Pair mousePos(int px, int py) {
		return new Pair(polySolve.xmin + px * (polySolve.xmax - polySolve.xmin) / Math.max(1, getWidth() - 1),
				polySolve.ymax - py * (polySolve.ymax - polySolve.ymin) / Math.max(1, getHeight() - 1));
	}

	private double toPixelX(double x) {
		return (x - polySolve.xmin) * (getWidth() - 1) / (polySolve.xmax - polySolve.xmin);
	}

	private double toPixelY(double y) {
		return (polySolve.ymax - y) * (getHeight() - 1) / (polySolve.ymax - polySolve.ymin);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Axes, where they fall inside the plotted area
		g2.setColor(Color.LIGHT_GRAY);
		g2.drawLine(0, (int) toPixelY(0), getWidth(), (int) toPixelY(0));
		g2.drawLine((int) toPixelX(0), 0, (int) toPixelX(0), getHeight());
		if (polySolve.hasFit()) {
			Path2D.Double curve = new Path2D.Double();
			for (int px = 0; px < getWidth(); px++) {
				double py = toPixelY(polySolve.evaluate(mousePos(px, 0).x));
				// Clamped so that steep parts far outside the area still draw as lines
				py = Math.max(-getHeight(), Math.min(2 * getHeight(), py));
				if (px == 0) {
					curve.moveTo(px, py);
				} else {
					curve.lineTo(px, py);
				}
			}
			g2.setColor(Color.BLUE);
			g2.setStroke(new BasicStroke(2));
			g2.draw(curve);
		}
		g2.setColor(Color.RED);
		for (Pair p : polySolve.getUserDataList()) {
			g2.fillOval((int) toPixelX(p.x) - 4, (int) toPixelY(p.y) - 4, 9, 9);
		}
	}
}
