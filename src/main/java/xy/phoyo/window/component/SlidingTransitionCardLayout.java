package xy.phoyo.window.component;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;

public class SlidingTransitionCardLayout extends AbstractTransitionCardLayout {

    // Constants

    private static final long serialVersionUID = 1L;

    // Attributes

    private int slidingSpeedPercentage;

    // Constructors

    /**
     * <p>
     * Creates the card layout.
     * </p>
     * <p>
     * Also specifies the card sliding speed, between 1 and 100 percent.
     * </p>
     */

    public SlidingTransitionCardLayout (int slidingSpeedPercentage) {
        super();

        // Only the constructor checks the 1 to 100 range.
        if (slidingSpeedPercentage < 1) {
            throw new IllegalArgumentException(
                "Screen sliding speed percentage must be >= 1"
            );
        }
        if (slidingSpeedPercentage > 100) {
            throw new IllegalArgumentException(
                "Screen sliding speed percentage must be <= 100"
            );
        }

        this.slidingSpeedPercentage = slidingSpeedPercentage;
    }

    // Accessors

    /**
     * <p>
     * Returns the card sliding speed, in percent.
     * </p>
     */

    public int getSlidingSpeedPercentage () {
        return slidingSpeedPercentage;
    }

    /**
     * <p>
     * Sets the card sliding speed, in percent.
     * </p>
     */

    public void setSlidingSpeedPercentage (int slidingSpeedPercentage) {
        this.slidingSpeedPercentage = slidingSpeedPercentage;
    }

    // CardLayout

    /**
     * <p>
     * Animate the card transition.
     * </p>
     */

    public void animate (Container parent, String name) {
        Component from = getCurrentComponent(parent);
        Component to = getComponent(name);

        // Sliding a card onto itself would hide it at the end, so nothing is animated.
        if (from == to) {
            return;
        }

        // Position the cards manually during the animation.

        parent.setLayout(null);

        // Place the incoming card to the right, out of view.

        int distance = from.getWidth() * 2;
        to.setLocation(distance, 0);

        to.setVisible(true);
        to.validate();

        // Animate transition.

        int i = 0;

        long startTime = System.currentTimeMillis();

        int EACH_STEP_MINIMUM_DURATION = 10;

        while (true) {
            long spentTime = System.currentTimeMillis() - startTime;
            long minimumSpentTime = EACH_STEP_MINIMUM_DURATION * i;
            // Step i is not shown before i * 10 ms after the start. Sleeping only the remaining
            // gap ties the pace to wall time, so a slow repaint shortens the next wait instead of
            // adding to it.
            if (minimumSpentTime - spentTime > 0) {
                MiscUtils.sleepSafely(minimumSpentTime - spentTime);
            }

            int move = getSlidingAnimationMove(distance, i, slidingSpeedPercentage);
            // The move only approaches distance and never reaches it exactly. The loop ends once
            // at most one pixel remains, and the cards are then snapped to their final places.
            if (distance - move <= 1) {
                break;
            }

            from.setLocation(-move, 0);
            to.setLocation(distance - move, 0);

            repaintImmediately((JComponent) parent);

            ++i;
        }

        // Put everything back to correct location and layout.

        to.setLocation(0, 0);

        // The outgoing card is hidden out of view, then put back at the origin so it sits
        // correctly when shown again as a card.
        from.setLocation(-distance, 0);
        from.setVisible(false);
        from.setLocation(0, 0);

        repaintImmediately((JComponent) parent);

        // Restore the card layout.

        parent.setLayout(this);
        showAsCardLayout(parent, name);
    }

    // Tools

    /**
     * <p>
     * Returns the distance traveled after the given animation step.
     * </p>
     * <p>
     * The traveled distance approaches the full distance exponentially, so each move is
     * smaller than the previous one. The given speed percentage is currently ignored
     * and always treated as 100.
     * </p>
     */

    public static int getSlidingAnimationMove (int distance, int stepIndex, int slidingSpeedPercentage) {
        // 100%: very fast
        // 1%: very slow

        slidingSpeedPercentage = 100;

        double MIN_APPROACH_SPEED_FACTOR_BASE = 0.1;
        double MAX_APPROACH_SPEED_FACTOR_BASE = 0.4;

        double approachSpeedFactorBase = MIN_APPROACH_SPEED_FACTOR_BASE +
            (MAX_APPROACH_SPEED_FACTOR_BASE - MIN_APPROACH_SPEED_FACTOR_BASE) * slidingSpeedPercentage / 100.0;

        // With the speed forced to 100 the base is 0.4. For a distance of 800, step 0 gives 0.6
        // and 320 pixels, and step 1 gives 0.36 and 512 pixels.
        double approachFactor = Math.pow(1.0 - approachSpeedFactorBase, stepIndex + 1);
        int traveledDistance = MathUtils.round(
            (1 - approachFactor) * distance
        );
        return traveledDistance;
    }
}
