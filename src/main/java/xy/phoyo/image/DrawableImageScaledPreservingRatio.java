/*
 * Draws an image scaled to a target width and height with its aspect ratio kept, handing the size
 * and crop choices to ImageUtils.scalePreservingRatio with three flags. That utility asks a mapper
 * for the Graphics2D to draw into for a given size. drawImage returns the caller's graphics,
 * shifted to the draw point, while getImage creates a canvas of exactly the requested size.
 * smoothScale only affects getImage; drawImage uses whatever hints the caller's graphics already
 * has.
 */
package xy.phoyo.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Mapper;

public class DrawableImageScaledPreservingRatio implements IDrawable {
	private Image baseImage;
	private int newWidth, newHeight;
	private boolean cutEmptySides, boundArea, cutBoundingOverflow, smoothScale;
	
	public DrawableImageScaledPreservingRatio(Image baseImage, int newWidth, int newHeight, boolean cutEmptySides,
			boolean boundArea, boolean cutBoundingOverflow, boolean smoothScale) {
		this.baseImage = baseImage;
		this.newWidth = newWidth;
		this.newHeight = newHeight;
		this.cutEmptySides = cutEmptySides;
		this.boundArea = boundArea;
		this.cutBoundingOverflow = cutBoundingOverflow;
		this.smoothScale = smoothScale;
	}
	
	public Image getBaseImage() {
		return baseImage;
	}
	
	public void setBaseImage(Image baseImage) {
		this.baseImage = baseImage;
	}
	
	public int getNewWidth() {
		return newWidth;
	}
	
	public void setNewWidth(int newWidth) {
		this.newWidth = newWidth;
	}
	
	public int getNewHeight() {
		return newHeight;
	}
	
	public void setNewHeight(int newHeight) {
		this.newHeight = newHeight;
	}
	
	public boolean isCutEmptySides() {
		return cutEmptySides;
	}
	
	public void setCutEmptySides(boolean cutEmptySides) {
		this.cutEmptySides = cutEmptySides;
	}
	
	public boolean isBoundArea() {
		return boundArea;
	}
	
	public void setBoundArea(boolean boundArea) {
		this.boundArea = boundArea;
	}
	
	public boolean isCutBoundingOverflow() {
		return cutBoundingOverflow;
	}
	
	public void setCutBoundingOverflow(boolean cutBoundingOverflow) {
		this.cutBoundingOverflow = cutBoundingOverflow;
	}
	
	public boolean isSmoothScale() {
		return smoothScale;
	}
	
	public void setSmoothScale(boolean smoothScale) {
		this.smoothScale = smoothScale;
	}
	
	@Override
	public void drawImage(Graphics2D g2d, int drawX, int drawY) {
		// The mapper ignores the requested size and returns the caller's graphics, so this
		// translate is what places the scaled result at drawX, drawY; it is reversed after
		// drawing.
		g2d.translate(drawX, drawY);
		
		ImageUtils.scalePreservingRatio(baseImage, newWidth, newHeight, cutEmptySides, boundArea,
				cutBoundingOverflow, new Mapper<Dimension, Graphics2D>() {
			@Override
			public Graphics2D get(Dimension size) {
				return g2d;
			}
		});
		
		g2d.translate(-drawX, -drawY);
	}
	
	@Override
	public void drawSubImage(Graphics2D g2d, int subImageX, int subImageY, int subImageWidth, int subImageHeight,
			int drawX, int drawY) {
		Shape clipToRestore = g2d.getClip();
		
		// Clips first in the caller's coordinates, then shifts the sub-image origin onto drawX,
		// drawY; both steps are undone afterwards.
		g2d.clipRect(drawX, drawY, subImageWidth, subImageHeight);
		g2d.translate(-subImageX, -subImageY);
		drawImage(g2d, drawX, drawY);
		g2d.translate(subImageX, subImageY);
		g2d.setClip(clipToRestore);
	}
	
	@Override
	public BufferedImage getImage() {
		// Arrays let the anonymous mapper hand back the image and graphics it creates
		final BufferedImage[] imageArray = new BufferedImage[1];
		final Graphics2D[] graphicsArray = new Graphics2D[1];
		
		ImageUtils.scalePreservingRatio(baseImage, newWidth, newHeight, cutEmptySides, boundArea,
				cutBoundingOverflow, new Mapper<Dimension, Graphics2D>() {
			@Override
			public Graphics2D get(Dimension size) {
				// The canvas takes whatever size the utility asks for, so its dimensions follow
				// the flags and not only newWidth and newHeight.
				BufferedImage image = new BufferedImage(
						size.width, size.height,
						ImageUtils.getAdaptedBufferedImageType());
				imageArray[0] = image;
				Graphics2D graphics = image.createGraphics();
				graphicsArray[0] = graphics;
				if (smoothScale) ImageUtils.setSmoothScalingRenderingHints(graphics);
				return graphics;
			}
		});
		
		// Relies on the mapper having been called; if it was not, both array slots are still null
		// and this line throws.
		graphicsArray[0].dispose();
		return imageArray[0];
	}
}
