/*
 * Displays a finished shooting result, either a photo or a video sequence, between controls that
 * each subclass supplies. The constructor calls the "before" hook, creates the photo and video
 * panels, then calls the "after" hook, so subclass controls are laid out around the result.
 * Callers set the result and looping flags before display. prepareToDisplay then shows exactly one
 * of the two panels and loads it. The visibility it chooses later decides whether onceDisplayed
 * starts the video and onceHidden stops it.
 */
package xy.phoyo.screen;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.shooting.VideoShootingResult;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.VideoPanel;

public abstract class AbstractShootingResultScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Read only in prepareToDisplay, so it must be set before each display; changing it afterwards
	 * has no effect until the next preparation.
	 */
	protected IShootingResult shootingResult;
	protected boolean videoLooping;
	protected boolean videoLoopReturning;
	
	protected ImagePanel photoPanel;
	protected VideoPanel videoPanel;
	
	protected abstract void addControlsBeforeShootingResult();
	protected abstract void addControlsAfterShootingResult();

	public AbstractShootingResultScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
		addControlsBeforeShootingResult();
		addShootingResultControls();
		addControlsAfterShootingResult();
	}

	protected void addShootingResultControls() {
		photoPanel = addScreenImage(true);
		videoPanel = addScreenVideo(true);
	}
	
	public void setScreenShootingResult(IShootingResult shootingResult) {
		this.shootingResult = shootingResult;
	}
	
	public void setScreenVideoLooping(boolean videoLooping) {
		this.videoLooping = videoLooping;
	}
	
	public void setScreenVideoLoopReturning(boolean videoLoopReturning) {
		this.videoLoopReturning = videoLoopReturning;
	}

	@Override
	public void prepareToDisplay() {
		// A photo hides the video panel, and a video hides the photo panel; this visibility is the
		// only record later hooks use to know which kind is shown.
		if (shootingResult instanceof PhotoShootingResult) {
			photoPanel.setVisible(true);
			videoPanel.setVisible(false);
			photoPanel.setImage(((PhotoShootingResult)shootingResult).getPicture());
		} else if (shootingResult instanceof VideoShootingResult) {
			photoPanel.setVisible(false);
			videoPanel.setVisible(true); 
			videoPanel.setVideoSequence(((VideoShootingResult)shootingResult).getVideoSequence());
			videoPanel.setLooping(videoLooping);
			videoPanel.setLoopReturning(videoLoopReturning);
		} else {
			// Both instanceof checks fail for null, so an unset result also ends here.
			throw new UnexpectedError();
		}
	}
	
	@Override
	public void onceDisplayed() {
		super.onceDisplayed();
		// Only a video result leaves this panel visible, so photos never start playback.
		if (videoPanel.isVisible()) {
			videoPanel.start();
		}
	}
	
	@Override
	public void onceHidden() {
		if (videoPanel.isVisible()) {
			videoPanel.stop();
		}
	}
	
}
