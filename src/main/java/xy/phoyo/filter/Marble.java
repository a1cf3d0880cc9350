/*
 * Wraps the jhlabs MarbleFilter, scaling its distortion settings to the source image size so they
 * act as fractions of the image, and passes the result on through withImage.
 */
package xy.phoyo.filter;

import com.jhlabs.image.MarbleFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Marble extends AbstractFilter {
	
	public String getCaption() {
		return T.t("Marble effect");
	}

	public String edgeMode = "Clamp";
	public double amount = 0.1;
	public double scale = 0.1;
	public double turbulence = 0.1;

	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, /* fieldName: */ "amount", 
				new SpinnerNumberModel(0.0, 0.0, 1.0, 0.005), 
				T.t("amount"));

		createSlinnerFieldControl(panel, /* fieldName: */ "scale", 
				new SpinnerNumberModel(0.0, 0.0, 1.0, 0.005), 
				T.t("scale"));

		createSlinnerFieldControl(panel, /* fieldName: */ "turbulence", 
				new SpinnerNumberModel(0.0, 0.0, 1.0, 0.005), 
				T.t("turbulence"));

		// edge policy
		createChoiceFieldControl(panel, /* fieldName */ "edgeMode",
				new String[] { "Transparent", "Clamp", "Wrap" }, 
				new String[] { T.t("Transparent"), T.t("Clamp"), T.t("Wrap")}, 
				T.t("edge mode"));
	}

	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage src = context.getImage();

		MarbleFilter filter = new MarbleFilter();
		// The cast applies to amount only, and the product is float; amount 0.1 on a
		// 480-pixel-high image gives 48.
		filter.setYScale((float) amount*src.getHeight());
		// Rounded to whole pixels, so scale 0.1 on a 640-pixel-wide image gives 64.
		filter.setXScale(MathUtils.round(scale*src.getWidth()));
		// Maps the 0 to 1 control range onto 0 to 15.
		filter.setTurbulence((float) turbulence*15f);
		// Same key-to-code mapping as the choice control's order; unknown modes throw.
		if (("Transparent").equals(edgeMode)) {
			filter.setEdgeAction(0);
		} else if (("Clamp").equals(edgeMode)) {
			filter.setEdgeAction(1);
		} else if (("Wrap").equals(edgeMode)) {
			filter.setEdgeAction(2);
		} else {
			throw new UnexpectedError();
		}
		BufferedImage result = filter.filter(src, null);
		
		return context.withImage(result);
	}

}
