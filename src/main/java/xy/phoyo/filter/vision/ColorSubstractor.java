/*
 * Builds an alpha mask from each camera frame in which a pixel's alpha grows with its color
 * distance from backgroundColor, so pixels close to that color get low alpha. updateMask computes
 * the background's HSB values once per frame before delegating to the inherited mask update, and
 * extractMaskData turns one pixel's color into mask data. With ignoreBrightness set, only hue and
 * saturation are compared. main shows the filter on the first listed camera device inside a
 * dialog.
 */
package xy.phoyo.filter.vision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JOptionPane;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.util.ImageUtils;

public class ColorSubstractor
extends AbstractMaskingFilter
{

	// Variables
	// =========

	/**
	 * The background color of the camera image (default is green).
	 */
	public Color backgroundColor = Color.GREEN;

	/**
	 * (Defaults to true) Whether the matching between the background color and the pixel colors
	 * ignores the brightness component of the colors.
	 */
	public boolean ignoreBrightness = true;

	/**
	 * Scratch buffers reused on every call, so no arrays are allocated per pixel.
	 */
	private float[] backgroundColorHSB = new float[3];
	private float[] pixelColorHSB = new float[3];

	// Constructor
	// ===========

	public static void main(String[] args)
	{
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		ColorSubstractor filter = new ColorSubstractor();
		filter.backgroundColor = Color.YELLOW;
		filter.ignoreBrightness = false;
		camera.setDisplayFilter(filter);
		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(0));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(800, 600));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
	}

	public ColorSubstractor()
	{

	}

	// Properties
	// ==========

    @Override
    protected void updateMask(BufferedImage mask, FilteringContext context)
    {
    	// backgroundColorHSB is only read when ignoreBrightness is true, so it is only refreshed
    	// then; refreshing it per frame picks up changes to backgroundColor.
    	if (this.ignoreBrightness)
    	{
    		Color.RGBtoHSB(
    				this.backgroundColor.getRed(),
    				this.backgroundColor.getGreen(),
    				this.backgroundColor.getBlue(),
    				this.backgroundColorHSB);
    	}
    	super.updateMask(mask, context);
    }

	@Override
	protected int extractMaskData(int x, int y, int rgb, int[] srcPixels)
	{
	    // The single-argument constructor ignores the alpha byte of rgb.
	    Color pixelColor = new Color(rgb);
		float colorDistanceRatio;
		if (this.ignoreBrightness)
		{
    		Color.RGBtoHSB(
    				pixelColor.getRed(),
    				pixelColor.getGreen(),
    				pixelColor.getBlue(),
    				this.pixelColorHSB);
    		// Copying the background's brightness into the pixel makes the brightness difference
    		// zero, so only hue and saturation affect the ratio.
    		this.pixelColorHSB[2] = this.backgroundColorHSB[2];
    		colorDistanceRatio = ImageUtils.getColorDistanceRatio(this.pixelColorHSB, this.backgroundColorHSB);
		}
		else
		{
    		colorDistanceRatio = ImageUtils.getColorDistanceRatio(pixelColor, this.backgroundColor);
		}
		// The ratio is scaled to a 0..255 level and moved into the alpha byte: 0.5 gives
		// round(127.5) = 128, which becomes 0x80000000.
		int result = Math.round(255 * colorDistanceRatio);
		result <<= 24;
		return result;
	}

}
