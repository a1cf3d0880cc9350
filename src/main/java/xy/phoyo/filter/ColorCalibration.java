/*
 * Corrects camera colors with an affine color model fitted to calibration samples. induceFactors
 * pairs each expected color with the color returned for it, plus white with white when
 * accurateWhiteRendering is set. It uses COBYLA to fit a 3x3 matrix s1..s9 and offsets or, og, ob
 * so that the matrix times an expected color, plus the offsets, approximates the returned color.
 * getNewPixelColorComponentValue inverts that model per pixel to recover the expected color from
 * the observed one. The fit is rerun from onImageProcessingStart and reaches the pixel code only
 * through the twelve private fields.
 */
package xy.phoyo.filter;

import com.cureos.numerics.Calcfc;
import com.cureos.numerics.Cobyla;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class ColorCalibration extends AbstractPixelFilter {

	/**
	 * Demo that darkens every returned color twice, as if the camera rendered all six samples too
	 * dark, installs the filter as a video input correction on the last listed device and shows
	 * the live video in a dialog.
	 */
	public static void main(String[] args) {

		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);

		ColorCalibration filter = new ColorCalibration();
		filter.returnedColor1 = filter.returnedColor1.darker().darker();
		filter.returnedColor2 = filter.returnedColor2.darker().darker();
		filter.returnedColor3 = filter.returnedColor3.darker().darker();
		filter.returnedColor4 = filter.returnedColor4.darker().darker();
		filter.returnedColor5 = filter.returnedColor5.darker().darker();
		filter.returnedColor6 = filter.returnedColor6.darker().darker();
		camera.setVideoInputCorrectionFilters(Collections.singletonList(filter));

		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(deviceNames.size() - 1));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
		
	}
	
	/**
	 * Adds an exact white-to-white sample to the fit, pulling the correction toward leaving pure
	 * white unchanged.
	 */
	public boolean accurateWhiteRendering = true;
	/**
	 * When set, pixels that are exactly opaque white skip the correction.
	 */
	public boolean whiteExclusion = false;
	public Color expectedColor1 = Color.CYAN;
	public Color returnedColor1 = Color.CYAN;
	public Color expectedColor2 = Color.MAGENTA;
	public Color returnedColor2 = Color.MAGENTA;
	public Color expectedColor3 = Color.YELLOW;
	public Color returnedColor3 = Color.YELLOW;
	public Color expectedColor4 = Color.RED;
	public Color returnedColor4 = Color.RED;
	public Color expectedColor5 = Color.GREEN;
	public Color returnedColor5 = Color.GREEN;
	public Color expectedColor6 = Color.BLUE;
	public Color returnedColor6 = Color.BLUE;
	/**
	 * Percentage bounding how far the fit may move from the identity transform; see the
	 * constraints in induceFactors.
	 */
	public int amplitude = 15;
	/**
	 * Row-major matrix and offsets of the fitted model: red = or + r*s1 + g*s2 + b*s3, green = og
	 * + r*s4 + g*s5 + b*s6, blue = ob + r*s7 + g*s8 + b*s9.
	 */
	private double or, og, ob, s1, s2, s3, s4, s5, s6, s7, s8, s9;

	@Override
	public String getCaption() {
		return xy.phoyo.translation.T.t("Color calibration");
	}
	
	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "amplitude", 0, 100, xy.phoyo.translation.T.t("amplitude"));
		createCheckBoxFieldControl(panel, "whiteExclusion", xy.phoyo.translation.T.t("white exclusion"));
		createCheckBoxFieldControl(panel, "accurateWhiteRendering", xy.phoyo.translation.T.t("accurate white rendering"));
		
		createColorPickerFieldControl(panel, "expectedColor1", xy.phoyo.translation.T.t("expected color n\u00b01"));
		createColorPickerFieldControl(panel, "expectedColor2", xy.phoyo.translation.T.t("expected color n\u00b02"));
		createColorPickerFieldControl(panel, "expectedColor3", xy.phoyo.translation.T.t("expected color n\u00b03"));
		createColorPickerFieldControl(panel, "expectedColor4", xy.phoyo.translation.T.t("expected color n\u00b04"));
		createColorPickerFieldControl(panel, "expectedColor5", xy.phoyo.translation.T.t("expected color n\u00b05"));
		createColorPickerFieldControl(panel, "expectedColor6", xy.phoyo.translation.T.t("expected color n\u00b06"));

		final JButton printColorsButton = new JButton(xy.phoyo.translation.T.t("print the colors"));
		printColorsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onColorsPrintRequest(printColorsButton);
			}
		});
		panel.add(printColorsButton);
		
		createColorPickerFieldControl(panel, "returnedColor1", xy.phoyo.translation.T.t("returned color n\u00b01"));
		createColorPickerFieldControl(panel, "returnedColor2", xy.phoyo.translation.T.t("returned color n\u00b02"));
		createColorPickerFieldControl(panel, "returnedColor3", xy.phoyo.translation.T.t("returned color n\u00b03"));
		createColorPickerFieldControl(panel, "returnedColor4", xy.phoyo.translation.T.t("returned color n\u00b04"));
		createColorPickerFieldControl(panel, "returnedColor5", xy.phoyo.translation.T.t("returned color n\u00b05"));
		createColorPickerFieldControl(panel, "returnedColor6", xy.phoyo.translation.T.t("returned color n\u00b06"));
	}
	
	private void onColorsPrintRequest(JButton printColorsButton) {

		int IMAGE_SIZE = 1000;
		BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = image.createGraphics();
		
		// The colors come from fieldRealTimeValueByName rather than the fields, so the chart shows
		// what that map holds at click time.
		final Color colors[] = {
			(Color)fieldRealTimeValueByName.get("expectedColor1"),
			(Color)fieldRealTimeValueByName.get("expectedColor2"),
			(Color)fieldRealTimeValueByName.get("expectedColor3"),
			(Color)fieldRealTimeValueByName.get("expectedColor4"),
			(Color)fieldRealTimeValueByName.get("expectedColor5"),
			(Color)fieldRealTimeValueByName.get("expectedColor6"),
		};
		
		int i=0;
		for (Color color : colors) {
			g.setColor(color);
			// 1000 / 6 rounds to 167, so the bands start at 0, 167, ..., 835 and fill the top 500
			// rows, each one pixel narrower than its step to leave a separating gap.
			int bandWidth = MathUtils.round(IMAGE_SIZE / (double)colors.length);
			int bandHeight = IMAGE_SIZE / 2;
			g.fillRect(i * bandWidth, 0, bandWidth -1, bandHeight);
			i++;
		}

		g.dispose();
		MiscUtils.askAndPrintAsynchronously(image, printColorsButton);
	}
	
	@Override
	protected void onImageProcessingStart(FilteringContext inputContext) {
		induceFactors();
	}

	@Override
	protected int getNewPixelColorComponentValue(char c, BufferedImage srcImage, Point pixelPosition, Color pixelColor) {

		// Color.equals compares the full ARGB value, so only fully opaque white matches; every
		// component, alpha included, then returns 255.
		if (pixelColor.equals(Color.WHITE) && whiteExclusion) {
			return 255;
		}
		
		//Virtual_{Pixel}_Color = R x Real_{Pixel}_Color
		double r0 = pixelColor.getRed();
		double g0 = pixelColor.getGreen();
		double b0 = pixelColor.getBlue();
		
		//solution of the linear system (inverse of the calibration transform)
		double r2 =
			-(	r0 * (s5*s9 - s6*s8) +
				or * (s6*s8 - s5*s9) +
				s2 * (og*s9-g0*s9+(b0-ob)*s6) +
				s3 * (-og*s8+g0*s8+(ob-b0)*s5)
			)
			/
			(	s1*(s6*s8-s5*s9) +
				s2*(s4*s9-s6*s7) +
				s3*(s5*s7-s4*s8)
			);
			
		double g2 =
			(	r0 * (s4*s9 - s6*s7) +
				or * (s6*s7 - s4*s9) +
				s1 * (og*s9-g0*s9+(b0-ob)*s6) +
				s3 * (-og*s7+g0*s7+(ob-b0)*s4)
			)
			/
			(	s1*(s6*s8-s5*s9) +
				s2*(s4*s9-s6*s7) +
				s3*(s5*s7-s4*s8)
			);
			
		double b2 =
			-(	r0 * (s4*s8 - s5*s7) +
				or * (s5*s7 - s4*s8) +
				s1 * (og*s8-g0*s8+(b0-ob)*s5) +
				s2 * (-og*s7+g0*s7+(ob-b0)*s4)
			)
			/
			(	s1*(s6*s8-s5*s9) +
				s2*(s4*s9-s6*s7) +
				s3*(s5*s7-s4*s8)
			);
			
		// Only 'r', 'g', 'b' and 'a' are handled; alpha passes through unchanged.
		if (c == 'r') {
			return MathUtils.round(r2);
		}
		else if (c == 'g') {
			return MathUtils.round(g2);
		}
		else if (c == 'b') {
			return MathUtils.round(b2);
		}
		else if (c == 'a') {
			return pixelColor.getAlpha();
		}
		else {
			throw new UnexpectedError();
		}
	}
	
	@Override
	protected Object getOptimizationCacheKey(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		// The output depends only on the pixel's color and the fitted fields, so pixels with the
		// same ARGB value can share one computed result.
		return pixelColor.getRGB();
	}

	private void induceFactors() {
		
		// The two lists must stay index-aligned: entry i of each forms one calibration pair, and
		// white is appended to both or to neither.
		final List<Color> expectedColors = new ArrayList<Color>();
		expectedColors.addAll(Arrays.asList(new Color[] {expectedColor1, expectedColor2, expectedColor3, expectedColor4, expectedColor5, expectedColor6}));
		if (accurateWhiteRendering) {
			expectedColors.add(Color.WHITE);
		}

		final List<Color> returnedColors = new ArrayList<Color>();
		returnedColors.addAll(Arrays.asList(new Color[] {returnedColor1, returnedColor2, returnedColor3, returnedColor4, returnedColor5, returnedColor6}));
		if (accurateWhiteRendering) {
			returnedColors.add(Color.WHITE);
		}

		// COBYLA settings: initial trust region radius 1.0, final radius 1e-6, no progress
		// printing, and at most 1000 objective evaluations.
		double RHOBEG = 1.0;
		double RHOEND = 1.0e-6;
		int IPRINT = 0;
		int MAXFUN = 1000;
		
		Calcfc constraintsAndObjectiveFunction = new Calcfc() {
			
			@Override
			public double Compute(int varCount, int constraintCount, double[] inputVarValues, double[] outputConstraintValues) {
				double s1 = inputVarValues[0];
				double s2 = inputVarValues[1];
				double s3 = inputVarValues[2];
				double s4 = inputVarValues[3];
				double s5 = inputVarValues[4];
				double s6 = inputVarValues[5];
				double s7 = inputVarValues[6];
				double s8 = inputVarValues[7];
				double s9 = inputVarValues[8];
				double or = inputVarValues[9];
				double og = inputVarValues[10];
				double ob = inputVarValues[11];

				// COBYLA counts a constraint as met when its value is non-negative, so each factor
				// must stay within this offset of the identity value and each color offset within
				// 255 times it; with amplitude 15 the limits are 0.075 and 19.125.
				double amplitudeFactorOffset = 0.5 * amplitude / 100d;
				
				outputConstraintValues[0] = -Math.abs(s1-1) + amplitudeFactorOffset;
				outputConstraintValues[1] = -Math.abs(s2-0) + amplitudeFactorOffset;
				outputConstraintValues[2] = -Math.abs(s3-0) + amplitudeFactorOffset;
				outputConstraintValues[3] = -Math.abs(s4-0) + amplitudeFactorOffset;
				outputConstraintValues[4] = -Math.abs(s5-1) + amplitudeFactorOffset;
				outputConstraintValues[5] = -Math.abs(s6-0) + amplitudeFactorOffset;
				outputConstraintValues[6] = -Math.abs(s7-0) + amplitudeFactorOffset;
				outputConstraintValues[7] = -Math.abs(s8-0) + amplitudeFactorOffset;
				outputConstraintValues[8] = -Math.abs(s9-1) + amplitudeFactorOffset;
				outputConstraintValues[9] = -Math.abs(or-0) + amplitudeFactorOffset * 255;
				outputConstraintValues[10] = -Math.abs(og-0) + amplitudeFactorOffset * 255;
				outputConstraintValues[11] = -Math.abs(ob-0) + amplitudeFactorOffset * 255;

				double colorDistances = 0;
				
				for (int i=0; i<expectedColors.size(); i++) {
					//Virtual_{Pixel}_Color = R x Real_{Pixel}_Color
					double r0 = expectedColors.get(i).getRed();
					double g0 = expectedColors.get(i).getGreen();
					double b0 = expectedColors.get(i).getBlue();
		
					double rp = returnedColors.get(i).getRed();
					double gp = returnedColors.get(i).getGreen();
					double bp = returnedColors.get(i).getBlue();
					
					// Forward model applied to the expected color; getNewPixelColorComponentValue
					// evaluates its inverse per pixel.
					double r2 = or + r0 * s1 + g0 * s2 + b0 * s3;
					double g2 = og + r0 * s4 + g0 * s5 + b0 * s6;
					double b2 = ob + r0 * s7 + g0 * s8 + b0 * s9;
					
					//sum of the absolute per-component differences
					double cDistance = Math.abs(rp - r2);
					double mDistance = Math.abs(gp - g2);
					double yDistance = Math.abs(bp - b2);
					
					colorDistances += cDistance + mDistance + yDistance;
				}

				//minimized by the optimizer
				return colorDistances;
			}
		};
		
		// The starting point is the identity matrix with zero offsets, which meets every
		// constraint for any amplitude of 0 or more.
		double[] varValues = {1,0,0,
								0,1,0,
								0,0,1,
								0,0,0};

		int constraintCount = 12;
		int varCount = 12;

		// FindMinimum leaves its result in varValues, which is then copied into the fields read by
		// the per-pixel inverse.
		Cobyla.FindMinimum(constraintsAndObjectiveFunction, varCount, constraintCount, varValues, RHOBEG, RHOEND, IPRINT, MAXFUN);
		
		s1 = (varValues[0]);
		s2 = (varValues[1]);
		s3 = (varValues[2]);
		s4 = (varValues[3]);
		s5 = (varValues[4]);
		s6 = (varValues[5]);
		s7 = (varValues[6]);
		s8 = (varValues[7]);
		s9 = (varValues[8]);
		or = (varValues[9]);
		og = (varValues[10]);
		ob = (varValues[11]);
	}
	
}
