/*
 * FlowLayout that measures itself by simulating its row wrapping at the container's current width.
 * Visible components go into rows in order, and a new row starts when the next component would
 * pass the width. The size is the widest row by the summed row heights, plus insets and gaps.
 * layoutContainer is still FlowLayout's own, so only the reported sizes change.
 */
package xy.phoyo.window.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout whose preferred size accounts for the rows wrapping in the container width, so that
 * the container gets tall enough to show all its rows.
 */
public class WrapLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	public WrapLayout() {
		super();
	}

	public WrapLayout(int align) {
		super(align);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return getLayoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return getLayoutSize(target, false);
	}

	/**
	 * Rows are filled as FlowLayout.layoutContainer does, in the current container width (no
	 * limit while it is not sized yet).
	 */
	protected Dimension getLayoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int horizontalMargins = insets.left + insets.right + getHgap() * 2;
			int maxRowWidth = (target.getWidth() > 0) ? (target.getWidth() - horizontalMargins) : Integer.MAX_VALUE;
			Dimension result = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component component : target.getComponents()) {
				if (!component.isVisible()) {
					continue;
				}
				Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// A component wider than the whole row still gets a row of its own, since a row
				// ends only when it already holds something.
				if ((rowWidth > 0) && (rowWidth + getHgap() + size.width > maxRowWidth)) {
					addRow(result, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0) {
					rowWidth += getHgap();
				}
				rowWidth += size.width;
				rowHeight = Math.max(rowHeight, size.height);
			}
			addRow(result, rowWidth, rowHeight);
			result.width += horizontalMargins;
			// Example with gaps of 5, no insets and a container 110 wide (rows up to 100): three
			// 40x20 components make rows of 85 and 40, so the result is 95 by 20+5+20+10 = 55.
			result.height += insets.top + insets.bottom + getVgap() * 2;
			return result;
		}
	}

	/**
	 * Adds one row to the total: the width becomes that of the widest row, and a vertical gap goes
	 * before every row except the first.
	 */
	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		size.width = Math.max(size.width, rowWidth);
		if (size.height > 0) {
			size.height += getVgap();
		}
		size.height += rowHeight;
	}

}
