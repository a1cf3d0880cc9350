/*
 * Wraps an AWT Image as a drawable that paints it unscaled at a point, paints a clipped region of
 * it, or copies it into a new buffered image of its own size.
 */
package xy.phoyo.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import xy.phoyo.util.ImageUtils;

public class DrawableImage implements IDrawable {
	private Image baseImage;
	
	public DrawableImage(Image baseImage) {
		this.baseImage = baseImage;
	}
	
	public Image getBaseImage() {
		return baseImage;
	}
	
	@Override
	public void drawImage(Graphics2D g2d, int drawX, int drawY) {
		g2d.drawImage(baseImage, drawX, drawY, null);
	}
	
	@Override
	public void drawSubImage(Graphics2D g2d, int subImageX, int subImageY, int subImageWidth, int subImageHeight,
			int drawX, int drawY) {
		Shape clipToRestore = g2d.getClip();
		
		// Only the subImageWidth x subImageHeight area at drawX, drawY is painted, showing the
		// image from subImageX, subImageY onward.
		g2d.clipRect(drawX, drawY, subImageWidth, subImageHeight);
		g2d.translate(-subImageX, -subImageY);
		drawImage(g2d, drawX, drawY);
		g2d.translate(subImageX, subImageY);
		g2d.setClip(clipToRestore);
	}
	
	@Override
	public BufferedImage getImage() {
		// getWidth(null) returns -1 while an image's size is not yet known, and the BufferedImage
		// constructor rejects that, so the base image must be fully loaded.
		BufferedImage result = new BufferedImage(
				baseImage.getWidth(null), baseImage.getHeight(null),
				ImageUtils.getAdaptedBufferedImageType());
		
		Graphics2D g2d = result.createGraphics();
		drawImage(g2d, 0, 0);
		g2d.dispose();
		
		return result;
	}
}
