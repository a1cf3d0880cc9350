/*
 * A filter that only holds free text: doExecute passes the context through unchanged, and the text
 * is edited through a single text field.
 */
package xy.phoyo.filter;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Comment extends AbstractFilter {

	public String text = T.t("<write the comment>");

	@Override
	public String getCaption() {
		return T.t("Comment");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener modificationListener) {
		this.createTextFieldControl(panel, "text", T.t("text"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		return context;
	}

	@Override
	public Category getCategory() {
		return Category.DECORATION;
	}

}
