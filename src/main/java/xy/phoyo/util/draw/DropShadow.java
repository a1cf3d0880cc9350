package xy.phoyo.util.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import com.jhlabs.image.GaussianFilter;

import xy.phoyo.util.MathUtils;

/**
 * Soft shadow cast down and to the right by a rectangular picture, as by a sheet of paper lying on
 * a surface. The shadow size follows the picture size, so it looks the same at any scale.
 */
public class DropShadow {

	/**
	 * Blur radius as a ratio of the mean side of the picture. The shadow is offset by half of it.
	 */
	protected static final double SHADOW_SIZE_RATIO = 0.03;

	protected static final Color SHADOW_COLOR = new Color(0, 0, 0, 160);

	/**
	 * Where the white area lies in FRAME.
	 */
	private static final Rectangle FRAME_INNER_AREA = new Rectangle(getRadius(400, 300), getRadius(400, 300), 400, 300);

	/**
	 * A 4:3 shadow around a white area, meant to be stretched to any bounds: the picture is then
	 * drawn over it in getInnerArea(bounds).
	 */
	public static final BufferedImage FRAME = add(createWhiteImage(FRAME_INNER_AREA.width, FRAME_INNER_AREA.height));

	/**
	 * Returns a new, larger image: the picture with its shadow on a transparent background. Example:
	 * a 1000x1000 picture gets a 30 px blur offset by 15 px, so the result is 1075x1075 with the
	 * picture at (30, 30).
	 */
	public static BufferedImage add(BufferedImage image) {
		int radius = getRadius(image.getWidth(), image.getHeight());
		int offset = radius / 2;
		BufferedImage result = new BufferedImage(image.getWidth() + 2 * radius + offset,
				image.getHeight() + 2 * radius + offset, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setColor(SHADOW_COLOR);
		g.fillRect(radius + offset, radius + offset, image.getWidth(), image.getHeight());
		g.dispose();
		result = new GaussianFilter(radius).filter(result, null);
		g = result.createGraphics();
		g.drawImage(image, radius, radius, null);
		g.dispose();
		return result;
	}

	/**
	 * The part of the given bounds where the picture lies when FRAME is stretched to these bounds.
	 */
	public static Rectangle getInnerArea(Rectangle outerBounds) {
		double xScale = (double) outerBounds.width / FRAME.getWidth();
		double yScale = (double) outerBounds.height / FRAME.getHeight();
		return new Rectangle(outerBounds.x + MathUtils.round(FRAME_INNER_AREA.x * xScale),
				outerBounds.y + MathUtils.round(FRAME_INNER_AREA.y * yScale),
				MathUtils.round(FRAME_INNER_AREA.width * xScale), MathUtils.round(FRAME_INNER_AREA.height * yScale));
	}

	protected static int getRadius(int width, int height) {
		return Math.max(2, MathUtils.round(SHADOW_SIZE_RATIO * (width + height) / 2.0));
	}

	private static BufferedImage createWhiteImage(int width, int height) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return result;
	}

}
