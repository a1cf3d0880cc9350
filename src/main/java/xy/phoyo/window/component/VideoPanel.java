package xy.phoyo.window.component;

import java.awt.BorderLayout;
import java.awt.Image;
import java.util.Iterator;

import javax.swing.JPanel;

import xy.phoyo.device.AbstractDevicePollingService;
import xy.phoyo.device.camera.VideoSequence;

/**
 * <p>
 * Displays a video sequence, one image after another.
 * </p>
 */

public class VideoPanel extends JPanel {

    // Attributes

    private VideoSequence videoSequence;
    private boolean looping = true;
    private boolean loopReturning = true;

    private ImagePanel imagePanel;

    private AbstractDevicePollingService service = new AbstractDevicePollingService() {

        @Override
        protected void reset () {
        }

        @Override
        protected long getSleepDurationMilliseconds () {
            // One frame period in milliseconds: 25 fps sleeps 40 ms between frames.
            return Math.round(1000.0F / videoSequence.getFps());
        }

        @Override
        protected void doPollingAction () {
            // Once the panel is no longer displayable, polling stops itself instead of feeding
            // images to a panel that is not shown.
            if (!isDisplayable()) {
                scheduleInterruption();
                return;
            }

            Image nextImage = getNextImage();
            // Null means there is no sequence, or the end was reached while not looping.
            if (nextImage == null) {
                // Ends the polling loop, and the video playing.
                scheduleInterruption();
            }
            else {
                imagePanel.setImage(nextImage);
            }
        }
    };

    private boolean readingForwardOrBackward = true; // False => backward
    private Iterator<Image> frameIterator;
    private int playedFrameCount = 0;

    // Constructors

    /**
     * <p>
     * Constructs the video panel ready to be displayed.
     * </p>
     */

    public VideoPanel () {
        super();

        setOpaque(false);
        setLayout(new BorderLayout());

        add(imagePanel = new ImagePanel(), BorderLayout.CENTER);

        // Frames start at the lower scaling quality; setScalingQualitHigh changes it.
        imagePanel.setScalingQualitHigh(false);
    }

    // Accessors

    /**
     * <p>
     * Returns the underlying video sequence.
     * </p>
     */

    public VideoSequence getVideoSequence () {
        return videoSequence;
    }

    /**
     * <p>
     * Sets the underlying video sequence.
     * </p>
     */

    public void setVideoSequence (VideoSequence videoSequence) {
        this.videoSequence = videoSequence;
        // Dropping the iterator makes hasReachedEnd true, so the next frame comes from a fresh
        // iterator over the new sequence.
        this.frameIterator = null;
    }

    /**
     * <p>
     * Returns the number of frames played since the last start.
     * </p>
     */

    public int getPlayedFrameCount () {
        return playedFrameCount;
    }

    public boolean isLooping () {
        return looping;
    }

    /**
     * <p>
     * Whether the video restarts endlessly.
     * </p>
     * 
     * Defaults to true.
     */

    public void setLooping (boolean looping) {
        this.looping = looping;
    }

    public boolean isLoopReturning () {
        return loopReturning;
    }

    /**
     * <p>
     * If looping,
     * whether the video loops using the returning frame iterator of the sequence (true),
     * or the plain forward one (false).
     * </p>
     * <p>
     * Defaults to true.
     * </p>
     */

    public void setLoopReturning (boolean loopReturning) {
        this.loopReturning = loopReturning;
    }

    public boolean isPreservingRatio () {
        return imagePanel.isPreservingRatio();
    }

    public void setPreservingRatio (boolean b) {
        imagePanel.setPreservingRatio(b);
    }

    public boolean isScalingQualitHigh () {
        return imagePanel.isScalingQualitHigh();
    }

    public void setScalingQualitHigh (boolean scalingQualitHigh) {
        imagePanel.setScalingQualitHigh(scalingQualitHigh);
    }

    // Actions

    /**
     * <p>
     * Returns the next image of the sequence to render.
     * </p>
     * <p>
     * Returns null when there is no sequence, or when the end was reached and the video
     * is not looping.
     * </p>
     */

    protected Image getNextImage () {
        if (videoSequence == null) {
            return null;
        }

        // This branch is the only place an iterator is created. That includes the first pass after
        // a sequence is set, when the iterator is still null.
        if (hasReachedEnd()) {
            if (!looping && frameIterator != null) {
                return null;
            }

            if (loopReturning) {
                frameIterator = videoSequence.getReturningFrameIterator();
            } else {
                frameIterator = videoSequence.getFrameIterator();
            }
        }

        // Counts every frame returned across all loops; only start resets it.
        ++playedFrameCount;
        return frameIterator.next();
    }

    /**
     * <p>
     * Detects whether the animation reached the end to know when the loop should be restarted.
     * </p>
     */

    public boolean hasReachedEnd () {
        // No sequence is reported as not ended, although getNextImage still returns null for it.
        if (videoSequence == null) {
            return false;
        }

        // A null iterator counts as having reached the end.
        if (frameIterator != null && frameIterator.hasNext()) {
            return false;
        }

        return true;
    }

    /**
     * <p>
     * Starts the video playing.
     * </p>
     */

    public void start () {
        // The count is cleared before polling begins, so the first polled frame counts as 1.
        playedFrameCount = 0;
        service.start();
    }

    public void stop () {
        service.stop();
    }

    private boolean isActive () {
        return service.isActive();
    }
    
}
