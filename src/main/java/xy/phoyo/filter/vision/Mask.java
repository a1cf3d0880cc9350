/*
 * Static helpers for masks stored as int ARGB pixels whose alpha byte holds the mask level while
 * the low 24 bits hold color.
 */
package xy.phoyo.filter.vision;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

import xy.phoyo.util.ImageUtils;

public class Mask
{

	// Methods
	// =======

	public static int[] data(BufferedImage mask)
	{
		WritableRaster maskRaster = mask.getRaster();
		// Returns the image's live backing array, so writes change the mask; the cast needs an
		// int-backed raster.
		return ((DataBufferInt) maskRaster.getDataBuffer()).getData();
	}

	public static BufferedImage getScaledInstance(BufferedImage mask, int width, int height)
	{
		BufferedImage result = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		ImageUtils.setSmoothScalingRenderingHints(g);
		g.drawImage(mask, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	public static int pixelToData(int imagePixel)
	{
		// ~0x00FFFFFF is 0xFF000000, keeping only the alpha byte.
		return imagePixel & ~0x00FFFFFF;
	}

	public static int dataToPixel(int maskData, int imagePixel)
	{
		return (imagePixel & 0x00FFFFFF) | maskData;
	}

	public static int dataToLevel(int maskData)
	{
		// The sign-extending shift is undone by & 0xFF: 0x80000000 gives 128, not -128.
		return (maskData >> 24 )& 0xFF;
	}

	public static int levelToData(int maskLevel)
	{
		return maskLevel << 24;
	}

}
