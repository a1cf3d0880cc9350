/*
 * Builds a 30x10 image of three 10-pixel stripes and opens the filters editor on it with a
 * CurveFunction whose points are 0 0 and 255 255. It selects the filter, waits for its graph panel
 * to settle, then adds and drags a curve point with mouse events sent to that panel. After Apply
 * it checks the filter's point list and the pixels of the filtered image.
 */
package xy.phoyo.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import polysolve.GraphPanel;
import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.filter.CurveFunction;
import xy.phoyo.util.ImageUtils;

public class CurveFunctionEditorTest {

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		Main.initializeApplication();
	}

	/**
	 * In the filters editor, a point placed then moved with the mouse on the curve of a CurveFunction
	 * goes back to the filter on Apply, and the fitted curve maps the image through the points.
	 */
	@Test
	public void curvePointsPlacedWithTheMouseShapeTheFilter() throws Exception {
		BufferedImage image = new BufferedImage(30, 10, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 3; i++) {
			// Columns 0-9 get red 0, columns 10-19 red 128 and columns 20-29 red 255; every stripe
			// has green 128 and blue 0.
			g.setColor(new Color(new int[] { 0, 128, 255 }[i], 128, 0));
			g.fillRect(i * 10, 0, 10, 10);
		}
		g.dispose();
		final ImageFiltersEditor editor = new ImageFiltersEditor(null, image, "[CurveFunction]: value=0 0\\;255 255", "Curve");
		SwingUtilities.invokeLater(() -> editor.setVisible(true));
		TestSupport.waitForWindow(ImageFiltersEditor.class, null);
		final JList<?> list = TestSupport.findComponent(editor, JList.class);
		// Waits up to 10 s for the editor to fill its filter list before selecting the first
		// filter.
		for (int i = 0; (i < 100) && (list.getModel().getSize() == 0); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		// The editor may still rebuild the filter's controls: the graph is the one that stays shown
		GraphPanel shown = null;
		// Waits up to 20 s until the panel found is showing and is still the first GraphPanel
		// found after a 200 ms pause. A panel that gets replaced fails that check and is looked up
		// again.
		for (int i = 0; (i < 100) && ((shown == null) || !shown.isShowing() || (shown != TestSupport.findComponent(editor, GraphPanel.class))); i++) {
			shown = TestSupport.findComponent(editor, GraphPanel.class);
			Thread.sleep(200);
		}
		final GraphPanel graph = shown;

		// A press away from the points adds one, the drag moves it to (128, 200)
		SwingUtilities.invokeAndWait(() -> {
			// The press at (64, 230) is far from both existing points (0, 0) and (255, 255), so it
			// adds a point rather than picking one.
			mouse(graph, MouseEvent.MOUSE_PRESSED, 64, 230);
			mouse(graph, MouseEvent.MOUSE_DRAGGED, 128, 200);
			mouse(graph, MouseEvent.MOUSE_RELEASED, 128, 200);
			// dispatchEvent delivers each event at once on this event-thread task, so Apply sees
			// the point already moved.
			TestSupport.findButton(editor, "Apply").doClick();
		});
		CurveFunction filter = (CurveFunction) editor.getFilters().get(0);
		String[] points = filter.value.trim().split("\n");
		// The test expects the two starting points plus the new one, which the filter's value
		// lists last. The 3-unit tolerance covers the snap of mouse positions to whole pixels.
		assertEquals(3, points.length, filter.value);
		String[] moved = points[2].split(" ");
		assertEquals(128, Double.parseDouble(moved[0]), 3);
		assertEquals(200, Double.parseDouble(moved[1]), 3);

		// The degree 2 fit passes through the three points (once the filters have run again in the background)
		for (int i = 0; (i < 100) && (new Color(editor.getFilteredContext().getImage().getRGB(15, 5)).getRed() == 128); i++)
			Thread.sleep(100);
		BufferedImage result = editor.getFilteredContext().getImage();
		// The fit through (0, 0), (128, 200) and (255, 255) maps red 0 to 0, 128 to about 200 and
		// 255 to 255. The green of 128 is mapped to about 200 as well, and 2 levels are allowed
		// for rounding.
		assertEquals(0, new Color(result.getRGB(5, 5)).getRed(), 2);
		assertEquals(Double.parseDouble(moved[1]), new Color(result.getRGB(15, 5)).getRed(), 2);
		assertEquals(255, new Color(result.getRGB(25, 5)).getRed(), 2);
		assertEquals(Double.parseDouble(moved[1]), new Color(result.getRGB(25, 5)).getGreen(), 2);
		assertTrue(editor.isVisible());
		SwingUtilities.invokeAndWait(() -> TestSupport.findButton(editor, "Cancel").doClick());
	}

	/** Sends a mouse event at the pixel of the given curve point. */
	private static void mouse(GraphPanel graph, int id, double x, double y) {
		// Scans pixel columns along row 0 for the one whose curve x is closest to x, and pixel
		// rows along column 0 for the closest curve y. A strict comparison keeps the first of two
		// equal candidates.
		int px = 0, py = 0;
		for (int i = 0; i < graph.getWidth(); i++)
			if (Math.abs(graph.mousePos(i, 0).x - x) < Math.abs(graph.mousePos(px, 0).x - x))
				px = i;
		for (int i = 0; i < graph.getHeight(); i++)
			if (Math.abs(graph.mousePos(0, i).y - y) < Math.abs(graph.mousePos(0, py).y - y))
				py = i;
		// Only drag events carry the button-1-down modifier. All events name button 1 with a click
		// count of 1.
		graph.dispatchEvent(new MouseEvent(graph, id, System.currentTimeMillis(), (id == MouseEvent.MOUSE_DRAGGED) ? MouseEvent.BUTTON1_DOWN_MASK : 0,
				px, py, 1, false, MouseEvent.BUTTON1));
	}
}
