/*
 * Adjusts saturation as a filter step. Each color channel is blended between the pixel's gray
 * level and its own value by amount, then rounded and clamped to 0..255, and the pixels are
 * written into a new image.
 */
package xy.phoyo.filter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

/**
 * Changes the color saturation: each pixel moves away from (or towards) its gray level by the
 * amount factor. 0 gives grays, 1 keeps the image, 2 doubles the saturation. Alpha is kept.
 */
public class Saturation extends AbstractFilter {

	public double amount = 1;

	@Override
	public String getCaption() {
		return T.t("Saturation");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "amount", new SpinnerNumberModel(1.0, 0.0, 3.0, 0.01), T.t("amount"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage image = context.getImage();
		int[] pixels = FastestRGBAccess.get(image);
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
			// Luma weights, so that desaturated colors keep their perceived brightness.
			double gray = 0.299 * r + 0.587 * g + 0.114 * b;
			// Example with amount 2 on r=200, g=100, b=0: gray is 118.5, giving 281.5, 81.5 and
			// -118.5, stored as 255, 82 and 0. The alpha bits pass unchanged.
			pixels[i] = (argb & 0xFF000000) | (saturate(r, gray) << 16) | (saturate(g, gray) << 8) | saturate(b, gray);
		}
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), ImageUtils.getAdaptedBufferedImageType());
		FastestRGBAccess.set(pixels, result);
		return context.withImage(result);
	}

	private int saturate(int component, double gray) {
		// Clamping matters only when amount is above 1 or below 0, where a channel can leave the
		// 0..255 range.
		return (int) Math.max(0, Math.min(255, Math.round(gray + (component - gray) * amount)));
	}

}
