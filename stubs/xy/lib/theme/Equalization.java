// Stand-in for the maker's xy.lib.theme library (not in any registry): the colour settings of a theme.
package xy.lib.theme;

import java.awt.Color;

/**
 * Colour settings of an equalized theme, each in [0, 1]: the hue given to the theme colours, and
 * the factors applied to their saturation and brightness.
 */
public class Equalization {
	/** By default about the blue of Nimbus. */
	private float hue = 0.6f;
	private float saturation = 1;
	private float brightness = 1;

	public float getHue() {
		return hue;
	}

	public void setHue(float hue) {
		this.hue = hue;
	}

	public float getSaturation() {
		return saturation;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	/**
	 * The colour with this hue, and its saturation and brightness scaled by these factors.
	 */
	public Color apply(Color color) {
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		return new Color(Color.HSBtoRGB(hue, hsb[1] * saturation, hsb[2] * brightness));
	}
}
