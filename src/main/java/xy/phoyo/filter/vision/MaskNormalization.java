/*
 * Thresholds a mask in place: each alpha above threshold becomes 255, others 0, and the color bits
 * are cleared.
 */
package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;

public class MaskNormalization
extends AbstractHeadlessFilter
{

	// Variables
	// =========

	public int threshold = 128;

	// Methods
	// =======

	@Override
	protected FilteringContext doExecute(FilteringContext context)
	{
		BufferedImage mask = context.getImage();
		int[] maskPixels = Mask.data(mask);
		for (int i = 0; i < maskPixels.length; i++)
		{
			int alpha = (maskPixels[i] >> 24) & 0xFF;
			// An alpha equal to threshold maps to 0.
			alpha = alpha <= this.threshold ? 0 : 255;
			maskPixels[i] = alpha << 24;
		}
		return context;
	}

}
