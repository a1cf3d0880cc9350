/*
 * Replaces a keyed background color in camera frames with an image file. The superclass builds and
 * applies a mask, and updateMask refines that mask in place with an optional box blur, a threshold
 * normalization at colorRadius and an optional morphology pass. applyMask then draws the masked
 * picture over a background image scaled to the frame size. The scaled background is memoized in
 * the last* fields and reused as a copy while the cached image, output size and ratio setting stay
 * the same.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import xy.phoyo.License;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.filter.vision.ColorSubstractor;
import xy.phoyo.filter.vision.MaskBoxBlur;
import xy.phoyo.filter.vision.MaskMorphology;
import xy.phoyo.filter.vision.MaskNormalization;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class ChromaKey extends ColorSubstractor {

	/**
	 * Demo that keys yellow with brightness ignored on the first listed camera device and shows
	 * the live video in a dialog until it is closed.
	 */
	public static void main(String[] args) {
        Camera camera = Camera.get();
        camera.setFpsUpdateEnabled(true);
        ChromaKey filter = new ChromaKey();
        filter.backgroundColor = Color.YELLOW;
        filter.ignoreBrightness = true;
        filter.colorRadius = 64;
        camera.setDisplayFilter(filter);
        List<String> deviceNames = camera.listAvailableDevices(null);
        camera.setDeviceFullName(deviceNames.get(0));
        camera.start();
        camera.getVideoComponent().setPreferredSize(new Dimension(800, 600));
        JOptionPane.showMessageDialog(null, camera.getVideoComponent());
        camera.stop();
    }
	
	public String filePath = "";
	public boolean preserveRatio = true;
	public int colorRadius = 64;
	/**
	 * Signed value: a positive number becomes the box blur radius, a negative one the morphology
	 * radius, and zero disables both.
	 */
	public int noiseReduction = -3;
	private MaskBoxBlur foregroundNoiseReduction = new MaskBoxBlur();
	private MaskNormalization foregroundNormalization = new MaskNormalization();
	private MaskMorphology foregroundErosion = new MaskMorphology();
	private Dimension lastOutputSize;
	private BufferedImage lastImageFromCache;
	private boolean lastRatioPreserved;
	private BufferedImage lastAdjustedBackgroundImage;

	@Override
	public String getCaption() {
		return xy.phoyo.translation.T.t("Background (green screen)");
	}
	
	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createFilePathFieldControl(panel, "filePath", ImageUtils.IMAGE_EXTENSIONS, null, xy.phoyo.translation.T.t("background image file path"));
		createCheckBoxFieldControl(panel, "preserveRatio", xy.phoyo.translation.T.t("preserve ratio"));
		createColorPickerFieldControl(panel, "backgroundColor", xy.phoyo.translation.T.t("background color"));
		createCheckBoxFieldControl(panel, "ignoreBrightness", xy.phoyo.translation.T.t("detect shadows"));
		createSlinnerFieldControl(panel, "colorRadius", 0, 255, xy.phoyo.translation.T.t("color radius"));
		createSlinnerFieldControl(panel, "noiseReduction", -10, 10, xy.phoyo.translation.T.t("noise reduction effect"));
	}
	
	@Override
	protected void updateMask(BufferedImage mask, FilteringContext context) {
		// The superclass fills the mask first; the steps below only refine it in place.
		super.updateMask(mask, context);

		foregroundNormalization.threshold = colorRadius;
		
		// With noiseReduction = -3 the blur radius is 0 and the morphology radius is 3, so only
		// the morphology pass runs; with 4, only the blur runs, at radius 4.
		foregroundNoiseReduction.radius = Math.max(0, noiseReduction);
		
		foregroundErosion.radius = Math.max(0, -noiseReduction);
		foregroundErosion.densityOffset = -64;
		
		if (foregroundNoiseReduction.radius > 0) {
			foregroundNoiseReduction.execute(new FilteringContext().withImage(mask));
		}
		foregroundNormalization.execute(new FilteringContext().withImage(mask));
		if (foregroundErosion.radius > 0) {
			foregroundErosion.execute(new FilteringContext().withImage(mask));
		}
		
	}
	
	@Override
	protected FilteringContext applyMask(BufferedImage mask, FilteringContext context) {
		// When License.allowsChromaKeying() is false the frame is not keyed, and a copy is stamped
		// with the disabled message so the context's own image is not drawn on.
		if (License.allowsChromaKeying()) {
			context = super.applyMask(mask, context);
		}
		else {
			BufferedImage disableFeatureImage = ImageUtils.copy(context.getImage());
			drawChromaKeyDisabledText(disableFeatureImage);
			context = context.withImage(disableFeatureImage);
		}

		BufferedImage picture = context.getImage();
		Dimension outputSize = new Dimension(picture.getWidth(), picture.getHeight());
		// A new image on each call, so drawing the picture onto it never alters the memoized
		// background.
		BufferedImage result = getAdjustedBackgroundImage(outputSize);
		
		Graphics2D g = result.createGraphics();
		g.drawImage(picture, 0, 0, null);
		g.dispose();
		
		return context.withImage(result);
	}

	protected void drawChromaKeyDisabledText(BufferedImage result) {
		Graphics2D g = result.createGraphics();
		BufferedImage textImage = ImageUtils.getTextImage(xy.phoyo.translation.T.t("chroma key\ndisabled in\nthis edition"), 50, Color.RED);
		// Fits the text to the frame while keeping its aspect ratio, then draws it at the top-left
		// corner.
		textImage = ImageUtils.scalePreservingRatio(textImage, result.getWidth(), result.getHeight(), false, false);
		g.drawImage(textImage, 0, 0, null);
		g.dispose();
	}

	protected BufferedImage getAdjustedBackgroundImage(Dimension outputSize) {
		BufferedImage result;
		try {
			BufferedImage imageFromcache = ImageCache.PHOYO_INSTANCE.get(filePath);
			// The image comparison is by reference, so a different object from the cache forces a
			// rescale even for the same path; equals against a null lastOutputSize is false, which
			// makes the first call rescale.
			if (imageFromcache != lastImageFromCache ||
				!outputSize.equals(lastOutputSize) ||
				this.preserveRatio != lastRatioPreserved) {
				result = imageFromcache;
				if (this.preserveRatio) {
					result = ImageUtils.scalePreservingRatio(result, outputSize.width, outputSize.height, false, true, true, true);
				}
				else {
					//scale normalizing ratio, not very fast
					result = ImageUtils.getBufferedImage(result.getScaledInstance(outputSize.width, outputSize.height, Image.SCALE_SMOOTH));
				}

				lastOutputSize = outputSize;
				lastImageFromCache = imageFromcache;
				lastRatioPreserved = preserveRatio;
				// A copy is stored because the returned image gets the frame drawn onto it by
				// applyMask.
				lastAdjustedBackgroundImage = ImageUtils.copy(result);
			}
			else {
				result = ImageUtils.copy(lastAdjustedBackgroundImage);
			}
		}
		catch (Exception e) {
			result = ImageUtils.getBufferedImage(TheConstants.notFoundImage.getScaledInstance(outputSize.width, outputSize.height, Image.SCALE_SMOOTH));
			result = ImageUtils.removeTransparency(result, Color.RED);
		}
		return result;
	}
	
}
