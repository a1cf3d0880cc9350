/*
 * Records the change between a reference image and a modified copy of it as a mask, and re-applies
 * that change to the input where OverlayFile would place its overlay. loadImage builds the mask
 * from the two reference files and caches it in ImageCache under a virtual path made from both
 * file paths. doExecute keeps the incoming image in inputImage. draw then cuts the matching area
 * out of it, scales the mask to that area and adds the mask's offsets before letting the
 * superclass draw the result. The inherited filePath, layUnder and flipSourceAndDestination
 * settings are dropped from the field names and their controls are removed.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import xy.phoyo.error.Assertion;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class DeltaMask extends OverlayFile {

	public String referenceImageFilePath = "";
	public String modifiedReferenceImageFilePath = "";

	/**
	 * Set by doExecute and read by draw, so draw relies on doExecute having stored the current
	 * image first.
	 */
	private BufferedImage inputImage;

	public DeltaMask() {
		// The inherited path gets a fixed value; loadImage asserts that it is asked for exactly
		// this path.
		this.filePath = "<not used>";
	}

	@Override
	public String getCaption() {
		return T.t("Delta mask");
	}

	@Override
	protected String[] getFieldNames() {
		List<String> result = new ArrayList<String>();
		result.addAll(Arrays.asList(super.getFieldNames()));
		// Drops the inherited fields from the names this filter reports.
		result.remove("filePath");
		result.remove("layUnder");
		result.remove("flipSourceAndDestination");
		return result.toArray(new String[result.size()]);
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener modificationListener) {
		createFilePathFieldControl(panel, "referenceImageFilePath", ImageUtils.IMAGE_EXTENSIONS, null, T.t("reference image"));
		createFilePathFieldControl(panel, "modifiedReferenceImageFilePath", ImageUtils.IMAGE_EXTENSIONS, null, T.t("modified image"));
		super.createFieldControls(panel, modificationListener);
		// The superclass still builds controls for these fields, so they are taken off the panel
		// afterwards through fieldControlsByName.
		List<String> toRemove = new ArrayList<String>();
		toRemove.add("filePath");
		toRemove.add("layUnder");
		toRemove.add("flipSourceAndDestination");
		for (String fieldName : toRemove) {
			for (Component c : fieldControlsByName.get(fieldName)) {
				panel.remove(c);
			}
		}
	}

	@Override
	protected BufferedImage loadImage(final String filePath, Image baseImage) {
		Assertion.check(new Assertion.Predicate() {
			@Override
			protected boolean isTrue() {
				return filePath.equals(DeltaMask.this.filePath);
			}
		});
		BufferedImage result;
		// Cache key that names no real file: reference path, then "DeltaMask", then modified path,
		// for example ref.png/DeltaMask/mod.png with slash separators.
		String maskVirtualFilePath = new File(new File(new File(referenceImageFilePath), DeltaMask.class.getSimpleName()), modifiedReferenceImageFilePath)
				.getPath();
		try {
			// A reported missing source throws IOException deliberately, sending control to the
			// rebuild branch, as does an IOException from get.
			if (ImageCache.PHOYO_INSTANCE.isMissing(referenceImageFilePath) || ImageCache.PHOYO_INSTANCE.isMissing(modifiedReferenceImageFilePath)) throw new IOException();
			result = ImageCache.PHOYO_INSTANCE.get(maskVirtualFilePath);
		} catch (IOException e) {
			BufferedImage deltaImage1 = super.loadImage(referenceImageFilePath, baseImage);
			BufferedImage deltaImage2 = super.loadImage(modifiedReferenceImageFilePath, baseImage);
			// createMask reads both images pixel by pixel at the same coordinates, so they must
			// have equal dimensions.
			if (deltaImage1.getWidth() != deltaImage2.getWidth() || deltaImage1.getHeight() != deltaImage2.getHeight()) throw new UnexpectedError(
					"Cannot compute the delta mask: The following images do not have the same dimensions:\n" + referenceImageFilePath + "\n"
							+ modifiedReferenceImageFilePath);
			result = createMask(deltaImage1, deltaImage2);
			ImageCache.PHOYO_INSTANCE.put(maskVirtualFilePath, result, Long.MAX_VALUE);
		}
		return ImageUtils.getBufferedImage(result);
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		inputImage = context.getImage();
		return super.doExecute(context);
	}

	@Override
	protected void draw(Graphics2D g, BufferedImage addedImage, int canvasWidth, int canvasHeight) {
		Rectangle rect = getAddedImageDestinationBounds(canvasWidth, canvasHeight, addedImage);
		// Area of the input under the overlay rectangle, to which the mask is applied.
		BufferedImage destinationAreaSubImage = ImageUtils.getOverflowingSubImage(inputImage, rect.x, rect.y, rect.width, rect.height);
		BufferedImage maskScaledImage = ImageUtils.getBufferedImage(addedImage.getScaledInstance(rect.width, rect.height,
		// the slower but finest algorithm
		Image.SCALE_SMOOTH));
		// The masked input replaces the overlay, so the superclass draws the corrected area
		// instead of the mask.
		addedImage = applyMask(destinationAreaSubImage, maskScaledImage);
		super.draw(g, addedImage, canvasWidth, canvasHeight);
	}

	private static BufferedImage applyMask(BufferedImage inputImage, BufferedImage maskImage) {
		// Both images are read at the same coordinates, so their sizes must match.
		if (maskImage.getWidth() != inputImage.getWidth() || maskImage.getHeight() != inputImage.getHeight()) {
			throw new StandardError("The mask size does not match the input image size");
		}
		BufferedImage result = new BufferedImage(inputImage.getWidth(), inputImage.getHeight(), ImageUtils.getAdaptedBufferedImageType());
		for (int i = 0; i < inputImage.getWidth(); i++) {
			for (int j = 0; j < inputImage.getHeight(); j++) {
				Color c1 = new Color(FastestRGBAccess.get(inputImage, i, j), true);
				Color c2 = new Color(FastestRGBAccess.get(maskImage, i, j), true);
				// Adds the mask's offset from 127: input 100 with mask value 107 gives 80,
				// reproducing a reference-to-modified change of -20, clipped to 0..255; equal
				// alphas give mask alpha 127 and leave alpha unchanged.
				int r = Math.max(0, Math.min(255, c1.getRed() + c2.getRed() - 127));
				int g = Math.max(0, Math.min(255, c1.getGreen() + c2.getGreen() - 127));
				int b = Math.max(0, Math.min(255, c1.getBlue() + c2.getBlue() - 127));
				int a = Math.max(0, Math.min(255, c1.getAlpha() + c2.getAlpha() - 127));
				FastestRGBAccess.set(result, i, j, new Color(r, g, b, a).getRGB());
			}
		}
		return result;
	}

	private static BufferedImage createMask(BufferedImage sampleImage, BufferedImage sampleModifiedImage) {
		BufferedImage result = new BufferedImage(sampleImage.getWidth(), sampleImage.getHeight(), ImageUtils.getAdaptedBufferedImageType());
		for (int i = 0; i < sampleImage.getWidth(); i++) {
			for (int j = 0; j < sampleImage.getHeight(); j++) {
				Color c1 = new Color(FastestRGBAccess.get(sampleImage, i, j), true);
				Color c2 = new Color(FastestRGBAccess.get(sampleModifiedImage, i, j), true);
				// Stores 127 + modified - reference: reference 100 and modified 80 give 107.
				// Differences outside -127..128 are clipped.
				int r = Math.max(0, Math.min(255, 127 + c2.getRed() - c1.getRed()));
				int g = Math.max(0, Math.min(255, 127 + c2.getGreen() - c1.getGreen()));
				int b = Math.max(0, Math.min(255, 127 + c2.getBlue() - c1.getBlue()));
				int a = Math.max(0, Math.min(255, 127 + c2.getAlpha() - c1.getAlpha()));
				FastestRGBAccess.set(result, i, j, new Color(r, g, b, a).getRGB());
			}
		}
		return result;
	}

}
