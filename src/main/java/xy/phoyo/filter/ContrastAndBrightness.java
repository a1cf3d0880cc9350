/*
 * Adjusts contrast and brightness with one linear RescaleOp: brightnessCompensation is added to
 * each color channel, then the sum is stretched about contrastPivot by a factor derived from
 * contrastCompensation, while alpha passes through. readFields accepts a single-number pivot by
 * expanding it into three equal components before the superclass parses the line.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.image.RescaleOp;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class ContrastAndBrightness extends AbstractFilter {

	public int contrastCompensation = 20;
	public int brightnessCompensation = 20;
	public Color contrastPivot = Color.GRAY;

	@Override
	public String getCaption() {
		return T.t("Contrast and brightness");
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		int MAX_SCALE_FACTOR = 20;
		int MAX_CONTRAST_COMPENSATION = 127;
		// Factor is 2 to the power c times sqrt(20)/127: c = 0 gives 1, c = 20 gives about 1.63, c
		// = 127 about 22.2 and c = -127 about 0.045.
		float scaleFactor = (float) Math.pow(2, contrastCompensation * (Math.exp(Math.log(MAX_SCALE_FACTOR) / 2) / MAX_CONTRAST_COMPENSATION));
		// Expands (in + brightness - pivot) * factor + pivot: with the gray pivot 128, brightness
		// 20 and factor 1.63, the offset is -48, so input 128 becomes about 160.6.
		float rOffset = (brightnessCompensation - contrastPivot.getRed()) * scaleFactor + contrastPivot.getRed();
		float gOffset = (brightnessCompensation - contrastPivot.getGreen()) * scaleFactor + contrastPivot.getGreen();
		float bOffset = (brightnessCompensation - contrastPivot.getBlue()) * scaleFactor + contrastPivot.getBlue();
		// The fourth factor and offset, 1 and 0, leave alpha untouched; RescaleOp clips results to
		// the channel range.
		RescaleOp rescale = new RescaleOp(new float[] { scaleFactor, scaleFactor, scaleFactor, 1F }, new float[] { rOffset, gOffset, bOffset, 0F },
				null);
		return context.withImage(rescale.filter(context.getImage(), null));
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener modificationListener) {
		this.createSlinnerFieldControl(panel, "brightnessCompensation", -127, 127, T.t("brightness compensation"));
		this.createSlinnerFieldControl(panel, "contrastCompensation", -127, 127, T.t("contrast compensation"));
		this.createColorPickerFieldControl(panel, "contrastPivot", T.t("contrast pivot"));
	}

	@Override
	public void readFields(String line) {
		// Turns "contrastPivot=100" into "contrastPivot=100,100,100"; a value already holding
		// three components is left as it is.
		if (!Pattern.compile("contrastPivot=([0-9]+),([0-9]+),([0-9]+)").matcher(line).find()) {
			line = line.replaceAll("contrastPivot=([0-9]+)", "contrastPivot=$1,$1,$1");
		}
		super.readFields(line);
	}

}
