/*
 * Recolors pixels by evaluating user-written expressions: a selection condition decides whether a
 * pixel may change, and four formulas give its new red, green, blue and alpha. For each pixel,
 * getVariables fills an EvaluationVariables, or a CoordinatesAwareEvaluationVariables when
 * coordinatesAware is set, and MathUtils.evaluateExpression evaluates each formula against it,
 * reusing compiled forms kept in compilationCache. onImageProcessingStart registers the matching
 * variables class with the evaluator before any pixel is processed. createExecutionMutex hands the
 * superclass the evaluator's shared mutex. applyChanges empties the cache when field values
 * change.
 */
package xy.phoyo.filter;

import gnu.jel.CompiledExpression;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

/**
 * Applies a color function. The functions for each component of the color are specified in the fields of the filter.
 */
public class ColorFunction extends AbstractOptimizablePixelFilter {
	
	/**
	 * Manual demo that previews the last listed camera device through a filter doubling blue,
	 * until the modal dialog is closed.
	 */
	public static void main(String[] args) {
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		ColorFunction filter = new ColorFunction();
		filter.blueExpression = "b*2";
		camera.setVideoInputCorrectionFilters(Collections.singletonList(filter));
		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(deviceNames.size() - 1));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
	}
	
	/**
	 * When enabled, the <code>x</code> and <code>y</code> variables hold the pixel position as a ratio of the image
	 * width and height.
	 */
	public boolean coordinatesAware = true;
	/**
	 * The default "true" selects every pixel; only a result equal to Boolean.TRUE lets a pixel
	 * change.
	 */
	public String selectionCondition = "true";
	public String redExpression = "r";
	public String greenExpression = "g";
	public String blueExpression = "b";
	public String alphaExpression = "a";
	
	/**
	 * Compiled expressions reused by MathUtils.evaluateExpression across pixels; the map is
	 * synchronized and is emptied by applyChanges.
	 */
	private Map<String, CompiledExpression> compilationCache = Collections.synchronizedMap(new HashMap<String, CompiledExpression>());
	
	
	@Override
	public String getCaption() {
		return T.t("Color function");
	}
	
	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener modificationListener) {
		// getNames lists only fields, so the functions h, s, v and hsvColor are usable in formulas
		// but do not appear in this label.
		panel.add(new JLabel(MessageFormat.format(T.t("(Variables: {0})"), MiscUtils.stringJoin(EvaluationVariables.getNames(), ", "))));
		createCheckBoxFieldControl(panel, "coordinatesAware", MessageFormat.format(T.t("allow to use coordinates (Variables: {0})"), MiscUtils.stringJoin(CoordinatesAwareEvaluationVariables.getNames(), ",")));
		createTextFieldControl(panel, "selectionCondition", T.t("selection condition"));
		createTextFieldControl(panel, "redExpression", T.t("red component formula"));
		createTextFieldControl(panel, "greenExpression", T.t("green component formula"));
		createTextFieldControl(panel, "blueExpression", T.t("blue component formula"));
		createTextFieldControl(panel, "alphaExpression", T.t("alpha component formula"));
	}
	
	@Override
	protected void applyChanges() {
		super.applyChanges();
		// Runs after the superclass applies the new field values, so later evaluations compile the
		// edited formulas again.
		compilationCache.clear();
	}
	
	@Override
	protected Object getOptimizationCacheKey(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		// Without coordinates, the result depends only on the color, so its ARGB int is the key
		// and every pixel of the same color is evaluated once.
		if (coordinatesAware) {
			return null; // can't cache: the new color depends on the pixel position
		} else {
			return pixelColor.getRGB();
		}
	}
	
	@Override
	protected void onImageProcessingStart(FilteringContext inputContext) {
		// The registered class must be the one getVariables instantiates; both are chosen by
		// coordinatesAware.
		MathUtils.setupMathExpressionEvaluator(getVariablesClass());
	}
	
	@Override
	protected Object createExecutionMutex() {
		return MathUtils.getExpressionEvaluatorMutex();
	}
	
	protected EvaluationVariables getVariables(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		EvaluationVariables result;
		if (coordinatesAware) {
			CoordinatesAwareEvaluationVariables vars = new CoordinatesAwareEvaluationVariables();
			result = vars;
			vars.r = pixelColor.getRed();
			vars.g = pixelColor.getGreen();
			vars.b = pixelColor.getBlue();
			vars.a = pixelColor.getAlpha();
			// Position as a fraction of the size: column 50 in a 200-pixel-wide image gives 0.25,
			// so x runs from 0 up to just below 1.
			vars.x = (double) pixelPosition.x / srcImage.getWidth();
			vars.y = (double) pixelPosition.y / srcImage.getHeight();
			vars.cols = srcImage.getWidth();
			vars.rows = srcImage.getHeight();
		} else {
			EvaluationVariables vars = new EvaluationVariables();
			result = vars;
			vars.r = pixelColor.getRed();
			vars.g = pixelColor.getGreen();
			vars.b = pixelColor.getBlue();
			vars.a = pixelColor.getAlpha();
		}
		return result;
	}
	
	protected Class<?> getVariablesClass() {
		return coordinatesAware ? CoordinatesAwareEvaluationVariables.class : EvaluationVariables.class;
	}
	
	@Override
	protected boolean isPixelAlterable(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		EvaluationVariables vars = getVariables(srcImage, pixelPosition, pixelColor);
		// Any other result, false or a number, marks the pixel as not alterable.
		return Boolean.TRUE.equals(MathUtils.evaluateExpression(selectionCondition, vars, compilationCache));
	}
	
	@Override
	protected Color getNewPixelColorWithoutOptimization(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		EvaluationVariables vars = getVariables(srcImage, pixelPosition, pixelColor);
		// Each result is cast to Number, so a formula must yield a numeric value; a boolean result
		// would throw ClassCastException.
		int destRed = MathUtils.round((Number) MathUtils.evaluateExpression(redExpression, vars, compilationCache));
		int destGreen = MathUtils.round((Number) MathUtils.evaluateExpression(greenExpression, vars, compilationCache));
		int destBlue = MathUtils.round((Number) MathUtils.evaluateExpression(blueExpression, vars, compilationCache));
		int destAlpha = MathUtils.round((Number) MathUtils.evaluateExpression(alphaExpression, vars, compilationCache));
		// Clamps to the 0..255 range a Color accepts: with "b*2" and b = 200, 400 becomes 255, and
		// a negative result becomes 0.
		destRed = Math.min(255, Math.max(0, destRed));
		destGreen = Math.min(255, Math.max(0, destGreen));
		destBlue = Math.min(255, Math.max(0, destBlue));
		destAlpha = Math.min(255, Math.max(0, destAlpha));
		return new Color(destRed, destGreen, destBlue, destAlpha);
	}
	
	@Override
	protected int getNewPixelColorComponentValue(char colorComponent, BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		// Whole colors come from getNewPixelColorWithoutOptimization, so a per-component request
		// is treated as an error.
		throw new UnexpectedError();
	}
	
	/**
	 * Public fields give the pixel's channels as 0..255 ints; a fresh instance is built for every
	 * evaluated pixel.
	 */
	public static class EvaluationVariables {
		public int r;
		public int g;
		public int b;
		public int a;
		
		/**
		 * @see Color#RGBtoHSB(int, int, int, float[])
		 */
		public int h(int r, int g, int b) {
			// Scales hue from 0..1 to 0..255: pure red (255, 0, 0) gives 0, pure blue gives 2/3,
			// so 170.
			return MathUtils.round(255F * Color.RGBtoHSB(r, g, b, null)[0]);
		}
		
		public int h() {
			return h(r, g, b);
		}
		
		/**
		 * @see Color#RGBtoHSB(int, int, int, float[])
		 */
		public int s(int r, int g, int b) {
			return MathUtils.round(255F * Color.RGBtoHSB(r, g, b, null)[1]);
		}
		
		public int s() {
			return s(r, g, b);
		}
		
		/**
		 * @see Color#RGBtoHSB(int, int, int, float[])
		 */
		public int v(int r, int g, int b) {
			return MathUtils.round(255F * Color.RGBtoHSB(r, g, b, null)[2]);
		}
		
		public int v() {
			return v(r, g, b);
		}
		
		/**
		 * @see Color#HSBtoRGB(float, float, float)
		 */
		public Color hsvColor(int h, int s, int v) {
			// Reverses the 0..255 scaling of h, s and v before conversion, so h = 255 becomes hue
			// 1.0.
			return new Color(Color.HSBtoRGB(h / 255F, s / 255F, v / 255F));
		}
		
		/**
		 * getDeclaredFields returns only r, g, b and a, in an order the reflection API does not
		 * guarantee.
		 */
		public static List<String> getNames() {
			List<String> result = new ArrayList<>();
			for (Field f : EvaluationVariables.class.getDeclaredFields()) {
				result.add(f.getName());
			}
			return result;
		}
		
	}
	
	public static class CoordinatesAwareEvaluationVariables extends EvaluationVariables {
		public double x;
		public double y;
		public int rows;
		public int cols;
		
		/**
		 * Lists only x, y, rows and cols, not the inherited channels; the coordinates checkbox
		 * label shows these names.
		 */
		public static List<String> getNames() {
			List<String> result = new ArrayList<>();
			for (Field f : CoordinatesAwareEvaluationVariables.class.getDeclaredFields()) {
				result.add(f.getName());
			}
			return result;
		}
		
	}
	
}
