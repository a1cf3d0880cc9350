package xy.phoyo.window.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Spinner whose change listeners are notified in registration order.
 */
public class BetterJSpinner extends JSpinner {
	protected static final long serialVersionUID = 1L;

	@Override
	protected void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		List<ChangeListener> toNotify = new ArrayList<ChangeListener>();
		// Pairs [class, listener] are read newest first, then reversed.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				toNotify.add((ChangeListener) listeners[i + 1]);
			}
		}
		Collections.reverse(toNotify);
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : toNotify) {
			l.stateChanged(e);
		}
	}
}
