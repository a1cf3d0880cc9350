/*
 * Fills a shape, given in a shapeWidth x shapeHeight coordinate space, into a newWidth x newHeight
 * box over a background rectangle while keeping its proportions. The flags pick both the result
 * size and which rectangle of the shape space maps onto which rectangle of the result, using
 * MathUtils.scaleToFitInside and scaleToBound. Only boundArea with cutBoundingOverflow takes a
 * partial source region, so only that case can cut the shape. getImage repeats drawImage's
 * result-size rules to size its canvas, so the two must change together.
 */
package xy.phoyo.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;

public class DrawableShapeScaledPreservingRatio implements IDrawable {
	private Shape shape;
	private int shapeWidth, shapeHeight, newWidth, newHeight;
	private boolean cutEmptySides, boundArea, cutBoundingOverflow;
	private Color backgroundColor, foregroundColor;
	
	public DrawableShapeScaledPreservingRatio(Shape shape, int shapeWidth, int shapeHeight, int newWidth, int newHeight,
			boolean cutEmptySides, boolean boundArea, boolean cutBoundingOverflow, Color backgroundColor,
			Color foregroundColor) {
		this.shape = shape;
		this.shapeWidth = shapeWidth;
		this.shapeHeight = shapeHeight;
		this.newWidth = newWidth;
		this.newHeight = newHeight;
		this.cutEmptySides = cutEmptySides;
		this.boundArea = boundArea;
		this.cutBoundingOverflow = cutBoundingOverflow;
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}
	
	public Shape getShape() {
		return shape;
	}
	
	public void setShape(Shape shape) {
		this.shape = shape;
	}
	
	public int getShapeWidth() {
		return shapeWidth;
	}
	
	public void setShapeWidth(int shapeWidth) {
		this.shapeWidth = shapeWidth;
	}
	
	public int getShapeHeight() {
		return shapeHeight;
	}
	
	public void setShapeHeight(int shapeHeight) {
		this.shapeHeight = shapeHeight;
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
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public Color getForegroundColor() {
		return foregroundColor;
	}
	
	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	
	@Override
	public void drawImage(Graphics2D g2d, int drawX, int drawY) {
		Dimension imageSize = new Dimension(shapeWidth, shapeHeight);
		Dimension boxSize = new Dimension(newWidth, newHeight);
		
		// Compute source and destination bounds of image
		
		Rectangle dstBounds;
		Rectangle srcBounds;
		
		// With both bound flags, the destination is the whole box and the source is the region
		// from scaleToFitInside with its arguments swapped. Every other case uses the whole shape
		// space as the source.
		if (boundArea) {
			if (cutBoundingOverflow) {
				dstBounds = new Rectangle(boxSize);
				srcBounds = MathUtils.scaleToFitInside(boxSize, imageSize);
			} else {
				dstBounds = MathUtils.scaleToBound(imageSize, boxSize);
				srcBounds = new Rectangle(imageSize);
			}
		} else {
			if (cutEmptySides) {
				// Keeps only the fitted size and drops its offset, so the shape starts at the
				// corner of a result that is itself the fitted size.
				dstBounds = new Rectangle(MathUtils.scaleToFitInside(imageSize, boxSize).getSize());
				srcBounds = new Rectangle(imageSize);
			} else {
				// Keeps the fitted rectangle's offset inside the full box, so the leftover sides
				// stay as background.
				dstBounds = MathUtils.scaleToFitInside(imageSize, boxSize);
				srcBounds = new Rectangle(imageSize);
			}
		}
		
		// Compute result size
		
		Dimension resultSize;
		
		// Must match the same branches in getImage, which sizes its canvas from them.
		if (boundArea) {
			if (cutBoundingOverflow) {
				resultSize = boxSize;
			} else {
				resultSize = MathUtils.scaleToBound(imageSize, boxSize).getSize();
			}
		} else {
			if (cutEmptySides) {
				resultSize = MathUtils.scaleToFitInside(imageSize, boxSize).getSize();
			} else {
				resultSize = boxSize;
			}
		}
		
		// Draw
		
		Shape clipToRestore = g2d.getClip();
		
		// Clips before translating, so the clip is in the caller's coordinates; it intersects any
		// clip the caller had, and nothing outside resultSize at drawX, drawY is painted.
		g2d.clipRect(drawX, drawY, resultSize.width, resultSize.height);
		
		// Draw shape
		
		g2d.translate(drawX, drawY);
		
		Color colorToRestore = g2d.getColor();
		g2d.setColor(backgroundColor);
		// The background covers the whole result before the shape is filled on top of it.
		g2d.fillRect(0, 0, resultSize.width, resultSize.height);
		g2d.setColor(foregroundColor);
		
		// An Area copy is transformed, so the stored shape is never modified.
		Area area = new Area(shape);
		AffineTransform affineTransform = new AffineTransform();
		// The source corner goes to the origin, then the source is scaled to the destination size.
		// For example, srcBounds 100x50 into dstBounds 200x100 gives 2 x 2. A zero-size srcBounds
		// makes the scale infinite or NaN.
		double xScale = (double)dstBounds.width / srcBounds.width;
		double yScale = (double)dstBounds.height / srcBounds.height;
		affineTransform.scale(xScale, yScale);
		// Scale is concatenated first, so on each point the translate acts first: with srcBounds
		// at (10, 20) and scale 2, the point (60, 45) maps to (100, 50).
		affineTransform.translate(-srcBounds.x, -srcBounds.y);
		area = area.createTransformedArea(affineTransform);
		
		// Only the shape is placed at the destination offset; the background fills the whole result.
		g2d.translate(dstBounds.x, dstBounds.y);
		g2d.fill(area);
		g2d.translate(-dstBounds.x, -dstBounds.y);
		// Color, translation and clip are restored in reverse order; no other graphics state is
		// changed.
		g2d.setColor(colorToRestore);
		
		g2d.translate(-drawX, -drawY);
		
		// Restore
		
		g2d.setClip(clipToRestore);
	}
	
	@Override
	public void drawSubImage(Graphics2D g2d, int subImageX, int subImageY, int subImageWidth, int subImageHeight,
			int drawX, int drawY) {
		Shape clipToRestore = g2d.getClip();
		
		g2d.clipRect(drawX, drawY, subImageWidth, subImageHeight);
		g2d.translate(-subImageX, -subImageY);
		drawImage(g2d, drawX, drawY);
		g2d.translate(subImageX, subImageY);
		g2d.setClip(clipToRestore);
	}
	
	@Override
	public BufferedImage getImage() {
		Dimension imageSize = new Dimension(shapeWidth, shapeHeight);
		Dimension boxSize = new Dimension(newWidth, newHeight);
		
		// Compute result size
		
		Dimension resultSize;
		
		if (boundArea) {
			if (cutBoundingOverflow) {
				resultSize = boxSize;
			} else {
				resultSize = MathUtils.scaleToBound(imageSize, boxSize).getSize();
			}
		} else {
			if (cutEmptySides) {
				resultSize = MathUtils.scaleToFitInside(imageSize, boxSize).getSize();
			} else {
				resultSize = boxSize;
			}
		}
		
		// Create image
		
		BufferedImage result = new BufferedImage(
				resultSize.width, resultSize.height,
				ImageUtils.getAdaptedBufferedImageType());
		
		// No rendering hints are set, so shape edges use the graphics defaults; drawing at 0, 0 on
		// a canvas of exactly resultSize makes drawImage's clip cover the whole canvas.
		Graphics2D g2d = result.createGraphics();
		drawImage(g2d, 0, 0);
		g2d.dispose();
		
		return result;
	}
}
