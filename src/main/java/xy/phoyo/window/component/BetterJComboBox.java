/*
 * Makes the combo box call its item listeners in the order they were added, the reverse of the
 * newest-first walk over Swing's listener list, passing each the original event unchanged.
 */
package xy.phoyo.window.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

public class BetterJComboBox<E> extends JComboBox<E> {
    protected static final long serialVersionUID = 1L;


    @Override
    protected void fireItemStateChanged(ItemEvent e) {
        this.fixRevesedFireStateChanged(e);
    }

    protected void fixRevesedFireStateChanged(ItemEvent e) {
        Object[] listeners = this.listenerList.getListenerList();
		
        List<ItemListener> toNotify = new ArrayList<ItemListener>();

        for (int i=listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ItemListener.class) {
                toNotify.add((ItemListener)listeners[i+1]);
            }
        }

        // Collected newest first from the back of the pair array, so reversing restores
        // registration order.
        Collections.reverse(toNotify);
        
        for (ItemListener l: toNotify) {
            l.itemStateChanged(e);
        }
    }
}
