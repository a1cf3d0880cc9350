// Stand-in for the OpenSwing pivot table (not served by any registry): the fields of a pivot.
package org.openswing.swing.pivottable.java;

import java.util.ArrayList;
import java.util.List;

/**
 * Row, column and data fields of a pivot, outermost first.
 */
public class PivotTableParameters {
	private List<RowField> rowFields = new ArrayList<RowField>();
	private List<ColumnField> columnFields = new ArrayList<ColumnField>();
	private List<DataField> dataFields = new ArrayList<DataField>();

	public List<RowField> getRowFields() {
		return rowFields;
	}

	public List<ColumnField> getColumnFields() {
		return columnFields;
	}

	public List<DataField> getDataFields() {
		return dataFields;
	}
}
