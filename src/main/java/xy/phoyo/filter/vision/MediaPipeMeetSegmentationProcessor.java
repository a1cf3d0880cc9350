/*
 * Separates the body from the background of an image with a TensorFlow SavedModel and turns the
 * model output into a colored mask at the source size. segmentImage scales the image into a 128 by
 * 128 frame, makeInputImageTensor turns it into a float tensor, and the shared session runs it.
 * processSegmentationTensor then blends two colors per cell, applies the optional shift and sizes
 * the mask back up. The constructor is private, so callers outside the class go through INSTANCE,
 * whose session comes from a directory that getModelDirectory unpacks once and caches statically.
 */
package xy.phoyo.filter.vision;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.tensorflow.Result;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.FloatNdArray;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.StdArrays;
import org.tensorflow.types.TFloat32;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.image.DrawableImageScaledPreservingRatio;
import xy.phoyo.image.IDrawable;
import xy.phoyo.pack.catalog.ClassInPackage;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.ImagePanel;

public class MediaPipeMeetSegmentationProcessor {

	private static final int NORMALIZED_IMAGE_WIDTH = 128;

	private static final int NORMALIZED_IMAGE_HEIGHT = 128;


	/**
	 * Manual check: segments a test image into a mask running from transparent white on background
	 * to opaque white on body, applies it through an anonymous masking filter whose buildMask
	 * returns it, draws the result over a background photo at the origin and shows it in a dialog.
	 */
	public static void main(String[] args) throws Exception {
		MediaPipeMeetSegmentationProcessor processor = new MediaPipeMeetSegmentationProcessor();
		BufferedImage image = ImageIO.read(new File("tmp/test.png"));

		IDrawable mask = processor.segmentImage(image, new Color(255, 255, 255, 0), new Color(255, 255, 255, 255)).getMask();
		AbstractMaskingFilter filter = new AbstractMaskingFilter() {

			@Override
			protected boolean isMaskValid(BufferedImage mask, FilteringContext context) {
				return false;
			}

			@Override
			protected BufferedImage buildMask(FilteringContext context) {
				return mask.getImage();
			}

			@Override
			protected void updateMask(BufferedImage mask, FilteringContext context) {
			}

			@Override
			protected int extractMaskData(int x, int y, int rgb, int[] srcPixels) {
				throw new UnexpectedError();
			}
		};
		image = filter.execute(new FilteringContext().withImage(image)).getImage();

		BufferedImage background = ImageIO.read(new File("templates/decor/pexels-photo-1043458.jpeg"));

		Graphics2D g = background.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		image = background;

		ImagePanel imagePanel = new ImagePanel(image);
		imagePanel.setPreservingRatio(true);
		JOptionPane.showMessageDialog(null, imagePanel);
	}


	// Offset applied to the generated mask to compensate a shifting of the normalized image.
	private static int NORMALIZED_MASK_Y_OFFSET = 0;

	private static int NORMALIZED_MASK_X_OFFSET = 0;

	private static File modelDirectory;

	/**
	 * Unpacks the model pack into a temporary directory on first call and reuses it afterwards; an
	 * IOException is rethrown unchecked as UnexpectedError. It runs during class initialization,
	 * since the INSTANCE constructor calls it.
	 */
	protected static File getModelDirectory() {
		if (modelDirectory == null) {
			try {
				String packName = "mpms.dat";
				modelDirectory = FileUtils.createTemporaryDirectoryFromFilePack(new File(packName), ClassInPackage.class.getResource(packName + ".inf").openStream());
			} catch (IOException e) {
				throw new UnexpectedError(e);
			}
		}
		return modelDirectory;
	}


	/**
	 * Built when the class is initialized, so a model loading failure surfaces as a class
	 * initialization error.
	 */
	public static MediaPipeMeetSegmentationProcessor INSTANCE = new MediaPipeMeetSegmentationProcessor();

	private Session bodyDetectionSession;

	private MediaPipeMeetSegmentationProcessor() {
		bodyDetectionSession = SavedModelBundle.load(getModelDirectory().getPath(), "serve").session();
	}


	/**
	 * The input tensor is closed right after the run, the fetched output once
	 * processSegmentationTensor has copied it into Java arrays; backgroundColor and bodyColor are
	 * the two ends of the mask color ramp.
	 */
	public MediaPipeMeetSegmentationResult segmentImage(BufferedImage image, Color backgroundColor, Color bodyColor) {
		MediaPipeMeetSegmentationResult result = new MediaPipeMeetSegmentationResult();

		BufferedImage normalizedImage = this.alterImageSizeWithoutLoosingData(image, NORMALIZED_IMAGE_WIDTH, NORMALIZED_IMAGE_HEIGHT).getImage();
		Result outputs;
		try (Tensor input = makeInputImageTensor(normalizedImage)) {
			outputs = bodyDetectionSession.runner().feed("input_1:0", input).fetch("segment:0").run();
		}
		try (Tensor segmentationTensor = outputs.get(0)) {
			processSegmentationTensor(segmentationTensor, backgroundColor, bodyColor, image, result);
		}
		return result;
	}

	private void processSegmentationTensor(Tensor segmentation, Color backgroundColor, Color bodyColor, BufferedImage image, MediaPipeMeetSegmentationResult result) {
		Shape shape = segmentation.shape();
		int width = (int)shape.size(2);
		int height = (int)shape.size(1);
		// The output is read as [1, height, width, 2]: dimension 1 gives rows, dimension 2
		// columns, and the last axis two scores per cell.
		float[][][][] floatArray = new float[1][height][width][2];
		StdArrays.copyFrom((FloatNdArray) segmentation, floatArray);

		int[] imageData = new int[width * height];
		// The outer loop walks rows and the inner one columns, filling imageData row-major as
		// setRGB expects with scansize width.
		for (int x = 0; x<height; x++) {
			for (int y = 0; y < width; y++) {
				float floatValue1 = floatArray[0][x][y][0];
				float floatValue2 = floatArray[0][x][y][1];
				// Both scores fold into one body score: channel 1 and the complement of channel 0
				// are averaged, then clamped to [0, 1]; 0.2 and 0.9 give (0.9 + 0.8) / 2 = 0.85.
				float floatValue = (floatValue2 + (1.0f - floatValue1)) / 2.0f;
				floatValue = Math.min(Math.max(floatValue, 0), 1);

				// Each component, alpha included, moves from backgroundColor toward bodyColor by
				// the score; with alphas 0 and 255 as in main, a score of 0.85 gives an alpha near
				// 217.
				int red = backgroundColor.getRed() + MathUtils.round(floatValue * (float)(bodyColor.getRed() - backgroundColor.getRed()));
				int green = backgroundColor.getGreen() + MathUtils.round(floatValue * (float)(bodyColor.getGreen() - backgroundColor.getGreen()));
				int blue = backgroundColor.getBlue() + MathUtils.round(floatValue * (float)(bodyColor.getBlue() - backgroundColor.getBlue()));
				int alpha = backgroundColor.getAlpha() + MathUtils.round(floatValue * (float)(bodyColor.getAlpha() - backgroundColor.getAlpha()));
				Color color = new Color(red, green, blue, alpha);
				imageData[x * width + y] = color.getRGB();
			}
		}

		BufferedImage normalizedMask = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		normalizedMask.setRGB(0, 0, width, height, imageData, 0, width);
		normalizedMask = this.fixNormalizedMaskShiftingProblem(normalizedMask, backgroundColor);
		IDrawable mask = this.restoreImageSizeWithoutLoosingData(normalizedMask, image.getWidth(), image.getHeight());
		result.setMask(mask);
	}

	/**
	 * With both offsets at 0 the mask is returned as is. Otherwise it is redrawn into a same-sized
	 * image moved left by the X offset and up by the Y offset, so an X offset of 2 drops the two
	 * leftmost columns; transparent mask pixels are painted with backgroundColor during the draw.
	 */
	private BufferedImage fixNormalizedMaskShiftingProblem(BufferedImage normalizedMask, Color backgroundColor) {
		if (NORMALIZED_MASK_X_OFFSET != 0 || NORMALIZED_MASK_Y_OFFSET != 0) {
			BufferedImage result = new BufferedImage(normalizedMask.getWidth(), normalizedMask.getHeight(), ImageUtils.getAdaptedBufferedImageType());
			Graphics2D g2d = result.createGraphics();
			g2d.drawImage(normalizedMask, -NORMALIZED_MASK_X_OFFSET, -NORMALIZED_MASK_Y_OFFSET, backgroundColor, null);
			g2d.dispose();
			return result;
		}
		return normalizedMask;
	}

	private IDrawable restoreImageSizeWithoutLoosingData(BufferedImage normalizedMask, int targetImageWidth, int targetImageHeight) {

		return new DrawableImageScaledPreservingRatio(normalizedMask, targetImageWidth, targetImageHeight, false, true, true, false);
	}

	private IDrawable alterImageSizeWithoutLoosingData(BufferedImage image, int targetImageWidth, int targetImageHeight) {
		return new DrawableImageScaledPreservingRatio(image, targetImageWidth, targetImageHeight, false, false, false, false);
	}

	// Builds a [1, height, width, 3] tensor with RGB components mapped to the [-1, 1] range.
	private Tensor makeInputImageTensor(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] imageData = new int[width * height];
		image.getRGB(0, 0, width, height, imageData, 0, width);

		float[][][][] rgbArray = new float[1][height][width][3];

		for (int i=0; i<height; i++) {
			for (int j = 0; j < width; j++) {
				// Alpha is ignored; each component c becomes c / 127 - 1, so 0 maps to -1, 127 to
				// 0 and 255 to about 1.008.
				Color color = new Color(imageData[i * width + j]);
				rgbArray[0][i][j][0] = (float)color.getRed() / 127.0f - 1.0f;
				rgbArray[0][i][j][1] = (float)color.getGreen() / 127.0f - 1.0f;
				rgbArray[0][i][j][2] = (float)color.getBlue() / 127.0f - 1.0f;
			}
		}

		return TFloat32.tensorOf(StdArrays.ndCopyOf(rgbArray));
	}

	/**
	 * Holds the mask that processSegmentationTensor sets; null until then.
	 */
	public static class MediaPipeMeetSegmentationResult {

		private IDrawable mask;

		public IDrawable getMask() {
			return this.mask;
		}

		public void setMask(IDrawable mask) {
			this.mask = mask;
		}
	}
}
