/*
 * Records three sale events in 2024 and one realized session, opens the statistics window from the
 * control window, and reads its pivot table model. The expected rows check counts, cash and shares
 * by kind in the Total, year and hour rows. Shares are counts divided by the overall count of 4.
 */
package xy.phoyo.window;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.Analytics;
import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.TheDatabase;
import xy.phoyo.TheDatabase.Event.Kind;

public class StatisticsWindowTest {

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		Main.initializeApplication();
	}

	/** The Statistics button's pivot sums the recorded sale events by kind, in total and by year and hour. */
	@Test
	public void pivotSumsTheRecordedEvents() throws Exception {
		record(Kind.COMPLETED_SALE, 2024, 10, 15, "2.0");
		record(Kind.COMPLETED_SALE, 2024, 10, 45, "3.5");
		record(Kind.ABORTED_SALE, 2024, 14, 0, "1.0");
		// The expected totals count this as a third completed sale worth 4, which appears in the
		// Total row but not in the 2024 row.
		Analytics.sessionRealized(4);

		ControlWindow.get().showStatistics();
		StatisticsWindow window = TestSupport.waitForWindow(StatisticsWindow.class, null);
		TableModel pivot = TestSupport.findComponent(window, JTable.class).getModel();
		// Row fields, then count, cash and percentage columns by kind (completed, aborted, total)
		assertEquals(5 + 3 * 3, pivot.getColumnCount());
		// Cash 9.5 is 2.0 + 3.5 + 4, and the share 0.75 is 3 completed sales out of 4 events.
		assertEquals("[Total, 3, 1, 4, 9.5, 1.0, 10.5, 0.75, 0.25, 1.0]", values(pivot, 0));
		// The year row has 2 completed sales worth 5.5, and its share 0.5 is 2 out of the overall
		// 4.
		assertEquals("[2024, 2, 1, 3, 5.5, 1.0, 6.5, 0.5, 0.25, 0.75]", values(pivot, row(pivot, 0, "2024")));
		// Only the two completed sales fall between 10h and 11h, so the aborted cells are null.
		assertEquals("[10h - 11h, 2, null, 2, 5.5, null, 5.5, 0.5, null, 0.5]", values(pivot, row(pivot, 4, "10h - 11h")));
		SwingUtilities.invokeAndWait(() -> TestSupport.findButton(window, "Close").doClick());
	}

	private static void record(Kind kind, int year, int hour, int minute, String value) {
		// Every event falls on the same day in March, so only the year and hour vary between rows.
		TheDatabase.addEvent(new TheDatabase.Event(kind, new GregorianCalendar(year, Calendar.MARCH, 5, hour, minute).getTime(), value));
	}

	/**
	 * Returns the first row whose cell in the given column equals value, and fails the test when
	 * no row matches.
	 */
	private static int row(TableModel pivot, int column, String value) {
		for (int row = 0; row < pivot.getRowCount(); row++)
			if (value.equals(pivot.getValueAt(row, column)))
				return row;
		throw new AssertionError(value + " not found");
	}

	/** The row's heading then its numbers (4 digits). */
	private static String values(TableModel pivot, int row) {
		List<Object> result = new ArrayList<Object>();
		// The first five columns hold the row headings; empty ones are skipped, so only the row's
		// own heading is kept.
		for (int column = 0; column < 5; column++)
			if (!"".equals(pivot.getValueAt(row, column)))
				result.add(pivot.getValueAt(row, column));
		for (int column = 5; column < pivot.getColumnCount(); column++) {
			Object value = pivot.getValueAt(row, column);
			// Doubles are rounded to 4 decimals, so 0.7500000001 becomes 0.75, while integers and
			// nulls are kept as they are.
			result.add((value instanceof Double) ? (Object) (Math.round((Double) value * 10000) / 10000.0) : value);
		}
		return result.toString();
	}
}
