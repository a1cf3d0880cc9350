/*
 * Empty screen with no controls; it needs no per-display preparation and reports itself
 * interruptible.
 */
package xy.phoyo.screen;

import xy.phoyo.window.ExecutionWindow;

public class BlankScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;

	public BlankScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
	}

	@Override
	public void prepareToDisplay() {
		// nothing to do
	}
	
	@Override
	public boolean isScreenInterruptible() {
		return true;
	}
	
}
