// Stand-in for the OpenSwing pivot table (not served by any registry): a grouping of rows.
package org.openswing.swing.pivottable.java;

/**
 * Groups rows by the values of a table column, shown in a header column of the given width.
 */
public class RowField {
	private String columnName;
	private int width;

	public RowField(String columnName, int width) {
		this.columnName = columnName;
		this.width = width;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getWidth() {
		return width;
	}
}
