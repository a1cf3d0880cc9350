/*
 * Protects pixels close to a chosen color from the following filters by putting a composition
 * function into the filtering context. For each channel, the function blends from color1 to color2
 * by a ratio that grows with color1's distance from color. At or beyond colorRadius the ratio is 1
 * and color2's value is used. Closer in, MathUtils.convexRatio shapes the ratio according to
 * amount. Results are cached per pair of ARGB values.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.Pair;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class DiscriminateColor extends AbstractFilter {

	public Color color = Color.GREEN;
	public int amount = 100;
	public int colorRadius = 64;

	@Override
	public String getCaption() {
		return T.t("Exclude color (the following filters will not affect the specified color)");
	}

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener modificationListener) {
		this.createColorPickerFieldControl(panel, "color", T.t("color"));
		this.createSlinnerFieldControl(panel, "amount", 0, 100, T.t("amount"));
		this.createSlinnerFieldControl(panel, "colorRadius", 0, 255, T.t("color radius"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		return context.withNewImageCompositionFunction(createCompositionFunction());
	}

	protected CompositionFunction createCompositionFunction() {
		return new CompositionFunction();
	}

	/**
	 * @param distanceRatio
	 *            from 0 (<code>c1</code> is chosen) to 1 (<code>c2</code> is chosen)
	 */
	protected int getColorComponentValue(int c1, int c2, double distanceRatio) {
		// Linear blend: c1 = 100, c2 = 200 and ratio 0.25 give 125.
		return MathUtils.round(c1 + (c2 - c1) * distanceRatio);
	}

	@Override
	public Category getCategory() {
		return Category.FILTER_COMPOSER;
	}

	protected class CompositionFunction extends AbstractCompositionFunction {
		@Override
		protected int getNewPixelColorComponentValue(BufferedImage image1, BufferedImage image2, char componentName, Point pixelPosition, Color color1,
				Color color2) {
			// Scales the distance ratio to 0..255 units to compare with colorRadius: a ratio of
			// 0.125 gives 31.875, which is about 0.5 of a radius of 64.
			double colorDistance = ImageUtils.getColorDistanceRatio(color1, DiscriminateColor.this.color) * 255F;
			double colorDistanceRatio = colorDistance / DiscriminateColor.this.colorRadius;
			if (colorDistanceRatio >= 1) {
				colorDistanceRatio = 1;
			} else {
				colorDistanceRatio = MathUtils.convexRatio(colorDistanceRatio, DiscriminateColor.this.amount);
			}
			int c1 = DiscriminateColor.getColorComponentValue(color1, componentName);
			int c2 = DiscriminateColor.getColorComponentValue(color2, componentName);
			return DiscriminateColor.this.getColorComponentValue(c1, c2, colorDistanceRatio);
		}

		@Override
		protected Object getOptimizationCacheKey(BufferedImage image1, BufferedImage image2, Point pixelPosition, Color color1, Color color2) {
			// The result depends only on the two colors and the filter's fields, not the position,
			// so the pair of ARGB values is enough as a key.
			return new Pair<Integer, Integer>(color1.getRGB(), color2.getRGB());
		}
	}

}
