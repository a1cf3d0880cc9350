/*
 * Base dialog that logs and tracks its creation and disposal through overridable hooks. A flag
 * guards dispose, so the disposal hook runs only on the first call and later calls do nothing.
 */
package xy.phoyo.window;

import java.awt.Window;

import javax.swing.JDialog;

import xy.phoyo.Analytics;
import xy.phoyo.Log;

/** Handy superclass for all dialogs. */
public class AbstractDialog extends JDialog {

	private static final long serialVersionUID = 1L;
    private boolean disposed = false; 

	public AbstractDialog(Window owner) {
		super(owner);
		// This runs from the constructor, so an override executes before the subclass's field
		// initializers and constructor body.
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
		// Anonymous classes have an empty simple name, so the full class name is used for them.
		return (this.getClass().isAnonymousClass() ? this.getClass().getName() : this.getClass().getSimpleName())+" (id="+this.hashCode()+")";
	}
	 
}
