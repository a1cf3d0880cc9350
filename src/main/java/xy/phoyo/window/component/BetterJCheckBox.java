/*
 * Replaces the checkbox's item-event dispatch so that item listeners are called in the order they
 * were added rather than newest first. After the listeners, it fires accessibility property
 * changes matching the new selection state.
 */
package xy.phoyo.window.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleState;
import javax.swing.JCheckBox;

public class BetterJCheckBox extends JCheckBox {
    protected final static long serialVersionUID = 1L;

    @Override
    protected void fireItemStateChanged(ItemEvent e) {
        this.fixRevesedFireStateChanged(e);
    }

    protected void fixRevesedFireStateChanged(ItemEvent event) {
		Object[] listeners = listenerList.getListenerList();
		
		ItemEvent e = null;
		List<ItemListener> toNotify = new ArrayList<ItemListener>();
		
		// EventListenerList stores class/listener pairs with the newest last, so walking back from
		// the end collects newest first; reversing gives registration order, e.g. A, B, C added
		// are called A, B, C.
		for (int i = listeners.length-2; i>=0; i-=2) {
		    if (listeners[i]==ItemListener.class) {
			toNotify.add((ItemListener)listeners[i+1]);
		    }
		}
		
		Collections.reverse(toNotify);
		
		for (ItemListener l: toNotify) {
		    if (e == null) {
			// A new event with this checkbox as both source and item is built only when at least
			// one listener exists, carrying the incoming state change.
			e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
				this, event.getStateChange());
		    }
		    
		    l.itemStateChanged(e);
		}
		
		if (accessibleContext != null) {
	            // SELECTED reports the state gained and the value moving 0 to 1; any other state
	            // change reports the reverse.
	            if (event.getStateChange() == ItemEvent.SELECTED) {
	                accessibleContext.firePropertyChange(
	                    AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
	                    null, AccessibleState.SELECTED);
	                accessibleContext.firePropertyChange(
	                    AccessibleContext.ACCESSIBLE_VALUE_PROPERTY,
	                    Integer.valueOf(0), Integer.valueOf(1));
	            } else {
	                accessibleContext.firePropertyChange(
	                    AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
	                    AccessibleState.SELECTED, null);
	                accessibleContext.firePropertyChange(
	                    AccessibleContext.ACCESSIBLE_VALUE_PROPERTY,
	                    Integer.valueOf(1), Integer.valueOf(0));
	            }
	        }
    }
    
    
    
}
