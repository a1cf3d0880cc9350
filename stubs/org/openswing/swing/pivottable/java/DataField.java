// Stand-in for the OpenSwing pivot table (not served by any registry): an aggregated value.
package org.openswing.swing.pivottable.java;

import java.text.Format;

import org.openswing.swing.pivottable.functions.java.SumFunction;

/**
 * A numeric table column aggregated in each group, shown in columns of the given width under
 * the given description.
 */
public class DataField {
	private String columnName;
	private int width;
	private String description;
	private SumFunction function;
	private Format formatter;

	public DataField(String columnName, int width, String description, SumFunction function) {
		this.columnName = columnName;
		this.width = width;
		this.description = description;
		this.function = function;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getWidth() {
		return width;
	}

	public String getDescription() {
		return description;
	}

	public SumFunction getFunction() {
		return function;
	}

	/** Null: values are shown with toString(). */
	public Format getFormatter() {
		return formatter;
	}

	public void setFormatter(Format formatter) {
		this.formatter = formatter;
	}
}
