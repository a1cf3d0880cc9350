/*
 * Shows one shooting result between a "Review" title and two buttons, continue and retry. Each
 * button logs the choice, stores it in shotValidated and ends the screen, so callers read
 * isShotValidated afterwards. setScreenRemainingAttempts rewrites the retry label with the count,
 * for example 3 gives the translation of "retry (x{0})" with 3 in place.
 */
package xy.phoyo.screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.ExecutionWindow;

public class ShotReviewScreen extends AbstractShootingResultScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Launches the application showing this screen with a sample face-cropped photo and the
     * configured maximum attempts.
     */
    public static void main(String[] args) {

        Main.initializeApplication();
        ExecutionWindow window = new ExecutionWindow() {
            
            private static final long serialVersionUID = 1L;

            @Override
            public AbstractFeature getMainFeature() {
                ShotReviewScreen screen = getScreen(ShotReviewScreen.class);
                screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getSampleFaceCroppedPhotoPicture(FaceFrame.getInstance())));
                screen.setScreenRemainingAttempts(TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts);
                return getFeatureEngine().generateFeature(screen);
            }
        };
        window.setVisible(true);
    }

    public ShotReviewScreen(ExecutionWindow executionWindow) {
        super(executionWindow);
        setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.previewSpeechFilePath));
    }
    
    @Override
    protected void addControlsBeforeShootingResult() {
        addScreenTitle(T.to("Review"));
    }

    /**
     * retryButton is assigned here, and setScreenRemainingAttempts sets its text, so that setter
     * may only be called once these controls exist.
     */
    @Override
    protected void addControlsAfterShootingResult() {
        addScreenButton(T.to("continue"), getExecutionWindow().getInput().B1(), new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                yesButtonPressed();
            }
        });

        retryButton = addScreenButton(T.to("retry"), getExecutionWindow().getInput().B2(), new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                noButtonPressed();
            }
        });
    }
    
    private JButton retryButton;
    
    /**
     * Set by each button just before endScreen; nothing in this class resets it between displays.
     */
    private boolean shotValidated;
    
    /**
     * Used only to build the retry button label.
     */
    private int remainingAttempts;

    private void noButtonPressed() {
        Log.info("Shot rejected");
        shotValidated = false;
        endScreen();
    }

    private void yesButtonPressed() {
        Log.info("Shot accepted");
        shotValidated = true;
        endScreen();
    }
    
    public boolean isShotValidated() {
        return shotValidated;
    }
    
    public void setScreenRemainingAttempts(int attempts) {
        remainingAttempts = attempts;
        retryButton.setText(MessageFormat.format(T.to("retry (x{0})"), remainingAttempts));
    }
    
    /**
     * Always interruptible, unlike ShootingScreen, whose answer is a settable flag.
     */
    @Override
    public boolean isScreenInterruptible() {
        return true;
    }
}
