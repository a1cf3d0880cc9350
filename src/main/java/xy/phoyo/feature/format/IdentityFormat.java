/*
 * Builds identity-photo prints: a shot is cropped to a face frame whose width/height ratio comes
 * from the configured cell millimetres, copied into a mosaic, then turned to the configured page
 * orientation. The mosaic's rows, columns, spacing, rotation and per-cell visibility expression
 * are read through overridable getters by the inner MosaicDescriptor, so subclasses change the
 * layout by overriding those getters. The live-view filter draws one of three configured modes and
 * keeps a cached canvas between frames for the side-by-side mode. The main method either prints
 * one image file or opens an execution window.
 */
package xy.phoyo.feature.format;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.util.draw.Mosaic;
import xy.phoyo.window.ExecutionWindow;

public class IdentityFormat extends RawFormat {

	/**
	 * With one argument it loads that file, applies the format with no effect and no preview, and
	 * prints the result; with none it opens a window whose main feature is a fresh IdentityFormat;
	 * any other count throws.
	 */
	public static void main(String[] args) throws Exception {
		Main.initializeApplication();
		if (args.length == 1) {
			final String filePath = args[0];
			final BufferedImage image = ImageUtils.loadAdaptedImage(filePath);
			final IShootingResult shootingResult = new IdentityFormat(ProductExecutionFeature.NULL)
					.apply(new PhotoShootingResult(image), null, false);
			FormattedPicturePrintingManager.get().print(shootingResult.getPrintableImage());
		} else if (args.length == 0) {
			ExecutionWindow w = new ExecutionWindow() {
				private static final long serialVersionUID = 1L;

				@Override
				public AbstractFeature getMainFeature() {
					return new IdentityFormat(new ProductExecutionFeature(this));
				}
			};
			w.setVisible(true);
		} else {
			throw new UnexpectedError("Invalid command line arguments. Expected: [<image-file-path-to-print>");
		}
	}

	public IdentityFormat(ProductExecutionFeature productExecution) {
		super(productExecution);
		// The price comes from an overridable getter called in the constructor, so an override
		// runs before the subclass's own fields are assigned and must not read them.
		this.setPrice(getPriceFromConfiguration());
	}

	protected double getPriceFromConfiguration() {
		return TheConfiguration.IdentityFormatConfiguration.price;
	}

	@Override
	protected Sound getPositioningSpeech() {
		return SoundCache.PHOYO_INSTANCE.get(TheConstants.identityFormatPositioningSpeechFilePath);
	}

	@Override
	public boolean skipsDirections() {
		// Directions are skipped exactly when the configured directions screen is disabled.
		return !TheConfiguration.IdentityFormatConfiguration.directionsScreenEnabled;
	}

	@Override
	public int getDirectionsMinimumDurationSeconds() {
		return TheConfiguration.IdentityFormatConfiguration.directionsMinimumDurationSeconds;
	}

	@Override
	public String getDirectionsAudioFilePath() {
		return TheConstants.identityFormatDirectionsSpeechFilePath;
	}

	@Override
	public String getDirectionsImageFilePath() {
		return TheConstants.identityFormatDirectionsImageFilePath;
	}

	@Override
	public String getDirectionsText() {
		return TheConfiguration.IdentityFormatConfiguration.directionsText;
	}

	@Override
	public String getPageOrientation() {
		return TheConfiguration.IdentityFormatConfiguration.pageOrientationPortraitOrLandscape;
	}

	@Override
	public AbstractFilter getLiveViewFilter() {
		// Each call returns a new filter with its own cache, so the cached side-by-side canvas
		// lives only as long as the filter instance.
		return new AbstractHeadlessFilter() {

			// Canvas holding the sample photo on the left; each live frame is drawn over its right
			// part.
			private BufferedImage imageWithSamplePhoto;
			// X offset of the live crop on the canvas; it equals the scaled sample photo's width.
			private int imageWithSamplePhotoImagePositionX;
			// Key made of face-frame size and language; a change drops the cached canvas.
			private String lastImageWithSamplePhotoId;

			// The sample gets the same positioning overlay as the live crop, so the user sees both
			// images with the same marks side by side.
			private BufferedImage getSamplePhoto() {
				BufferedImage result = ImageUtils.getSampleFaceCroppedPhotoPicture(getFaceFrame());
				ImageUtils.annotateImage(result, T.to("Example"), 50, Color.RED);
				Graphics2D g2d = result.createGraphics();
				getFaceFrame().paintPositioningOverlayOnCroppedImage(g2d,
						new Dimension(result.getWidth(), result.getHeight()));
				g2d.dispose();
				return result;
			}

			@Override
			protected FilteringContext doExecute(FilteringContext context) {
				BufferedImage bufferedImage = context.getImage();

				// The constant is on the left of equals, so a null mode falls through to the error
				// branch instead of throwing a NullPointerException.
				if ("DrawnRectangle".equals(getVideoMode())) {
					bufferedImage = layoutDrawnRectangle(bufferedImage);
				} else if ("CroppedRectangle".equals(getVideoMode())) {
					bufferedImage = layoutCroppedRectangle(bufferedImage);
				} else if ("PrintPreview".equals(getVideoMode())) {
					bufferedImage = layoutPrintPreview(bufferedImage);
				} else {
					throw new StandardError("Invalid identity format live view mode: '" //$NON-NLS-1$
							+ getVideoMode() + "'"); //$NON-NLS-1$
				}

				return context.withImage(bufferedImage);
			}

			// Follows apply() up to orientation (crop, overlay, mosaic, turn to page orientation),
			// renders through the printing manager into memory at 72, then turns the result back
			// to portrait for display.
			private BufferedImage layoutPrintPreview(BufferedImage bufferedImage) {
				bufferedImage = getFaceFrame().crop(bufferedImage);

				Graphics2D g2d = bufferedImage.createGraphics();
				getFaceFrame().paintPositioningOverlayOnCroppedImage(g2d,
						new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight()));
				g2d.dispose();

				bufferedImage = generateMosaic(bufferedImage);
				bufferedImage = ImageUtils.changeOrientationFromPortraitTo(bufferedImage,
						IdentityFormat.this.getPageOrientation());
				bufferedImage = FormattedPicturePrintingManager.get().printToMemory(bufferedImage, 72);
				bufferedImage = ImageUtils.changeOrientationBackToPortrait(bufferedImage,
						IdentityFormat.this.getPageOrientation());

				return bufferedImage;
			}

			private BufferedImage layoutCroppedRectangle(BufferedImage bufferedImage) {
				Dimension faceFrameSize = getFaceFrame()
						.getBounds(bufferedImage.getWidth(), bufferedImage.getHeight()).getSize();

				// A new face-frame size changes the canvas geometry, and a new language changes
				// the translated "Example" label; either forces a rebuild.
				String imageWithSamplePhotoId = faceFrameSize.toString() + "\n" //$NON-NLS-1$
						+ TheConfiguration.GlobalConfiguration.language;
				// On the first call the key is null, so nothing is reset, but the canvas is still
				// null and gets built below.
				if (lastImageWithSamplePhotoId != null && !lastImageWithSamplePhotoId.equals(imageWithSamplePhotoId)) {
					imageWithSamplePhoto = null;
				}
				lastImageWithSamplePhotoId = imageWithSamplePhotoId;

				bufferedImage = getFaceFrame().crop(bufferedImage);

				Graphics2D g2d = bufferedImage.createGraphics();
				getFaceFrame().paintPositioningOverlayOnCroppedImage(g2d,
						new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight()));
				g2d.dispose();

				if (imageWithSamplePhoto == null) {
					BufferedImage samplePhoto = getSamplePhoto();
					// Scaling the sample to the crop height gives both halves one height. Example:
					// a 300x400 crop and a sample scaled to 300x400 give a 600x400 canvas with the
					// crop drawn at x=300.
					samplePhoto = ImageUtils.scaleToHeight(samplePhoto, bufferedImage.getHeight());
					int imageWithSamplePhotoWidth = samplePhoto.getWidth(null) + bufferedImage.getWidth();
					int imageWithSamplePhotoHeight = bufferedImage.getHeight();
					imageWithSamplePhotoImagePositionX = imageWithSamplePhotoWidth - bufferedImage.getWidth();
					imageWithSamplePhoto = new BufferedImage(imageWithSamplePhotoWidth, imageWithSamplePhotoHeight,
							ImageUtils.getAdaptedBufferedImageType());
					g2d = imageWithSamplePhoto.createGraphics();
					g2d.drawImage(samplePhoto, 0, 0, null);
					g2d.dispose();
				}

				// The returned image is the cached canvas itself, so every later frame draws over
				// the same object.
				g2d = imageWithSamplePhoto.createGraphics();
				g2d.drawImage(bufferedImage, imageWithSamplePhotoImagePositionX, 0, null);
				g2d.dispose();

				bufferedImage = imageWithSamplePhoto;

				return bufferedImage;
			}

			private BufferedImage layoutDrawnRectangle(BufferedImage bufferedImage) {
				// Delegates to the face frame's own filter, which works on the uncropped camera
				// image.
				bufferedImage = getFaceFrame().getFilter().execute(new FilteringContext().withImage(bufferedImage))
						.getImage();
				return bufferedImage;
			}

		};
	}

	/**
	 * Must be one of DrawnRectangle, CroppedRectangle or PrintPreview, or the live-view filter
	 * throws StandardError.
	 */
	protected Object getVideoMode() {
		return TheConfiguration.IdentityFormatConfiguration.videoModeDrawnRectangleOrCroppedRectangleOrPrintPreview;
	}

	/**
	 * The cast throws ClassCastException for any result that is not a PhotoShootingResult; the
	 * effect and preview arguments are not used.
	 */
	@Override
	public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview) {
		BufferedImage picture = ((PhotoShootingResult) shootingResult).getPicture();

		picture = getFaceFrame().crop(picture);
		picture = generateMosaic(picture);
		picture = ImageUtils.changeOrientationFromPortraitTo(picture, getPageOrientation());

		return new PhotoShootingResult(picture);
	}

	@Override
	protected IShootingResult buildReviewShootingResult(IShootingResult shootingResult) {
		BufferedImage picture = ((PhotoShootingResult) shootingResult).getPicture();

		picture = getFaceFrame().crop(picture);
		picture = ImageUtils.addRealisticPaperEffect(picture);

		return new PhotoShootingResult(picture);
	}

	@Override
	protected IShootingResult adaptShootingResultForPreview(IShootingResult shootingResult) {
		BufferedImage picture = ((PhotoShootingResult) shootingResult).getPicture();

		// With a configured default of 300 this gives Math.round(399.0f) = 399, a bound applied to
		// both width and height.
		int previewResolution = Math.round(1.33f * TheConfiguration.ScreensConfiguration.defaultFormatPreviewResolution);
		picture = ImageUtils.scalePreservingRatio(picture, previewResolution, previewResolution, true, true);

		return new PhotoShootingResult(picture);
	}

	@Override
	public String getDescription() {
		return T.to("Make identity photographs (approved for official documents)"); //$NON-NLS-1$
	}

	@Override
	public String getTitle() {
		return T.to("ID Photo"); //$NON-NLS-1$
	}

	public static String getKind() {
		return T.t("ID Photo (for passports, ...)"); //$NON-NLS-1$
	}

	@Override
	public Image getIconImage() {
		return ImageCache.PHOYO_INSTANCE.get(TheConstants.idCardImageFilePath);
	}

	@Override
	public boolean isCompatibleWithPostImageProcessing() {
		// Matches apply(), which ignores the post-processing effect argument.
		return false;
	}

	@Override
	public BufferedImage getSampleFormattedPicture() {
		BufferedImage image;
		image = ImageUtils.getSampleFaceCroppedPhotoPicture(getFaceFrame());
		image = generateMosaic(image);
		return image;
	}

	public BufferedImage generateMosaic(Image image) {
		return Mosaic.generate(new MosaicDescriptor(image));
	}

	protected int getPhotoMosaicRowCount() {
		return TheConfiguration.IdentityFormatConfiguration.photoMosaicRowCount;
	}

	protected int getPhotoMosaicColumnCount() {
		return TheConfiguration.IdentityFormatConfiguration.photoMosaicColumnCount;
	}

	protected int getPhotoMosaicCellRotationDegrees() {
		return TheConfiguration.IdentityFormatConfiguration.photoMosaicCellRotationDegrees;
	}

	protected double getPhotoMosaicCellSpacingRatio() {
		return TheConfiguration.IdentityFormatConfiguration.photoMosaicCellSpacingRatio;
	}

	protected String getPhotoMosaicCellVisibilityExpression() {
		return TheConfiguration.IdentityFormatConfiguration.photoMosaicCellVisibilityExpression;
	}

	/**
	 * Gets the size by building a full mosaic from a blank image of the face frame's size on the
	 * photo, so each call costs one mosaic generation.
	 */
	public Dimension getPhotoMosaicSize() {
		Dimension photoSize = getFaceFrame().getSizeOnPhoto();
		BufferedImage sampleMosaic = generateMosaic(
				new BufferedImage(photoSize.width, photoSize.height, ImageUtils.getAdaptedBufferedImageType()));
		return new Dimension(sampleMosaic.getWidth(), sampleMosaic.getHeight());
	}

	/**
	 * Each call returns a new FaceFrame. The double cast avoids integer division: 35 mm by 45 mm
	 * gives about 0.778 instead of 0.
	 */
	public FaceFrame getFaceFrame() {
		return new FaceFrame() {
			@Override
			public double getWidthOverHeightRatio() {
				return ((double) getStandardCellWidthMillimeters()) / getStandardCellHeightMillimeters();
			}
		};
	}

	protected int getStandardCellHeightMillimeters() {
		return TheConfiguration.IdentityFormatConfiguration.standardCellHeightMillimeters;
	}

	protected int getStandardCellWidthMillimeters() {
		return TheConfiguration.IdentityFormatConfiguration.standardCellWidthMillimeters;
	}

	/**
	 * Non-static inner class, so each getter reads the enclosing format's configuration at call
	 * time, not when the descriptor is built.
	 */
	public class MosaicDescriptor implements Mosaic.IMosaicDescriptor {

		private Image image;

		public MosaicDescriptor(Image image) {
			this.image = image;
		}

		@Override
		public int getRowCount() {
			return getPhotoMosaicRowCount();
		}

		@Override
		public int getColumnCount() {
			return getPhotoMosaicColumnCount();
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean isCellVisible(int col, int row) {
			/*
			 * The expression evaluator is shared, so its setup and the
			 * evaluation are done while holding its mutex.
			 */
			boolean booleanValue;
			synchronized (MathUtils.getExpressionEvaluatorMutex()) {
				MathUtils.setupMathExpressionEvaluator(Point.class);

				Point p = new Point(col, row);
				booleanValue = (Boolean) MathUtils.evaluateExpression(getPhotoMosaicCellVisibilityExpression(), p,
						new HashMap<>());
			}
			return booleanValue;
		}

		@Override
		public double getCellSpacingRatio() {
			return getPhotoMosaicCellSpacingRatio();
		}

		@Override
		public int getCellRotationDegrees() {
			return getPhotoMosaicCellRotationDegrees();
		}

		@Override
		public Image getInputImage() {
			return image;
		}

		/**
		 * A null observer is passed; for an Image that is not fully loaded, AWT returns -1 here
		 * instead of waiting.
		 */
		public int getInputImageHeight() {
			return image.getHeight(null);
		}

		public int getInputImageWidth() {
			return image.getWidth(null);
		}

	}

}
