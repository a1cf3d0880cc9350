// Stand-in for the OpenSwing pivot table (not served by any registry): reading the source rows.
package org.openswing.swing.pivottable.tablemodelreaders.server;

import javax.swing.table.TableModel;

/**
 * Gives a pivot engine the rows of a TableModel, with columns looked up by name.
 */
public class TableModelReader {
	private TableModel model;

	public TableModelReader(TableModel model) {
		this.model = model;
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnIndex(String columnName) {
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (model.getColumnName(i).equals(columnName)) {
				return i;
			}
		}
		throw new IllegalArgumentException("No column named " + columnName);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(row, column);
	}
}
