/*
 * Builds photo-collage prints from a template image whose overlay filters are numbered cells, plus
 * an optional "text" overlay and a background image. During shooting, a live-view filter redraws
 * the template with the pictures taken so far and, if enabled, the camera frame fading into the
 * next cell. When the step ends, all pictures are joined into one shooting result. apply later
 * splits that result back into cells, fills the template at print or preview resolution, and draws
 * it on the background. The static factories give variants for execution, configuration and
 * thumbnail preview; template files live in the "collage" folder as a ".png" and ".ifi" pair.
 */
package xy.phoyo.feature.format;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.OverlayFile;
import xy.phoyo.filter.TemplateFilters;
import xy.phoyo.filter.TextOverlay;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;

public class CollageFormat extends RawFormat {
	/**
	 * Empty filter list, so its picture count is 0 and it has no default cell values; its 1x1
	 * template is only a placeholder image.
	 */
	public static CollageFormat NULL_COLLAGE_FORMAT = new CollageFormat(
			ProductExecutionFeature.NULL, Collections.emptyList(),
			new BufferedImage(1, 1, ImageUtils.getAdaptedBufferedImageType()),
			Accessor.returning(Collections
					.<BufferedImage> emptyList()));

	/**
	 * Cell keys are the bare 1-based picture number, so the first picture fills the overlay whose
	 * file path is "1".
	 */
	private static final String TEMPLATE_IMAGE_PARAMETER_NAME_FORMAT = "{0}";
	private static final String TEMPLATE_TEXT_PARAMETER_NAME = "text";
	/**
	 * Set true in the shooting step's setUp and false in its cleanUp;
	 * shouldCameraFrameBeDisplayedInCurrentCell reads it to know a shooting screen is showing.
	 */
	private static final String SHOWING_SHOOTING_SCREEN_CUSTOM_VALUE_KEY = CollageFormat.class
			.getName() + ".showingShootingScreen";

	protected List<AbstractFilter> templateFilters;
	protected BufferedImage templateImage;
	protected Accessor<List<BufferedImage>> livePictureQueueAccessor;
	/**
	 * Maps each cell key to a numbered placeholder, so unfilled cells show their number instead of
	 * staying empty.
	 */
	protected Map<String, BufferedImage> defaultTemplateValues;
	/**
	 * Held both when copying the shooting screen results and when clearing them, so a clear cannot
	 * run in the middle of a copy.
	 */
	protected Object shootingScreenResultsMutex = new Object();

	public CollageFormat(ProductExecutionFeature productExecution,
			List<AbstractFilter> templateFilters,
			BufferedImage templateImage,
			Accessor<List<BufferedImage>> livePictureQueueAccessor) {
		super(productExecution);
		// templateFilters must be assigned before the loop below, because getTemplatePictureCount
		// reads it.
		this.templateFilters = templateFilters;
		this.templateImage = templateImage;
		this.livePictureQueueAccessor = livePictureQueueAccessor;
		setPrice(TheConfiguration.CollageFormatConfiguration.price);

		defaultTemplateValues = new HashMap<String, BufferedImage>();
		// With a count of 3, keys "1", "2" and "3" get images of the digits 1 to 3.
		for (int i = 0; i < this.getTemplatePictureCount(); i++) {
			defaultTemplateValues.put(
					this.getTemplatePictureFormattedNumber(i),
					this.getTemplatePictureNumberImage(i));
		}
	}

	protected CollageFormat(ProductExecutionFeature productExecution,
			String templateName,
			Accessor<List<BufferedImage>> livePictureQueueAccessor) {
		this(productExecution,
				ImageUtils
						.loadFilters(getTemplateFiltersFile(templateName)),
				ImageCache.PHOYO_INSTANCE.get(getTemplateImageFile(
						templateName).getPath()), livePictureQueueAccessor);
	}

	public List<AbstractFilter> getTemplateFilters() {
		return this.templateFilters;
	}

	public BufferedImage getTemplateImage() {
		return this.templateImage;
	}

	@Override
	protected Sound getPositioningSpeech() {
		return SoundCache.PHOYO_INSTANCE
				.get(TheConstants.collageFormatPositioningSpeechFilePath);
	}

	@Override
	public boolean skipsDirections() {
		return !TheConfiguration.CollageFormatConfiguration.directionsScreenEnabled;
	}

	@Override
	public int getDirectionsMinimumDurationSeconds() {
		return TheConfiguration.CollageFormatConfiguration.directionsMinimumDurationSeconds;
	}

	@Override
	public String getDirectionsAudioFilePath() {
		return TheConstants.collageFormatDirectionsSpeechFilePath;
	}

	@Override
	public String getDirectionsImageFilePath() {
		return TheConstants.collageFormatDirectionsImageFilePath;
	}

	@Override
	public String getDirectionsText() {
		return TheConfiguration.CollageFormatConfiguration.directionsText;
	}

	@Override
	public String getDescription() {
		return T
				.to("Have fun like in a classic Style photo booth");
	}

	@Override
	public String getTitle() {
		return T.to("Photo Collage");
	}

	public static String getKind() {
		return T.t("Photo Collage");
	}

	@Override
	public Image getIconImage() {
		return ImageCache.PHOYO_INSTANCE
				.get(TheConstants.collageImageFilePath);
	}

	@Override
	public String getPageOrientation() {
		return TheConfiguration.CollageFormatConfiguration.pageOrientationPortraitOrLandscape;
	}

	/**
	 * Returns the highest cell number, not the number of cell overlays: overlays "1" and "3" give
	 * 3, and a template with no numbered overlay gives 0.
	 */
	public int getTemplatePictureCount() {
		int result = 0;
		final String TEMPLATE_VALUE_NAME_PATTERN = TEMPLATE_IMAGE_PARAMETER_NAME_FORMAT.replace("{0}",
				"([0-9]+)");
		for (AbstractFilter filter : this.templateFilters) {
			if (filter instanceof OverlayFile) {
				OverlayFile overlayFile = (OverlayFile) filter;
				// String.matches needs the whole path to be digits, so "text" or "1.png" are not
				// cells.
				if (overlayFile.filePath
						.matches(TEMPLATE_VALUE_NAME_PATTERN)) {
					int templateValueNumber = Integer.valueOf(TextUtils
							.extractCapturedGroup(
									overlayFile.filePath,
									TEMPLATE_VALUE_NAME_PATTERN, 1));
					result = Math.max(result, templateValueNumber);
				}
			}
		}
		return result;
	}

	@Override
	protected AbstractFeature.AbstractStep getStep_SHOOTING() {
		return new AbstractFeature.AbstractStep() {
			// Captured in setUp before cleanUp changes the state, so getNext decides on the values
			// as they were when this shot began.
			int remainingAttemptsAtNextStep;
			int pictureCountAtNextStep;

			@Override
			public ShootingScreen getScreen(final ExecutionWindow w) {
				return getShootinStepScreen();
			}

			@Override
			public void setUp(ExecutionWindow w) {
				// Lets the live-view filter know the camera frame may be drawn into the current
				// cell.
				state.getCustomValues().put(
						SHOWING_SHOOTING_SCREEN_CUSTOM_VALUE_KEY, true);
				Assertion
						.check(new Assertion.Predicate() {
							@Override
							protected boolean isTrue() {
								// At least one attempt is needed, or the remaining-attempts
								// arithmetic below would go below zero on the first shot.
								if (TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts >= 1) {
									return true;
								} else {
									return false;
								}
							};
						});
				// The live-view filter is created anew each time the step starts, so it picks up
				// the current camera format and template size.
				Camera.get().setDisplayFilter(getLiveViewFilter());
				Camera.get().setCurrentVideoFrame(null);
				MiscUtils.ensureCameraActive();

				ShootingScreen screen = getScreen(w);
				screen.setScreenExpectedPictureCount(1);
				// The last-attempt notice appears only when retries were possible at all and this
				// is the final one.
				screen.setScreenNotifyLastAttempt(state
						.getRemainingAttempts() == 1
						&& TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts > 1);
				screen.setScreenInterruptible(!isInChargeOfIdleState());
				screen.setScreenAssistanceSpeech(getPositioningSpeech());
				screen.setScreenDirectionsEnabled(!skipsDirections());
				screen.setScreenDirectionsText(getDirectionsText());
				screen.setScreenDirectionsImage(ImageCache.PHOYO_INSTANCE
						.get(getDirectionsImageFilePath()));
				screen.setScreenDirectionsAudio(SoundCache.PHOYO_INSTANCE
						.get(getDirectionsAudioFilePath()));
				screen.setScreenDirectionsMinimumDurationSeconds(getDirectionsMinimumDurationSeconds());

				// With maximumAttempts 3 and a fresh state, this gives 2 and a picture count of 1,
				// so getNext goes to the review step.
				remainingAttemptsAtNextStep = state.getRemainingAttempts() - 1;
				pictureCountAtNextStep = state.getShootingResultCount() + 1;

				// Replaces the value 1 set above, so the screen expects one picture per template
				// cell.
				screen.setScreenExpectedPictureCount(getTemplatePictureCount());
			}

			@Override
			public void cleanUp(ExecutionWindow w) {
				// Cleared before the early return, so the camera stops drawing the template even
				// on timeout or error.
				Camera.get().setDisplayFilter(null);
				if (isTimedOut() || isInError()) {
					return;
				}
				state.getCustomValues().put(
						SHOWING_SHOOTING_SCREEN_CUSTOM_VALUE_KEY, false);
				// Copied before the screen results are cleared, because the clear would empty the
				// list the pictures come from.
				List<BufferedImage> pictures = getShootingScreenPictures();
				synchronized (shootingScreenResultsMutex) {
					getScreen(w).clearShootingResults();
				}
				if (pictures.size() == 0) {
					throw new StandardError(
							"Could not get picture(s) !");
				}
				// All cells travel as one PhotoShootingResult; apply splits it back with
				// splitPictureQueue.
				BufferedImage picture = joinPictureQueue(pictures);
				state.addShootingResult(new PhotoShootingResult(picture));
				// With no attempts left and a single result, there is nothing to choose, so the
				// first result is selected and the feature ends.
				if (state.getRemainingAttempts() == 0
						&& state.getShootingResultCount() == 1) {
					state.setPictureSelection(0);
					ended();
				}
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				// Attempts still left after this shot lead to review; otherwise a single picture
				// goes to the flash preview, or to whatever follows it when that preview is off,
				// and several results go to selection.
				if (this.remainingAttemptsAtNextStep > 0) {
					return getStep_REVIEW();
				} else if (this.pictureCountAtNextStep == 1) {
					if (TheConfiguration.ScreensConfiguration.flashPicturePreviewEnabled) {
						return getStep_FLASH_PREVIEW();
					} else {
						return getStep_FLASH_PREVIEW().getNext(w);
					}
				} else {
					return getStep_SELECTION();
				}
			}
		};
	}

	/**
	 * Returns a new list on each call; every result is cast to PhotoShootingResult, so the screen
	 * must hold only photo results.
	 */
	protected List<BufferedImage> getShootingScreenPictures() {
		synchronized (this.shootingScreenResultsMutex) {
			List<BufferedImage> result = new ArrayList<BufferedImage>();
			for (IShootingResult shootingResult : getShootinStepScreen()
					.getScreenShootingResults()) {
				result.add(((PhotoShootingResult) shootingResult).getPicture());
			}
			return result;
		}
	}

	/**
	 * Draws index + 1 in black at size 200 and fills the transparent parts with light gray, so the
	 * placeholder reads as a solid tile.
	 */
	protected BufferedImage getTemplatePictureNumberImage(int pictureIndex) {
		BufferedImage result = ImageUtils.getTextImage(
				Integer.toString(pictureIndex + 1),
				TextUtils.getSmoothFont(200), Color.BLACK);
		result = ImageUtils.removeTransparency(result, Color.LIGHT_GRAY);
		return result;
	}

	@Override
	public AbstractFilter getLiveViewFilter() {
		return new AbstractHeadlessFilter() {
			// Everything up to textImage is computed once, when the filter is created, and reused
			// for every frame.
			double liveCameraImageSizeFactor;
			Dimension liveCameraImageSize;
			BufferedImage liveTemplateImage;
			BufferedImage liveTemplateBackground;
			BufferedImage textImage;
			float currentCellCameraFrameOpacity;
			// -1 matches no queue size, so the first frame always counts as a change of cell.
			int lastCurrentIndex = -1;

			{
				int liveViewHeight = TheConfiguration.CollageFormatConfiguration.liveViewTemplateHeight;
				// Scales the camera's corrected photo format to the live-view height, keeping its
				// ratio, for the side-by-side camera view.
				this.liveCameraImageSize = MathUtils
						.toDimension(MathUtils.scaleToHeight(MathUtils
								.toDoublePoint(Camera.get()
										.getCorrectedPhotoFormat()
										.toDimension()), liveViewHeight));
				this.liveTemplateImage = ImageUtils.scaleToHeight(
						CollageFormat.this.templateImage, liveViewHeight);
				this.liveTemplateBackground = ImageUtils.scaleToHeight(
						CollageFormat.this.getBackgroundImageAdjustedToOutput(true),
						liveViewHeight);
				this.textImage = getTemplateTextImage(this.liveTemplateImage);
			}

			@Override
			protected FilteringContext doExecute(
					FilteringContext context) {
				BufferedImage cameraImage = context.getImage();
				// A fresh copy for each frame, so the shared defaults are never overwritten with
				// pictures.
				Map<String, BufferedImage> templateValues = new HashMap<String, BufferedImage>(
						CollageFormat.this.defaultTemplateValues);
				List<BufferedImage> pictureQueue = livePictureQueueAccessor
						.get();
				for (int i = 0; i < pictureQueue.size(); i++) {
					BufferedImage eachPicture = pictureQueue.get(i);
					templateValues.put(
							getTemplatePictureFormattedNumber(i),
							eachPicture);
				}
				// hasCurrentCellIndexChanged updates lastCurrentIndex and runs only when the first
				// test passes; on a cell change the fade restarts and that frame shows the number
				// placeholder.
				if (shouldCameraFrameBeDisplayedInCurrentCell()
						&& !hasCurrentCellIndexChanged()) {
					// The next empty cell has index queue size, so with two pictures taken the
					// camera frame goes into cell "3".
					templateValues
							.put(getTemplatePictureFormattedNumber(pictureQueue
									.size()), getCameraFrameToDisplayInCurrentCell(cameraImage));
				} else {
					resetCameraFrameDisplayInCurrentCell();
				}
				templateValues.put(TEMPLATE_TEXT_PARAMETER_NAME,
						this.textImage);

				BufferedImage printPreview = TemplateFilters
						.execute(this.liveTemplateImage,
								CollageFormat.this.templateFilters,
								templateValues);
				// drawTemplateOnBackground paints into its target, so a copy keeps the cached
				// background clean for the next frame.
				BufferedImage liveTemplateBackgroundCopy = ImageUtils
						.copy(this.liveTemplateBackground);
				drawTemplateOnBackground(printPreview,
						liveTemplateBackgroundCopy);
				printPreview = liveTemplateBackgroundCopy;

				BufferedImage finalImage;
				// When duplicated, the template preview and the camera stream scaled to
				// liveCameraImageSize are joined into one frame.
				if (TheConfiguration.CollageFormatConfiguration.liveViewVideoStreamDuplicated) {
					finalImage = ImageUtils
							.joinImages(
									Arrays.asList(
											printPreview,
											cameraImage
													.getScaledInstance(
															this.liveCameraImageSize.width,
															this.liveCameraImageSize.height,
															Image.SCALE_FAST)),
									true);
				} else {
					finalImage = printPreview;
				}
				return context.withImage(finalImage);
			}

			private void resetCameraFrameDisplayInCurrentCell() {
				this.currentCellCameraFrameOpacity = 0f;
			}

			// Fades the camera frame in, a step further on each frame, until it is fully opaque.
			private BufferedImage getCameraFrameToDisplayInCurrentCell(BufferedImage cameraImage) {
				BufferedImage result;
				// A frozen video image is shown as is. For every other frame, each pixel's alpha
				// is multiplied by the current opacity.
				if (this.currentCellCameraFrameOpacity < 1f && !Camera.get().isVideoComponentImageFrozen()) {
					result = new BufferedImage(cameraImage.getWidth(), cameraImage.getHeight(), ImageUtils.getAdaptedBufferedImageType());
					for (int x = 0; x < result.getWidth(); x++) {
					    for (int y = 0; y < result.getHeight(); y++) {
					        Color pixelColor = new Color(cameraImage.getRGB(x, y), true);
					        Color newPixelColor = new Color(pixelColor.getRed(), pixelColor.getGreen(), pixelColor.getBlue(),
					        		  Math.round(pixelColor.getAlpha() * this.currentCellCameraFrameOpacity));
					        result.setRGB(x, y, newPixelColor.getRGB());
					    }
					}
					// With minimumFrameCountBeforeShooting 4, opacity goes 0, 0.25, 0.5, 0.75,
					// then 1, after which frames pass through unchanged.
					this.currentCellCameraFrameOpacity += 1f / TheConfiguration.CameraConfiguration.PhotoConfiguration.minimumFrameCountBeforeShooting;
				} else {
					result = cameraImage;
				}
				return result;
			}

			private boolean hasCurrentCellIndexChanged() {
				// The cell being filled is the one after the pictures already in the queue.
				int currentCellIndex = livePictureQueueAccessor.get().size();
				boolean result = this.lastCurrentIndex != currentCellIndex;
				this.lastCurrentIndex = currentCellIndex;
				return result;
			}
		};
	}

	/**
	 * All three must hold: the display is enabled, the shooting screen is showing, and, when the
	 * stream is also shown beside the template, shooting has started.
	 */
	protected boolean shouldCameraFrameBeDisplayedInCurrentCell() {
		if (TheConfiguration.CollageFormatConfiguration.displayCameraFramesInCurrentCellDuringCountDown
				&& Boolean.TRUE.equals(state.getCustomValues().get(
						SHOWING_SHOOTING_SCREEN_CUSTOM_VALUE_KEY))
				&& (!TheConfiguration.CollageFormatConfiguration.liveViewVideoStreamDuplicated || getExecutionWindow().getScreen(
						ShootingScreen.class).isScreenShootingStarted())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IShootingResult apply(IShootingResult joinedShootingResults,
			AbstractFilter postProcessingEffect, boolean preview) {
		// A null result leaves only the numbered placeholders, which gives an empty template with
		// numbered cells.
		BufferedImage joinedPictures = joinedShootingResults == null ? null
				: ((PhotoShootingResult) joinedShootingResults).getPicture();
		Map<String, BufferedImage> templateValues = new HashMap<String, BufferedImage>(
				this.defaultTemplateValues);
		if (joinedPictures != null) {
			List<BufferedImage> pictureQueue = splitPictureQueue(joinedPictures);
			if (postProcessingEffect != null) {
				// Works on a copy, so the list from splitPictureQueue is not modified while
				// effects are applied.
				pictureQueue = new ArrayList<BufferedImage>(pictureQueue);
				for (int i = 0; i < pictureQueue.size(); i++) {
					BufferedImage picture = pictureQueue.get(i);
					// The effect runs on each cell picture on its own, not on the joined strip.
					picture = postProcessingEffect.execute(
							new FilteringContext().withImage(picture))
							.getImage();
					pictureQueue.set(i, picture);
				}
			}
			templateValues.putAll(this.getTemplateValues(pictureQueue));
		}

		BufferedImage finalTemplateImage = this.templateImage;
		// Output size comes from the DPI (300 for print, 150 for preview) and the page
		// orientation; the template is scaled to it before the text image is sized from it.
		Dimension outputSize = MathUtils.getOutputSize(
				getPrintDPI(preview), getPageOrientation());
		finalTemplateImage = ImageUtils.scalePreservingRatio(finalTemplateImage, outputSize.width, outputSize.height, true, true);

		templateValues.put(TEMPLATE_TEXT_PARAMETER_NAME,
				getTemplateTextImage(finalTemplateImage));

		BufferedImage filledTemplate = TemplateFilters
				.execute(finalTemplateImage, this.templateFilters,
						templateValues);
		BufferedImage result = this
				.getBackgroundImageAdjustedToOutput(preview);
		// filledTemplate is fitted inside the background, then the whole page is turned from
		// portrait to the configured orientation.
		drawTemplateOnBackground(filledTemplate, result);
		result = ImageUtils.changeOrientationFromPortraitTo(result,
				getPageOrientation());
		return new PhotoShootingResult(result);
	}

	@Override
	protected IShootingResult adaptShootingResultForPreview(
			IShootingResult shootingResult) {
		BufferedImage picture = ((PhotoShootingResult) shootingResult)
				.getPicture();
		// With a preview resolution of 400 and 3 cells, the joined picture is scaled to a height
		// of 300 × 3 = 900.
		int previewResolution = Math
				.round(.75f * TheConfiguration.ScreensConfiguration.defaultFormatPreviewResolution);
		picture = ImageUtils.scaleToHeight(picture, previewResolution
				* this.getTemplatePictureCount());
		return new PhotoShootingResult(picture);
	}

	protected BufferedImage getTemplateTextImage(BufferedImage templateImage) {
		String text = getTemplateText();
		// Empty text disables the text overlay; a template without a "text" overlay gets the null
		// image instead.
		if (text.length() == 0) {
			return OverlayFile.DISABLING_IMAGE;
		}
		OverlayFile textTemplateFilter = getTextTemplateFilter();
		if (textTemplateFilter == null) {
			return ImageUtils.NULL_IMAGE;
		}
		Font font;
		Color color;
		if (textTemplateFilter instanceof TextOverlay) {
			font = ((TextOverlay) textTemplateFilter).getFont(templateImage);
			color = ((TextOverlay) textTemplateFilter).color;
		} else {
			// Without a TextOverlay, the size follows the template: 800 × 1200 gives (800 + 1200)
			// / 10 = 200, drawn in white.
			float fontSize = (templateImage.getWidth() + templateImage
					.getHeight()) / 10f;
			font = TextUtils.getCalligraphicFont(Math.round(fontSize));
			color = Color.WHITE;
		}
		BufferedImage result = ImageUtils.getTextImage(text, font, color);
		return result;
	}

	/**
	 * Returns the first overlay whose file path is exactly "text", or null when there is none.
	 */
	protected OverlayFile getTextTemplateFilter() {
		for (AbstractFilter filter : this.templateFilters) {
			if (filter instanceof OverlayFile) {
				OverlayFile overlayFile = (OverlayFile) filter;
				if (TEMPLATE_TEXT_PARAMETER_NAME.equals(overlayFile.filePath)) {
					return overlayFile;
				}
			}
		}
		return null;
	}

	protected String getTemplateText() {
		return TheConfiguration.CollageFormatConfiguration.templateText;
	}

	/**
	 * Uses the same key scheme as the live view, so picture i fills cell i + 1; it adds no
	 * placeholders.
	 */
	public Map<String, BufferedImage> getTemplateValues(
			List<BufferedImage> pictureQueue) {
		Map<String, BufferedImage> result = new HashMap<String, BufferedImage>();
		for (int i = 0; i < pictureQueue.size(); i++) {
			BufferedImage eachPicture = pictureQueue.get(i);
			result.put(getTemplatePictureFormattedNumber(i), eachPicture);
		}
		return result;
	}

	protected String getTemplatePictureFormattedNumber(int pictureIndex) {
		return MessageFormat.format(TEMPLATE_IMAGE_PARAMETER_NAME_FORMAT,
				pictureIndex + 1);
	}

	/**
	 * Draws into background itself, scaling templateResultImage to the rectangle that
	 * MathUtils.scaleToFitInside computes for the background size.
	 */
	public void drawTemplateOnBackground(
			BufferedImage templateResultImage, BufferedImage background) {
		Dimension templateResultImageSize = new Dimension(templateResultImage
				.getWidth(), templateResultImage.getHeight());
		Dimension backgroundSize = new Dimension(background.getWidth(),
				background.getHeight());
		Rectangle drawBounds = MathUtils.scaleToFitInside(
				templateResultImageSize, backgroundSize);
		Graphics2D graphics = background.createGraphics();
		ImageUtils.drawSmoothlyScaled(graphics,
				templateResultImage, drawBounds.x, drawBounds.y,
				drawBounds.width, drawBounds.height);
		graphics.dispose();
	}

	public BufferedImage joinPictureQueue(List<BufferedImage> pictureQueue) {
		// Paired with splitPictureQueue through the same false flag, so a strip built here can be
		// cut back into its pictures.
		return ImageUtils.joinImages(pictureQueue, false);
	}

	public List<BufferedImage> splitPictureQueue(
			BufferedImage joinedPictures) {
		// Cuts into getTemplatePictureCount pieces, so the strip must have been made for a
		// template with the same count.
		return ImageUtils.splitImage(joinedPictures,
				getTemplatePictureCount(), false);
	}

	protected static File getDirectory() {
		return new File(TheConstants.templatesDirectoryPath,
				"collage");
	}

	public static CollageFormat buildForExecution(ProductExecutionFeature productExecution) {
		return new CollageFormat(productExecution,
				TheConfiguration.CollageFormatConfiguration.templateName,
				Accessor.returning(Collections
						.<BufferedImage> emptyList())) {
			{
				// Set in the instance initializer because the constructor arguments cannot refer
				// to the new instance; after this, the live view reads the pictures taken so far
				// from the shooting screen.
				this.livePictureQueueAccessor = new Accessor<List<BufferedImage>>() {
					@Override
					public List<BufferedImage> get() {
						return getShootingScreenPictures();
					}
				};
			}
		};
	}

	public static CollageFormat buildForConfiguration(String templateName
		) {
		// Has no execution state or shooting window, so the camera-frame decision depends only on
		// the configuration flag.
		return new CollageFormat(ProductExecutionFeature.NULL,
				templateName,
				Accessor.returning(Collections
						.<BufferedImage> emptyList())) {
			@Override
			protected boolean shouldCameraFrameBeDisplayedInCurrentCell() {
				return TheConfiguration.CollageFormatConfiguration.displayCameraFramesInCurrentCellDuringCountDown;
			}
		};
	}

	public static CollageFormat buildForPreview(String templateName) {
		return new CollageFormat(ProductExecutionFeature.NULL, templateName,
				Accessor.returning(Collections
						.<BufferedImage> emptyList())) {
			{
				// Runs after the super constructor, so defaultTemplateValues was built before the
				// template was shrunk to fit 100 × 100.
				this.templateImage = ImageUtils.scalePreservingRatio(this.templateImage, 100, 100, true, false);
			}

			@Override
			protected int getPrintDPI(boolean preview) {
				// Together with portrait, no text and a 1x1 background, this keeps the thumbnail
				// cheap and independent of the configuration.
				return 72;
			}

			@Override
			public String getPageOrientation() {
				return "Portrait";
			}

			@Override
			protected String getTemplateText() {
				return "";
			}

			@Override
			protected BufferedImage getRawBackgroundImage() {
				return new BufferedImage(1, 1, ImageUtils.getAdaptedBufferedImageType());
			}
		};
	}

	public static File getTemplateImageFile(String templateName) {
		return new File(getDirectory(), templateName + ".png");
	}

	public static File getTemplateFiltersFile(String templateName) {
		return new File(getDirectory(), templateName + "." + "ifi");
	}

	public static File getBackgroundImageFile() {
		return new File(getDirectory(), "background.png");
	}

	protected BufferedImage getBackgroundImageAdjustedToOutput(boolean preview) {
		BufferedImage result = getRawBackgroundImage();

		Dimension outputSize = MathUtils.getOutputSize(
				getPrintDPI(preview), getPageOrientation());
		// Scales the raw background to the page size for the chosen DPI and orientation.
		result = ImageUtils.scalePreservingRatio(result, outputSize.width, outputSize.height, false, true, true, true);

		return result;
	}

	protected BufferedImage getRawBackgroundImage() {
		return ImageCache.PHOYO_INSTANCE
				.get(getBackgroundImageFile().getPath());
	}

	protected int getPrintDPI(boolean preview) {
		// Preview renders at half the print resolution.
		return preview ? 150 : 300;
	}

	public static String getBestPageOrientation(CollageFormat format) {
		BufferedImage templateImage = format.getTemplateImage();
		// A square template counts as portrait.
		if (templateImage.getWidth() > templateImage.getHeight()) {
			return "Landscape";
		} else {
			return "Portrait";
		}
	}

	/**
	 * Names come from ".ifi" files only, with the suffix removed and sorted alphabetically; a
	 * matching ".png" is not checked.
	 */
	public static List<String> listTemplateNames() {
		List<String> result = new ArrayList<String>();
		final String filtersFileSuffix = ".ifi";
		FilenameFilter fileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(filtersFileSuffix);
			}
		};
		for (File file : getDirectory().listFiles(fileFilter)) {
			String templateName = file.getName().substring(0,
					file.getName().length() - filtersFileSuffix.length());
			result.add(templateName);
		}
		Collections.sort(result);
		return result;
	}
}
