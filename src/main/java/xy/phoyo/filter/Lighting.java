/*
 * Brightens or darkens pixels inside an elliptical spot, tinted by a hue and saturation and
 * weighted by nearness to the spot's centre. onImageProcessingStart converts amount, hue and
 * saturation into signed per-channel offsets once per run, and getNewPixelColorComponentValue
 * reads them for every pixel channel, so the start hook must run before any pixel. getPreview
 * draws the spot's centre and edge over the base preview. main runs the filter live on a camera
 * feed.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Lighting extends AbstractPixelFilter {
	
	public double x = 0.5; // horizontal position of the light projector
	public double y = 0.5; // vertical position of the light projector
	public double radius = 0.25; // radius of the light projector, where 1.0 is the image width or height
	/**
	 * Ranges from -100 to 100 in the control; its sign picks brighten or darken and its magnitude
	 * sets the brightness of the offset colour.
	 */
	public int amount = 50;
	public int hue = 0; // in range [0..255]
	public int saturation = 0; // in range [0..255]
	public int concentration = 50; // in range [0..100]
	
	/**
	 * Computed once in onImageProcessingStart and read for every pixel.
	 */
	private int offsetRed, offsetGreen, offsetBlue;
	
	public String getCaption() {
		return T.t("Lighting");
	}

	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		
		// position
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "x", 
				new SpinnerNumberModel(-1.0, -1.0, 2.0, 0.01), 
				T.t("horizontal position")
			);
		
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "y", 
				new SpinnerNumberModel(-1.0, -1.0, 2.0, 0.01), 
				T.t("vertical position")
			);
		
		// radius
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "radius", 
				new SpinnerNumberModel(0.0, 0.0, 2.0, 0.01), 
				T.t("radius")
			);
		
		// amount
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "amount", 
				-100, 100,
				T.t("amount")
			);
		
		// hue
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "hue", 
				0, 255,
				T.t("hue")
			);
		
		// saturation
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "saturation", 
				0, 255,
				T.t("saturation")
			);
		
		// concentration
		createSlinnerFieldControl(
				/* parent: */ panel, 
				/* fieldName: */ "concentration", 
				0, 100,
				T.t("concentration")
			);
	}
	
	public static void main(String[] args) {
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		Lighting filter = new Lighting();
		filter.radius = 1;
		filter.saturation = 255;
		camera.setVideoInputCorrectionFilters(Collections.singletonList(filter));
		{
			List<String> deviceNames = camera.listAvailableDevices(null);
			// Uses the last device listed; an empty list makes get(-1) throw.
			camera.setDeviceFullName(deviceNames.get(deviceNames.size() - 1));
		}
		camera.start();
		
		camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
			
		camera.stop();
	}

	@Override
	public BufferedImage getPreview(FilteringContext context) {
		// The preview overlay draws onto the image returned by the base class.
		BufferedImage image = super.getPreview(context);
		
		Graphics2D g2d = image.createGraphics();
		int w = image.getWidth();
		int h = image.getHeight();
		
		// light source
		int lightCenterX = MathUtils.round(x * w);
		int lightCenterY = MathUtils.round(y * h);
		g2d.setStroke(getPreviewStroke(image));
		g2d.setColor(Color.RED);
		final int LIGHT_SOURCE_DISC_RADIUS = 4;
		g2d.fillOval(lightCenterX - LIGHT_SOURCE_DISC_RADIUS, lightCenterY - LIGHT_SOURCE_DISC_RADIUS,
				LIGHT_SOURCE_DISC_RADIUS*2, LIGHT_SOURCE_DISC_RADIUS*2);
		
		// light radius
		int lightW = MathUtils.round(radius * w * 2.0);
		int lightH = MathUtils.round(radius * h * 2.0);
		int lightX = MathUtils.round(lightCenterX - (double) lightW/2.0);
		int lightY = MathUtils.round(lightCenterY - (double) lightH/2.0);
		g2d.drawOval(lightX, lightY, lightW, lightH);
		
		g2d.dispose();
		return image;
	}
	

	@Override
	protected void onImageProcessingStart(FilteringContext inputContext) {
		// Brightness is |amount|/255, so the control's maximum of 100 gives about 0.39, and amount
		// 50 gives about 0.196.
		int offsetRGB = Color.HSBtoRGB(
				/* hue: */ hue/255.0f, 
				/* saturation: */ saturation/255.0f,
				/* brightness: */ Math.abs(amount/255.0f));
		Color offsetColor = new Color(offsetRGB);
		
		// Signum yields -1, 0 or 1, so amount 0 zeroes every offset and negative amounts darken.
		int offsetSign = Math.round(Math.signum(amount));
		offsetRed = offsetColor.getRed()   * offsetSign; 
		offsetGreen = offsetColor.getGreen() * offsetSign; 
		offsetBlue = offsetColor.getBlue()  * offsetSign; 
	}
	
	protected int getNewPixelColorComponentValue(char component, BufferedImage image, Point point, Color pixelColor) {
		int componentValue;
		int componentValueOffset;
		
		// Distance is measured in coordinates normalised by image width and height, matching how
		// x, y and radius are expressed.
		double lightSourceDistance = Math.sqrt(Math.pow((double) point.x/image.getWidth() - x, 2) + Math.pow((double) point.y/image.getHeight() - y, 2));
		// Proximity is 1 at the centre and falls linearly to 0 at the radius; with radius 0.25 and
		// distance 0.125 it is 0.5. A zero radius gives 0/0, that is NaN, which the next check
		// catches.
		double lightSourceProximity = Math.max(0, radius - lightSourceDistance)/radius;
		double lightSourceFactor;
		if (lightSourceProximity == 0 || Double.isNaN(lightSourceProximity)) {
			lightSourceFactor = 0;
		} else {
			lightSourceFactor = MathUtils.convexRatio(lightSourceProximity, concentration);
		}

		// determine input pixel RGBA component
		if (component == 'r') {
			componentValue = pixelColor.getRed();
			componentValueOffset = offsetRed;
		} else if (component == 'g') {
			componentValue = pixelColor.getGreen();
			componentValueOffset = offsetGreen;
		} else if (component == 'b') {
			componentValue = pixelColor.getBlue();
			componentValueOffset = offsetBlue;
		} else if (component == 'a') {
			// Alpha skips the lighting and is returned unchanged.
			return pixelColor.getAlpha();
		} else { 
			throw new UnexpectedError(); // internal error
		}

		// apply the light offset weighted by the proximity to the light source
		return MathUtils.round(componentValue + componentValueOffset * lightSourceFactor);
	}
	
}
