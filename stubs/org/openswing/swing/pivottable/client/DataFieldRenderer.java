// Stand-in for the OpenSwing pivot table (not served by any registry): styling of value cells.
package org.openswing.swing.pivottable.client;

import java.awt.Color;
import java.awt.Font;

import org.openswing.swing.pivottable.java.GenericNodeKey;

/**
 * Chooses the colours and font of each value cell of a PivotTable from the cell's row path (its
 * row-field values) and column path (its data field, then its column-field values).
 */
public abstract class DataFieldRenderer {

	public abstract Color getBackgroundColor(Color currentColor, GenericNodeKey rowPath, GenericNodeKey colPath, Object value, int row, int col);

	public abstract Color getForegroundColor(Color currentColor, GenericNodeKey rowPath, GenericNodeKey colPath, Object value, int row, int col);

	public abstract Font getFont(Font currentFont, GenericNodeKey rowPath, GenericNodeKey colPath, Object value, int row, int col);
}
