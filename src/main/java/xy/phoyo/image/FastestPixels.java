/*
 * Reads and writes the packed int pixels of BufferedImages, using the backing int array directly
 * when an image is TYPE_INT_ARGB and getRGB/setRGB otherwise. The scan, transfer and compose
 * methods load each source into one flat array indexed y * width + x, visit a sequence of points,
 * and pass each pixel plus the whole array to a callback. transfer and compose collect the
 * callback results in a fresh array and write it to the destination in one call at the end. The
 * overloads without a point list build one covering the whole image in column order, with x outer
 * and y inner.
 */
package xy.phoyo.image;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.error.UnexpectedError;

public class FastestPixels {

	/**
	 * Only TYPE_INT_ARGB counts as directly accessible; every other type, including other
	 * int-packed types, goes through getRGB/setRGB and its color conversion.
	 */
	public static boolean isRGBConversionRequired(BufferedImage image) {
		if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
			return true;
		}
		return false;
	}

	public static int readPixel(BufferedImage image, int x, int y) {
		if (isRGBConversionRequired(image)) {
			return image.getRGB(x, y);
		} else {
			final int[] rgbArray = accessPixels(image);
			// Row-major index: for a 100-pixel-wide image, (3, 2) maps to 3 + 100 * 2 = 203.
			final int pixelIndex = x + image.getWidth() * y;
			return rgbArray[pixelIndex];
		}
	}

	public static void writePixel(BufferedImage image, int x, int y, int rgb) {
		if (isRGBConversionRequired(image)) {
			image.setRGB(x, y, rgb);
		} else {
			final int[] rgbArray = accessPixels(image);
			final int pixelIndex = x + image.getWidth() * y;
			rgbArray[pixelIndex] = rgb;
		}
	}

	public static int[] readPixels(BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		boolean rgbConversionRequired = isRGBConversionRequired(image);
		if (rgbConversionRequired) {
			return image.getRGB(0, 0, width, height, null, 0, width);
		} else {
			final int[] rgbArray = accessPixels(image);
			// Copies the array so the caller can change the result without touching the image,
			// since accessPixels returns the live array.
			final int[] result = new int[rgbArray.length];
			System.arraycopy(rgbArray, 0, result, 0, rgbArray.length);
			return result;
		}
	}

	public static void writePixels(int[] pixels, BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		boolean dstRGBConversionRequired = isRGBConversionRequired(image);
		if (dstRGBConversionRequired) {
			image.setRGB(0, 0, width, height, pixels, 0, width);
		} else {
			final int[] rgbArray = accessPixels(image);
			// Copies pixels.length entries, so the array must not be longer than the raster's
			// data; a shorter one leaves the remaining pixels unchanged.
			System.arraycopy(pixels, 0, rgbArray, 0, pixels.length);
		}
	}

	/**
	 * Returns the image's own data array rather than a copy, so writes to it change the image.
	 * Calling it on any type but TYPE_INT_ARGB throws UnexpectedError, which is why callers check
	 * isRGBConversionRequired first.
	 */
	public static int[] accessPixels(BufferedImage image) {
		if (isRGBConversionRequired(image)) {
			throw new UnexpectedError();
		}
		final WritableRaster maskRaster = image.getRaster();
		return ((DataBufferInt) maskRaster.getDataBuffer()).getData();
	}

	public static interface ScanFilter {
		void handle(int x, int y, final int srcPixel, int[] srcPixels);
	}

	public static void scan(BufferedImage srcImage, ScanFilter filter) {
		final int width = srcImage.getWidth();
		final int height = srcImage.getHeight();
		final List<Point> scan = new ArrayList<Point>();
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				scan.add(new Point(x, y));
			}
		}
		scan(srcImage, filter, scan);
	}

	public static void scan(BufferedImage srcImage, ScanFilter filter, final Iterable<Point> scan) {
		final int width = srcImage.getWidth();
		final int[] srcPixels;
		// For TYPE_INT_ARGB the filter gets the live pixel array and may change the image through
		// it; for other types it gets a detached copy, so such writes are lost.
		if (isRGBConversionRequired(srcImage)) {
			srcPixels = readPixels(srcImage);
		} else {
			srcPixels = accessPixels(srcImage);
		}
		for (Point p : scan) {
			final int pixelIndex = p.y * width + p.x;
			filter.handle(p.x, p.y, srcPixels[pixelIndex], srcPixels);
		}
	}

	public static interface TransferFilter {
		int get(final int x, final int y, final int srcPixel, final int[] srcPixels);
	}

	public static void transfer(BufferedImage srcImage, BufferedImage dstImage, TransferFilter filter) {
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();
		final List<Point> scan = new ArrayList<Point>();
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				scan.add(new Point(x, y));
			}
		}
		transfer(srcImage, dstImage, filter, scan);
	}

	public static void transfer(BufferedImage srcImage, BufferedImage dstImage, TransferFilter filter, final Iterable<Point> scan) {
		// Indexes both source and destination with the destination width, so the source is
		// expected to share that width and be at least as tall.
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();
		// Points left out of scan stay 0 here and are still written, which overwrites whatever the
		// destination held at those positions.
		final int[] dstPixels = new int[width * height];
		final int[] srcPixels;
		if (isRGBConversionRequired(srcImage)) {
			srcPixels = readPixels(srcImage);
		} else {
			srcPixels = accessPixels(srcImage);
		}
		for (Point p : scan) {
			final int pixelIndex = p.y * width + p.x;
			dstPixels[pixelIndex] = filter.get(p.x, p.y, srcPixels[pixelIndex], srcPixels);
		}
		writePixels(dstPixels, dstImage);
	}

	public static interface ComposeFilter {
		int get(final int x, final int y, final int srcPixel1, final int srcPixel2, final int[] srcPixels1, final int[] srcPixels2);
	}

	public static void compose(BufferedImage srcImage1, BufferedImage srcImage2, BufferedImage dstImage, ComposeFilter filter) {
		// Wraps the two images in an array and adapts the filter, so the two-image overloads share
		// the N-image path.
		compose(new BufferedImage[] { srcImage1, srcImage2 }, dstImage, toComposeNFilter(filter));
	}

	public static void compose(BufferedImage srcImage1, BufferedImage srcImage2, BufferedImage dstImage, ComposeFilter filter, final Iterable<Point> scan) {
		compose(new BufferedImage[] { srcImage1, srcImage2 }, dstImage, toComposeNFilter(filter), scan);
	}

	public static interface ComposeNFilter {
		int get(final int x, final int y, final int[] currentSrcPixels, final int[][] allSrcPixels);
	}

	public static void compose(BufferedImage[] srcImages, BufferedImage dstImage, ComposeNFilter filter) {
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();
		final List<Point> scan = new ArrayList<Point>();
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				scan.add(new Point(x, y));
			}
		}
		compose(srcImages, dstImage, filter, scan);
	}

	public static void compose(BufferedImage[] srcImages, BufferedImage dstImage, ComposeNFilter filter, final Iterable<Point> scan) {
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();
		// Each entry is either the live array or a copy, depending on the image type, just as in
		// scan.
		final int[][] allSrcPixels = new int[srcImages.length][];
		for (int i = 0; i < srcImages.length; ++i) {
			if (isRGBConversionRequired(srcImages[i])) {
				allSrcPixels[i] = readPixels(srcImages[i]);
			} else {
				allSrcPixels[i] = accessPixels(srcImages[i]);
			}
		}
		final int[] dstPixels = new int[width * height];
		for (Point p : scan) {
			final int pixelIndex = p.y * width + p.x;
			final int[] currentSrcPixels = new int[srcImages.length];
			for (int i = 0; i < srcImages.length; ++i) {
				currentSrcPixels[i] = allSrcPixels[i][pixelIndex];
			}
			dstPixels[pixelIndex] = filter.get(p.x, p.y, currentSrcPixels, allSrcPixels);
		}
		writePixels(dstPixels, dstImage);
	}

	/**
	 * Adapts a two-image filter by passing it entries 0 and 1, so at least two sources are
	 * required and any further images are ignored.
	 */
	public static ComposeNFilter toComposeNFilter(final ComposeFilter filter) {
		return new ComposeNFilter() {
			@Override
			public int get(int x, int y, int[] currentSrcPixels, int[][] allSrcPixels) {
				return filter.get(x, y, currentSrcPixels[0], currentSrcPixels[1], allSrcPixels[0], allSrcPixels[1]);
			}
		};
	}

}
