/*
 * Runs a photo shooting sequence on the camera preview and collects each picture as a shooting
 * result. The shoot button calls orchestrate, whose background thread may show directions and play
 * speech, then waits until the video is opaque and enough new frames have rendered, then starts a
 * ticking countdown or shoots at once. onCountDownFinished runs on the Swing event thread: it
 * freezes the preview behind an animated focus frame, takes the picture asynchronously, stores it,
 * and calls orchestrate again until expectedPictureCount results exist, then ends the screen. The
 * bottom zone is a CardLayout switching between the button card and the counter card.
 * shootingStarted blocks the inactivity timeout during a sequence; prepareToDisplay resets
 * everything, and onceHidden unfreezes the camera.
 */
package xy.phoyo.screen;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.ISoundEndListener;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.OverlayFile;
import xy.phoyo.filter.TemplateFilters;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.CameraPanel;

/**
 * Takes a natural shooting.<br>
 * The screen shoots as many photos as expected and stores them as {@link IShootingResult}.
 */
public class ShootingScreen extends AbstractScreen {
    
    private static final long serialVersionUID = 1L;

    /**
     * Launches the application in a window whose main feature is this screen, with directions
     * enabled using a fixed text, the administration image, a five-second minimum and the welcome
     * speech.
     */
    public static void main(String[] args) {

        Main.initializeApplication();

        ExecutionWindow window = new ExecutionWindow() {
            
            private static final long serialVersionUID = 1L;

            @Override
            public AbstractFeature getMainFeature() {
                // The camera is started before the screen is built, because the shooting thread
                // reads its frame count and throws "Camera not active" if it is inactive.
                Camera.get().start();
                ShootingScreen screen = getScreen(ShootingScreen.class);
                screen.setScreenDirectionsEnabled(true);
                screen.setScreenDirectionsText("aefez aojenfoanef\nazfjanoi aizjnfoijaenf oijnefa\nakijnfajn");
                screen.setScreenDirectionsImage(ImageUtils.getBufferedImage(ImageCache.PHOYO_INSTANCE.get(TheConstants.administrationImageFilePath)));
                screen.setScreenDirectionsMinimumDurationSeconds(5);
                screen.setScreenDirectionsAudio(SoundCache.PHOYO_INSTANCE.get(TheConstants.welcomeSpeechFilePath));
                return getFeatureEngine().generateFeature(screen);
            }
        };

        window.setVisible(true);
    }

    /**
     * Card names passed to bottomPanelLayout.show to switch the control zone between the shoot
     * button and the counter label.
     */
    private static final String SHOOT_BUTTON_KEY = "SHOOT_BUTTON";

    private static final String COUNTER_LABEL_KEY = "COUNTER_LABEL";

    /**
     * Camera preview panel
     */
    private CameraPanel cameraPanel;

    /**
     * Shoot button zone
     */
    private AbstractScreen shootingControlPanel;

    /**
     * Installed on shootingControlPanel in the constructor; only one of the two named cards is
     * visible at a time.
     */
    private CardLayout bottomPanelLayout;

    /**
     * Screen shooting button
     */
    private JButton shootButton;

    /**
     * Screen countdown digit
     */
    private JLabel counterLabel;

    /**
     * Indicates if a warning must be played before the last shooting attempt (if applicable).
     */
    private boolean notifyLastAttempt;
    
    /**
     * When true, showDirections runs at the start of a sequence, that is only while no result is
     * stored yet.
     */
    private boolean directionsEnabled;
    
    /**
     * The button and label are first created through the screen helpers so that they get their
     * input binding and styling; the zone is then emptied and rebuilt as two named cards. The
     * camera panel is added last.
     */
    public ShootingScreen(ExecutionWindow executionWindow) {

        super(executionWindow);

        // This panel is needed to controls where buttons are placed
        shootingControlPanel = createBox(true);
        addScreenComponent(shootingControlPanel, false, false);

        // Shoot button
        shootButton = shootingControlPanel.addScreenButton(getShootingActionText(), getExecutionWindow().getInput().B1(), new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                onShootButtonPressed();
            }
        });

        // Counter label
       
        counterLabel = shootingControlPanel.addScreenLabel(" ");
        counterLabel.setFont(TextUtils.getNiceFont(TheConfiguration.ScreensConfiguration.fontSizeOfButton));
        counterLabel.setForeground(TheConfiguration.ScreensConfiguration.colorOfAlert);
        // A preferred width of Integer.MAX_VALUE asks the layout for as much horizontal room as it
        // can give the label.
        counterLabel.setPreferredSize(new Dimension(Integer.MAX_VALUE, -1));

        // Clears what addScreenButton and addScreenLabel placed in the zone, so that it holds only
        // the two cards added next.
        shootingControlPanel.removeAll();
        
        shootingControlPanel.setLayout(bottomPanelLayout = new CardLayout());
        shootingControlPanel.addAsJPanel(MiscUtils.flowInLayout(shootButton, 10), SHOOT_BUTTON_KEY);
        shootingControlPanel.addAsJPanel(counterLabel, COUNTER_LABEL_KEY);
        
        cameraPanel = addScreenCameraPanel();
    }
    

    /**
     * Called from the constructor to label the shoot button; subclasses may return another text.
     */
    protected String getShootingActionText() {
        return T.to("take the picture");
    }
    
    /**
     * Expected count of pictures.
     */
    private int expectedPictureCount;

    public int getScreenExpectedPictureCount() {
        return expectedPictureCount;
    }

    /**
     * Checked against the number of stored results after each shot: with 3, the first and second
     * shots restart orchestrate and the third ends the screen. With 0 or 1 the screen ends after
     * the first shot.
     */
    public void setScreenExpectedPictureCount(int expectedPictureCount) {
        this.expectedPictureCount = expectedPictureCount;
    }
    
    /**
     * If true, the shooting process already started so it must not be interrupted anymore
     */
    private boolean shootingStarted;
    
    public boolean isScreenShootingStarted() {
        return shootingStarted;
    }
    
    /**
     * Disabling the button keeps a second press from starting a parallel sequence; only
     * prepareToDisplay enables it again.
     */
    protected void onShootButtonPressed() {

        // Disable to avoid concurrency
        shootButton.setEnabled(false);

        // Shooting sequence started
        orchestrate();
    }

    /**
     * Resets the screen for a new sequence. Because the results list is cleared here and
     * getScreenShootingResults hands out that same list, callers must read the pictures before the
     * screen is displayed again.
     */
    @Override
    public void prepareToDisplay() {
        
        cameraPanel.setActive();
        
        shootButton.setEnabled(true);
        if(countsDown()) {
            // A value of -1 blanks the label; this is only done when a countdown is configured.
            updateCounterLabel(-1);
        }
        bottomPanelLayout.show(shootingControlPanel, SHOOT_BUTTON_KEY);
        shootingStarted = false;
        clearShootingResults();
    }
    
    public void clearShootingResults() {
        shootingResults.clear();
    }

    @Override
    protected void inactivityTimedOut() {

        // If shooting started, it must not be interrupted
        if (shootingStarted) {
            return;
        }

        super.inactivityTimedOut();
    }
    
    /**
     * One shot cycle. It is called by the button handler and again by onCountDownFinished for each
     * further picture, so the inactivity timeout is cancelled and shootingStarted set on every
     * cycle. The waits run on a new thread, off the Swing event thread.
     */
    protected void orchestrate() {

        // Disable screen inactivity control
        ensureScreenInactivityTimeOutIsCancelled();

        shootingStarted = true;

        new Thread(MiscUtils.formatThreadName(ShootingScreen.class, "Announcer")) {

            @Override
            public void run() {

                try {
                    // Memorize camera frame to know how much have been rendered before launching the shot
                    int initialCameraFrameCount = Camera.get().getFrameCountSinceStarted();

                    // Show directions only if we are in first shot
                    if (directionsEnabled && shootingResults.size() == 0) {
                        showDirections();
                    }
                    
                    // Vocal assistance
                    if (shootingResults.size() == 0 && TheConfiguration.AudioConfiguration.vocalAssistanceEnabled) {
                        // Speech plays only before the first shot, followed by the last-attempt
                        // warning when notifyLastAttempt is set. Later shots, or any shot with
                        // vocal assistance off, wait a fixed configured delay instead.
                        Audio.play(SoundTrack.DEFAULT, SoundCache.PHOYO_INSTANCE.get(TheConstants.shootingSpeechFilePath), true);
                        if(notifyLastAttempt) {
                            Audio.play(SoundTrack.DEFAULT, SoundCache.PHOYO_INSTANCE.get(TheConstants.lastRetrySpeechFilePath), true);
                        }
                    } else {
                        MiscUtils.sleepSafely(TheConfiguration.CameraConfiguration.PhotoConfiguration.noDirectionsDelayMilliseconds);
                    }

                    // Wait for the video component to be fully opaque
                    while (Camera.get().getVideoComponentOpacity() < 1) {

                        // Relieve CPU
                        MiscUtils.relieveCPU();

                        // Screen maybe exited meanwhile
                        if(isScreenOnline() == false) {
                            return;
                        }

                        // Camera must still be active
                        if (Camera.get().isActive() == false) {
                            throw new StandardError("Camera not active");
                        }
                    }

                    // Wait for a few frame shooting to be displayed
                    while (Camera.get().getFrameCountSinceStarted() - initialCameraFrameCount < TheConfiguration.CameraConfiguration.PhotoConfiguration.minimumFrameCountBeforeShooting) {

                        // Relieve CPU
                        MiscUtils.relieveCPU();

                        // Screen maybe exited meanwhile
                        if(isScreenOnline() == false) {
                            return;
                        }

                        // Camera must still be active
                        if (Camera.get().isActive() == false) {
                            throw new StandardError("Camera not active");
                        }
                    }

                    // Display counter
                    bottomPanelLayout.show(shootingControlPanel, COUNTER_LABEL_KEY);

                    // If countdown is configured, start it
                    if (countsDown()) {
                        // launchCountDown leads to onCountDownFinished when its last tick
                        // completes.
                        launchCountDown();
                    }

                    // Otherwise shoot immediately
                    else {
                        onCountDownFinished();
                    }
                } catch (Throwable t) {
                    
                    // Exit immediately if an exception happens in the screen preparation: UI might already be in an invalid state
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            endScreen();
                        }
                    });
                    ErrorManager.rethrow(t);
                }
            }
        }.start();
    }

    /**
     * Builds a 1080x720 card in the title-frame colour, overlays the text and the image on it,
     * swaps the camera display filter so the preview shows the card, and keeps it up for the audio
     * and at least the minimum duration. It runs on the orchestrate thread.
     */
    protected void showDirections() {
        
        // Create directions canvas
        BufferedImage directions = new BufferedImage(1080, 720, ImageUtils.getAdaptedBufferedImageType());
        Graphics2D graphics = directions.createGraphics();
        graphics.setColor(TheConfiguration.ScreensConfiguration.colorOfTitleFrame);
        graphics.fillRect(0, 0, directions.getWidth(), directions.getHeight());
        graphics.dispose();
        
        // Display text
        boolean textDisplayed = directionsText.length() > 0;
        boolean imageDisplayed = ImageUtils.isNullImage(directionsImage) == false;
        if(textDisplayed) {
            OverlayFile filter = new OverlayFile();
            if(imageDisplayed) {
                // When both are shown, each takes half the width: the text is centred a quarter
                // width left of centre and the image a quarter width right of it. Alone, either
                // keeps the OverlayFile defaults.
                filter.centerOffsetX = -0.25d;
                filter.width = 0.5d;
            }
            // The file path is the key that links the filter to the image given in the map passed
            // to TemplateFilters.execute.
            filter.filePath = "directionsText";
            BufferedImage textImage = ImageUtils.getTextImage(directionsText, TextUtils.getSmoothFont(200), TheConfiguration.ScreensConfiguration.colorOfTitleText);
            directions = TemplateFilters.execute(directions, Collections.singletonList(filter), Collections.singletonMap(filter.filePath, textImage));
        }
        
        // Display image
        if(imageDisplayed) {
            OverlayFile filter = new OverlayFile();
            if(textDisplayed) {
                filter.centerOffsetX = 0.25d;
                filter.width = 0.5d;
            }
            filter.filePath = "directionsImage";
            directions = TemplateFilters.execute(directions, Collections.singletonList(filter), Collections.singletonMap(filter.filePath, directionsImage));
        }

        // Backup current video component filter and display directions using a temporary filter
        AbstractFilter videoFilterToRestore = Camera.get().getDisplayFilter();
        final BufferedImage finalDirections = directions;
        try {
            Camera.get().setDisplayFilter(new AbstractHeadlessFilter() {
                
                @Override
                protected FilteringContext doExecute(FilteringContext context) {
                    return new FilteringContext().withImage(finalDirections);
                }
            });
            
            // Timed display
            long audioStartTime = System.currentTimeMillis();
            Audio.play(SoundTrack.DEFAULT, directionsAudio, true);
            long audioDuration = System.currentTimeMillis() - audioStartTime;
            // Whatever time the audio took counts toward the minimum: with 5 seconds and
            // Audio.play returning after 3200 ms, it sleeps 1800 ms more; if it returned after
            // 6000 ms, there is no sleep.
            long remainingTimeToSleep = 1000 * directionsMinimumDurationSeconds - audioDuration;
            if(remainingTimeToSleep > 0) {
                MiscUtils.sleepSafely(remainingTimeToSleep);
            }
        } finally {
            
            // Restore previous display filter
            Camera.get().setDisplayFilter(videoFilterToRestore);
        }
    }

    /**
     * Reads the countdown back from the label text: a blank label gives -1 and digits give their
     * value. The result is only meaningful while the label shows a number or a blank.
     */
    public int getCurrentCounterValue() {
        String countText = counterLabel.getText();
        if(countText.trim().length() == 0) {
            return -1;
        }
        return Integer.valueOf(countText);
    }
    
    /**
     * Pictures taken so far
     */
    private List<IShootingResult> shootingResults = new ArrayList<>();
    
    /**
     * Returns the live list that this screen appends to and prepareToDisplay clears.
     */
    public List<IShootingResult> getScreenShootingResults() {
        return shootingResults;
    }
    
    /**
     * Used by showDirections when no minimum has been set.
     */
    private long directionsMinimumDurationSeconds = 2L;
    
    private String directionsText = "";
    
    /**
     * Tested with ImageUtils.isNullImage to decide whether the image overlay is drawn.
     */
    private BufferedImage directionsImage;
    
    private Sound directionsAudio;

    public void setScreenDirectionsAudio(Sound directionsAudio) {
        this.directionsAudio = directionsAudio;
    }
    
    @Override
    public void setScreenAssistanceSpeech(Sound vocalAssistance) {
        super.setScreenAssistanceSpeech(vocalAssistance);
    }
    
    /**
     * Backed by a settable flag, unlike the superclass default.
     */
    @Override
    public boolean isScreenInterruptible() {
        return interruptible;
    }

    /**
     * Indicates if the screen can be interrupted.
     * Default value is true.
     */
    private boolean interruptible = true;

    public void setScreenInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
    }

    /**
     * Takes effect only before the first shot and only when vocal assistance is enabled.
     */
    public void setScreenNotifyLastAttempt(boolean notifyLast) {
        this.notifyLastAttempt = notifyLast;
    }

    public void setScreenDirectionsEnabled(boolean directionsEnabled) {
        this.directionsEnabled = directionsEnabled;
    }

    public void setScreenDirectionsText(String directionsText) {
        this.directionsText = directionsText;
    }

    public void setScreenDirectionsImage(BufferedImage directionsImage) {
        this.directionsImage = directionsImage;
    }

    /**
     * Stored as seconds and multiplied by 1000 in showDirections.
     */
    public void setScreenDirectionsMinimumDurationSeconds(int directionsMinimumDurationSeconds) {
        this.directionsMinimumDurationSeconds = directionsMinimumDurationSeconds;
    }

    /**
     * Display filter active before the camera was frozen
     */
    private AbstractFilter videoFilterBeforeFreeze;
    
    /**
     * True while the camera is frozen
     */
    private boolean cameraFrozen = false;
    
    /**
     * Runs on the orchestrate thread. invokeAndWait shows the full count before any sound plays.
     * The loop then plays a tick followed by one second of silence shotCountDownSeconds times, and
     * after each play the listener gets the number of plays left: a nonzero count updates the
     * label, zero fires the shot. Interruptions are given an empty handler.
     */
    protected void launchCountDown() {
        
        // Reset counter to show it
        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    updateCounterLabel(TheConfiguration.CameraConfiguration.PhotoConfiguration.shotCountDownSeconds);
                }
            });
        } catch (Exception e) {
            // invokeAndWait throws checked exceptions when interrupted or when the task fails;
            // they are wrapped as UnexpectedError.
            throw new UnexpectedError(e);
        }


        // Play countdown (a tick followed by one second of silence for each remaining second)
        Audio.loop(SoundTrack.DEFAULT, SoundCache.PHOYO_INSTANCE.join(TheConstants.tickSoundData, TheConstants.silence1sSoundData), TheConfiguration.CameraConfiguration.PhotoConfiguration.shotCountDownSeconds, new ISoundEndListener() {

            @Override
            public void handleCompletion(int remainingPlays) {

                Log.info("Seconds remaining before shot: " + remainingPlays);

                // Last event: take the shot
                if (remainingPlays == 0) {
                    onCountDownFinished();
                }
                
                // Display remaining seconds
                else {
                    onCountDownRemaining(remainingPlays);
                }
            }

            @Override
            public void handleInterruption() {
            }
        });
    }

    /**
     * Return true if countdown is configured, false otherwise
     */
    protected boolean countsDown() {
        
        if (TheConfiguration.CameraConfiguration.PhotoConfiguration.shotCountDownSeconds > 0) {
            return true;
        }
        return false;
    }

    /**
     * Called from the sound end listener rather than the event thread, so the update goes through
     * invokeAndWait, which holds the listener until the label is set and repainted. Nothing is
     * touched if the screen went offline.
     */
    protected void onCountDownRemaining(final int remainingCount) {
        
        // Update UI in the event dispatch thread
        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    if(isScreenOnline() == false) {
                        return;
                    }

                    // Display remaining seconds
                    updateCounterLabel(remainingCount);

                    // Revalidate layout
                    validate();

                    // Repaint immediately
                    getExecutionWindow().repaintAllImmediately();
                }
            });
        } catch (Exception e) {
            throw new UnexpectedError(e);
        }
    }

    /**
     * Schedules the shot on the event thread. While the picture is pending, that thread is held in
     * a polling loop, so the focus animation is advanced by hand and painted through the immediate
     * repaint calls.
     */
    protected void onCountDownFinished() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                
                if(isScreenOnline() == false) {
                    return;
                }
                
                Log.info("Shot execution");

                // If enabled, brighten the screen as a flash
                if (TheConfiguration.CameraConfiguration.PhotoConfiguration.screenFlashEnabled) {
                    getExecutionWindow().bright(true);
                }
                
                // Freeze video source
                freezeCamera(true);

                try {
                    Future<BufferedImage> futurePicture = Camera.get().shootAsynchronously();

                    // Animate focus frame until the picture is taken
                    while (futurePicture.isDone() == false) {
                        continueFocusAnimation();
                        MiscUtils.relieveCPU();
                    }

                    // Get result image
                    shootingResults.add(new PhotoShootingResult(futurePicture.get()));

                    // Switch off flash if enabled
                    if (TheConfiguration.CameraConfiguration.PhotoConfiguration.screenFlashEnabled) {
                        getExecutionWindow().bright(false);
                    }

                    // If more pictures are expected, resume video and shoot again
                    if (shootingResults.size() < expectedPictureCount) {
                        freezeCamera(false);
                        orchestrate();
                    }

                    // All images processed
                    else {
                        // The camera stays frozen on the last picture here; onceHidden unfreezes
                        // it when the screen goes away.
                        endScreen();
                    }
                } catch (Throwable t) {
                    // Unfreeze video so that it does not stay frozen
                    freezeCamera(false);

                    ErrorManager.rethrow(t);
                }
            }
        });
    }

    /**
     * cameraFrozen makes repeated calls with the same value return at once, so onceHidden and the
     * error path can call it without checking. Freezing wraps the current display filter: the new
     * filter draws the focus frame first, then applies the saved filter to that result. Unfreezing
     * puts the saved filter back before releasing the video.
     */
    protected void freezeCamera(boolean freeze) {
        if (freeze == cameraFrozen) {
            return;
        }

        if (freeze) {
            // Freeze video source
            Camera.get().setVideoComponentImageFrozen(true);

            // Add focus frame before the current filter
            videoFilterBeforeFreeze = Camera.get().getDisplayFilter();
            Camera.get().setDisplayFilter(new AbstractHeadlessFilter() {

                @Override
                protected FilteringContext doExecute(FilteringContext context) {

                    // Add focus frame
                    context = context.withImage(addFocusFrame(context.getImage()));

                    // Apply registered filter on frozen image
                    if (videoFilterBeforeFreeze != null) {
                        context = videoFilterBeforeFreeze.execute(context);
                    }

                    // Return result
                    return context;
                }
            });

            // Start focus animation at the same time video freezes
            beginFocusAnimation();
        } else {
            // Restore the filter active before freezing
            Camera.get().setDisplayFilter(videoFilterBeforeFreeze);

            // Release video
            Camera.get().setVideoComponentImageFrozen(false);

            // End focus animation
            endFocusAnimation();
        }

        cameraFrozen = freeze;
    }

    private long focusAnimationStartTime;

    /**
     * Scale of the focus frame relative to the face-frame bounds, read by addFocusFrame for both
     * width and height.
     */
    private double focusFrameSizeRatio;

    protected void beginFocusAnimation() {

        // Prepare animation
        focusAnimationStartTime = System.currentTimeMillis();
        focusFrameSizeRatio = 1d;

        // Redisplay current frame with the focus frame
        Camera.get().setCurrentVideoFrame(Camera.get().getCurrentVideoFrame());

        // Display message
        counterLabel.setText(focusAnimationMessage);
        getExecutionWindow().repaintScreenAreaImmediately();
    }

    protected void continueFocusAnimation() {

        // Ease-out
        focusFrameSizeRatio += (1d - focusFrameSizeRatio) / 3d;

        // Refresh the displayed frame
        Camera.get().setCurrentVideoFrame(Camera.get().getCurrentVideoFrame());

        // Blink message
        if ((System.currentTimeMillis() - focusAnimationStartTime) / TheConfiguration.CameraConfiguration.PhotoConfiguration.focusMessageBlinkingperiodMilliseconds % 2L == 0) {
            if (focusAnimationMessage.equals(counterLabel.getText()) == false) {
                counterLabel.setText(focusAnimationMessage);
                getExecutionWindow().repaintScreenAreaImmediately();
            }
        } else {
            if (" ".equals(counterLabel.getText()) == false) {
                counterLabel.setText(" ");
                getExecutionWindow().repaintScreenAreaImmediately();
            }
        }
    }

    /**
     * Translated and upper-cased once when the screen is created.
     */
    private String focusAnimationMessage = T.to("Do not move").toUpperCase();

    protected void endFocusAnimation() {

        // Refresh the displayed frame
        Camera.get().setCurrentVideoFrame(Camera.get().getCurrentVideoFrame());

        getExecutionWindow().repaintScreenAreaImmediately();
    }

    /**
     * Called by the frozen display filter on each rendered frame. The focus frame image is
     * stretched without keeping its ratio to fill the face-frame bounds scaled by
     * focusFrameSizeRatio, and whatever overflows the image is cut.
     */
    protected BufferedImage addFocusFrame(BufferedImage image) {
        OverlayFile filter = new OverlayFile();
        filter.preserveRatio = false;
        filter.boundsBasedOnFaceFrame = true;
        filter.fillBoundingBox = true;
        filter.cutOverflow = true;

        // Make it scale 
        filter.width = focusFrameSizeRatio;
        filter.height = focusFrameSizeRatio;

        // The class name makes the key of the overlay image, matching the map entry passed next.
        filter.filePath = ShootingScreen.class.getName() + ".focusFrame";
        image = TemplateFilters.execute(image, Collections.singletonList(filter), Collections.singletonMap(filter.filePath, ImageUtils.getBufferedImage(TheConstants.focusFrameImage)));
        return image;
    }

    /**
     * Whether the screen ended through endScreen or was left another way, this releases the frozen
     * video and lets the inactivity timeout work again.
     */
    @Override
    public void onceHidden() {
        
        // Unfreeze video if needed 
        freezeCamera(false);
        
        shootingStarted = false;
    }
    
    /**
     * @param shotCountDownSeconds
     * A value below 0 keeps the counter label blank
     */
    protected void updateCounterLabel(int shotCountDownSeconds) {
        
        if(shotCountDownSeconds < 0) {
            counterLabel.setText(" ");
        } else {
            // A value of 0 or more is shown as its decimal digits, for example 3 as "3".
            counterLabel.setText(new Integer(shotCountDownSeconds).toString());
        }
    }
}
