/*
 * Non-interruptible screen that shows an optional title, message and shooting result, then closes
 * itself. Setters store the values. prepareToDisplay copies the title and message into labels, and
 * onceDisplayed records the start time. If vocal assistance is enabled and an audio message is
 * set, the end is triggered when that sound completes; otherwise a background thread does the
 * waiting. Both paths busy-wait in waitUntilDisplayEnd until the minimum time and any required
 * video loops have passed. They then post messageSoundTerminated to the Swing thread, which ends
 * the screen.
 */
package xy.phoyo.screen;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.ISoundEndListener;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.error.Assertion;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

public class FlashInformationScreen extends AbstractShootingResultScreen {

	private static final long serialVersionUID = 1L;
	
	private String title;
	private String message;
	private Sound audioMessageData;
	private int minimumDurationSeconds;
	private int videoMinimumLoopCount;
	
	private JLabel titleControl;
	private JLabel messageControl;
	
	/**
	 * Written on the UI thread in onceDisplayed and read by the waiting thread in
	 * isDisplayEndReached.
	 */
	private long displayStartTime;

	// TEST
	public static void main(String[] args) {
		// Test launcher showing a title, a two-line message, a placeholder photo and the success
		// sound for the configured default duration.
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;
			@Override
			public AbstractFeature getMainFeature() {
				FlashInformationScreen screen = getScreen(FlashInformationScreen.class);
				screen.setScreenTitle("Title");
				screen.setScreenMultilineMessage("Hello\nGood?");
				screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.notFoundImage)));
				screen.setScreenAudioMessage(TheConstants.successSoundData);
				screen.setScreenMinimumDurationSeconds(TheConfiguration.ScreensConfiguration.flashInformationDisplayDefaultDurationSeconds);
				return getFeatureEngine().generateFeature(screen);
			}
		};
		w.setVisible(true);
	}
	
	public FlashInformationScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
	}

	@Override
	protected void addControlsBeforeShootingResult() {
		// This runs from the superclass constructor, before any setter can have been called, so
		// both labels start with null text; prepareToDisplay sets the real text.
		titleControl = addScreenTitle(title);
		messageControl = addScreenLabel(message);
	}
	
	@Override
	protected void addControlsAfterShootingResult() {
		// nothing to do
	}

	public void setScreenMultilineMessage(String message) {
		this.message = message; 
	}
	
	public void setScreenTitle(String title) {
		this.title = title;
	}
	
	public void setScreenAudioMessage(Sound audioMessageData) {
		this.audioMessageData = audioMessageData;
	}
	
	/**
	 * Always has the priority on the audio message.
	 */
	public void setScreenMinimumDurationSeconds(int seconds) {
		// Example: with 5 seconds and a 2-second sound, completion of the sound still waits in
		// waitUntilDisplayEnd, so the screen ends after about 5 seconds.
		this.minimumDurationSeconds = seconds;
	}
	
	/**
	 * A value of zero or less skips the loop check in isDisplayEndReached.
	 */
	public void setScreenVideoMinimumLoopCount(int videoMinimumLoopCount) {
		this.videoMinimumLoopCount = videoMinimumLoopCount;
	}
	
	protected void messageSoundTerminated() {
		endScreen();
	}
	
	@Override
	public boolean isScreenInterruptible() {
		return false;
	}

	@Override
	public void prepareToDisplay() {
		super.prepareToDisplay();
		titleControl.setText(title);
		// A null title or message hides its label rather than showing empty text.
		titleControl.setVisible(title != null);
		messageControl.setText(message);
		messageControl.setVisible(message != null);
	}
	
	@Override
	public void onceDisplayed() {
		super.onceDisplayed();
		displayStartTime = System.currentTimeMillis();
		// The sound plays only when vocal assistance is enabled and a message was set.
		if (TheConfiguration.AudioConfiguration.vocalAssistanceEnabled && audioMessageData != null) {
			Audio.play(SoundTrack.DEFAULT, audioMessageData, new ISoundEndListener() {
				@Override
				public void handleInterruption() {
				}
				@Override
				public void handleCompletion(final int remainingPlays) {
					Assertion.check(new Assertion.Predicate() {
						@Override
						protected boolean isTrue() {
							if (remainingPlays == 0) return true;
							return false;
						};
					});
					// This wait happens on the thread that calls handleCompletion, and endScreen
					// is then handed to the Swing thread through invokeLater.
					waitUntilDisplayEnd();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							messageSoundTerminated();
						}
					});
				}
				
			});
		} else {
			// Without sound, a dedicated named thread does the blocking wait, so the UI thread is
			// not held.
			new Thread(MiscUtils.formatThreadName(FlashInformationScreen.class, "Terminator")) {
				@Override
				public void run() {
					waitUntilDisplayEnd();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							messageSoundTerminated();
						}
					});
				}
			}.start();
		}
	}
	
	protected void waitUntilDisplayEnd() {
		// Polls until the end conditions hold, calling relieveCPU between checks.
		while (!isDisplayEndReached()) {
			MiscUtils.relieveCPU();
		}
	}
	
	protected boolean isDisplayEndReached() {
		long elapsedTime = System.currentTimeMillis() - displayStartTime;
		// The multiplication is done in int. Example: 3 seconds with 1200 ms elapsed leaves 3000 -
		// 1200 = 1800 ms, so the method returns false.
		long remainingTime = (minimumDurationSeconds * 1000) - elapsedTime;
		if (remainingTime > 0) return false;
		if (videoMinimumLoopCount > 0) {
			VideoSequence videoSequence = videoPanel.getVideoSequence();
			int loopFrameCount = videoSequence.getFrameCount();
			// A returning loop plays the frames forward and then back, so one loop counts twice.
			// Example: 30 frames, 2 loops and returning need 60 * 2 = 120 frames; after 100 played
			// frames, 20 remain and the method returns false.
			if (videoLoopReturning) loopFrameCount *= 2;
			int remainingFrames = (loopFrameCount * videoMinimumLoopCount) - (videoPanel.getPlayedFrameCount());
			if (remainingFrames > 0) return false;
		}
		return true;
	}
	
}
