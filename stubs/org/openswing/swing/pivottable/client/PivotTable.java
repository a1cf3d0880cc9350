// Stand-in for the OpenSwing pivot table (not served by any registry): the pivot table component.
package org.openswing.swing.pivottable.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.openswing.swing.pivottable.java.ColumnField;
import org.openswing.swing.pivottable.java.DataField;
import org.openswing.swing.pivottable.java.GenericNodeKey;
import org.openswing.swing.pivottable.java.PivotTableModel;
import org.openswing.swing.pivottable.java.PivotTableParameters;
import org.openswing.swing.pivottable.java.RowField;

/**
 * Shows in a table the pivot that its controller computes for its fields. The pivot is computed
 * when the component is added to a displayed container.
 */
public class PivotTable extends JPanel {
	private static final long serialVersionUID = 1L;
	private PivotTableParameters parameters = new PivotTableParameters();
	private PivotTableController controller;
	private DataFieldRenderer dataFieldRenderer;
	private JTable table = new JTable();

	public PivotTable() {
		super(new BorderLayout());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDefaultRenderer(Object.class, new CellRenderer());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void setController(PivotTableController controller) {
		this.controller = controller;
	}

	public void addRowField(RowField field) {
		parameters.getRowFields().add(field);
	}

	public void addColumnField(ColumnField field) {
		parameters.getColumnFields().add(field);
	}

	public void addDataField(DataField field) {
		parameters.getDataFields().add(field);
	}

	public PivotTableParameters getPivotTableParameters() {
		return parameters;
	}

	public void setDataFieldRenderer(DataFieldRenderer dataFieldRenderer) {
		this.dataFieldRenderer = dataFieldRenderer;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		reload();
	}

	private void reload() {
		PivotTableModel model = (PivotTableModel) controller.getPivotTableModel(parameters).getValue();
		table.setModel(model);
		int headerHeight = 0;
		for (int i = 0; i < model.getColumnCount(); i++) {
			int width = (i < model.getRowFieldCount()) ? parameters.getRowFields().get(i).getWidth() : model.getDataField(i).getWidth();
			// Widened if needed to show the whole header
			Component header = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, model.getColumnName(i), false,
					false, -1, i);
			table.getColumnModel().getColumn(i).setPreferredWidth(Math.max(width, header.getPreferredSize().width + 8));
			headerHeight = Math.max(headerHeight, header.getPreferredSize().height);
		}
		// JTableHeader would size itself on the first column's header only
		table.getTableHeader().setPreferredSize(new Dimension(table.getColumnModel().getTotalColumnWidth(), headerHeight));
	}

	/**
	 * Formats values with their data field's formatter and styles value cells with the
	 * DataFieldRenderer.
	 */
	private class CellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			PivotTableModel model = (PivotTableModel) table.getModel();
			int column = table.convertColumnIndexToModel(col);
			DataField dataField = model.getDataField(column);
			Object shown = ((dataField != null) && (value != null) && (dataField.getFormatter() != null))
					? dataField.getFormatter().format(value) : value;
			// Cleared so that the colours of the previous cell are not taken as defaults
			setBackground(null);
			setForeground(null);
			super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, col);
			setHorizontalAlignment((dataField == null) ? JLabel.LEFT : JLabel.RIGHT);
			setFont(table.getFont());
			if ((dataField != null) && (dataFieldRenderer != null) && !isSelected) {
				GenericNodeKey rowPath = model.getRowKey(row);
				GenericNodeKey colPath = model.getColumnKey(column);
				setBackground(dataFieldRenderer.getBackgroundColor(getBackground(), rowPath, colPath, value, row, col));
				setForeground(dataFieldRenderer.getForegroundColor(getForeground(), rowPath, colPath, value, row, col));
				setFont(dataFieldRenderer.getFont(getFont(), rowPath, colPath, value, row, col));
			}
			return this;
		}
	}
}
