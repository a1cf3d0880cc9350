/*
 * Treats the top byte of a packed ARGB int as the alpha channel and moves it between pixels and
 * images, keeping the receiving pixel's color bits. An applicable value is a pixel with only that
 * byte set, and a level is the same byte read as 0 to 255. The image methods build a new result
 * image and fill it through FastestPixels.compose with a per-pixel filter, which can optionally
 * only lower alpha.
 */
package xy.phoyo.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import xy.phoyo.util.ImageUtils;

public class AlphaChannel {
	/**
	 * Stretches the mask to width x height with smooth scaling hints, so its aspect ratio is not
	 * kept.
	 */
	public static BufferedImage getScaledImage(BufferedImage maskImage, int width, int height) {
		BufferedImage result = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		
		Graphics2D g = result.createGraphics();
		ImageUtils.setSmoothScalingRenderingHints(g);
		g.drawImage(maskImage, 0, 0, width, height, null);
		g.dispose();
		
		return result;
	}
	
	public static int extractApplicableValue(int pixel) {
		// Keeps only the alpha byte, e.g. 0x80_12_34_56 gives 0x80_00_00_00.
		return pixel & 0xff_00_00_00;
	}
	
	public static int apply(int applicableValue, int imagePixel) {
		// Any color bits in applicableValue are ORed in as well, so it must have its low 24 bits
		// at zero (see isApplicableValue).
		return (imagePixel & 0x00_ff_ff_ff) | applicableValue;
	}
	
	public static int applicableValueToLevel(int applicableValue) {
		// The shift is signed, so the mask removes sign extension: 0x80_00_00_00 >> 24 is
		// 0xff_ff_ff_80, which masks to 128.
		return (applicableValue >> 24) & 0xff;
	}
	
	public static int levelToApplicableValue(int level) {
		// Only levels 0 to 255 round-trip; 255 gives 0xff_00_00_00, a negative int, and higher
		// bits are shifted out.
		return level << 24;
	}
	
	public static int getOpaqueApplicableValue() {
		return 0xff_00_00_00;
	}
	
	public static int getTransparentApplicableValue() {
		return 0x00_00_00_00;
	}
	
	public static boolean isApplicableValue(int value) {
		if ((value & 0x00_ff_ff_ff) == 0x00_00_00_00) return true;
		return false;
	}
	
	public static int transfer(int srcPixel, int dstPixel) {
		return apply(extractApplicableValue(srcPixel), dstPixel);
	}
	
	public static BufferedImage apply(BufferedImage applicableMask, BufferedImage image, boolean onlyLowerValues) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(),
				ImageUtils.getAdaptedBufferedImageType());
		
		FastestPixels.compose(applicableMask, image, result, new FastestPixels.ComposeFilter() {
			@Override
			public int get(int x, int y, int applicableMaskPixel, int imagePixel,
					int[] applicableMaskPixels, int[] imagePixels) {
				if (onlyLowerValues) {
					// Keeps the image pixel unless the mask is more transparent: mask level 100 on
					// image level 200 gives 100, while mask 220 leaves 200. The mask pixel is ORed
					// in whole, so it must already be an applicable value.
					if (applicableValueToLevel(applicableMaskPixel)
							>= applicableValueToLevel(extractApplicableValue(imagePixel))) {
						return imagePixel;
					}
				}
				
				return apply(applicableMaskPixel, imagePixel);
			}
		});
		
		return result;
	}
	
	public static BufferedImage transfer(BufferedImage scrImage, BufferedImage dstImage,
			boolean onlyLowerValues) {
		BufferedImage result = new BufferedImage(dstImage.getWidth(), dstImage.getHeight(),
				ImageUtils.getAdaptedBufferedImageType());
		
		FastestPixels.compose(scrImage, dstImage, result, new FastestPixels.ComposeFilter() {
			@Override
			public int get(int x, int y, int scrImagePixel, int dstImagePixel,
					int[] scrImagePixels, int[] dstImagePixels) {
				if (onlyLowerValues) {
					// Same rule as the mask version, but the source pixel's color bits are
					// stripped first, so any image can serve as the alpha source.
					if (applicableValueToLevel(extractApplicableValue(scrImagePixel))
							>= applicableValueToLevel(extractApplicableValue(dstImagePixel))) {
						return dstImagePixel;
					}
				}
				
				return apply(extractApplicableValue(scrImagePixel), dstImagePixel);
			}
		});
		
		return result;
	}
}
