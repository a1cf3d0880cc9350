/*
 * Moves pixels between BufferedImages and flat int arrays in row-major order, at index y·width +
 * x. TYPE_INT_ARGB images go through their raster, and any other type goes through getRGB/setRGB,
 * which convert to default ARGB. scan, transfer and blend build on this: they read the source
 * pixels once and call a callback for each point of a given order, column by column when none is
 * given. transfer and blend then write the returned values to the destination in a single call.
 */
package xy.phoyo.filter;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

public class FastestRGBAccess {

	/**
	 * Les données de l'image ne sont accessibles directement que si
	 * son type est {@link BufferedImage#TYPE_INT_ARGB}.
	 * @param image l'image à tester
	 * @return {@code true} si il faut passer par {@code getRGB}/{@code setRGB}
	 *  pour accéder aux pixels de l'image, {@code false} sinon
	 */
	public static boolean isRGBConversionRequired(BufferedImage image) {
		if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int get(BufferedImage image, int x, int y) {
		if (isRGBConversionRequired(image)) {
			return image.getRGB(x, y);
		}
		// Direct path: reads the raster's backing int array without conversion, at index x +
		// width·y.
		int[] rgbArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		int pixelIndex = x + image.getWidth() * y;
		return rgbArray[pixelIndex];
	}
	
	public static void set(BufferedImage image, int x, int y, int rgb) {
		if (isRGBConversionRequired(image)) {
			image.setRGB(x, y, rgb);
			return;
		}
		// Writing into the backing array changes the image itself, without a setRGB call.
		int[] rgbArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		int pixelIndex = x + image.getWidth() * y;
		rgbArray[pixelIndex] = rgb;
	}
	
	public static int[] get(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean rgbConversionRequired = isRGBConversionRequired(image);
		
		if (rgbConversionRequired) {
			// Either branch returns width·height packed ARGB ints, row by row, in the layout that
			// set(int[], BufferedImage) expects.
			return image.getRGB(0, 0, width, height, null, 0, width);
		}
		else {
			WritableRaster raster = image.getRaster();
			return (int[]) raster.getDataElements(0, 0, width, height, null);
		}
	}
	
	public static void set(int[] pixels, BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean dstRGBConversionRequired = isRGBConversionRequired(image);
		
		if (dstRGBConversionRequired) {
			// pixels must hold at least width·height values in the same row-major layout.
			image.setRGB(0, 0, width, height, pixels, 0, width);
		}
		else {
			WritableRaster raster = image.getRaster();
			raster.setDataElements(0, 0, width, height, pixels);
		}
	}
	
	/**
	 * Parcourt l'image source colonne par colonne.
	 */
	public static void scan(BufferedImage srcImage, ScanFilter filter) {
		int width = srcImage.getWidth();
		int height = srcImage.getHeight();
		
		// x is the outer loop, so callbacks see the image column by column. The list holds
		// width·height Point objects, one per pixel.
		List<Point> scan = new ArrayList<Point>();
		for (int x = 0; x < width; x ++) {
			for (int y = 0; y < height; y ++) {
				scan.add(new Point(x, y));
			}
		}
		scan(srcImage, filter, scan);
	}
	
	/**
	 * Parcours l'image source dans l'ordre de la liste fourni.
	 */
	public static void scan(BufferedImage srcImage, ScanFilter filter, Iterable<Point> scan) {
		int width = srcImage.getWidth();
		int height = srcImage.getHeight();
		int[] srcPixels = get(srcImage);
		
		for (Point p : scan) {
			// Each point must lie inside the image, because an x past the width would land on the
			// next row's index. The callback also receives the whole array, so it can read
			// neighbours.
			int pixelIndex = (p.y * width) + p.x;
			filter.handle(p.x, p.y, srcPixels[pixelIndex], srcPixels);
		}
	}
	
	/**
	 * Applique chaque pixel de l'image source à l'image destination
	 * colonne par colonne.
	 */
	public static void transfer(
			BufferedImage srcImage, BufferedImage dstImage, TransferFilter filter) {
		int width = dstImage.getWidth();
		int height = dstImage.getHeight();
		
		List<Point> scan = new ArrayList<Point>();
		for (int x = 0; x < width; x ++) {
			for (int y = 0; y < height; y ++) {
				scan.add(new Point(x, y));
			}
		}
		transfer(srcImage, dstImage, filter, scan);
	}
	
	/**
	 * Applique chaque pixel de l'image source à l'image destination
	 * dans l'ordre de la liste fourni.
	 */
	public static void transfer(
			BufferedImage srcImage, BufferedImage dstImage, 
			TransferFilter filter, Iterable<Point> scan) {
		int width = dstImage.getWidth();
		int height = dstImage.getHeight();
		// Points left out of scan keep 0 here, which is transparent black for ARGB.
		int[] dstPixels = new int[width * height];
		int[] srcPixels = get(srcImage);
		
		for (Point p : scan) {
			// Source pixels are indexed with the destination width, so source and destination are
			// expected to have the same dimensions.
			int pixelIndex = (p.y * width) + p.x;
			dstPixels[pixelIndex] = 
					filter.get(p.x, p.y, srcPixels[pixelIndex], srcPixels);
		}
		
		set(dstPixels, dstImage);
	}
	
	/**
	 * Applique chaque pixel des images sources à l'image destination
	 * colonne par colonne. 
	 */
	public static void blend(
			BufferedImage srcImage1, BufferedImage srcImage2, 
			BufferedImage dstImage, BlendFilter filter) {
		int width = dstImage.getWidth();
		int height = dstImage.getHeight();
		
		List<Point> scan = new ArrayList<Point>();
		for (int x = 0; x < width; x ++) {
			for (int y = 0; y < height; y ++) {
				scan.add(new Point(x, y));
			}
		}
		blend(srcImage1, srcImage2, dstImage, filter, scan);
	}
	
	/**
	 * Applique chaque pixel des images sources à l'image destination
	 * dans l'ordre de la liste fourni.
	 */
	public static void blend(
			BufferedImage srcImage1, BufferedImage srcImage2, 
			BufferedImage dstImage, 
			BlendFilter filter, Iterable<Point> scan) {
		int width = dstImage.getWidth();
		int height = dstImage.getHeight();
		WritableRaster srcRaster1 = srcImage1.getRaster();
		WritableRaster srcRaster2 = srcImage2.getRaster();
		WritableRaster dstRaster = dstImage.getRaster();
		int[] srcPixels1 = new int[width * height];
		int[] srcPixels2 = new int[width * height];
		int[] dstPixels = new int[width * height];
		
		boolean src1RGBConversionRequired = isRGBConversionRequired(srcImage1);
		boolean src2RGBConversionRequired = isRGBConversionRequired(srcImage2);
		boolean dstRGBConversionRequired = isRGBConversionRequired(dstImage);
		
		// Each source gets the same choice as in get(BufferedImage), with width and height taken
		// from the destination.
		if (src1RGBConversionRequired) {
			srcPixels1 = srcImage1.getRGB(0, 0, width, height, null, 0, width);
		} else {
			srcPixels1 = (int[]) srcRaster1.getDataElements(0, 0, width, height, null);
		}
		
		if (src2RGBConversionRequired) {
			srcPixels2 = srcImage2.getRGB(0, 0, width, height, null, 0, width);
		} else {
			srcPixels2 = (int[]) srcRaster2.getDataElements(0, 0, width, height, null);
		}
		
		// Both sources are indexed with the destination width, so all three images must have the
		// same dimensions. Points outside scan stay 0.
		for (Point p : scan) {
			int pixelIndex = (p.y * width) + p.x;
			dstPixels[pixelIndex] = filter.get(
					p.x, p.y, 
					srcPixels1[pixelIndex], srcPixels2[pixelIndex], 
					srcPixels1, srcPixels2);
		}
		
		if (dstRGBConversionRequired) {
			dstImage.setRGB(0, 0, width, height, dstPixels, 0, width);
		} else {
			dstRaster.setDataElements(0, 0, width, height, dstPixels);
		}
	}
	
	/**
	 * Callback for scan: receives each point, its pixel and the full source array, and returns
	 * nothing.
	 */
	public interface ScanFilter {
		
		void handle(int x, int y, int pixelValue, int[] pixels);
		
	}
	
	/**
	 * Returns the destination pixel for a point, given its source pixel and the full source array.
	 */
	public interface TransferFilter {
		
		int get(int x, int y, int pixelValue, int[] pixels);
		
	}
	
	/**
	 * Returns the destination pixel from the two source pixels at the same index, with both full
	 * arrays available for neighbourhood reads.
	 */
	public interface BlendFilter {
		
		int get(int x, int y, 
				int pixelValue1, int pixelValue2, 
				int[] pixels1, int[] pixels2);
		
	}
	
}
