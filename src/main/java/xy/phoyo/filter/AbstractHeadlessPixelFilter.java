/*
 * Per-pixel filter with no user interface: its form and caption methods throw UnexpectedError, so
 * it must only be executed directly from code.
 */
package xy.phoyo.filter;

import javax.swing.JPanel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public abstract class AbstractHeadlessPixelFilter extends AbstractPixelFilter {

    @Override
    protected void createFieldControls(JPanel controlsPanel, ICrudItemControlListener eventListener) {
        throw new UnexpectedError();
    }
    
    @Override
    public String getCaption() {
        throw new UnexpectedError();
    }
    
}
