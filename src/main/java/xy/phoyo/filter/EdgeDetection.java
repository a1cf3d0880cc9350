/*
 * Turns the image into a two-colour edge map. A first pass computes a 3x3 Sobel gradient magnitude
 * on grayscale values for each interior pixel and tracks the largest one. A second pass paints
 * each pixel edgeColor when its gradient, relative to that maximum, exceeds radius / 10, and
 * edgeBackgroundColor otherwise. The one-pixel border is always background. main is a manual
 * camera demo.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.StandardError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class EdgeDetection extends AbstractFilter {
	
	/**
	 * Opens the first listed device with its first video format and shows the filtered feed in a
	 * 400×300 modal dialog. The camera stops once the dialog closes. At least one device must be
	 * listed.
	 */
	public static void main(String[] args) {
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		
		EdgeDetection filter = new EdgeDetection();
		camera.setVideoInputCorrectionFilters(Collections.singletonList(filter));
		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(0));
		camera.setVideoFormat(camera.getVideoFormats().get(0));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
		
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		
		camera.stop();
	}
	
	public double radius = 2;
	public Color edgeColor = Color.BLACK;
	public Color edgeBackgroundColor = Color.WHITE;
	
	@Override
	public String getCaption() {
		return T.t("Edge detection");
	}
	
	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		this.createSlinnerFieldControl(
				panel, "radius", new SpinnerNumberModel(.1, .1, 9.9, .1), T.t("radius"));
		this.createColorPickerFieldControl(panel, "edgeColor", T.t("edge color"));
		this.createColorPickerFieldControl(panel, "edgeBackgroundColor", T.t("edge background color"));
	}
	
	@Override
	protected FilteringContext doExecute(final FilteringContext context) {
		// Equal colours would give a uniform image, so execution fails up front.
		if (edgeColor.equals(edgeBackgroundColor)) {
			throw new StandardError(
					"Cannot detect edges: " + 
					"expected edge line and background colors are identical: " + edgeColor);
		}
		
		final BufferedImage image = context.getImage();
		final int w = image.getWidth();
		final int h = image.getHeight();
		int[] pixels = FastestRGBAccess.get(image);
		
		// Gradients (Sobel, en niveaux de gris) de chaque pixel intérieur,
		// ensuite rapportés au gradient maximal.
		int maxGval = 0;
		final int[][] gradients = new int[w][h];
		
		int maxGradient = -1;
		
		// The loops skip the outer row and column on each side, so every 3x3 neighbourhood stays
		// inside the array. The border entries of gradients stay 0.
		for (int x = 1; x < w - 1; x ++) {
			for (int y = 1; y < h - 1; y ++) {
				final int val00 = getGrayScale(getPixel(pixels, w, h, x - 1, y - 1));
				final int val01 = getGrayScale(getPixel(pixels, w, h, x - 1, y));
				final int val02 = getGrayScale(getPixel(pixels, w, h, x - 1, y + 1));
				final int val10 = getGrayScale(getPixel(pixels, w, h, x, y - 1));
				final int val11 = getGrayScale(getPixel(pixels, w, h, x, y));
				final int val12 = getGrayScale(getPixel(pixels, w, h, x, y + 1));
				final int val20 = getGrayScale(getPixel(pixels, w, h, x + 1, y - 1));
				final int val21 = getGrayScale(getPixel(pixels, w, h, x + 1, y));
				final int val22 = getGrayScale(getPixel(pixels, w, h, x + 1, y + 1));
				
				// valXY holds the pixel offset by X−1 columns and Y−1 rows, so gx here compares
				// the rows above and below and gy the columns left and right. The magnitude does
				// not depend on which is which. Gray values up to 255 keep each sum within ±1020.
				final int gx = ((-1 * val00) + (0 * val01) + (1 * val02))
						+ ((-2 * val10) + (0 * val11) + (2 * val12))
						+ ((-1 * val20) + (0 * val21) + (1 * val22));
				
				final int gy = ((-1 * val00) + (-2 * val01) + (-1 * val02))
						+ ((0 * val10) + (0 * val11) + (0 * val12))
						+ ((1 * val20) + (2 * val21) + (1 * val22));
				
				final double gval = Math.sqrt((gx*gx)+(gy*gy));
				final int g = (int) gval;
				
				if (maxGradient < g) {
					maxGradient = g;
				}
				gradients[x][y] = g;
			}
		}
		
		double scale = 255.0 / maxGradient;
		
		// This pass overwrites the array the first pass read, which works only because every
		// gradient was collected before any pixel changes.
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				final Color dstColor;
				
				if (x == 0 || x == w - 1 || y == 0 || y == h - 1) {
					dstColor = edgeBackgroundColor;
				} else {
					int gradient = gradients[x][y];
					double gradientRatio = gradient / (double) maxGradient;
					// The threshold is a fraction of the strongest gradient. Radius 2 gives 0.2,
					// so with a maximum of 200 a gradient of 60 (ratio 0.3) becomes edgeColor,
					// while 30 (0.15) stays background.
					dstColor = gradientRatio > radius / 10.0 ? edgeColor : edgeBackgroundColor;
				}
				
				setPixel(pixels, w, h, x, y, dstColor.getRGB());
			}
		}
		
		BufferedImage result = new BufferedImage(
				image.getWidth(), image.getHeight(), ImageUtils.getAdaptedBufferedImageType());
		FastestRGBAccess.set(pixels, result);
		return context.withImage(result);
	}
	
	private int getPixel(int[] pixels, int w, int h, int x, int y) {
		// Row-major index, matching the layout that FastestRGBAccess.get returns.
		int pixelIndex = (y*w) + x;
		return pixels[pixelIndex];
	}
	
	private void setPixel(int[] pixels, int w, int h, int x, int y, int value) {
		int pixelIndex = (y*w) + x;
		pixels[pixelIndex] = value;
	}
	
	/**
	 * Convertit une couleur RGB en niveau de gris (luminance).
	 */
	private static int getGrayScale(int rgb) {
		// The weights sum to 1, which keeps the result in 0..255. Pure red gives (int)(0.2126·255)
		// = 54.
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		int gray = (int)(0.2126 * r + 0.7152 * g + 0.0722 * b);
		return gray;
	}
	
}
