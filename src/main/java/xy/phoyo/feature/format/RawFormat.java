/*
 * Runs the simple single-photo product as a chain of steps that share the format's state: each
 * step's setUp configures its screen, cleanUp records results into state, and getNext picks the
 * following step, with null ending the chain. After each shot, remaining attempts lead to a review
 * where the user validates or reshoots. Once attempts run out, a single picture goes to a flash
 * preview and several go to a selection screen. apply crops the camera picture as configured and
 * turns it to the page orientation, while the review and preview images also pass through
 * in-memory printing and a paper effect.
 */
package xy.phoyo.feature.format;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.Assertion;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.screen.ShotReviewScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.ExecutionWindow;

public class RawFormat extends AbstractFormat {

	public RawFormat(ProductExecutionFeature productExecution) {
		super(productExecution);
		setPrice(TheConfiguration.RawFormatConfiguration.price);
	}
	
	@Override
	protected IShootingResult adaptShootingResultForPreview(IShootingResult shootingResult) {
		// The cast assumes a photo result; the picture is scaled to fit a square of the configured
		// preview resolution while keeping its aspect ratio.
		BufferedImage picture = ((PhotoShootingResult) shootingResult).getPicture();
		picture = ImageUtils.scalePreservingRatio(picture, TheConfiguration.ScreensConfiguration.defaultFormatPreviewResolution, TheConfiguration.ScreensConfiguration.defaultFormatPreviewResolution, true, true);
		return new PhotoShootingResult(picture);
	}

	protected void ended() {}
	
	@Override
	public AbstractStep getFirstStep() {
		// Clearing the shared state makes every run start with no shots and no selection before
		// the first shooting step.
		state.clear();
		return getStep_SHOOTING();
	}

	protected AbstractStep getStep_SHOOTING() {
		return new AbstractStep() {
			// These values are computed in setUp and read by cleanUp and getNext, so setUp must
			// run first on each step instance.
			int remainingAttemptsAtNextStep;
			int pictureCountAtNextStep;

			@Override
			public ShootingScreen getScreen(ExecutionWindow w) {
				return getShootinStepScreen();
			}

			@Override
			public void setUp(ExecutionWindow w) {
				// At least one attempt must be configured, since every path below expects one shot
				// or more.
				Assertion.check(new Assertion.Predicate() {
					@Override
					protected boolean isTrue() {
						if (TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts >= 1) {
							return true;
						} else {
							return false;
						}
					}
				});

				// The live view gets the same crop that apply uses, so the user sees the final
				// framing; cleanUp removes this filter again.
				Camera.get().setDisplayFilter(getLiveViewFilter());
				Camera.get().setCurrentVideoFrame(null);
				
				MiscUtils.ensureCameraActive();
				final ShootingScreen screen = getScreen(w);
				screen.setScreenExpectedPictureCount(1);
				// The last-attempt notice only appears when several attempts are configured; for
				// example, with a maximum of 3 and 1 remaining it shows, but with a maximum of 1
				// it never does.
				screen.setScreenNotifyLastAttempt(state.getRemainingAttempts() == 1 && TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts > 1);
				screen.setScreenInterruptible(!isInChargeOfIdleState());
				screen.setScreenAssistanceSpeech(getPositioningSpeech());
				screen.setScreenDirectionsEnabled(!skipsDirections());
				screen.setScreenDirectionsText(getDirectionsText());
				screen.setScreenDirectionsImage(ImageCache.PHOYO_INSTANCE.get(getDirectionsImageFilePath()));
				screen.setScreenDirectionsAudio(SoundCache.PHOYO_INSTANCE.get(getDirectionsAudioFilePath()));
				screen.setScreenDirectionsMinimumDurationSeconds(getDirectionsMinimumDurationSeconds());
				// Example with a maximum of 3 on the first shot: 3 remaining gives 2, and 0 shots
				// gives 1, so getNext goes to the review.
				remainingAttemptsAtNextStep = state.getRemainingAttempts() - 1;
				pictureCountAtNextStep = state.getShootingResultCount() + 1;
			}

			@Override
			public void cleanUp(ExecutionWindow w) {
				Camera.get().setDisplayFilter(null);

				// On timeout or error
				if (isTimedOut() || isInError()) {
					return;

				// No picture was taken
				} else if (getScreen(w).getScreenShootingResults().size() == 0) { 
					return;
				}

				// Usual Processing
				IShootingResult newShootingResult = getScreen(w).getScreenShootingResults().get(0);
				getScreen(w).clearShootingResults();
				state.addShootingResult(newShootingResult);
				// The newest shot becomes the default selection.
				state.setPictureSelection(state.getShootingResultCount() - 1);
				// This applies when the whole run has one attempt: no review or selection step
				// follows, so the selection and the end hook are settled here.
				if (remainingAttemptsAtNextStep == 0 && pictureCountAtNextStep == 1) {
					state.setPictureSelection(0);
					ended();
				}
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				// Remaining attempts lead to a review; with none left, a single shot goes to the
				// flash preview and several go to the selection. For example, with a maximum of 3
				// and two rejected shots, the third shot leaves 0 attempts and 3 pictures, which
				// gives the selection screen.
				if (remainingAttemptsAtNextStep > 0) {
					return getStep_REVIEW();
				} else if (pictureCountAtNextStep == 1) {
					if (TheConfiguration.ScreensConfiguration.flashPicturePreviewEnabled) {
						return getStep_FLASH_PREVIEW();
					} else {
						// With the preview disabled, the preview step's successor is taken without
						// showing it; that successor is null, so the run ends.
						return getStep_FLASH_PREVIEW().getNext(w);
					}
				} else {
					return getStep_SELECTION();
				}
			}
			
		};
	}
	
	protected ShootingScreen getShootinStepScreen() {
		return getExecutionWindow().getScreen(ShootingScreen.class);
	}

	protected Sound getPositioningSpeech() {
		return SoundCache.PHOYO_INSTANCE.get(TheConstants.rawFormatPositioningSpeechFilePath);
	}

	public boolean skipsDirections() {
		return !TheConfiguration.RawFormatConfiguration.directionsScreenEnabled;
	}

	public int getDirectionsMinimumDurationSeconds() {
		return TheConfiguration.RawFormatConfiguration.directionsMinimumDurationSeconds;
	}

	@Override
	public String getDirectionsAudioFilePath() {
		return TheConstants.rawFormatDirectionsSpeechFilePath;
	}

	@Override
	public String getDirectionsImageFilePath() {
		return TheConstants.rawFormatDirectionsImageFilePath;
	}

	public String getDirectionsText() {
		return TheConfiguration.RawFormatConfiguration.directionsText;
	}

	protected AbstractStep getStep_REVIEW() {
		return new AbstractStep() {
			@Override
			public ShotReviewScreen getScreen(ExecutionWindow w) {
				return getReviewStepScreen();
			}
			
			@Override
			public void setUp(ExecutionWindow w) {
				final ShotReviewScreen screen = getScreen(w);
				// The review always shows the most recent shot.
				IShootingResult shootingResult = state.getShootingResult(state.getShootingResultCount() - 1, true);
				screen.setScreenShootingResult(buildReviewShootingResult(shootingResult));
				screen.setScreenRemainingAttempts(state.getRemainingAttempts());
			}
			
			@Override
			public void cleanUp(ExecutionWindow w) {
				// Ended?
				if (w.getScreen(ShotReviewScreen.class).isShotValidated()) {
					state.setPictureSelection(state.getShootingResultCount() - 1);
					ended();
				}
			}
			
			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				if (w.getScreen(ShotReviewScreen.class).isShotValidated()) {
					Assertion.check(new Assertion.Predicate() {
						@Override
						protected boolean isTrue() {
							// On validation, the shots taken plus the attempts left must add up to
							// the configured maximum.
							if (state.getShootingResultCount() + state.getRemainingAttempts() == TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts) {
								return true;
							} else {
								return false;
							}
						}
					});
					return null;
				} else {
					// A rejection returns to shooting; this step is only reached while the
					// shooting step's computed remaining count is above zero.
					return getStep_SHOOTING();
				}
			}
		};
	}

	protected ShotReviewScreen getReviewStepScreen() {
		return getExecutionWindow().getScreen(ShotReviewScreen.class);
	}

	protected AbstractStep getStep_SELECTION() {
		return new AbstractStep() {
			@Override
			public SelectionScreen getScreen(ExecutionWindow w) {
				return getSelectionStepScreen();
			}

			@Override
			public void setUp(ExecutionWindow w) {
				final SelectionScreen screen = getScreen(w);
				screen.setScreenTitle(null);
				screen.setScreenInterruptible(true);

				screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.selectionValidationSpeechFilePath));
				List<SelectionScreen.IPossibility> possibilities = new ArrayList<SelectionScreen.IPossibility>();
				// One possibility is built per shot, in shooting order, so a screen index equals a
				// shot index and the titles read "Picture n°1", "Picture n°2", and so on.
				for (int i = 0; i < state.getShootingResultCount(); i++) {
					IShootingResult shootingResult = state.getShootingResult(i, true);
					final IShootingResult reviewShootingResult = buildReviewShootingResult(shootingResult);
					final int finalIndex = i;
					possibilities.add(new SelectionScreen.IPossibility() {
						@Override
						public Image getImage() {
							return reviewShootingResult.getIconImage();
						}

						@Override
						public String getTitle() {
							return RawFormat.this.getShotSelectionPossibilityTitle(finalIndex);
						}

						@Override
						public String getSubTitle() {
							return null;
						}

						@Override
						public String getDescription() {
							return T.to("Select an item");
						}

						@Override
						public Object getResult() {
							// There is no result object; the chosen shot is read back by index in
							// cleanUp.
							return null;
						}
					});
				}
				// The first shot is preselected.
				screen.setScreenPossibilities(possibilities, 0);
				screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(getShotSelectionScreenUpdateIntervalMilliseconds());
			}

			@Override
			public void cleanUp(ExecutionWindow w) {
				// The screen index maps straight to the shot index because the possibilities were
				// built in shooting order.
				state.setPictureSelection(getScreen(w).getScreenSelectionIndex());
				ended();
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				return null;
			}
		};
	}
	
	protected String getShotSelectionPossibilityTitle(int index) {
		return MessageFormat.format(T.to("Picture n°{0}"), index + 1);
	}
	
	protected long getShotSelectionScreenUpdateIntervalMilliseconds() {
		return -1;
	}

	protected SelectionScreen getSelectionStepScreen() {
		return getExecutionWindow().getScreen(SelectionScreen.class);
	}

	protected AbstractStep getStep_FLASH_PREVIEW() {
		return new AbstractStep() {
			@Override
			public FlashInformationScreen getScreen(ExecutionWindow w) {
				return getFlashPreviewStepScreen();
			}

			@Override
			public void setUp(ExecutionWindow w) {
				FlashInformationScreen screen = getScreen(w);
				screen.setScreenTitle(T.to("Preview"));
				screen.setScreenMultilineMessage(null);
				// Shows the shot already selected by the preceding shooting step's cleanUp.
				screen.setScreenShootingResult(buildFlashPreviewShootingResult(state.getShootingResult(state.getShootingResultSelection(), false)));
				screen.setScreenAudioMessage(null);
				screen.setScreenMinimumDurationSeconds(TheConfiguration.CameraConfiguration.PhotoConfiguration.flashPreviewDurationSeconds);
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				return null;
			}
		};
	}

	protected IShootingResult buildFlashPreviewShootingResult(IShootingResult shootingResult) {
		// This image is printed to memory with 300, where the review image uses 150, and is then
		// turned back to portrait so it is displayed upright.
		IShootingResult result = apply(shootingResult, null, false);
		BufferedImage picture = result.getPrintableImage();
		picture = FormattedPicturePrintingManager.get().printToMemory(picture, 300);
		picture = ImageUtils.changeOrientationBackToPortrait(picture, getPageOrientation());
		picture = ImageUtils.addRealisticPaperEffect(picture);
		return new PhotoShootingResult(picture);
	}

	protected FlashInformationScreen getFlashPreviewStepScreen() {
		return getExecutionWindow().getScreen(FlashInformationScreen.class);
	}

	@Override
	public AbstractFilter getLiveViewFilter() {
		// The filter is applied to each live frame and crops it the same way apply does, but
		// without the orientation change.
		return new AbstractHeadlessFilter() {
			@Override
			protected FilteringContext doExecute(FilteringContext context) {
				BufferedImage image = context.getImage();
				image = ImageUtils.crop(FaceFrame.getInstance(), image, RawFormat.this.getCroppingMethod(), RawFormat.this.getPageOrientation());
				return context.withImage(image);
			}
		};
	}
	
	@Override
	public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview) {
		// The cast assumes a photo result. The crop happens in portrait before the rotation to the
		// page orientation, and the post-processing effect, when given, runs last on the rotated
		// picture.
		BufferedImage picture = ((PhotoShootingResult) shootingResult).getPicture();
		picture = ImageUtils.crop(FaceFrame.getInstance(), picture, getCroppingMethod(), getPageOrientation());
		picture = ImageUtils.changeOrientationFromPortraitTo(picture, getPageOrientation());
		if (postProcessingEffect != null) {
			picture = postProcessingEffect.execute(new FilteringContext().withImage(picture)).getImage();
		}
		return new PhotoShootingResult(picture);
	}

	protected IShootingResult buildReviewShootingResult(IShootingResult shootingResult) {
		IShootingResult result = apply(shootingResult, null, true);
		BufferedImage picture = result.getPrintableImage();
		picture = FormattedPicturePrintingManager.get().printToMemory(picture, 150);
		picture = ImageUtils.changeOrientationBackToPortrait(picture, getPageOrientation());
		picture = ImageUtils.addRealisticPaperEffect(picture);
		return new PhotoShootingResult(picture);
	}
	
	@Override
	public String getPageOrientation() {
		return TheConfiguration.RawFormatConfiguration.pageOrientationPortraitOrLandscape;
	}

	public String getCroppingMethod() {
		return TheConfiguration.RawFormatConfiguration.inputCroppingMethodFaceOrOutputOrNone;
	}

	@Override
	public String getTitle() {
		return T.to("Simple Photo");
	}
	
	public static String getKind() {
		return T.t("Simple Photo");
	}
	
	@Override
	public Image getIconImage() {
		return ImageCache.PHOYO_INSTANCE.get(TheConstants.rawPhotoImageFilePath);
	}

	@Override
	public BufferedImage getSampleFormattedPicture() {
		// The sample formatted picture is simply the format's icon.
		return ImageUtils.getBufferedImage(getIconImage());
	}

	@Override
	public String getDescription() {
		return T.to("Simply take a picture of yourself");
	}

	@Override
	public String toString() {
		return getTitle();
	}

	/**
	 * Launches this format alone in an execution window; the application must be initialized
	 * before the window is created.
	 */
	public static void main(String[] args) throws Exception {
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				return new RawFormat(new ProductExecutionFeature(this));
			}
		};
		w.setVisible(true);
	}

}
