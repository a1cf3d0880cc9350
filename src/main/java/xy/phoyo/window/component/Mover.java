/*
 * Mouse listener that turns drags on a component inside a scroll pane's view into scrolling.
 * activate stores the pane and registers for press and motion events. A press stores the held
 * point, each drag shifts the viewport by the distance from that point, and a release ends the
 * drag.
 */
package xy.phoyo.window.component;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Scrolls a scroll pane by dragging one of the components of its view: the point held at the
 * press stays under the mouse pointer, within the scrolling limits.
 */
public class Mover extends MouseAdapter {

	protected JScrollPane m_scrollPane;
	/**
	 * The pressed point, in the coordinates of the dragged component (which move with the view).
	 */
	protected Point m_holdPointOnView;

	/**
	 * Makes the component drag-scroll the scroll pane.
	 */
	public void activate(JComponent component, JScrollPane scrollPane) {
		m_scrollPane = scrollPane;
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		m_holdPointOnView = e.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_holdPointOnView == null) {
			return;
		}
		JViewport viewport = m_scrollPane.getViewport();
		Component view = viewport.getView();
		if (view == null) {
			return;
		}
		Point viewPos = viewport.getViewPosition();
		// The dragged component moves with the view, so pressing at x=100 and dragging to x=80
		// raises the view position by 20.
		viewPos.translate(m_holdPointOnView.x - e.getX(), m_holdPointOnView.y - e.getY());
		// The upper bound is negative when the view is smaller than the viewport, and max then
		// keeps the position at 0.
		viewPos.x = Math.max(0, Math.min(viewPos.x, view.getWidth() - viewport.getWidth()));
		viewPos.y = Math.max(0, Math.min(viewPos.y, view.getHeight() - viewport.getHeight()));
		viewport.setViewPosition(viewPos);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		m_holdPointOnView = null;
	}

}
