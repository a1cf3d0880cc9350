/*
 * Base for filters used only from code, such as the one built by
 * AbstractFilter.getMultiHeadlessFilter: asking for their form or caption throws UnexpectedError.
 */
package xy.phoyo.filter;

import javax.swing.JPanel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public abstract class AbstractHeadlessFilter extends AbstractFilter {

    @Override
    protected void createFieldControls(JPanel controlsPanel, ICrudItemControlListener eventListener) {
        throw new UnexpectedError();
    }
    
    @Override
    public String getCaption() {
        throw new UnexpectedError();
    }
    
}
