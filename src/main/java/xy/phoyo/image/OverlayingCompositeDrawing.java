/*
 * Paints several IDrawables over one another in array order with source-over compositing. getImage
 * renders the stack onto a new image of the configured size, and drawSubImage shows one rectangle
 * of it through a clip.
 */
package xy.phoyo.image;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import xy.phoyo.util.ImageUtils;

/**
 * An {@link xy.phoyo.image.IDrawable} that combines several {@link xy.phoyo.image.IDrawable}s by drawing them onto each other.
 */
public class OverlayingCompositeDrawing implements IDrawable {

	private int imageWidth;
	private int imageHeight;
	private IDrawable[] drawables;

	public OverlayingCompositeDrawing(final int imageWidth, final int imageHeight, IDrawable ...drawables) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.drawables = drawables;
	}

	@Override
	public BufferedImage getImage() {
		BufferedImage result = new BufferedImage(imageWidth, imageHeight, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		drawImage(g2d, 0, 0);
		g2d.dispose();
		return result;
	}

	@Override
	public void drawSubImage(Graphics2D g2d, int subImageX, int subImageY, int subImageWidth, int subImageHeight, int drawX, int drawY) {
		Shape clipToRestore = g2d.getClip();
		g2d.clipRect(drawX, drawY, subImageWidth, subImageHeight);
		// Shifting by -subImageX, -subImageY puts the stack's point (subImageX, subImageY) on
		// (drawX, drawY): with subImageX 10 and drawX 50, the stack starts at 40.
		g2d.translate(-subImageX, -subImageY);
		drawImage(g2d, drawX, drawY);
		// The shift is undone before the clip is restored, because setClip interprets its shape in
		// the current user space.
		g2d.translate(subImageX, subImageY);
		g2d.setClip(clipToRestore);
	}

	@Override
	public void drawImage(Graphics2D g2d, int drawX, int drawY) {
		final Composite compositeToRestore = g2d.getComposite();
		g2d.setComposite(AlphaComposite.SrcOver);
		for (IDrawable drawable : drawables) {
			drawable.drawImage(g2d, drawX, drawY);
		}
		g2d.setComposite(compositeToRestore);
	}

}
