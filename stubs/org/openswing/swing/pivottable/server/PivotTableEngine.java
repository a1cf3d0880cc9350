// Stand-in for the OpenSwing pivot table (not served by any registry): the grouping and aggregation.
package org.openswing.swing.pivottable.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openswing.swing.message.receive.java.Response;
import org.openswing.swing.pivottable.java.DataField;
import org.openswing.swing.pivottable.java.GenericNodeKey;
import org.openswing.swing.pivottable.java.PivotTableModel;
import org.openswing.swing.pivottable.java.PivotTableParameters;
import org.openswing.swing.pivottable.tablemodelreaders.server.TableModelReader;

/**
 * Groups the reader's rows by every prefix of the row-field values and of the column-field
 * values, and aggregates each data field in every (row group, column group) pair. Groups are
 * sorted by their values' natural order.
 */
public class PivotTableEngine {
	private TableModelReader reader;

	public PivotTableEngine(TableModelReader reader) {
		this.reader = reader;
	}

	/**
	 * The Response carries a PivotTableModel.
	 */
	public Response getPivotTableModel(PivotTableParameters pars) {
		int rowFieldCount = pars.getRowFields().size();
		int columnFieldCount = pars.getColumnFields().size();
		List<DataField> dataFields = pars.getDataFields();
		int[] rowColumns = new int[rowFieldCount];
		for (int i = 0; i < rowFieldCount; i++) {
			rowColumns[i] = reader.getColumnIndex(pars.getRowFields().get(i).getColumnName());
		}
		int[] columnColumns = new int[columnFieldCount];
		for (int i = 0; i < columnFieldCount; i++) {
			columnColumns[i] = reader.getColumnIndex(pars.getColumnFields().get(i).getColumnName());
		}
		int[] dataColumns = new int[dataFields.size()];
		for (int i = 0; i < dataColumns.length; i++) {
			dataColumns[i] = reader.getColumnIndex(dataFields.get(i).getColumnName());
		}
		Map<GenericNodeKey, Map<GenericNodeKey, Number[]>> sums = new HashMap<GenericNodeKey, Map<GenericNodeKey, Number[]>>();
		Map<GenericNodeKey, Boolean> columnGroups = new HashMap<GenericNodeKey, Boolean>();
		for (int row = 0; row < reader.getRowCount(); row++) {
			Object[] rowValues = values(row, rowColumns);
			Object[] columnValues = values(row, columnColumns);
			for (int r = 0; r <= rowFieldCount; r++) {
				GenericNodeKey rowKey = new GenericNodeKey(Arrays.copyOf(rowValues, r));
				Map<GenericNodeKey, Number[]> rowSums = sums.get(rowKey);
				if (rowSums == null) {
					rowSums = new HashMap<GenericNodeKey, Number[]>();
					sums.put(rowKey, rowSums);
				}
				for (int c = 0; c <= columnFieldCount; c++) {
					GenericNodeKey columnKey = new GenericNodeKey(Arrays.copyOf(columnValues, c));
					columnGroups.put(columnKey, Boolean.TRUE);
					Number[] cell = rowSums.get(columnKey);
					if (cell == null) {
						cell = new Number[dataFields.size()];
						rowSums.put(columnKey, cell);
					}
					for (int d = 0; d < cell.length; d++) {
						cell[d] = dataFields.get(d).getFunction().add(cell[d], (Number) reader.getValueAt(row, dataColumns[d]));
					}
				}
			}
		}
		List<GenericNodeKey> rowKeys = new ArrayList<GenericNodeKey>(sums.keySet());
		Collections.sort(rowKeys, new PathComparator(true));
		List<GenericNodeKey> columnGroupKeys = new ArrayList<GenericNodeKey>(columnGroups.keySet());
		Collections.sort(columnGroupKeys, new PathComparator(false));
		return new Response(new PivotTableModel(pars, rowKeys, columnGroupKeys, sums));
	}

	private Object[] values(int row, int[] columns) {
		Object[] result = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			result[i] = reader.getValueAt(row, columns[i]);
		}
		return result;
	}

	/**
	 * Orders paths value by value; a group comes before (parentFirst) or after its subgroups.
	 */
	private static class PathComparator implements Comparator<GenericNodeKey> {
		private boolean parentFirst;

		PathComparator(boolean parentFirst) {
			this.parentFirst = parentFirst;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(GenericNodeKey k1, GenericNodeKey k2) {
			Object[] p1 = k1.getPath();
			Object[] p2 = k2.getPath();
			for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
				int result = ((p1[i] instanceof Comparable) && p1[i].getClass().equals(p2[i].getClass()))
						? ((Comparable) p1[i]).compareTo(p2[i]) : String.valueOf(p1[i]).compareTo(String.valueOf(p2[i]));
				if (result != 0) {
					return result;
				}
			}
			return parentFirst ? (p1.length - p2.length) : (p2.length - p1.length);
		}
	}
}
