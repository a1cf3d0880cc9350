/*
 * CardLayout whose preferred and minimum sizes come from the first visible card, plus the insets
 * and twice the gaps, rather than from the largest card. The size changes with the card shown, so
 * show validates the parent again after switching and repaints it.
 */
package xy.phoyo.window.component;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * CardLayout sized after the visible card only (instead of the biggest card), which re-lays the
 * ancestors out when another card is shown.
 */
public class ResizingCardLayout extends CardLayout {

	private static final long serialVersionUID = 1L;

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return getLayoutSize(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return getLayoutSize(parent, false);
	}

	@Override
	public void show(Container parent, String name) {
		super.show(parent, name);
		// revalidate queues a validation up to the validate root, so the ancestors re-lay out too;
		// a plain AWT container is invalidated and validated at once.
		if (parent instanceof JComponent) {
			((JComponent) parent).revalidate();
		} else {
			parent.invalidate();
			parent.validate();
		}
		parent.repaint();
	}

	protected Dimension getLayoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			// With no visible card, the size is just the insets and the gaps.
			Dimension result = new Dimension(0, 0);
			for (Component component : parent.getComponents()) {
				if (component.isVisible()) {
					result = preferred ? component.getPreferredSize() : component.getMinimumSize();
					break;
				}
			}
			return new Dimension(result.width + insets.left + insets.right + getHgap() * 2,
					result.height + insets.top + insets.bottom + getVgap() * 2);
		}
	}

}
