// Stand-in for com.jhlabs.image.TemperatureFilter (absent from the served com.jhlabs:filters 2.0.235-1): a colour-temperature shift built on the served PointFilter.
package com.jhlabs.image;

/**
 * Tints an image with the colour of a black body at the given temperature in kelvin: low values
 * give candle-like orange, about 6600 K is neutral and higher values turn blue. The brightness
 * (luminance) of grey pixels is kept.
 */
public class TemperatureFilter extends PointFilter {

	private float rFactor = 1, gFactor = 1, bFactor = 1;

	public TemperatureFilter() {
		canFilterIndexColorModel = true;
	}

	public void setTemperature(int kelvin) {
		// Black-body colour in sRGB, from Tanner Helland's curve fit of the CIE 1964 data.
		double t = kelvin / 100.0;
		double r = (t <= 66) ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
		double g = (t <= 66) ? 99.4708025861 * Math.log(t) - 161.1195681661 : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
		double b = (t >= 66) ? 255 : (t <= 19) ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
		r = clamp(r);
		g = clamp(g);
		b = clamp(b);
		double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
		rFactor = (float) (r / luminance);
		gFactor = (float) (g / luminance);
		bFactor = (float) (b / luminance);
	}

	private static double clamp(double c) {
		return Math.max(0, Math.min(255, c));
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = rgb & 0xff000000;
		int r = (int) Math.min(255, ((rgb >> 16) & 0xff) * rFactor);
		int g = (int) Math.min(255, ((rgb >> 8) & 0xff) * gFactor);
		int b = (int) Math.min(255, (rgb & 0xff) * bFactor);
		return a | (r << 16) | (g << 8) | b;
	}
}
