package xy.phoyo.window.component.crud;

/**
 * Notified around each item update: beforeItemUpdate first, then itemUpdated.
 */
public interface ICrudItemControlListener {

	/**
	 * Called after an item has been updated.
	 */
	void itemUpdated(AbstractCrudItem item);

	/**
	 * Called before an item is updated.
	 */
	void beforeItemUpdate(AbstractCrudItem item);
}
