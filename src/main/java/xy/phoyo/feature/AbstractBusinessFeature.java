/*
 * Business features are features that also carry a title, an icon, a description and a price, and
 * each one is bound to a product execution. The feature runs in that execution's window, and the
 * product execution decides whether the price applies.
 */
package xy.phoyo.feature;

import java.awt.Image;

public abstract class AbstractBusinessFeature extends AbstractFeature {
	private double price = 0;

	private ProductExecutionFeature productExecution;

	public abstract String getTitle();

	public abstract Image getIconImage();

	public abstract String getDescription();

	protected AbstractBusinessFeature(ProductExecutionFeature productExecution) {
		super(productExecution.getExecutionWindow());
		this.productExecution = productExecution;
	}

	public ProductExecutionFeature getProductExecution() {
		return productExecution;
	}

	/**
	 * The stored price is only reported while the product execution says the current session is
	 * not free. In a free session this returns 0, whatever setPrice stored.
	 */
	public final double getPrice() {
		if (productExecution.isCurrentSessionFree()) {
			return 0;
		}
		else {
			return price;
		}
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public String toString() {
		if (getTitle() != null) {
			// The appended hash code keeps two features with the same title apart in the engine's
			// log lines.
			return getTitle() + "-" + hashCode();
		}
		else {
			return super.toString();
		}
	}

}
