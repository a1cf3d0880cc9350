package xy.phoyo.filter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Rotation extends AbstractFilter
{

	/** Angle in degrees, measured counter-clockwise */
	public int angleDegrees = 0;

	@Override
	public String getCaption()
	{
		return xy.phoyo.translation.T.t("Rotation");
	}

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener)
	{
		createSlinnerFieldControl(panel, "angleDegrees", -180, 180, xy.phoyo.translation.T.t("angle (degrees)"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context)
	{
		// Angle 0 returns the same context without making a new image.
		if (angleDegrees == 0)
		{
			return context;
		}// if

		BufferedImage image = context.getImage();

		// Obtain new size according to angle of rotation:
		Dimension size = new Dimension(image.getWidth(), image.getHeight());
		Dimension newSize = getBoxBounds(0, 0, size.width, size.height, angleDegrees).getSize();

		// Create new image, but of new size
		BufferedImage newImage = new BufferedImage(newSize.width, newSize.height,
				ImageUtils.getAdaptedBufferedImageType());

		// Draw rotated image to new image.
		Graphics2D g = newImage.createGraphics();

		// Multiples of 90 map pixels exactly, so smoothing hints are only set for other angles.
		if (angleDegrees % 90 != 0)
		{
			// Enable rendering settings that provide good quality
			ImageUtils.setSmoothScalingRenderingHints(g);
		}// if

		AffineTransform at = getRotationTransform(size.width, size.height, angleDegrees);
		g.setTransform(at);
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return context.withImage(newImage);
	}// doExecute(FilteringContext)

	/**
	 * The steps apply to points in reverse: move the image center to the origin, rotate, then move
	 * it to the center of the new bounding box.
	 */
	public static AffineTransform getRotationTransform(int w, int h, int angleDegrees)
	{
		Dimension newSize = getBoxBounds(0, 0, w, h, angleDegrees).getSize();

		// Convert degrees into radians and make the rotation counter-clockwise:
		double radians = -Math.toRadians(angleDegrees);

		AffineTransform at = new AffineTransform();

		// Put the rotation point in the center of the new box:
		at.translate(newSize.width / 2., newSize.height / 2.);
		at.rotate(radians);
		at.translate(-w / 2., -h / 2.);

		return at;
	}// getRotationTransform(int,int,int)

	/**
	 * Bounding box of a w x h rectangle rotated about its center: 100x50 at 45 degrees gives
	 * floor(106.07) = 106 for both sides. x and y shift by half the size change so the box stays
	 * centered.
	 */
	public static Rectangle getBoxBounds(int x, int y, int w, int h, int angleDegrees)
	{
		double radians = -Math.toRadians(angleDegrees);
		double sin = Math.abs(Math.sin(radians)), //
				cos = Math.abs(Math.cos(radians));
		int newWidth = MathUtils.round(Math.floor(w * cos + h * sin));

		sin = Math.abs(Math.sin(radians));
		cos = Math.abs(Math.cos(radians));
		int newHeight = MathUtils.round(Math.floor(h * cos + w * sin));

		x += MathUtils.round((w - newWidth) / 2.);
		y += MathUtils.round((h - newHeight) / 2.);

		return new Rectangle(x, y, newWidth, newHeight);
	}// getBoxBounds(int,int,int,int,int)

}// class
