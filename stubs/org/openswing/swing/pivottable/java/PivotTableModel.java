// Stand-in for the OpenSwing pivot table (not served by any registry): the computed pivot.
package org.openswing.swing.pivottable.java;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.openswing.swing.util.client.ClientSettings;

/**
 * A computed pivot as a table: one header column per row field, then, for each data field, one
 * column per column group (totals last). Each row is a row group, its subtotal row coming before
 * its subgroups, and the grand total (empty path) first.
 */
public class PivotTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private PivotTableParameters parameters;
	private List<GenericNodeKey> rowKeys;
	private List<GenericNodeKey> columnGroupKeys;
	/** Sums by row key, then column group key, then data field index. */
	private Map<GenericNodeKey, Map<GenericNodeKey, Number[]>> sums;

	public PivotTableModel(PivotTableParameters parameters, List<GenericNodeKey> rowKeys, List<GenericNodeKey> columnGroupKeys,
			Map<GenericNodeKey, Map<GenericNodeKey, Number[]>> sums) {
		this.parameters = parameters;
		this.rowKeys = rowKeys;
		this.columnGroupKeys = columnGroupKeys;
		this.sums = sums;
	}

	public int getRowFieldCount() {
		return parameters.getRowFields().size();
	}

	@Override
	public int getRowCount() {
		return rowKeys.size();
	}

	@Override
	public int getColumnCount() {
		return getRowFieldCount() + parameters.getDataFields().size() * columnGroupKeys.size();
	}

	public GenericNodeKey getRowKey(int row) {
		return rowKeys.get(row);
	}

	/** Null for a header column. */
	public DataField getDataField(int column) {
		if (column < getRowFieldCount()) {
			return null;
		}
		return parameters.getDataFields().get((column - getRowFieldCount()) / columnGroupKeys.size());
	}

	private GenericNodeKey getColumnGroupKey(int column) {
		return columnGroupKeys.get((column - getRowFieldCount()) % columnGroupKeys.size());
	}

	/** Path of a value column: its data field's description, then its column-field values. */
	public GenericNodeKey getColumnKey(int column) {
		Object[] groupPath = getColumnGroupKey(column).getPath();
		Object[] path = new Object[groupPath.length + 1];
		path[0] = getDataField(column).getDescription();
		System.arraycopy(groupPath, 0, path, 1, groupPath.length);
		return new GenericNodeKey(path);
	}

	@Override
	public String getColumnName(int column) {
		if (column < getRowFieldCount()) {
			return parameters.getRowFields().get(column).getColumnName();
		}
		Object[] path = getColumnKey(column).getPath();
		// One line per path element, or the total caption
		StringBuilder result = new StringBuilder("<html><center><nobr>").append(path[0]);
		if (path.length == 1) {
			result.append("</nobr><br><nobr>").append(ClientSettings.getInstance().getTotalCaption());
		}
		for (int i = 1; i < path.length; i++) {
			result.append("</nobr><br><nobr>").append(path[i]);
		}
		return result.append("</nobr></center></html>").toString();
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object[] rowPath = getRowKey(row).getPath();
		if (column < getRowFieldCount()) {
			if (rowPath.length == 0) {
				return (column == 0) ? ClientSettings.getInstance().getTotalCaption() : "";
			}
			return (column == rowPath.length - 1) ? rowPath[column] : "";
		}
		Number[] values = sums.get(getRowKey(row)).get(getColumnGroupKey(column));
		if (values == null) {
			return null;
		}
		return values[(column - getRowFieldCount()) / columnGroupKeys.size()];
	}
}
