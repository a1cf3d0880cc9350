/*
 * Shows a modal dialog that summarises the recorded events as an interactive pivot table, or a
 * centred notice when there are none. createPivotTable reads the events once and exposes each one
 * as a row of a nine-column table model. That model takes its column names and cell values from
 * columnIdexToName and columnIndexToValue. It feeds a table-model reader and pivot engine, reached
 * through a timing controller. Year, month, day, weekday and hour become row fields, the event
 * kind the column field, and count, cash and share of all events are summed data fields, while a
 * custom renderer tints and bolds the aggregate cells by grouping depth.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.openswing.swing.mdi.client.MDIFrame;
import org.openswing.swing.message.receive.java.Response;
import org.openswing.swing.pivottable.client.DataFieldRenderer;
import org.openswing.swing.pivottable.client.PivotTable;
import org.openswing.swing.pivottable.client.PivotTableController;
import org.openswing.swing.pivottable.functions.java.SumFunction;
import org.openswing.swing.pivottable.java.ColumnField;
import org.openswing.swing.pivottable.java.DataField;
import org.openswing.swing.pivottable.java.GenericNodeKey;
import org.openswing.swing.pivottable.java.PivotTableParameters;
import org.openswing.swing.pivottable.java.RowField;
import org.openswing.swing.pivottable.server.PivotTableEngine;
import org.openswing.swing.pivottable.tablemodelreaders.server.TableModelReader;
import org.openswing.swing.util.client.ClientSettings;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;

public class StatisticsWindow extends AbstractDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Runs the dialog on its own after the application's shared initialisation; the dialog is
		// modal, so setVisible blocks until it is closed.
		Main.initializeApplication();
		
		StatisticsWindow dialog = new StatisticsWindow(null);
		dialog.setVisible(true);
	}

	/**
	 * Create the dialog.
	 */
	public StatisticsWindow(Window owner) {
		super(owner);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setTitle(MessageFormat.format(T.t("Statistics - {0}"),
				TheConstants.applicationName));
		setIconImage(TheConstants.applicationIcon.getImage());
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		// The database is read here, so the statistics reflect the events as of opening and are
		// not refreshed while the dialog stays open.
		contentPanel.add(createPivotTable());
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton btnClose = new JButton(T.t("Close"));
				buttonPane.add(btnClose);
				btnClose.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ev) {
						StatisticsWindow.this.dispose();
					}
				});
			}
		}
	}

	private Component createPivotTable() {
		// The table model below captures this array; row indexes, row count and the per-event
		// percentage all refer to this single snapshot.
		final TheDatabase.Event[] events = TheDatabase.getEvents();

		if (events.length == 0) return new JLabel(
				T.t("No event yet!"), SwingConstants.CENTER);
		
		// Done before the PivotTable is constructed and only when there is data to show.
		fixLookAndFeelChangeProblem();
		
		PivotTable pivotTable = new PivotTable();
		
		TableModel model = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getColumnName(int column) {
				return columnIdexToName(column);
			}
			
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				return columnIndexToValue(
						events[rowIndex],
						columnIndex,
						events);
				
			}
			
			@Override
			public int getRowCount() {
				return events.length;
			}
			
			@Override
			public int getColumnCount() {
				// Nine matches the nine columns handled by columnIdexToName and
				// columnIndexToValue; a higher count would make both throw UnexpectedError.
				return 9;
			}
		};
		
		TableModelReader reader = new TableModelReader(model);
		final PivotTableEngine engine = new PivotTableEngine(reader);
		pivotTable.setController(new PivotTableController() {
			public Response getPivotTableModel(PivotTableParameters pars) {
				// Measures how long the engine takes to aggregate for the given parameters and
				// logs it in milliseconds; the engine's response is returned unchanged.
				long t = System.currentTimeMillis();
				final Response res = engine.getPivotTableModel(pars);
				Log.info("Pivot table analysis time: " + 
						(System.currentTimeMillis() - t) + "ms");
				return res;
		    }
		});
		
		// Row and column fields reuse the exact translated names returned by getColumnName,
		// nesting from year down to hour in the order they are added.
		RowField rowField = new RowField(T.t("Year"), 100);
		pivotTable.addRowField(rowField);
		
		rowField = new RowField(T.t("Month"), 100);
		pivotTable.addRowField(rowField);
		
		rowField = new RowField(T.t("Day"), 100);
		pivotTable.addRowField(rowField);
		
		rowField = new RowField(T.t("Day of week"), 100);
		pivotTable.addRowField(rowField);
		
		rowField = new RowField(T.t("Hour"), 100);
		pivotTable.addRowField(rowField);
		
		ColumnField columnField = new ColumnField(T.t("Events"));
		pivotTable.addColumnField(columnField);

		// Every event contributes an Integer 1 to this column, so the sum for a group is its
		// number of events.
		DataField dataField = new DataField(T.t("Count"), 100, T.t("Count"),
				new SumFunction());
		pivotTable.addDataField(dataField);
		
		dataField = new DataField(T.t("Cash"), 100, T.t("Cash"),
				new SumFunction());
		// The pattern allows at most two decimals, and lowering the minimum to zero drops trailing
		// zeros: 12.50 prints as "12.5" and 12 as "12", each followed by a space and the
		// configured price unit.
		DecimalFormat moneyFormat = new DecimalFormat("#0.00 " +
				TheConfiguration.PaymentConfiguration.priceUnit);
		moneyFormat.setMinimumFractionDigits(0);
		dataField.setFormatter(moneyFormat);
		pivotTable.addDataField(dataField);
		
		// Each event contributes 1 divided by the total, so a group's sum is its share of all
		// events: with 4 events, a group of 3 sums to 0.75, shown by the French percent format as
		// 75 %.
		dataField = new DataField(T.t("Percentage"), 100, T.t("Percentage"),
				new SumFunction());
		dataField.setFormatter(NumberFormat.getPercentInstance(Locale.FRANCE));
		pivotTable.addDataField(dataField);
		
		pivotTable.setDataFieldRenderer(new TheDataFieldRenderer(pivotTable));
		
		return pivotTable;
	}

	private void fixLookAndFeelChangeProblem() {
		// Creating an MDI frame lets OpenSwing change the look and feel;
		// the previous look and feel settings are restored afterwards.
		LookAndFeel lookAndFeelToRestore = UIManager.getLookAndFeel();
		// The decoration defaults are saved separately because reinstalling a look and feel
		// through UIManager does not reset them.
		boolean frameLookAndFeelDecoratedToRestore =
				JFrame.isDefaultLookAndFeelDecorated();
		boolean dialogLookAndFeelDecoratedToRestore =
				JDialog.isDefaultLookAndFeelDecorated();
		// Any exception from building the frame is ignored, since only its side effect on the look
		// and feel matters here, and that effect is undone just below.
		ClientSettings.getInstance();
		try {
			new MDIFrame(null);
		} catch (Exception ignored) {}
		try {
			UIManager.setLookAndFeel(lookAndFeelToRestore);
		} catch (UnsupportedLookAndFeelException er) {
			throw new UnexpectedError(er);
		}
		JFrame.setDefaultLookAndFeelDecorated(
				frameLookAndFeelDecoratedToRestore);
		JDialog.setDefaultLookAndFeelDecorated(
				dialogLookAndFeelDecoratedToRestore);
	}

	/**
	 * Maps a model column index to its translated header; each i++ comparison advances one
	 * position, so the order of these lines defines the column order and must match
	 * columnIndexToValue. Index 9 or more throws.
	 */
	private static String columnIdexToName(int columnIndex) {
		int i = 0;
		if (columnIndex == i++) return T.t("Year");
		if (columnIndex == i++) return T.t("Month");
		if (columnIndex == i++) return T.t("Day");
		if (columnIndex == i++) return T.t("Day of week");
		if (columnIndex == i++) return T.t("Hour");
		if (columnIndex == i++) return T.t("Events");
		if (columnIndex == i++) return T.t("Count");
		if (columnIndex == i++) return T.t("Cash");
		if (columnIndex == i++) return T.t("Percentage");
		throw new UnexpectedError();  // Internal error
	}

	/**
	 * Derives one event's value for a column, in the same order as columnIdexToName; date parts
	 * come from the event timestamp through a fresh SimpleDateFormat on each call, and the events
	 * array is used only by the percentage column.
	 */
	private static Object columnIndexToValue(
			TheDatabase.Event event,
			int columnIndex,
			TheDatabase.Event[] events)
	{
		int i = 0;
		if (columnIndex == i++) {
			final SimpleDateFormat dateformat =
					new SimpleDateFormat("yyyy");
			return dateformat.format(event.getDateTime());
		} else if (columnIndex == i++) {
			// Four or more pattern letters give the full month name, and below the full weekday
			// name, in the default locale.
			final SimpleDateFormat dateformat =
					new SimpleDateFormat("MMMMMMMMMM");
			return dateformat.format(event.getDateTime());
		} else if (columnIndex == i++) {
			final SimpleDateFormat dateformat =
					new SimpleDateFormat("dd");
			return dateformat.format(event.getDateTime());
		} else if (columnIndex == i++) {
			final SimpleDateFormat dateformat =
					new SimpleDateFormat("EEEEEEEEEE");
			return dateformat.format(event.getDateTime());
		} else if (columnIndex == i++) {
			// Hours become one-hour bucket labels: "09" parses to 9 and yields "9h - 10h", and
			// "23" yields "23h - 24h".
			final SimpleDateFormat dateformat =
					new SimpleDateFormat("HH");
			final Integer hour = Integer.valueOf(
					dateformat.format(event.getDateTime()));
			return hour + "h - " + (hour.intValue() + 1) + "h";
		} else if (columnIndex == i++) {
			// Only completed and aborted sales are expected here; any other kind throws
			// UnexpectedError.
			if (event.getKind() == TheDatabase.Event.Kind.COMPLETED_SALE) {
				// Number in name is a hack to be able to sort on the column
				// in the correct (i.e. custom) sort order;
				return "1 - " + T.t("Completed sessions");
			} else if (event.getKind() == TheDatabase.Event.Kind.ABORTED_SALE) {
				return "2 - " + T.t("Aborted sessions");
			} else throw new UnexpectedError();
		} else if (columnIndex == i++) {
			return Integer.valueOf(1);
		} else if (columnIndex == i++) {
			return Double.valueOf(event.getValue());
		} else if (columnIndex == i++) {
			// events is non-empty here, because createPivotTable returns the notice label before
			// building a model when there are no events, so this never divides by zero.
			return Double.valueOf(1.0 / events.length);
		} else throw new UnexpectedError();  // Internal error
	}

	/**
	 * Styles pivot cells by grouping depth, reading the row and column field counts from the
	 * table's parameters each time a cell is drawn rather than caching them.
	 */
	private static class TheDataFieldRenderer extends DataFieldRenderer {
		private PivotTable pivotTable;

		public TheDataFieldRenderer(PivotTable pivotTable) {
			this.pivotTable = pivotTable;
		}

		/**
		 * A cell counts as a value cell when its row path is no longer than the number of row
		 * fields and its column path length, less one, is no more than the number of column
		 * fields.
		 */
		private boolean isValueCell(
				GenericNodeKey rowPath, GenericNodeKey colPath) {
			if ((rowPath.getPath().length
							<= pivotTable.getPivotTableParameters()
									.getRowFields().size()) &&
					(colPath.getPath().length - 1) <=
							pivotTable.getPivotTableParameters()
								.getColumnFields().size())
			{
				return true;
			} else return false;
		}
		
		public Color getBackgroundColor(
				Color currentColor,
				GenericNodeKey rowPath,
				GenericNodeKey colPath,
				Object value,
				int row,
				int col)
		{
			if (isValueCell(rowPath, colPath)) {
				// Deeper groupings get lighter backgrounds: with five row fields and one column
				// field, a row path of 2 and a column path of 2 give weight 2 of 5, ratio 0.4, so
				// green and blue become 160 + round(0.4 × 85) = 194, darker than the 245 at full
				// depth.
				int weight = rowPath.getPath().length *
						(colPath.getPath().length - 1);
				int maxWeight = pivotTable.getPivotTableParameters().getRowFields().size() * 
						pivotTable.getPivotTableParameters().getColumnFields().size();
				double weightRatio = (double) weight / (double) maxWeight;
				int minColor = 160;
				int maxColor = 245;
				int color = minColor + MathUtils.round(
						weightRatio * (maxColor - minColor));
				return new Color(255, color, color);
			} else return currentColor;
		}

		public Color getForegroundColor(
				Color currentColor,
				GenericNodeKey rowPath,
				GenericNodeKey colPath,
				Object value,
				int row,
				int col)
		{
			return currentColor;
		}

		public Font getFont(
				Font currentFont,
				GenericNodeKey rowPath,
				GenericNodeKey colPath,
				Object value,
				int row,
				int col)
		{
			if (isValueCell(rowPath, colPath)) {
				// Value cells are drawn bold, keeping the current font face and size.
				return new Font(currentFont.getFontName(), Font.BOLD,
						currentFont.getSize());
			} else return currentFont;
		}
	}
}
