package xy.phoyo.window.component;

import java.awt.Component;
import java.awt.Container;

import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;

/**
 * Fades the parent from opacity 1 to 0, swaps the visible cards at 0, fades back to 1, then
 * finishes as a plain card switch. The parent must be a TransparentPanel.
 */
public class FadingTransitionCardLayout
	extends AbstractTransitionCardLayout {

	private static final long serialVersionUID = 1L;

	private int fadingSpeedPercentage;

	public FadingTransitionCardLayout(int fadingSpeedPercentage) {
		if (fadingSpeedPercentage < 1) { throw new IllegalArgumentException("Screen fading speed percentage must be >= 1"); }
		if (fadingSpeedPercentage > 100) { throw new IllegalArgumentException("Screen fading speed percentage must be <= 100"); }
		this.fadingSpeedPercentage = fadingSpeedPercentage;
	}

	public int getFadingSpeedPercentage() {
		return fadingSpeedPercentage;
	}

	/**
	 * Min = 1,<br/>
	 * Max: 100
	 */
	public void setFadingSpeedPercentage(int fadingSpeedPercentage) {
		this.fadingSpeedPercentage = fadingSpeedPercentage;
	}

	@Override
	public void animate(Container parent, String name) {
		Component from = getCurrentComponent(parent);
		Component to = getComponent(name);
		// Showing the current card again returns without animating.
		if (from == to) { return; }
		// Animate and return
		int i = 0;
		int middleStep = -1; // -1 as long as the opacity hasn't reached 0;
		                     // after that, holds the step at which it did.
		final long startTime = System.currentTimeMillis();
		final int EACH_STEP_MINIMUM_DURATION = 50; // the duration of
			// each step in the loop.
		while (true) {
			long spentTime = System.currentTimeMillis() - startTime;
			// Step i is due at 50*i ms after the start, for example step 3 at 150 ms. Sleeping
			// only up to that time keeps slow frames from adding up.
			long minimumSpentTime = EACH_STEP_MINIMUM_DURATION * i;
			if (minimumSpentTime - spentTime > 0) { // Sleep a bit so as to reach minimum
				MiscUtils.sleepSafely(minimumSpentTime - spentTime);
			}
			
			
			int step = i;
			if (middleStep != -1) {
				// Once we reach the middle, count the steps back down.
				step = (2 * middleStep) - step; 
			}
			double opacity = getFadingAnimationOpacity(step, this.fadingSpeedPercentage);
				// valid range is 1 to 0, with 0 meaning fully hidden.
			((TransparentPanel) parent).setOpacity((float) opacity);
			repaintImmediately((TransparentPanel) parent);
			
			// The exact comparisons work because the result is clamped to exactly 0.0, and step 0
			// yields exactly 1.0.
			if (middleStep == -1 && opacity == 0) {
				from.setVisible(false);
				to.setVisible(true);
				to.validate();
				repaintImmediately((TransparentPanel) parent);
				middleStep = step;
			}
			if (middleStep != -1 && opacity == 1) {
				showAsCardLayout(parent, name);
				return;
			}
			i++;
		}
	}

	/**
	 * @param step
	 *          - the step in the fading animation, from 0 (beginning) upwards.
	 * @param fadingSpeedPercentage
	 *          1-100
	 * 
	 * @return the opacity that corresponds to the supplied step, based on the
	 * supplied speed parameter.
	 */
	public static double getFadingAnimationOpacity(int step, int fadingSpeedPercentage) {
		final int MIN_STEPS = 2; // step count at the fastest speed.
		final int MAX_STEPS = 12; // step count at the slowest speed.
		// Example: speed 50 gives 2 + 10*50/100 = 7 steps. The fade out and back takes i from 0 to
		// 14, about 700 ms. Speed 100 gives 2 steps.
		int fadingStepCount = MathUtils.round(MIN_STEPS + (MAX_STEPS - MIN_STEPS) * (100.0 - fadingSpeedPercentage) / 100.0);
			// number of steps in the animation; higher the number, the longer the animation.
		double result = 1 - ((double) step / fadingStepCount);
		result = Math.max(result, 0.0); // Bound from below to 0. If step is too high, then result will be too low.
		result = Math.min(result, 1.0); // Bound from above to 1.
		return result;
	}

}
