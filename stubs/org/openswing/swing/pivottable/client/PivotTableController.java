// Stand-in for the OpenSwing pivot table (not served by any registry): where a pivot table gets its data.
package org.openswing.swing.pivottable.client;

import org.openswing.swing.message.receive.java.Response;
import org.openswing.swing.pivottable.java.PivotTableParameters;

/**
 * Computes the pivot of the data for the given fields; the Response carries a PivotTableModel.
 */
public interface PivotTableController {
	Response getPivotTableModel(PivotTableParameters pars);
}
