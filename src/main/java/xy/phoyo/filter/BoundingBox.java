/*
 * Scales an image into a target box as a filter step. The box-to-image ratios pick one uniform
 * scale, the scaled image is drawn centered on a new image, and parts outside it are clipped. The
 * settings are public fields edited through the controls made in createFieldControls().
 */
package xy.phoyo.filter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

/**
 * Fits the image, keeping its ratio, in a width x height box, centered. By default it is scaled to
 * fit inside the box; scaling to the width or to the height matches that side instead (both
 * together fill the box), the overflow being cut. The empty sides left around it are transparent,
 * unless cutEmptySides is set: then the fully transparent borders of the image are trimmed first
 * and the result is not padded to the box size.
 */
public class BoundingBox extends AbstractFilter {

	public int width = 640;
	public int height = 480;
	public boolean scaleToWidth = false;
	public boolean scaleToHeight = false;
	public boolean cutEmptySides = false;

	@Override
	public String getCaption() {
		return T.t("Bounding box");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "width", 1, 5000, T.t("width"));
		createSlinnerFieldControl(panel, "height", 1, 5000, T.t("height"));
		createCheckBoxFieldControl(panel, "scaleToWidth", T.t("scale to the width"));
		createCheckBoxFieldControl(panel, "scaleToHeight", T.t("scale to the height"));
		createCheckBoxFieldControl(panel, "cutEmptySides", T.t("cut the empty sides"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage image = context.getImage();
		if (cutEmptySides) {
			image = cropTransparentBorders(image);
		}
		// Example for a 1280x720 image in the default 640x480 box: widthRatio is 0.5 and
		// heightRatio about 0.667.
		double widthRatio = (double) width / image.getWidth();
		double heightRatio = (double) height / image.getHeight();
		double scale;
		if (scaleToWidth && scaleToHeight) {
			scale = Math.max(widthRatio, heightRatio);
		} else if (scaleToWidth) {
			scale = widthRatio;
		} else if (scaleToHeight) {
			scale = heightRatio;
		} else {
			// Fitting inside takes the smaller ratio, 0.5 above, which gives 640x360 drawn 60
			// pixels down. Filling takes the larger one, giving 853x480 drawn from x = -106, so
			// both sides are cut.
			scale = Math.min(widthRatio, heightRatio);
		}
		// At least 1, so a very thin image still gives a size that BufferedImage accepts; it
		// rejects 0.
		int scaledWidth = Math.max(1, MathUtils.round(image.getWidth() * scale));
		int scaledHeight = Math.max(1, MathUtils.round(image.getHeight() * scale));
		// With cutEmptySides the result shrinks to the scaled size when that is smaller (640x360
		// in the example), so no transparent bands are added.
		int resultWidth = cutEmptySides ? Math.min(scaledWidth, width) : width;
		int resultHeight = cutEmptySides ? Math.min(scaledHeight, height) : height;
		BufferedImage result = new BufferedImage(resultWidth, resultHeight, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		// Integer division centers the image. A negative offset puts part of it outside the
		// result, where drawing is clipped.
		ImageUtils.drawSmoothlyScaled(g, image, (resultWidth - scaledWidth) / 2, (resultHeight - scaledHeight) / 2, scaledWidth,
				scaledHeight);
		g.dispose();
		return context.withImage(result);
	}

	/**
	 * The smallest part holding every pixel that is not fully transparent; the image itself if all
	 * of them are.
	 */
	protected static BufferedImage cropTransparentBorders(BufferedImage image) {
		int imageWidth = image.getWidth();
		int[] pixels = FastestRGBAccess.get(image);
		int minX = imageWidth, minY = image.getHeight(), maxX = -1, maxY = -1;
		for (int i = 0; i < pixels.length; i++) {
			// The unsigned shift leaves the alpha alone, in 0..255; only alpha 0 counts as empty.
			if ((pixels[i] >>> 24) != 0) {
				// Pixels are stored row after row, so index i = y * width + x.
				int x = i % imageWidth, y = i / imageWidth;
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
			}
		}
		// maxX stays -1 only when no pixel has any alpha.
		if (maxX == -1) {
			return image;
		}
		// The bounds are inclusive, hence the +1; the subimage shares the original's pixel data.
		return image.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

}
