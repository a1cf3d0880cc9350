/*
 * Shows one image in a Swing panel, scaled on each paint to the area inside the border insets. The
 * state is the image and three flags: keep the ratio, fill instead of fit, and high scaling
 * quality. Every setter calls repaint, so a change shows on the next paint. paintComponent clips
 * to the inset area and then runs three steps that subclasses may override: configureGraphics sets
 * the rendering hints, getImageDestinationBounds computes the rectangle, and paintImage draws into
 * it.
 */
package xy.phoyo.window.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Non-opaque panel drawing an image over its whole area (inside the insets), stretched or, when
 * preserving the ratio, centered and either fitted inside the area or filling it (the overflow is
 * then cut). Without an explicit preferred size, the preferred size is the image size.
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Volatile, and every reader copies it to a local first, so that one paint or size query works
	 * on a single image even if setImage runs on another thread meanwhile.
	 */
	private volatile Image image;
	private boolean preservingRatio = false;
	private boolean fillingAreaWhenPreservingRatio = false;
	private boolean scalingQualitHigh = true;

	public ImagePanel() {
		this(null);
	}

	public ImagePanel(Image image) {
		this(image, false);
	}

	public ImagePanel(Image image, boolean preservingRatio) {
		this.image = image;
		this.preservingRatio = preservingRatio;
		setOpaque(false);
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public boolean isPreservingRatio() {
		return preservingRatio;
	}

	public void setPreservingRatio(boolean preservingRatio) {
		this.preservingRatio = preservingRatio;
		repaint();
	}

	public boolean isFillingAreaWhenPreservingRatio() {
		return fillingAreaWhenPreservingRatio;
	}

	public void setFillingAreaWhenPreservingRatio(boolean fillingAreaWhenPreservingRatio) {
		this.fillingAreaWhenPreservingRatio = fillingAreaWhenPreservingRatio;
		repaint();
	}

	public boolean isScalingQualitHigh() {
		return scalingQualitHigh;
	}

	public void setScalingQualitHigh(boolean scalingQualitHigh) {
		this.scalingQualitHigh = scalingQualitHigh;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		Image currentImage = image;
		// Falls back to the JPanel default when a size was set explicitly, when there is no image,
		// or while the image's width is not known yet.
		if (isPreferredSizeSet() || (currentImage == null) || (currentImage.getWidth(this) <= 0)) {
			return super.getPreferredSize();
		}
		Insets insets = getInsets();
		// Example: a 640x480 image in a panel with a 5-pixel border on every side prefers 650x490.
		return new Dimension(currentImage.getWidth(this) + insets.left + insets.right,
				currentImage.getHeight(this) + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Image imageToPaint = image;
		// A width or height of -1 means that the image is not loaded yet.
		if ((imageToPaint == null) || (imageToPaint.getWidth(this) <= 0) || (imageToPaint.getHeight(this) <= 0)) {
			return;
		}
		// Works on a copy of the Graphics so that the clip and hints set below do not reach later
		// painting of the border or children; the copy is disposed in finally.
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			Insets insets = getInsets();
			// The clip is what cuts the overflow when filling with the ratio kept, so the image
			// never covers the border.
			g2d.clipRect(insets.left, insets.top, getWidth() - insets.left - insets.right,
					getHeight() - insets.top - insets.bottom);
			configureGraphics(g2d);
			paintImage(g2d, imageToPaint);
		} finally {
			g2d.dispose();
		}
	}

	/**
	 * Sets the rendering hints: bicubic interpolation when the scaling quality is high, nearest
	 * neighbor (fastest) otherwise.
	 */
	protected void configureGraphics(Graphics2D g) {
		if (scalingQualitHigh) {
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		} else {
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
	}

	protected void paintImage(Graphics g, Image imageToPaint) {
		Rectangle bounds = getImageDestinationBounds(imageToPaint);
		g.drawImage(imageToPaint, bounds.x, bounds.y, bounds.width, bounds.height, this);
	}

	/**
	 * Where the image is drawn, in this panel coordinates; may exceed the panel area when filling
	 * it.
	 */
	protected Rectangle getImageDestinationBounds(Image imageToPaint) {
		Insets insets = getInsets();
		Rectangle area = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right,
				getHeight() - insets.top - insets.bottom);
		if (!preservingRatio) {
			return area;
		}
		double widthRatio = (double) area.width / imageToPaint.getWidth(this);
		double heightRatio = (double) area.height / imageToPaint.getHeight(this);
		// Example: a 200x100 image in a 400x400 area gives ratios 2 and 4. Fitting takes 2 and
		// draws it at 400x200 with 100 pixels free above and below. Filling takes 4 and draws it
		// at 800x400, with 200 pixels cut on each side.
		double scale = fillingAreaWhenPreservingRatio ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
		int width = (int) Math.round(imageToPaint.getWidth(this) * scale);
		int height = (int) Math.round(imageToPaint.getHeight(this) * scale);
		// Offsets become negative when the image is larger than the area, which splits the excess
		// between both sides.
		return new Rectangle(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
	}

}
