/*
 * Wraps the jhlabs KaleidoscopeFilter, copying this filter's editable fields into it before each
 * run and passing the result on through the context's withImage.
 */
package xy.phoyo.filter;

import com.jhlabs.image.KaleidoscopeFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Kaleidoscope extends AbstractFilter {
	
	public String getCaption() {
		return T.t("Kaleidoscope");
	}

	/**
	 * Controls are bound to these public fields by name, so renaming a field breaks its control.
	 */
	public double centreX = 0.5;
	public double centreY = 0.5;
	public int angleDegrees = 0;
	public int angle2Degrees = 0;
	public int numberOfSides = 3;
	public String edgeMode = "Clamp";

	/**
	 * Centre spinners run from 0 to 1 in steps of 0.01, the angle spinners run from -180 to 180
	 * and sides run from 1 to 10.
	 */
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		
		// centre
		createSlinnerFieldControl(panel, /* fieldName: */ "centreX", 
				new SpinnerNumberModel(0.0, 0.0, 1.0, 0.01),
				T.t("horizontal position of the center"));
		
		createSlinnerFieldControl(panel, /* fieldName: */ "centreY", 
				new SpinnerNumberModel(0.0, 0.0, 1.0, 0.01),
				T.t("vertical position of the center"));
		
		// angle
		createSlinnerFieldControl(panel, /* fieldName: */ "angleDegrees", 
				-180, 180, T.t("angle (degrees)"));
		
		createSlinnerFieldControl(panel, /* fieldName: */ "angle2Degrees", 
				-180, 180, T.t("2nd angle (degrees)"));
		
		// number of sides
		createSlinnerFieldControl(panel, /* fieldName: */ "numberOfSides", 
				new SpinnerNumberModel(1, 1, 10, 1), 
				T.t("number of sides"));
		
		// edge policy
		createChoiceFieldControl(panel, /* fieldName */ "edgeMode",
				new String[] { "Transparent", "Clamp", "Wrap" }, 
				new String[] { T.t("Transparent"), T.t("Clamp"), T.t("Wrap")}, 
				T.t("edge mode"));
	}

	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage src = context.getImage();
		
		KaleidoscopeFilter filter = new KaleidoscopeFilter();
		filter.setCentreX((float) centreX);
		filter.setCentreY((float) centreY);
		// Degrees become radians, so 90 becomes about 1.5708.
		filter.setAngle((float) (angleDegrees*Math.PI/180.0));
		filter.setAngle2((float) (angle2Degrees*Math.PI/180.0));
		filter.setSides(numberOfSides);
		// Choice keys map to edge action codes 0, 1 and 2 in the order offered by the control; any
		// other string throws.
		if (("Transparent").equals(edgeMode)) {
			filter.setEdgeAction(0);
		} else if (("Clamp").equals(edgeMode)) {
			filter.setEdgeAction(1);
		} else if (("Wrap").equals(edgeMode)) {
			filter.setEdgeAction(2);
		} else {
			throw new UnexpectedError();
		}
		filter.setRadius(0f);
		// A null destination lets the library allocate the output image.
		BufferedImage result = filter.filter(src, null);
		
		return context.withImage(result);
	}

}
