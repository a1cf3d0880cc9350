/*
 * The idle feature shows an idle screen, either a fixed image or a slideshow that advances by
 * returning the same step again after each slide's timeout. When the screen detects stand-by it
 * moves to a stand-by step. The stand-by step either goes back to idle or, when configured, ends
 * the feature so a session can start. Unless configuration keeps it awake, the camera is stopped
 * when idle begins and started again when idle or stand-by hands control back.
 */
package xy.phoyo.feature;

import java.awt.image.BufferedImage;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.StandByScreen;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SlideshowIterator;
import xy.phoyo.window.ExecutionWindow;

public class IdleFeature extends AbstractFeature {

	private SlideshowIterator slideshowIterator = new SlideshowIterator();

	public IdleFeature(ExecutionWindow executionWindow) {
		super(executionWindow);
	}

	/**
	 * Each call builds a new step with fresh first and last flags.
	 */
	private AbstractStep getIdleStep() {
		return new AbstractStep() {
			boolean firstSetUp = true;
			boolean lastCleanUp = false;

			@Override
			public IdleScreen getScreen(ExecutionWindow w) {
				return w.getScreen(IdleScreen.class);
			}

			@Override
			public void setUp(ExecutionWindow w) {
				// The slideshow re-enters this same step for every slide, so the firstSetUp flag
				// keeps the camera from being stopped again on each slide.
				if (firstSetUp && (TheConfiguration.CameraConfiguration.keepAwakeOnIdle == false)) {
					Camera.get().stop();
				}

				if (TheConfiguration.ScreensConfiguration.slideshowOnIdle) {
					BufferedImage slide = slideshowIterator.next();
					if (slide == null) {
						slide = ImageUtils.getBufferedImage(TheConstants.notFoundImage);
					}
					else {
						slide = ImageUtils.addRealisticPaperEffect(slide);
					}
					getScreen(w).setScreenImage(slide);
					// The slide's inactivity timeout is what makes hasScreenTimedOut true, which
					// in turn drives the self-transition to the next slide.
					getScreen(w).scheduleSessionEndOnInactivityTimeOut(TheConfiguration.ScreensConfiguration.slideshowSlideDurationSeconds);
				}
				else {
					getScreen(w).setScreenImage(ImageCache.PHOYO_INSTANCE.get(TheConstants.idleScreenImageFilePath));
				}

				firstSetUp = false;
			}

			@Override
			public void cleanUp(ExecutionWindow w) {
				// Only a null next step means idle is really ending. A self-transition for the
				// next slide, or a move to stand-by, leaves the camera stopped.
				if (getNext(w) == null) {
					lastCleanUp  = true;
				}

				if (lastCleanUp && (TheConfiguration.CameraConfiguration.keepAwakeOnIdle == false)) {
					Camera.get().start();
				}
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				if (getScreen(w).hasDetectedStandBy()) {
					return getStandByStep();
				}
				else if (TheConfiguration.ScreensConfiguration.slideshowOnIdle && getScreen(w).hasScreenTimedOut()) {
					// Returning this step makes the engine clean it up and set it up again, which
					// shows the next slide.
					return this;
				}
				else {
					return null;
				}
			}
		};
	}

	private AbstractStep getStandByStep() {
		return new AbstractStep() {
			@Override
			public StandByScreen getScreen(ExecutionWindow w) {
				StandByScreen screen = w.getScreen(StandByScreen.class);
				return screen;
			}

			@Override
			public AbstractStep getNext(ExecutionWindow w) {
				// A wake-up the printer triggered recently does not count as a user arriving, so
				// the idle screen is shown again.
				if (FormattedPicturePrintingManager.get().getPrintingStrategy().triggeredRecentWakeUp()) {
					return getIdleStep();
				}
				else if (TheConfiguration.SystemConfiguration.startSessionAfterStandby) {
					// This path ends the feature with a null next step without passing through the
					// idle step's cleanUp, so the camera is restarted here.
					if (TheConfiguration.CameraConfiguration.keepAwakeOnIdle == false) {
						Camera.get().start();
					}
					return null;
				}
				else {
					return getIdleStep();
				}
			}
		};
	}

	@Override
	public AbstractStep getFirstStep() {
		return getIdleStep();
	}

	/**
	 * An idle timeout during idle restarts the idle screen with a fresh step.
	 */
	@Override
	protected AbstractStep defaultOnIdle(AbstractStep abstractStep, ExecutionWindow w) {
		return getIdleStep();
	}
}
