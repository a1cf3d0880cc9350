/*
 * Glass pane that washes the window with its own background colour: paintComponent fills its whole
 * area with that colour at the stored opacity, and setOpacity repaints.
 */
package xy.phoyo.window.component;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Glass pane covering the window with its background color at the given opacity (0, the default,
 * shows nothing). It has no mouse listener, so it does not intercept the events.
 */
public class TranslucentGlassPane extends JComponent {

	private static final long serialVersionUID = 1L;

	private float opacity = 0f;

	public TranslucentGlassPane() {
		setOpaque(false);
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (opacity <= 0f) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			// Opacity above 1 is capped because AlphaComposite.derive accepts only values from 0
			// to 1.
			g2d.setComposite(AlphaComposite.SrcOver.derive(Math.min(1f, opacity)));
			g2d.setColor(getBackground());
			g2d.fillRect(0, 0, getWidth(), getHeight());
		} finally {
			g2d.dispose();
		}
	}

}
