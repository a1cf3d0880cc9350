/*
 * Blurs a mask's alpha channel through the inherited box filter by exposing one component per
 * pixel, the alpha level. Pixels are read with Mask.data, so the filter works on the mask image's
 * own array.
 */
package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractBoxFilter;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class MaskBoxBlur
extends AbstractBoxFilter
{

	@Override
	public String getCaption()
	{
		throw new UnexpectedError();
	}

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener)
	{
		throw new UnexpectedError();
	}

	// Methods
	// =======

	@Override
	protected int getComponentCount()
	{
		return 1;
	}

	@Override
	protected int[] getPixelsFromImage(BufferedImage image)
	{
		return Mask.data(image);
	}

	@Override
	protected BufferedImage createImageFromPixels(int[] pixels, int w, int h)
	{
		return null;
	}

	@Override
	protected int getComponentValueFromPixel(int pixel, int c)
	{
		switch (c)
		{
			case 0:
				// Component 0 is the alpha level 0..255; any other index throws.
				return Mask.dataToLevel(pixel);
			default:
				throw new UnexpectedError();
		}
	}

	@Override
	protected int getPixelWithNewComponentValue(int pixel, int c, int value)
	{
		switch (c)
		{
			case 0:
				// Writes the new level into the alpha byte and keeps the pixel's low 24 bits.
				return Mask.dataToPixel(Mask.levelToData(value), pixel);
			default:
				throw new UnexpectedError();
		}
	}

	@Override
	protected int getPrecomputedOutputValue(int sum, int count)
	{
		// Rounded mean of the window: a sum of 510 over a count of 3 gives 170.
		return Math.round((float) sum / count);
	}

}
