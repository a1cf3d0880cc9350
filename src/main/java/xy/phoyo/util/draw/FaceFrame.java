/*
 * Defines the face-framing rectangle on a camera image, paints positioning overlays and a red
 * border around it, and crops and resizes photos to it. Every getter and setter reads or writes
 * the static FaceFrameConfiguration fields, so the single INSTANCE holds no state of its own and
 * any change is seen by all users of that configuration. getBounds takes the frame height from
 * heightRatio and forces the width so the frame has the standard ID-cell aspect ratio. The overlay
 * bounds are placed inside that frame, and paint, crop and the size helpers all build on these
 * bounds. The filter field runs paint on a copy of each filtered image.
 */
package xy.phoyo.util.draw;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.FrameFormat;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.BoundingBox;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;

public class FaceFrame {
	/**
	 * Created once when the class loads; getInstance always returns this same object.
	 */
	private final static FaceFrame INSTANCE = new FaceFrame();

	public static synchronized FaceFrame getInstance() {
        return INSTANCE;
	}
	
	public double getBorderWidthRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.borderWidthRatio;
	}

	public void setBorderWidthRatio(double borderWidthRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.borderWidthRatio = borderWidthRatio;
	}

	public double getPositioningOverlayVerticalOffsetRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayVerticalOffsetRatio;
	}

	public void setPositioningOverlayVerticalOffsetRatio(double positioningOverlayVerticalOffsetRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayVerticalOffsetRatio = positioningOverlayVerticalOffsetRatio;
	}

	public double getPositioningOverlayHeightRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayHeightRatio;
	}

	public void setPositioningOverlayHeightRatio(double positioningOverlayHeightRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayHeightRatio = positioningOverlayHeightRatio;
	}

	public double getPositioningOverlayWidthRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayWidthRatio;
	}

	public void setPositioningOverlayWidthRatio(double positioningOverlayWidthRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayWidthRatio = positioningOverlayWidthRatio;
	}
	
	public double getHeightRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.heightRatio;
	}

	public void setHeightRatio(double heightRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.heightRatio = heightRatio;
	}

	public double getHorizontalOffsetRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.horizontalOffsetRatio;
	}

	public void setHorizontalOffsetRatio(double horizontalOffsetRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.horizontalOffsetRatio = horizontalOffsetRatio;
	}

	public double getVerticalOffsetRatio() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.verticalOffsetRatio;
	}

	public void setVerticalOffsetRatio(double verticalOffsetRatio) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.verticalOffsetRatio = verticalOffsetRatio;
	}

	public boolean isPositioningOverlayYellowSquareVisible() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayYellowSquare;
	}

	public void setPositioningOverlayYellowSquareVisible(boolean positioningOverlayYellowSquareVisible) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayYellowSquare = positioningOverlayYellowSquareVisible;
	}

	public boolean isPositioningOverlayHeadShapeVisible() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayHeadShape;
	}

	public void setPositioningOverlayHeadShapeVisible(boolean positioningOverlayHeadShapeVisible) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayHeadShape = positioningOverlayHeadShapeVisible;
	}

	public boolean isPositioningOverlayRulersVisible() {
		return TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayRulers;
	}

	public void setPositioningOverlayRulersVisible(boolean positioningOverlayRulersVisible) {
		TheConfiguration.CameraConfiguration.FaceFrameConfiguration.positioningOverlayRulers = positioningOverlayRulersVisible;
	}
	
	/**
	 * Example: a 35 by 45 millimetre cell gives about 0.778, and every frame width is derived from
	 * the height with this factor.
	 */
	public double getWidthOverHeightRatio() {
		// IMPORTANT: the aspect ratio of the photo is finally standardized to the standard ID photo size
		return ((double) TheConfiguration.IdentityFormatConfiguration.standardCellWidthMillimeters) 
				/ ((double) TheConfiguration.IdentityFormatConfiguration.standardCellHeightMillimeters);
	}

	/**
	 * Paints onto a copy, so the image already held by the incoming context is left unchanged. The
	 * Graphics is disposed before the new context is returned.
	 */
	public final AbstractFilter filter = new AbstractHeadlessFilter() {			
		@Override
		protected FilteringContext doExecute(FilteringContext context) {
			BufferedImage newImage = ImageUtils.copy(context.getImage());
			Graphics2D g2d = newImage.createGraphics();
			FaceFrame.this.paint(g2d, newImage.getWidth(), newImage.getHeight());
			g2d.dispose();
			return context.withImage(newImage);
		}
	};
	
	public AbstractFilter getFilter() {
		return filter;
	}
	
	private void paintHeadShape(Graphics g, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getPositioningOverlayBounds(canvasWidth, canvasHeight);
		paintHeadShape(g, bounds);
	}
	
	private void paintHeadShape(Graphics g, Rectangle bounds) {
		paintPositioningOverlay(TheConstants.positioningRectangleHeadShapeImage, g, bounds);
	}

	private void paintRulers(Graphics g, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getPositioningOverlayBounds(canvasWidth, canvasHeight);
		paintRulers(g, bounds);
	}

	private void paintBorder(Graphics2D g, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getBounds(canvasWidth, canvasHeight);
		paintBorder(g, bounds);
	}
	
	private void paintRulers(Graphics g, Rectangle bounds) {
		paintPositioningOverlay(TheConstants.positioningRectangleRulersImage, g, bounds);
	}

	private void paintBorder(Graphics2D g, Rectangle bounds) {
		// The line width is the ratio times the mean of the frame's width and height. For example,
		// a 300x400 frame with ratio 0.02 gives round(0.02*350) = 7.
		int borderLineWidth = MathUtils.round(getBorderWidthRatio() * (bounds.width + bounds.height) / 2.0);
		// A stroke is centred on its path, so growing the rectangle by the full line width keeps
		// the whole line outside the frame. With width 7, the line covers from 10.5 to 3.5 pixels
		// outside each edge.
		int x = bounds.x - borderLineWidth;
		int y = bounds.y - borderLineWidth;
		int width = bounds.width + 2 * borderLineWidth;
		int height = bounds.height + 2 * borderLineWidth;
		// The stroke and colour stay set on g afterwards; paint calls this last.
		g.setStroke(new BasicStroke(borderLineWidth));
		g.setColor(Color.RED);
		g.drawRect(x, y, width, height);
	}

	private void paintPositioningOverlay(Image overlayImage, Graphics g, Rectangle bounds) {
		Graphics2D g2d = (Graphics2D) g;
		// Opaque SRC_OVER lets the overlay image's own transparency blend over the picture. The
		// previous composite is restored afterwards so later drawing is unaffected.
		AlphaComposite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		Composite compositeTorestore = g2d.getComposite();
		g2d.setComposite(newComposite);
		ImageUtils.drawSmoothlyScaled(g2d, overlayImage, bounds.x, bounds.y, bounds.width, bounds.height);
		g2d.setComposite(compositeTorestore);
	}

	public BufferedImage crop(Image picture) {
		BufferedImage bufferedPicture = ImageUtils.getBufferedImage(picture);
		// The crop rectangle is computed from the picture's own size, so it matches the frame that
		// paint shows on an image of that size.
		Rectangle croppingRect = getBounds(bufferedPicture.getWidth(), bufferedPicture.getHeight());
		BufferedImage result = new BufferedImage(croppingRect.width, croppingRect.height, 
				ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		int dx1 = 0;
		int dx2 = croppingRect.width;
		int dy1 = 0;
		int dy2 = croppingRect.height;
		int sx1 = croppingRect.x;
		int sx2 = croppingRect.x + croppingRect.width;
		int sy1 = croppingRect.y;
		int sy2 = croppingRect.y + croppingRect.height;
		// This copies the source sub-rectangle onto the whole result. Any part of the frame lying
		// outside the picture (see isOutOfbounds) keeps the new image's initial pixels.
		g2d.drawImage(bufferedPicture, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
		g2d.dispose();
		return result;
	}

	public Rectangle getBounds(int canvasWidth, int canvasHeight) {
		// The width ratio is derived from the height ratio rather than configured, which keeps the
		// standard aspect ratio whatever the canvas shape.
		double widthRatio = getStandardizingWidthRatio(canvasWidth, canvasHeight);
		return getBounds(canvasWidth, canvasHeight, widthRatio, getHeightRatio(), getHorizontalOffsetRatio(), getVerticalOffsetRatio());
	}

	public boolean isOutOfbounds(int canvasWidth, int canvasHeight) {
		Rectangle bounds = getBounds(canvasWidth, canvasHeight);
		// The rectangle here is the canvas at the origin, so this returns true as soon as the
		// frame crosses any canvas edge.
		return ! new Rectangle(canvasWidth, canvasHeight).contains(bounds);
	}

	/** The width ratio that must be used to ensure a standard aspect ratio */
	public double getStandardizingWidthRatio(double canvasWidth, double canvasHeight) {
		// Example: a 640x480 canvas with height ratio 0.5 gives a height of 240, a width of about
		// 186.7 at aspect 0.778, and a width ratio of about 0.292.
		double height = canvasHeight * getHeightRatio();
		double width = height * getWidthOverHeightRatio();
		return width / canvasWidth;
	}

	/** The height ratio that must be used to ensure a standard aspect ratio */
	public double getHeightRatio(int canvasWidth, int canvasHeight, double widthRatio) {
		// This is the inverse of getStandardizingWidthRatio: for a given width ratio it returns
		// the height ratio that keeps the standard aspect.
		double width = canvasWidth * widthRatio;
		double height = width / getWidthOverHeightRatio();
		return height / canvasHeight;
	}
	
	private Rectangle getBounds(int canvasWidth, int canvasHeight,
			double widthRatio, double heightRatio, 
			double horizontalOffsetRatio, double verticalOffsetRatio) {
		// Offsets are fractions of the canvas measured from its centre. For example, 0.1 on a
		// 640-wide canvas puts centerX at 384.
		double centerX = (0.5 + horizontalOffsetRatio) * canvasWidth;
		double centerY = (0.5 + verticalOffsetRatio) * canvasHeight;
		double width = canvasWidth * widthRatio;
		double height = canvasHeight * heightRatio;
		// The result is turned into an integer Rectangle with getBounds.
		Rectangle result = MathUtils.getBoundsAroundCenter(centerX, centerY, width, height).getBounds();
		return result;
	}
	
	/**
	 * The ratios here are relative to the frame, not the canvas, and the horizontal offset is
	 * fixed at 0, so the overlay is always centred horizontally in the frame.
	 */
	private Rectangle getFrameRelativePositioningOverlayBounds(int frameWidth, int frameHeight) {
		return getBounds(frameWidth, frameHeight, getPositioningOverlayWidthRatio(), 
				getPositioningOverlayHeightRatio(), 0.0, getPositioningOverlayVerticalOffsetRatio());
	}

	public Rectangle getPositioningOverlayBounds(int canvasWidth, int canvasHeight) {
		Rectangle frameBounds = getBounds(canvasWidth, canvasHeight);
		// The overlay is computed as if the frame sat at the origin, then shifted by the frame's
		// position into canvas coordinates.
		Rectangle result = getFrameRelativePositioningOverlayBounds(frameBounds.width, frameBounds.height);
		result.x += frameBounds.x;
		result.y += frameBounds.y;
		return result;
	}
	
	private Dimension getCroppingSize(int canvasWidth, int canvasHeight) {
		return getBounds(canvasWidth, canvasHeight).getSize();
	}
	
	/**
	 * Overlays are painted in this order: head shape, rulers, yellow square, each only when
	 * enabled. The border is drawn last and always.
	 */
	public void paint(Graphics2D g2d, int canvasWidth, int canvasHeight) {
		if (isPositioningOverlayHeadShapeVisible()) {
			paintHeadShape(g2d, canvasWidth, canvasHeight);
		}
		if (isPositioningOverlayRulersVisible()) {
			paintRulers(g2d, canvasWidth, canvasHeight);
		}
		if (isPositioningOverlayYellowSquareVisible()) {
			paintYellowSquare(g2d, canvasWidth, canvasHeight);
		}
		paintBorder(g2d, canvasWidth, canvasHeight);
	}
	
	/**
	 * Used on an image already cropped to the frame: the whole image is the frame, so the
	 * frame-relative bounds need no shift. No border is drawn here.
	 */
	public void paintPositioningOverlayOnCroppedImage(Graphics2D g2d, Dimension croppingSize) {
		Rectangle overlayBounds = getFrameRelativePositioningOverlayBounds(croppingSize.width, croppingSize.height);
		if (isPositioningOverlayHeadShapeVisible()) {
			paintHeadShape(g2d, overlayBounds);
		}
		if (isPositioningOverlayRulersVisible()) {
			paintRulers(g2d, overlayBounds);
		}
		if (isPositioningOverlayYellowSquareVisible()) {
			paintYellowSquare(g2d, overlayBounds);
		}
	}

	private void paintYellowSquare(Graphics2D g2d, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getPositioningOverlayBounds(canvasWidth, canvasHeight);
		paintYellowSquare(g2d, bounds);
	}
	
	private void paintYellowSquare(Graphics2D g2d, Rectangle bounds) {
		paintPositioningOverlay(TheConstants.positioningRectangleYellowSquareImage, g2d, bounds);
	}

	/**
	 * The image is run through a BoundingBox of the destination size that scales to width only and
	 * keeps empty sides.
	 */
	public BufferedImage correctSize(Image image, Dimension destSize, Color backgroundColor) {
		BoundingBox filter = new BoundingBox();
		filter.width = destSize.width;
		filter.height = destSize.height;
		filter.cutEmptySides = false;
		filter.scaleToHeight = false;
		filter.scaleToWidth = true;
		BufferedImage result = ImageUtils.filter(image, filter);
		if (backgroundColor != null) {
			// Only fully transparent black pixels, (0,0,0,0), are replaced. A null colour leaves
			// them as they are.
			result = ImageUtils.changeColor(result, new Color(0, 0, 0, 0), backgroundColor);
		}
		return result;
	}

	public BufferedImage correctCroppedImageSize(Image croppedImage, int canvasWidth, int canvasHeight, Color backgroundColor) {
		// The target size is the frame size on a canvas of the given dimensions, i.e. the size
		// crop produces from an image of that size.
		Dimension faceFrameSize = getCroppingSize(canvasWidth, canvasHeight);
		return correctSize(croppedImage, faceFrameSize, backgroundColor);
	}
	
	public Dimension getSizeOnPhoto() {
		// Measures the frame on the camera's corrected photo format, giving its pixel size on a
		// captured photo.
		FrameFormat photoFormat = Camera.get().getCorrectedPhotoFormat();
		return getCroppingSize(photoFormat.width, photoFormat.height);
	}
}
