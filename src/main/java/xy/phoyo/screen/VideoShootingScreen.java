/*
 * Records one or more timed video clips after the inherited countdown and collects them as
 * shooting results. When the countdown finishes, the counter label is cleared and record() swaps
 * the camera's display filter for one that records each frame and overlays a focus frame and a red
 * progress bar. The recording fields are shared between that filter, which the camera invokes per
 * frame, and the loop that waits for progress to reach 1. Once the old filter is restored, the
 * result is stored on the event thread, and the screen either orchestrates another clip or ends
 * when the expected count is reached.
 */
package xy.phoyo.screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.VideoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class VideoShootingScreen extends ShootingScreen {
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
                // Build feature
                Camera.get().start();
                // The debug screen records 5000 ms clips and shows directions with text, image and
                // audio for at least 5 seconds before shooting.
                VideoShootingScreen screen = getScreen(VideoShootingScreen.class);
                screen.setScreenRecordingDurationMilliseconds(5000L);
                // Enable directions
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

    /*
     * (Fields)
     */

    // ==== Recording ====
    private boolean recording = false;
    /**
     * Holds the camera's display filter from the start of recording; the recording filter runs it
     * first on each frame, and it is put back when recording stops.
     */
    private AbstractFilter videoFilterBeforeRecording;
    /**
     * Progress is elapsed time divided by this value, so with the default 5000 ms a frame drawn
     * 2500 ms after start shows a half-filled bar.
     */
    private long recordingDurationMilliseconds = 5000L;
    private VideoSequence videoSequence;
    /**
     * Set just before the recording filter is installed, so the first frame's progress is measured
     * from this moment.
     */
    private long recordingStartTime;

    /*
     * (Constructor)
     */

    /**
     * Create a new VideoShootingScreen instance.
     *
     * @param executionWindow the controller window.
     */

    public VideoShootingScreen(ExecutionWindow executionWindow) {
        super(executionWindow);
    }

    /*
     * (Execution Manager)
     */

    /**
     * Set the duration of a recording.
     *
     * @param recordingDurationMilliseconds the recording duration, in milliseconds.
     */

    public void setScreenRecordingDurationMilliseconds(long recordingDurationMilliseconds) {
        this.recordingDurationMilliseconds = recordingDurationMilliseconds;
    }

    /**
     * {@inheritDoc}.
     */

    @Override
    protected String getShootingActionText() {
        return T.to("record");
    }

    /**
     * {@inheritDoc}.
     */

    @Override
    protected void onCountDownFinished() {
        // Remove label
        try {
            // Blocks until the counter label is removed and the window repainted, so the label is
            // gone before recording begins; this requires the caller to be off the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    // The screen may have been taken offline during the countdown, in which case
                    // the display is left untouched.
                    if (!isScreenOnline()) {
                        // Ignore
                        return;
                    }
                    updateCounterLabel(-1);
                    VideoShootingScreen.this.validate();
                    getExecutionWindow().repaintAllImmediately();
                }

            });
        } catch (Exception e) {
            // Checked exceptions from invokeAndWait, such as interruption or an error inside the
            // runnable, are wrapped as unchecked.
            throw new UnexpectedError(e);
        }
        // Checked again on the calling thread so no recording starts for a screen that went
        // offline meanwhile.
        if (!isScreenOnline()) {
            // Ignore
            return;
        }
        // Start video recording
        record();
        // Store the result and continue
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (!isScreenOnline()) {
                    // Ignore
                    return;
                }
                // The camera image stays frozen while the result is stored; it is unfrozen before
                // the next clip or on failure, but left frozen when the screen ends.
                freezeCamera(true);
                try {
                    // Process it
                    getScreenShootingResults().add(new VideoShootingResult(videoSequence));
                    // Iterate now? 
                    if (getScreenShootingResults().size() < getScreenExpectedPictureCount()) {
                        // With an expected count of 2, the first clip leaves the size at 1 and
                        // triggers another round, while the second brings it to 2 and ends the
                        // screen.
                        freezeCamera(false);
                        // Iterate
                        orchestrate();
                    } else {
                        // Close screen
                        endScreen();
                    }
                } catch (Throwable t) {
                    // Unfreezing before rethrowing keeps the live view running after an error.
                    freezeCamera(false);
                    ErrorManager.rethrow(t);
                }
            }

        });
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void freezeCamera(boolean frozen) {
        // Freeze camera
        Camera.get().setVideoComponentImageFrozen(frozen);
    }

    /**
     * Record a video sequence.
     */

    protected void record() {
        // Play focus sound
        Audio.play(SoundTrack.DEFAULT, TheConstants.cameraFocusSoundData, true);
        // The pause lets the focus sound play before frames start being captured.
        MiscUtils.sleepSafely(500L);
        // Get filter
        videoFilterBeforeRecording = Camera.get().getDisplayFilter();
        // Create video sequence
        videoSequence = new VideoSequence();
        videoSequence.beginRecording(true);
        // Set the display filter
        recordingStartTime = System.currentTimeMillis();
        // A one-element array lets the anonymous filter write progress while the waiting loop
        // below reads it.
        float[] progress = new float[] { 0f };
        Camera.get().setDisplayFilter(new AbstractHeadlessFilter() {

            @Override
            protected FilteringContext doExecute(FilteringContext context) {
                // Execute filter before recording
                if (videoFilterBeforeRecording != null) {
                    context = videoFilterBeforeRecording.execute(context);
                }

                // Add frame
                if (progress[0] < 1f) {
                    // Frames are captured after the previous filter but before the focus frame and
                    // progress bar are added, and only while progress is below 1.
                    videoSequence.recordFrame(context.getImage());
                }
                // Draw frame around image
                context = context.withImage(addFocusFrame(context.getImage()));

                // Compute progress
                progress[0] = (float) (System.currentTimeMillis() - recordingStartTime) / (float) recordingDurationMilliseconds;
                // Draw progress
                drawRecordingProgress(context.getImage(), progress[0]);
                return context;
            }
        });
        // Wait
        while (progress[0] < 1f) {
            // Busy-waits, so it must run off the event thread; progress only advances when the
            // camera delivers frames through the filter.
            MiscUtils.relieveCPU();
        }
        // Play focus sound again
        Audio.play(SoundTrack.DEFAULT, TheConstants.cameraFocusSoundData, true);
        MiscUtils.sleepSafely(500L);
        // The previous filter is restored after the closing sound and pause, and the sequence is
        // closed only afterwards.
        Camera.get().setDisplayFilter(videoFilterBeforeRecording);
        // End recording
        videoSequence.endRecording();
    }

    /**
     * Draw the recording progress on the given image.
     *
     * @param image    the image.
     * @param progress the progression (a value between 0 and 1).
     */

    protected void drawRecordingProgress(BufferedImage image, float progress) {
        // Draws straight onto the given image; nothing is returned.
        Graphics2D graphics = image.createGraphics();
        // Draw bounds
        Rectangle progressBarBounds = new Rectangle(image.getWidth(), image.getHeight());
        // The bar spans the full width and the top twelfth of the height, so a 640x480 image gets
        // a 40 px bar, filled to 320 px at progress 0.5.
        progressBarBounds.height /= 12;
        // Fill
        graphics.setColor(Color.RED);
        graphics.fillRect(progressBarBounds.x, progressBarBounds.y, Math.round(progress * progressBarBounds.width),
                progressBarBounds.height);
        // The border is a tenth of the bar height thick, 4 px in that example.
        ImageUtils.drawRectangle(graphics, Color.RED, progressBarBounds.height / 10, progressBarBounds.x,
                progressBarBounds.y, progressBarBounds.width, progressBarBounds.height);
        // Ok
        graphics.dispose();
    }

}
