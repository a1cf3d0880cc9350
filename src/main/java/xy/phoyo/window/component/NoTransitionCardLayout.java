/*
 * Performs the card switch as a plain pause of the configured whole seconds followed by an
 * immediate show, with no opacity changes.
 */
package xy.phoyo.window.component;

import java.awt.Container;

import xy.phoyo.util.MiscUtils;

/**
 * Waits for the transition duration, then shows the new card without
 * any animation.
 */
public class NoTransitionCardLayout
	extends AbstractTransitionCardLayout {

	private static final long serialVersionUID = 1L;
	
	private int transitionDurationSeconds;
	
	public NoTransitionCardLayout(int transitionDurationSeconds) {
		this.transitionDurationSeconds = transitionDurationSeconds;
	}
	
	public int getTransitionDurationSeconds() {
		return this.transitionDurationSeconds;
	}
	
	public void setTransitionDurationSeconds(int transitionDurationSeconds) {
		this.transitionDurationSeconds = transitionDurationSeconds;
	}

	@Override
	public void animate(Container parent, String name) {
		// Seconds become milliseconds in int arithmetic, e.g. 2 gives 2000; the calling thread is
		// blocked for that long.
		MiscUtils.sleepSafely(1000 * this.transitionDurationSeconds);
		showAsCardLayout(parent, name);
	}

}
