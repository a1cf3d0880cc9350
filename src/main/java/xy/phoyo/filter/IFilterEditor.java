/*
 * Callbacks a filter editor provides: field-change notification and each filter's input context.
 */
package xy.phoyo.filter;

import xy.phoyo.window.component.crud.ICrudItemControlListener;

public interface IFilterEditor extends ICrudItemControlListener {
	
	void onFieldControlStateChange();

	FilteringContext getInputContext(AbstractFilter filter);
}
