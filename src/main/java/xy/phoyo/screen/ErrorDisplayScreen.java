/*
 * Interruption screen that reports a thrown error, built on the message screen base class.
 * setScreenError picks a short translated message from the error's type. prepareToDisplay fills
 * the details from ErrorManager.formatError, plays the error sound, then lets the base class
 * prepare. The title is fixed once in the constructor, and pressing continue simply ends the
 * screen.
 */
package xy.phoyo.screen;

import javax.swing.JLabel;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.window.ExecutionWindow;

public class ErrorDisplayScreen extends AbstractMessageScreen {

	private static final long serialVersionUID = 1L;

	private JLabel messageLabel;

	private Throwable error;
	
	public ErrorDisplayScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
		// Calls the superclass method directly, because this class's own override throws.
		super.setScreenTitle(T.to("Interruption"));
	}
	
	@Override
	protected void setScreenTitle(String s) {
		// Any later attempt to retitle this screen fails with UnexpectedError.
		throw new UnexpectedError();
	}
	
	@Override
	protected void addMessageComponents() {
		// Adds the summary label ahead of the components the superclass adds.
		messageLabel = addScreenLabel("");
		super.addMessageComponents();
	}

	public void setScreenError(Throwable error) {
		this.error = error;
		String message;
		// Only StandardError subclasses get the plain wording; for example, the test's new
		// Exception("bla bla bla") shows "An unexpected error occurred."
		if (error instanceof StandardError) {
			message = T.to("An error occurred.");
		} else {
			message = T.to("An unexpected error occurred.");
		}
		messageLabel.setText(message);
	}
	
	@Override
	public void prepareToDisplay() {
		// The details are formatted from the stored error at display time, so setScreenError must
		// be called first.
		setScreenDetails(ErrorManager.formatError(error));
		Audio.play(SoundTrack.DEFAULT, TheConstants.errorSoundData, true);
		super.prepareToDisplay();
	}

	@Override
	protected void onContinuePressed() {
		endScreen();
	}
	
	// TEST
	public static void main(String[] args) {
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;
			@Override
			public AbstractFeature getMainFeature() {
				getScreen(ErrorDisplayScreen.class).setScreenError(new Exception("bla bla bla"));
				return getFeatureEngine().generateFeature(getScreen(ErrorDisplayScreen.class));
			}
		};
		w.setVisible(true);
	}
	
}
