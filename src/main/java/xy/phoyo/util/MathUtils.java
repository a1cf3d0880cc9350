/*
 * Static numeric helpers: rounding to int, fitting or covering a box with the ratio kept (in
 * double or whole-pixel form), millimetre and dot conversions, and the printed output size,
 * derived from the printer's printable area, the banner and the page orientation. It also keeps
 * one shared JEL expression library. setupMathExpressionEvaluator replaces that library, and
 * evaluateExpression compiles against it and caches the result, so callers hold the exposed mutex
 * around both.
 */
package xy.phoyo.util;

import gnu.jel.CompilationException;
import gnu.jel.CompiledExpression;
import gnu.jel.Evaluator;
import gnu.jel.Library;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.util.Map;

import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.util.draw.Banner;

/**
 * Rounding, scaling, printing-size and expression evaluation helpers.
 */
public class MathUtils {

	/**
	 * Guards expressionLibrary, which every setup call replaces for all callers at once.
	 */
	private static final Object EXPRESSION_EVALUATOR_MUTEX = new Object();

	private static Library expressionLibrary;

	public static int round(double d) {
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.round(d);
	}

	public static int round(Number n) {
		return round(n.doubleValue());
	}

	public static int unsignedByte(byte b) {
		// Masking drops the sign extension, so (byte) -1 gives 255.
		return b & 0xFF;
	}

	/**
	 * Reshapes a ratio in [0, 1] while keeping 0 and 1 in place. amount goes from 0 to 100: 50
	 * leaves the ratio unchanged, above 50 lowers it (convex curve) and below 50 raises it. At 100
	 * every ratio under 1 becomes 0, at 0 every ratio above 0 becomes 1. Example: 0.5 with amount 75
	 * gives 0.5^3 = 0.125.
	 */
	public static double convexRatio(double ratio, int amount) {
		// Ratios at or above 1 return 1 before pow is called, so 1 stays fixed at amount 100,
		// where the exponent is infinite and pow(1, infinity) would be NaN.
		if (ratio >= 1) {
			return 1;
		}
		// The exponent is amount / (100 - amount): 50 gives 1, 25 gives 1/3 (so 0.5 becomes about
		// 0.79), and 100 divides by zero into positive infinity.
		return Math.pow(ratio, amount / (100.0 - amount));
	}

	/**
	 * Distance from the centre to the border of an ellipse with the given horizontal and vertical
	 * radii, in the direction that makes the given angle with the horizontal axis.
	 */
	public static double getEllipseRadius(double horizontalRadius, double verticalRadius, double angleRadians) {
		double a = verticalRadius * Math.cos(angleRadians);
		double b = horizontalRadius * Math.sin(angleRadians);
		// Polar form of the ellipse: at angle 0, a is verticalRadius and b is 0, so the result is
		// horizontalRadius; at a right angle it is verticalRadius.
		return horizontalRadius * verticalRadius / Math.sqrt(a * a + b * b);
	}

	public static Rectangle2D.Double getBoundsAroundCenter(double centerX, double centerY, double width, double height) {
		// Example: centre (50, 50) with size 20x10 gives (40, 45, 20, 10).
		return new Rectangle2D.Double(centerX - width / 2, centerY - height / 2, width, height);
	}

	/**
	 * The size scaled with its ratio kept to fit inside the box, centred in the box. Example: 200x100
	 * inside 100x100 gives (0, 25, 100, 50).
	 */
	public static Rectangle2D.Double scaleToFitInside(Point2D.Double size, Point2D.Double boxSize) {
		// The smaller of the two ratios is the one that keeps both sides inside the box.
		double scale = Math.min(boxSize.x / size.x, boxSize.y / size.y);
		double width = size.x * scale;
		double height = size.y * scale;
		return new Rectangle2D.Double((boxSize.x - width) / 2, (boxSize.y - height) / 2, width, height);
	}

	/**
	 * Same as scaleToFitInside(Point2D.Double, Point2D.Double) in whole pixels. The result never
	 * leaves the box, so it can be used as a sub-image of it.
	 */
	public static Rectangle scaleToFitInside(Dimension size, Dimension boxSize) {
		Rectangle2D.Double bounds = scaleToFitInside(toDoublePoint(size), toDoublePoint(boxSize));
		int width = round(bounds.width);
		int height = round(bounds.height);
		// The offsets are recomputed from the rounded sizes with integer division, so they stay
		// consistent with them. Example: 199x100 inside 100x100 scales by 100/199, giving sizes
		// 100 and 50.25, rounded to 100 and 50, at position (0, 25).
		return new Rectangle((boxSize.width - width) / 2, (boxSize.height - height) / 2, width, height);
	}

	/**
	 * The size scaled with its ratio kept to cover the whole box, at the box origin: it overflows
	 * the box on the right or at the bottom. Example: 200x100 bound to 100x100 gives (0, 0, 200,
	 * 100).
	 */
	public static Rectangle2D.Double scaleToBound(Point2D.Double size, Point2D.Double boxSize) {
		// The larger ratio makes both sides reach at least the box size.
		double scale = Math.max(boxSize.x / size.x, boxSize.y / size.y);
		return new Rectangle2D.Double(0, 0, size.x * scale, size.y * scale);
	}

	public static Rectangle scaleToBound(Dimension size, Dimension boxSize) {
		Rectangle2D.Double bounds = scaleToBound(toDoublePoint(size), toDoublePoint(boxSize));
		return new Rectangle(0, 0, round(bounds.width), round(bounds.height));
	}

	public static Point2D.Double scaleToHeight(Point2D.Double size, int height) {
		// Example: 400x300 scaled to height 150 gives 200x150.
		return new Point2D.Double(size.x * height / size.y, height);
	}

	public static Dimension toDimension(Point2D.Double size) {
		return new Dimension(round(size.x), round(size.y));
	}

	public static Point2D.Double toDoublePoint(Dimension size) {
		return new Point2D.Double(size.width, size.height);
	}

	public static Point2D.Double getSize(Rectangle2D.Double bounds) {
		return new Point2D.Double(bounds.width, bounds.height);
	}

	public static double millimetersToDots(double millimeters, int dpi) {
		// There are 25.4 millimetres per inch, so 100 mm at 300 dpi gives about 1181.1 dots.
		return millimeters / 25.4 * dpi;
	}

	public static double dotsToMillimeters(double dots, int dpi) {
		return dots / dpi * 25.4;
	}

	/**
	 * The image scaled with its ratio kept to fit inside the imageable area of the page, centred in
	 * it. The bounds are in page coordinates, so they include the imageable area origin.
	 */
	public static Rectangle2D.Double getImageScaledBoundsInsidePrintableArea(int imageWidth, int imageHeight, PageFormat pageFormat) {
		Rectangle2D.Double result = scaleToFitInside(new Point2D.Double(imageWidth, imageHeight),
				new Point2D.Double(pageFormat.getImageableWidth(), pageFormat.getImageableHeight()));
		// scaleToFitInside centres within a box that starts at zero, so the imageable origin is
		// added to move the result into page coordinates.
		result.x += pageFormat.getImageableX();
		result.y += pageFormat.getImageableY();
		return result;
	}

	/**
	 * Size, in dots at the given resolution, of the printed picture before it is turned to the page
	 * orientation: the printable area less the banner, with width and height swapped for
	 * "Landscape".
	 */
	public static Dimension getOutputSize(int dpi, String pageOrientationPortraitOrLandscape) {
		Dimension result = FormattedPicturePrintingManager.get().getPrintableAreaDots(dpi).getSize();
		Rectangle bannerRemainingArea = Banner.getRemainingArea(result);
		// Without a remaining banner area, the full printable area is used.
		if (bannerRemainingArea != null) {
			result = bannerRemainingArea.getSize();
		}
		if ("Portrait".equals(pageOrientationPortraitOrLandscape)) {
			return result;
		} else if ("Landscape".equals(pageOrientationPortraitOrLandscape)) {
			return new Dimension(result.height, result.width);
		}
		// Any other value, null included, ends here.
		throw new StandardError("Illegal printing page orientation: '" + pageOrientationPortraitOrLandscape + "'");
	}

	/**
	 * The largest centred part of a picture of the given size that has the ratio of the output.
	 */
	public static Rectangle getSubAreaFittingOutputSize(Dimension pictureSize, String pageOrientationPortraitOrLandscape) {
		// The 300 dpi only sets the output ratio. Example: an output of 1200x1800 inside a
		// 4000x3000 picture takes the scale 3000/1800, giving 2000x3000 at (1000, 0).
		return scaleToFitInside(getOutputSize(300, pageOrientationPortraitOrLandscape), pictureSize);
	}

	/**
	 * The evaluator is shared: hold this mutex from setupMathExpressionEvaluator() to the last
	 * evaluateExpression() that relies on it.
	 */
	public static Object getExpressionEvaluatorMutex() {
		return EXPRESSION_EVALUATOR_MUTEX;
	}

	/**
	 * Makes the java.lang.Math members (sqrt, pow, PI, ...) and the public fields and methods of
	 * the given class usable in the expressions compiled next. Expressions compiled for another
	 * class must not be reused.
	 */
	public static void setupMathExpressionEvaluator(Class<?> variablesClass) {
		// Math is given as a static class, whose members need no object. The variables class is
		// given as a dynamic class, whose members are read from the object passed at evaluation:
		// here, the single element of the array given to evaluate.
		expressionLibrary = new Library(new Class<?>[] { Math.class }, new Class<?>[] { variablesClass }, null, null, null);
	}

	/**
	 * Evaluates the expression with the given variables, an instance of the class given to
	 * setupMathExpressionEvaluator(). Numbers come back boxed (Integer, Double, ...), conditions as
	 * Boolean. The compiled expression is kept in the cache, keyed by its text.
	 */
	public static Object evaluateExpression(String expression, Object variables, Map<String, CompiledExpression> cache) {
		// The cache is read and written without locking, so its owner decides how it is shared. A
		// compilation failure is not cached, so an invalid text is compiled again on every call.
		CompiledExpression compiled = cache.get(expression);
		if (compiled == null) {
			try {
				compiled = Evaluator.compile(expression, expressionLibrary);
			} catch (CompilationException e) {
				throw new StandardError("Invalid expression '" + expression + "': " + e.getMessage(), e);
			}
			cache.put(expression, compiled);
		}
		try {
			// Any throwable from the evaluation, errors included, is wrapped together with the
			// expression text.
			return compiled.evaluate(new Object[] { variables });
		} catch (Throwable t) {
			throw new StandardError("Failed to evaluate the expression '" + expression + "': " + t, t);
		}
	}

}
