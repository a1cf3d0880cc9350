// Stand-in for the OpenSwing pivot table (not served by any registry): the sum aggregate.
package org.openswing.swing.pivottable.functions.java;

/**
 * Adds the values of a data field. Whole numbers stay whole (a count shows as 3, not 3.0).
 */
public class SumFunction {

	/**
	 * Returns total + value; a null total (nothing added yet) gives value.
	 */
	public Number add(Number total, Number value) {
		if (total == null) {
			return value;
		}
		if (isWhole(total) && isWhole(value)) {
			return Long.valueOf(total.longValue() + value.longValue());
		}
		return Double.valueOf(total.doubleValue() + value.doubleValue());
	}

	private static boolean isWhole(Number n) {
		return (n instanceof Integer) || (n instanceof Long) || (n instanceof Short) || (n instanceof Byte);
	}
}
