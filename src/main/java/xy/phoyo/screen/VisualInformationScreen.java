package xy.phoyo.screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

/**
 * A screen that displays a shooting result with a title and a message.
 * <p>An optional vocal assistance speech can be set. The screen ends when
 * the continue button is pressed.</p>
 */

public class VisualInformationScreen extends AbstractShootingResultScreen {

	private static final long serialVersionUID = 1L;
	
	/*
	 * (Code Debug)
	 */
	
    /**
     * Debug.
     *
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
            	VisualInformationScreen screen = getScreen(VisualInformationScreen.class);
            	screen.setScreenTitle("Title");
            	screen.setScreenMultilineMessage("Hello\nGood?");
            	// The not-found image serves as the shooting result to preview the layout.
            	screen.setScreenShootingResult((new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.notFoundImage))));
            	screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.welcomeSpeechFilePath));
                return getFeatureEngine().generateFeature(screen);
            }
        };
        window.setVisible(true);
    }

	/*
	 * (Screen settings)
	 */

	// ==== Information message ====
	private String title;
	private String message;
	private Sound audioMessageData;

	/*
	 * (Graphic controls)
	 */
	
	// ==== Information ====
	private JLabel titleControl, messageControl;
	
	/*
	 * (Timing)
	 */
	
	// ==== Time control ====
	private long displayStartTime;
	
	/*
	 * (Constructor)
	 */

	/**
	 * Create a new VisualInformationScreen instance.
	 * @param executionWindow the controller window.
	 */
	public VisualInformationScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
	}

	/*
	 * (Controls)
	 */
	
	/**
	 * {@inheritDoc}.
	 */

	@Override
	protected void addControlsBeforeShootingResult() {
		// Add controls
		titleControl = addScreenTitle(title);
		// The labels are built with the values current at this point; prepareToDisplay refreshes
		// them later.
		messageControl = addScreenLabel(message);
	}

	/**
	 * {@inheritDoc}.
	 */

	@Override
	protected void addControlsAfterShootingResult() {
		// Add button
		addScreenButton(T.to("Continue"), getExecutionWindow().getInput().B1(),
				new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button, also bound to input B1, goes through onContinuePressed so subclasses
				// can change what continue does.
				onContinuePressed();
			}
		});
	}
	
    /*
     * (Execution control)
     */
	
    /**
	 * Set the message which is displayed by this screen.
	 * @param message the message.
	 */

    public void setScreenMultilineMessage(String message) {
        this.message = message;
    }

    /**
     * Set the title which is displayed by this screen.
     * @param title the title.
     */
    
    public void setScreenTitle(String title) {
        // Only stores the title; the label is updated in prepareToDisplay.
        this.title = title;
    }
    
    /**
     * {@inheritDoc}.
     */

	@Override
	public void setScreenAssistanceSpeech(Sound vocalAssistance) {
		// Only delegates to the superclass.
		super.setScreenAssistanceSpeech(vocalAssistance);
	}
	
	/*
	 * (Speech)
	 */

    /**
     * Called when the message sound has terminated.
     */
	
    protected void messageSoundTerminated() {
        // Terminate now
        endScreen();
    }
	
	/*
	 * (Hook)
	 */
	
    /**
     * Return whether the screen is interruptible.
     */

	@Override
	public boolean isScreenInterruptible() {
		// This screen may be interrupted at any time.
		return true;
	}
	
	/*
	 * (Common behaviour)
	 */

	/**
	 * {@inheritDoc}.
	 */

	@Override
	public void prepareToDisplay() {
		// Update controls
		super.prepareToDisplay();
		// Title
		titleControl.setText(title);
		// A null title hides the label instead of showing it empty.
		titleControl.setVisible(title != null);
		// Message
		messageControl.setText(message);
		// A null message hides its label too.
		messageControl.setVisible(message != null);
	}

	/**
	 * Called when the continue button is pressed.
	 */
    
    protected void onContinuePressed() {
        endScreen();
    }


}
