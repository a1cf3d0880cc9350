package xy.phoyo.filter.vision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JOptionPane;

import xy.phoyo.device.camera.Camera;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.MultiFilter;

/**
 * Masks each pixel by its color distance from the learnt background trend. Alpha 255 means the
 * pixel is fully distinct from the background.
 */
public class BackgroundSubstractor
extends AbstractMaskingFilter
{

	// Variables
	// =========

	private IImageTrend backgroundTrend;

	// Constructor
	// ===========

	public static void main(String[] args)
	{
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		ImageTrendFeeder imageTrend = new ImageTrendFeeder(IPixelMatcher.NULL_MATCHER);
		BackgroundSubstractor filter = new BackgroundSubstractor(imageTrend);
		camera.setDisplayFilter(new MultiFilter(imageTrend, filter, imageTrend.getProgressDisplayFilter(null)));
		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(0));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(800, 600));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
	}

	public BackgroundSubstractor(IImageTrend backgroundTrend)
	{
		this.backgroundTrend = backgroundTrend;
	}

	// Properties
	// ==========

	public IImageTrend getBackgroundTrend()
	{
		return backgroundTrend;
	}

	@Override
	protected void updateMask(BufferedImage mask, FilteringContext context)
	{
		// Holding the trend's mutex stops a resize or reset from replacing the pixel trends while
		// this mask is computed.
		synchronized (this.backgroundTrend.getModificationMutex())
		{
			// The trend indexes pixels by its own resolution. A frame of another size is skipped,
			// and the mask is not updated for it.
			if (!this.backgroundTrend.getResolution().equals(new Dimension(context.getImage().getWidth(), context.getImage().getHeight())))
			{
				return;
			}
			super.updateMask(mask, context);
		}
	}

	@Override
	protected int extractMaskData(int x, int y, int rgb, int[] srcPixels)
	{
		Point pixelPosition = new Point(x, y);
	    Color pixelColor = new Color(rgb, true);

		PixelTrend pixelTrend = this.backgroundTrend.getPixelTrend(pixelPosition);

		float colorDistanceRatio;
		// With no trends learnt yet, the pixel counts as fully foreground.
		if (pixelTrend == null)
		{
			colorDistanceRatio = 1;
		}
		else
		{
			colorDistanceRatio = pixelTrend.getColorDistanceRatio(pixelColor);

			// When the background trend is in a stable state, we amplify the color distance ratio
			// depending on the stability ratio of the current pixel trend (the less stable it is,
			// the more its distance ratio will be shifted towards 1).
			if (this.backgroundTrend.isReady())
			{
				colorDistanceRatio /= pixelTrend.stabilityRatio;

				// Amplifying the value could raise it above 1: this means the pixel is
				// even more distant from background.
				if (colorDistanceRatio > 1)
				{
					colorDistanceRatio = 1;
				}
			}
		}
		// The ratio in 0..1 becomes an alpha level in the top byte. For example, 0.5 gives 128 <<
		// 24.
		int result = Math.round(255 * colorDistanceRatio);
		result <<= 24;
		return result;
	}

}
