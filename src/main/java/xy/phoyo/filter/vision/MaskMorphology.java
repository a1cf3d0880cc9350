/*
 * Turns the box average into a binary mask: windows averaging at least 128 - densityOffset become
 * 255 and others 0, so a positive offset lets sparser windows become 255.
 */
package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

public class MaskMorphology
extends MaskBoxBlur
{

	// Variables
	// =========

	public int densityOffset = 0;

	/**
	 * Starts at -1, which differs from the default offset, so the first use precomputes and any
	 * later change to densityOffset forces precomputing again.
	 */
	private int precomputedDensityOffset = -1;

	// Methods
	// =======

	@Override
	protected int getPrecomputedOutputValue(int sum, int count)
	{
		int result = Math.round((float) sum / count);
		if (result < 128 - this.densityOffset)
		{
			result = 0;
		}
		else
		{
			result = 255;
		}
		return result;
	}

	@Override
	protected boolean isPrecomputingRequired(BufferedImage image, int radius)
	{
		if (this.precomputedDensityOffset != densityOffset)
		{
			return true;
		}
		return super.isPrecomputingRequired(image, radius);
	}

	@Override
	protected void precompute(BufferedImage image, int radius)
	{
		super.precompute(image, radius);
		this.precomputedDensityOffset = densityOffset;
	}

}
