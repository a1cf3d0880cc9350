/*
 * Panel drawn together with its children at a chosen opacity, by painting through a Graphics copy
 * whose composite carries that alpha. An opacity of 1 or more takes the normal path untouched, and
 * 0 or less paints nothing.
 */
package xy.phoyo.window.component;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Panel painted, with all its children, at the given opacity: 1 (default) is normal painting, 0
 * paints nothing.
 */
public class TransparentPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private float opacity = 1f;

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		repaint();
	}

	/**
	 * Not opaque while translucent, so that Swing repaints what is behind it first.
	 */
	@Override
	public boolean isOpaque() {
		return super.isOpaque() && (opacity >= 1f);
	}

	/**
	 * While translucent, the UI skips the background (isOpaque() is false), so it is filled here.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Only a panel set opaque gets this fill, so a panel that is not opaque stays see-through
		// at any opacity.
		if (super.isOpaque() && (opacity < 1f)) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		super.paintComponent(g);
	}

	@Override
	public void paint(Graphics g) {
		if (opacity >= 1f) {
			super.paint(g);
			return;
		}
		if (opacity <= 0f) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			// Only values strictly between 0 and 1 reach derive, which rejects values outside that
			// range.
			g2d.setComposite(AlphaComposite.SrcOver.derive(opacity));
			super.paint(g2d);
		} finally {
			g2d.dispose();
		}
	}

}
