package xy.phoyo.filter.vision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.image.FastestPixels;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Mapper;

/**
 * Learns a background trend from successive frames. Learning stops once average stability exceeds
 * readyThresholdAverageStability.
 */
public class ImageTrendFeeder
extends AbstractHeadlessFilter
implements IImageTrend
{

	// Variables
	// =========

	/**
	 * (Defaults to 0.01) The learning rate the background picture. Must be a value between 0 and 1.
	 * High values mean that the currently grabbed image will be learnt very early, low values mean
	 * that the background learning will take more time.
	 */
	public float learningRate = 0.01f;

	/**
	 * (Defaults to 0.95) The average pixel stability which is to be exceeded in order for the
	 * background picture to be considered as ready. Once ready, no more background learning will
	 * be performed (until asked for).
	 */
	public float readyThresholdAverageStability = 0.95f;

	/**
	 * The size of the captured image, used to initialize the pixel trends whenever the size of the
	 * processed images changes.
	 */
	private Dimension resolution;

	/**
	 * The list of pixel trends, computed as the images are grabbed, until the background trend is
	 * ready.
	 */
	private PixelTrend[] pixelTrends;

	/**
	 * (Read-only) Whether the current background trend is ready enough.
	 */
	private boolean ready = false;

	/**
	 * (Read-only) The current average pixel stability.
	 */
	private float averageStability = 0.0f;

	/**
	 * (Read-only) A pixel matcher defining which pixels won't contribute to the background
	 * calculation.
	 */
	private IPixelMatcher exclusion;

	/**
	 * Guards resolution, pixelTrends and ready against readers on other threads, such as
	 * BackgroundSubstractor.
	 */
	private Object modificationMutex = new Object();

	// Constructor
	// ===========

	public ImageTrendFeeder(IPixelMatcher exclusion)
	{
		this.exclusion = exclusion;
	}

	// Properties
	// ==========

	public IPixelMatcher getExclusion()
	{
		return exclusion;
	}

	@Override
	public Object getModificationMutex()
	{
		return modificationMutex;
	}

	public float getAverageStability()
	{
		return averageStability;
	}

	public void setAverageStability(float averageStability)
	{
		this.averageStability = averageStability;
	}

	public float getAutoFreezingAverageStabilityRatio()
	{
		return readyThresholdAverageStability;
	}

	public void setAutoFreezingAverageStabilityRatio(float autoFreezingAverageStabilityRatio)
	{
		this.readyThresholdAverageStability = autoFreezingAverageStabilityRatio;
	}

	@Override
	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Sets the state of this filter so that it will start the processing routine again on the next
	 * call of the {@link #doExecute(FilteringContext)} method.
	 */
	public void reset()
	{
		synchronized (this.modificationMutex)
		{
			// Needs a resolution, so at least one frame must have been processed first.
			this.pixelTrends = createPixelTrends();
			this.ready = false;
		}
	}

	// Methods
	// =======

	@Override
	protected FilteringContext doExecute(FilteringContext context)
	{
		// Runs before evolve so the trends always match the current frame size.
		onImageProcessingStart(context);
		if (!this.ready)
		{
			evolve(context.getImage());
		}
		return context;
	}

	private void onImageProcessingStart(FilteringContext context)
	{
		BufferedImage srcImage = context.getImage();
		// A change of frame size rebuilds every trend and restarts learning.
		if (this.pixelTrends == null || !new Dimension(srcImage.getWidth(), srcImage.getHeight()).equals(this.resolution))
		{
			synchronized (this.modificationMutex)
			{
				this.resolution = new Dimension(srcImage.getWidth(), srcImage.getHeight());
				this.pixelTrends = createPixelTrends();
				this.ready = false;
			}
		}
	}

	private PixelTrend[] createPixelTrends()
	{
		// One trend per pixel in row-major order. For example, 640x480 gives 307200 trends.
		PixelTrend[] result = new PixelTrend[this.resolution.width * this.resolution.height];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new PixelTrend();
		}
		return result;
	}

	public AbstractHeadlessFilter getProgressDisplayFilter(Mapper<Integer, String> detectionTextBuilder)
	{
		return new AbstractHeadlessFilter()
		{

			@Override
			protected FilteringContext doExecute(FilteringContext context)
			{
				if (!ImageTrendFeeder.this.isReady())
				{
					BufferedImage image = context.getImage();
					// Progress is 100% at the threshold. For example, stability 0.475 with
					// threshold 0.95 gives 50%.
					int progressPercent = Math.round(ImageTrendFeeder.this.getProgressRatio() * 100);
					String detectionText = detectionTextBuilder == null ? "Detecting (" + progressPercent + "%)" : detectionTextBuilder.get(progressPercent);
					BufferedImage detectionTextImage = ImageUtils.getTextImage(detectionText, 100, Color.GREEN);
					// The text is scaled to fit the frame, then drawn at its bottom-left.
					detectionTextImage = ImageUtils.scalePreservingRatio(detectionTextImage, image.getWidth(), image.getHeight(), true, true);
					detectionTextImage = ImageUtils.removeTransparency(detectionTextImage, Color.BLACK);
					Graphics2D g = image.createGraphics();
					g.drawImage(detectionTextImage, 0, image.getHeight() - detectionTextImage.getHeight(), null);
					g.dispose();
				}
				return context;
			}

		};
	}

	protected void addProgressText(BufferedImage image)
	{

	}

	public PixelTrend[] getPixelTrends()
	{
		return pixelTrends;
	}

	@Override
	public Dimension getResolution()
	{
		return resolution;
	}

	public float getProgressRatio()
	{
		return this.averageStability / this.readyThresholdAverageStability;
	}

	public void evolve(BufferedImage srcImage)
	{
		// Once ready, learning stays off until reset() or a change of frame size.
		if (this.ready)
		{
			return;
		}
		// The array is read with getPixelIndex, so it is taken as row-major at the trend
		// resolution.
		int[] pixels = FastestPixels.readPixels(srcImage);

		int w = this.resolution.width;
		int h = this.resolution.height;
		float stabilityRatioSum = 0;
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				Point pixelPosition = new Point(x, y);
				PixelTrend pixelTrend = getPixelTrend(pixelPosition);
				// Excluded pixels are not fed this frame's color, but they still count toward the
				// average stability.
				if (this.exclusion.matches(pixelPosition))
				{
					pixelTrend.unfeed(this.learningRate);
				}
				else
				{
					Color pixelColor = new Color(pixels[getPixelIndex(pixelPosition)], true);
					pixelTrend.feed(pixelColor, this.learningRate);
				}
				stabilityRatioSum += pixelTrend.stabilityRatio;
			}
		}
		// The average covers every pixel, excluded ones included.
		this.averageStability = stabilityRatioSum / (w * h);

		if (this.averageStability > this.readyThresholdAverageStability)
		{
			this.ready = true;
		}
	}

	@Override
	public PixelTrend getPixelTrend(Point pixelPosition)
	{
		// Null until the first frame has been processed.
		if (this.pixelTrends == null)
		{
			return null;
		}
		return this.pixelTrends[getPixelIndex(pixelPosition)];
	}

	private int getPixelIndex(Point pixelPosition)
	{
		// Row-major: (3, 2) at width 640 gives 3 + 2 * 640 = 1283. An x at or beyond the width
		// lands on the next row.
		return pixelPosition.x + pixelPosition.y * this.resolution.width;
	}

	/**
	 * Maps a position in a w x h raster onto the trend resolution. For example, x 400 of 800 at
	 * width 640 maps to 320.
	 */
	public Point scalePositionToResolution(Point pixelPosition, int w, int h)
	{
		// Grabber visual raster and actual rasters aren't necessarily identical.
		int mappedPixelPositionX = (int) Math.floor((float) pixelPosition.x / w * this.resolution.width);
		int mappedPixelPositionY = (int) Math.floor((float) pixelPosition.y / h * this.resolution.height);
		return new Point(mappedPixelPositionX, mappedPixelPositionY);
	}

}
