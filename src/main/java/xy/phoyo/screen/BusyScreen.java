/*
 * Static waiting screen with a translated title and a "Processing..." label; it needs no
 * per-display preparation and reports itself interruptible.
 */
package xy.phoyo.screen;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class BusyScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;

	public BusyScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
		
		addScreenTitle(T.to("Wait"));
		addScreenLabel(T.to("Processing..."));
	}

	@Override
	public void prepareToDisplay() {
		// nothing to do
	}
	
	@Override
	public boolean isScreenInterruptible() {
		return true;
	}
	
	// TEST
	public static void main(String[] args) {
		// Manual test launcher: initializes the application, then opens a window whose main
		// feature is this screen, with the welcome speech attached.
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;
			@Override
			public AbstractFeature getMainFeature() {
				BusyScreen screen = getScreen(BusyScreen.class);
				screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.welcomeSpeechFilePath));
				return getFeatureEngine().generateFeature(screen);
			}
		};
		w.setVisible(true);
	}
	
}
