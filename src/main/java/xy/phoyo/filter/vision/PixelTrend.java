/*
 * Keeps one pixel's running average color and a stability score, both updated by exponential
 * smoothing, and measures how far a color is from that average.
 */
package xy.phoyo.filter.vision;

import java.awt.Color;

public class PixelTrend {

	public float red = 0;
	public float blue = 0;
	public float green = 0;

	/**
	 * Value 1.0 means that log term colors are neer or are equal to
	 * the current one.
	 */
	public float stabilityRatio = 0f;

	/**
	 * Sum of absolute channel differences over 765: 0 for a match, 1 for black against white;
	 * trend (100,100,100) against (110,90,100) gives 20/765 ≈ 0.026.
	 */
	public float getColorDistanceRatio(Color color) {
		return (Math.abs(red - color.getRed()) + Math.abs(green - color.getGreen()) + Math.abs(blue - color.getBlue())) / (255f * 3f);
	}

	public void feed(Color color, float changeRate) {

		this.red = this.red + (color.getRed() - this.red) * changeRate;
		this.green = this.green + (color.getGreen() - this.green) * changeRate;
		this.blue = this.blue + (color.getBlue() - this.blue) * changeRate;

		// Proximity is measured after the average has moved, so a changeRate of 1 always yields 1.
		float colorProximityRatio = 1f - this.getColorDistanceRatio(color);
		this.stabilityRatio = this.stabilityRatio + (colorProximityRatio - this.stabilityRatio) * changeRate;
	}

	public void unfeed(float changeRate) {
		// Decays stability toward 0 without touching the color: 0.8 at rate 0.25 becomes 0.6.
		this.stabilityRatio = this.stabilityRatio + ((float)0 - this.stabilityRatio) * changeRate;
	}


	public void copy(PixelTrend pixelTrend) {
		this.red = pixelTrend.red;
		this.green = pixelTrend.green;
		this.blue = pixelTrend.blue;
		this.stabilityRatio = pixelTrend.stabilityRatio;
	}

	@Override
	public String toString() {
		return new StringBuilder("PixelTrend [")
				.append("r=").append(red)
				.append(", g=").append(green)
				.append(", b=").append(blue)
				.append(", stability=").append(stabilityRatio)
				.append("]")
				.toString();
	}
}
