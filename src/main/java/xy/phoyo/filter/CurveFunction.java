/*
 * Applies a tone curve to red, green and blue by reusing ColorFunction's expression evaluation.
 * value holds curve points such as "0 0;255 255". At each processing start, CurveFunctionEditor
 * turns the points into a polynomial in x, which is copied into the three channel expressions with
 * x replaced by r, g or b. Only value is reported as a field, and it is edited through a
 * CurveFunctionEditor panel whose changes reach onFieldControlStateChange.
 */
package xy.phoyo.filter;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.CurveFunctionEditor;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class CurveFunction extends ColorFunction {
	
	private static final String DEFAULT_POINTS = "0 0;255 255";
	
	/**
	 * Manual demo previewing the last listed camera device through a three-point curve.
	 */
	public static void main(String[] args) {
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		CurveFunction filter = new CurveFunction();
		filter.value = "0 0;64 0;255 255";
		camera.setVideoInputCorrectionFilters(Collections.singletonList(filter));
		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(deviceNames.size() - 1));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
	}
	
	public String value = DEFAULT_POINTS;
	
	
	@Override
	public String getCaption() {
		return T.t("Curve function");
	}
	
	@Override
	protected String[] getFieldNames() {
		return new String[] { "value" };
	}
	
	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener modificationListener) {
		createCurveFunctionField(panel, "value", T.t("value"));
	}
	
	/**
	 * Registers the editor panel in fieldControlsByName under the field name and wires its change
	 * events to onFieldControlStateChange. The listener is attached before setPoints, and then it
	 * is called once by hand, so the field receives the editor's points even if setPoints fires no
	 * event.
	 */
	protected JPanel createCurveFunctionField(JPanel fieldsPanel, final String name, String caption) {
		fieldControlsByName.put(name, new ArrayList<>());
		final CurveFunctionEditor editor = new CurveFunctionEditor(null);
		editor.setTitle(getCaption());
		editor.setIconImage(ImageUtils.NULL_IMAGE);
		JPanel editorPanel = editor.getEditorPanel();
		labelFieldControl(editorPanel, caption);
		fieldsPanel.add(editorPanel);
		fieldControlsByName.get(name).add(editorPanel);
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onFieldControlStateChange(name, editor.getPoints());
			}
		};
		editor.addDataChangeListener(actionListener);
		editor.setPoints((String) getFieldValue(name));
		editor.setDefaultPoints(DEFAULT_POINTS);
		actionListener.stateChanged(null);
		return editorPanel;
	}
	
	@Override
	protected void onImageProcessingStart(FilteringContext inputContext) {
		// The superclass registers the variables class first; the expressions are then in place
		// before any pixel is evaluated.
		super.onImageProcessingStart(inputContext);
		String xExpression = CurveFunctionEditor.getPolynomialExpression(value);
		// replace swaps every "x" character, so the generated polynomial must use x only as its
		// variable; alphaExpression keeps its own value.
		redExpression = xExpression.replace("x", "r");
		greenExpression = xExpression.replace("x", "g");
		blueExpression = xExpression.replace("x", "b");
	}
	
}
