// Stand-in for the OpenSwing pivot table (not served by any registry): a grouping of columns.
package org.openswing.swing.pivottable.java;

/**
 * Splits the value columns by the values of a table column.
 */
public class ColumnField {
	private String columnName;

	public ColumnField(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}
}
