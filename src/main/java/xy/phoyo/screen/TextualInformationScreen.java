package xy.phoyo.screen;

import xy.phoyo.Main;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

/**
 * A screen that displays textual information.
 */

public class TextualInformationScreen extends AbstractMessageScreen {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Create a new TextualInformationScreen instance.
	 * @param executionWindow the controller window.
	 */
	public TextualInformationScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
	}
	
	/**
	 * Set the message which is displayed by this screen.
	 * @param message the message.
	 */
    public void setScreenMessage(String message) {
        // The message is shown in the details area of the message screen.
        setScreenDetails(message);
    }

    /**
     * {@inheritDoc}.
     */
    
    @Override
    public void setScreenTitle(String title) {
        // Only delegates to the superclass.
        super.setScreenTitle(title);
    }

    /**
     * {@inheritDoc}.
     */
    
    @Override
    protected void onContinuePressed() {
        // Continue ends the screen directly, with no further checks.
        endScreen();
    }
    
    /**
     * {@inheritDoc}.
     */

	@Override
	public void setScreenAssistanceSpeech(Sound vocalAssistance) {
		super.setScreenAssistanceSpeech(vocalAssistance);
	}
    
    /**
     * Debug.
     * @param args Ignored.
     */
	public static void main(String[] args) {
    	// Initialize
    	Main.initializeApplication();
    	// Create window
    	ExecutionWindow window = new ExecutionWindow() {

			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				// Build screen
				TextualInformationScreen screen = getScreen(TextualInformationScreen.class);
				screen.setScreenTitle("Test: stack trace");
				// A fresh exception's stack trace gives a long multi-line message to check the
				// layout.
				screen.setScreenMessage(MiscUtils.getPrintedStackTrace(new Exception()));
				// Exercises the case where no assistance speech is set.
				screen.setScreenAssistanceSpeech(null);
				// Return feature
				return getFeatureEngine().generateFeature(getScreen(TextualInformationScreen.class));
			}
    	};
    	window.setVisible(true);
    }

}
