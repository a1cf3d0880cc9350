/*
 * Drops any image composition function carried by the context, such as one set by an earlier
 * chroma key or privilege filter, without touching the image; having no settings, its control
 * panel stays empty.
 */
package xy.phoyo.filter;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class ResetComposition extends AbstractFilter {
    
    @Override
    protected void createFieldControls(JPanel panelToFill, ICrudItemControlListener parentControls) {
    }

    @Override
    public String getCaption() {
        return T.t("Reset composition (any previous composition function like chroma key, color/region discrimination/privilege, ... will be discarded from this element)");
    }
    
    @Override
    public Category getCategory() {
		return Category.FILTER_COMPOSER;
	}

    @Override
    protected FilteringContext doExecute(FilteringContext context) {
	return context.withoutImageCompositionFunction();
    }

}
