/*
 * Base frame built like the dialog base: creation and disposal are logged and tracked through
 * overridable hooks. A flag makes dispose run the disposal hook and release the frame only once.
 */
package xy.phoyo.window;

import java.awt.HeadlessException;

import javax.swing.JFrame;

import xy.phoyo.Analytics;
import xy.phoyo.Log;

/** Handy superclass for all frames. */
public class AbstractFrame extends JFrame {

	private static final long serialVersionUID = 1L;
    private boolean disposed = false;

	public AbstractFrame() throws HeadlessException {
		// Runs before any subclass constructor body or field initializer, so overrides must not
		// rely on subclass state.
		this.onInitialization();
	}
	
	public boolean isDisposed() {
		return disposed;
	}
	
    @Override
    public void dispose() {
        if (!disposed) {
            this.onDisposal();
            super.dispose();
            // Set only after super.dispose() returns, so isDisposed() stays false if that call
            // throws.
            disposed = true;
        }
    }

	/** Notifies this object about its full creation. */
	protected void onInitialization() {
		Log.info("Initializing "+this);
		Analytics.track("Initializing "+this);
	}
	
	/** Notifies this object about its full destruction. */
	protected void onDisposal() {
		Log.info("Destroying "+this);
		Analytics.track("Destroying "+this);
	}
	
	public String toString() {
		return (this.getClass().isAnonymousClass() ? this.getClass().getName() : this.getClass().getSimpleName())+" (id="+this.hashCode()+")";
	}

}
