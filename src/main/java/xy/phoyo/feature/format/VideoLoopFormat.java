/*
 * Defines a looping video product format on top of RawFormat, with price, directions, orientation,
 * cropping, filters, recording duration, preview loop count and replay speed read from the
 * VideoLoopFormatConfiguration section and constant file paths. Each recorded clip passes through
 * the execution state, where its rate is scaled by the replay speed factor and it is wrapped so
 * its icon images come from the sequence's returning frame iterator. apply bakes that returning
 * frame order into a new sequence in the configured page orientation, keeping the scaled rate.
 * Review and flash preview screens loop with returning on, print media is refused, and post image
 * processing is reported as unsupported.
 */
package xy.phoyo.feature.format;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.Iterator;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.media.AbstractMedia;
import xy.phoyo.feature.media.PrintMedia;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.screen.ShotReviewScreen;
import xy.phoyo.screen.VideoShootingScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.VideoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.ExecutionWindow;

public class VideoLoopFormat
extends RawFormat {

	/**
	 * Entry point for running this format alone: it initializes the application and opens an
	 * execution window whose main feature is this format built on ProductExecutionFeature.NULL.
	 */
	public static void main(String[] args) throws Exception {
		Main.initializeApplication();

		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				return new VideoLoopFormat(ProductExecutionFeature.NULL);
			}
		};
		w.setVisible(true);
	}

	public VideoLoopFormat(ProductExecutionFeature feature) {
		super(feature);
		// The price is read from configuration once, here at construction.
		setPrice(TheConfiguration.VideoLoopFormatConfiguration.price);
	}

	@Override
	protected Sound getPositioningSpeech() {
		return SoundCache.PHOYO_INSTANCE.get(TheConstants.videoLoopFormatPositioningSpeechFilePath);
	}

	@Override
	public boolean skipsDirections() {
		// Directions are skipped exactly when the directions screen is disabled in configuration.
		return !TheConfiguration.VideoLoopFormatConfiguration.directionsScreenEnabled;
	}

	@Override
	public int getDirectionsMinimumDurationSeconds() {
		return TheConfiguration.VideoLoopFormatConfiguration.directionsMinimumDurationSeconds;
	}

	@Override
	public String getDirectionsAudioFilePath() {
		return TheConstants.videoLoopFormatDirectionsSpeechFilePath;
	}
	
	@Override
	public String getDirectionsImageFilePath() {
		return TheConstants.videoLoopFormatDirectionsImageFilePath;
	}

	@Override
	public String getDirectionsText() {
		return TheConfiguration.VideoLoopFormatConfiguration.directionsText;
	}

	@Override
	public String getDescription() {
		return T.to("Capture stunning video loops");
	}

	@Override
	public String getTitle() {
		return T.to("Video Loop");
	}

	public static String getKind() {
		return T.t("Video Loop (Boomerang GIF)");
	}
	
	@Override
	public Image getIconImage() {
		return ImageCache.PHOYO_INSTANCE.get(TheConstants.videoLoopImageFilePath);
	}

	@Override
	public String getPageOrientation() {
		return TheConfiguration.VideoLoopFormatConfiguration.pageOrientationPortraitOrLandscape;
	}

	@Override
	protected ShootingScreen getShootinStepScreen() {
		// The recording duration is set on the window's screen each time this step is requested.
		VideoShootingScreen screen = getExecutionWindow().getScreen(VideoShootingScreen.class);
		screen.setScreenRecordingDurationMilliseconds(TheConfiguration.VideoLoopFormatConfiguration.recordingDurationMilliseconds);
		return screen;
	}

	@Override
	protected FlashInformationScreen getFlashPreviewStepScreen() {
		FlashInformationScreen screen = super.getFlashPreviewStepScreen();
		screen.setScreenVideoLooping(true);
		// Both looping and loop returning are on here, whereas SimpleVideoFormat turns returning
		// off.
		screen.setScreenVideoLoopReturning(true);
		screen.setScreenVideoMinimumLoopCount(TheConfiguration.VideoLoopFormatConfiguration.flashPreviewLoopCount);
		return screen;
	}

	@Override
	protected ShotReviewScreen getReviewStepScreen() {
		ShotReviewScreen screen = super.getReviewStepScreen();
		screen.setScreenVideoLooping(true);
		screen.setScreenVideoLoopReturning(true);
		return screen;
	}

	@Override
	protected String getShotSelectionPossibilityTitle(int number) {
		// number is zero-based, so index 0 is titled with 1.
		return MessageFormat.format(T.to("Video n\u00b0{0}"), number + 1);
	}
	
	@Override
	protected long getShotSelectionScreenUpdateIntervalMilliseconds() {
		// No results means no rate to average, so -1 is returned rather than dividing by zero.
		if (state.getShootingResultCount() == 0) return -1;
		float fpsSum = 0.0f;
		for (int i = 0; i < state.getShootingResultCount(); ++i) {
			VideoShootingResult shootingResult = (VideoShootingResult) state.getShootingResult(i, true);
			fpsSum += shootingResult.getVideoSequence().getFps();
		}
		// Mean of the stored, already scaled rates, turned into milliseconds per frame; three
		// clips at 20 fps give round(1000 / 20) = 50 ms.
		float averageFps = fpsSum / state.getShootingResultCount();
		return Math.round(1000.0 / averageFps);
	}
	
	@Override
	protected ExecutionState createExecutionState() {
		return new ExecutionState() {
			@Override
			public void addShootingResult(IShootingResult shootingResult) {
				final VideoSequence videoSequence = ((VideoShootingResult) shootingResult).getVideoSequence();
				// The sequence's own rate is scaled, so a factor of 0.5 plays a 20 fps recording
				// at 10 fps everywhere it is read later.
				videoSequence.setFps(videoSequence.getFps() * (float) TheConfiguration.VideoLoopFormatConfiguration.replaySpeedFactor);
				// The same sequence is rewrapped so that icon images follow the returning frame
				// iterator.
				shootingResult = new VideoShootingResult(videoSequence) {
					@Override
					protected Iterator<Image> getIconImageIterator() {
						return this.getVideoSequence().getReturningFrameIterator();
					}
				};
				super.addShootingResult(shootingResult);
			}
		};
	}
	
	@Override
	public String getCroppingMethod() {
		return TheConfiguration.VideoLoopFormatConfiguration.inputCroppingMethodFaceOrOutputOrNone;
	}
	
	@Override
	public AbstractFilter getLiveViewFilter() {
		// Live view crops each camera image around the face frame with the configured method and
		// orientation, then applies the configured filters.
		return new AbstractHeadlessFilter() {
			@Override
			protected FilteringContext doExecute(FilteringContext context) {
				BufferedImage image = context.getImage();
				image = ImageUtils.crop(FaceFrame.getInstance(), image, VideoLoopFormat.this.getCroppingMethod(),
						VideoLoopFormat.this.getPageOrientation());
				image = ImageUtils.filter(image, TheConfiguration.VideoLoopFormatConfiguration.filters);
				return context.withImage(image);
			}
		};
	}

	@Override
	protected IShootingResult adaptShootingResultForPreview(IShootingResult shootingResult) {
		// Preview, review and flash preview all use the result unchanged.
		return shootingResult;
	}

	@Override
	public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview) {
		final VideoSequence videoSequence = ((VideoShootingResult) shootingResult).getVideoSequence();
		final VideoSequence newVideoSequence = new VideoSequence();
		// Unlike SimpleVideoFormat, frames are read through the returning iterator, so whatever
		// order it yields becomes the recorded order of the new sequence.
		Iterator<Image> iterator = videoSequence.getReturningFrameIterator();
		newVideoSequence.beginRecording(false);
		while (iterator.hasNext()) {
			BufferedImage picture = ImageUtils.getBufferedImage(iterator.next());
			// Each frame is turned from portrait into the configured page orientation before
			// recording.
			picture = ImageUtils.changeOrientationFromPortraitTo(picture, getPageOrientation());
			newVideoSequence.recordFrame(picture);
		}
		newVideoSequence.endRecording();
		// The rate is copied after endRecording, so the new sequence plays at the source's scaled
		// rate; postProcessingEffect and preview are not used.
		newVideoSequence.setFps(videoSequence.getFps());
		return new VideoShootingResult(newVideoSequence);
	}

	@Override
	protected IShootingResult buildReviewShootingResult(IShootingResult shootingResult) {
		return shootingResult;
	}

	@Override
	protected IShootingResult buildFlashPreviewShootingResult(IShootingResult shootingResult) {
		return shootingResult;
	}

	@Override
	public boolean isCompatibleWithPostImageProcessing() {
		// False marks this format as not supporting post image processing.
		return false;
	}
	
	@Override
	public boolean isCompatibleWith(AbstractMedia media) {
		// Print media is refused outright; any other media is left to RawFormat.
		if (media instanceof PrintMedia) return false;
		return super.isCompatibleWith(media);
	}
}
