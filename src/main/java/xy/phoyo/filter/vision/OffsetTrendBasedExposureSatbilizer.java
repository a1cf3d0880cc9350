/*
 * Estimates average per-channel offsets between incoming frames and a per-pixel trend, then
 * corrects every pixel by them to damp exposure changes. getFilter returns a pixel filter that,
 * when a frame starts, either runs process on the filtering thread or hands the frame to
 * submitImage, whose polling thread takes only the latest frame. process scans the pixels outside
 * the exclusion under the trend's mutex, accumulating into nextSettings, then swaps it in as
 * settings, which getNewPixelColor applies. The trend must be ready and match the frame size, else
 * the frame yields no new estimate.
 */
package xy.phoyo.filter.vision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import xy.phoyo.device.AbstractDevicePollingService;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessPixelFilter;
import xy.phoyo.filter.FastestRGBAccess;
import xy.phoyo.filter.FilteringContext;

/**
 * Stabilizes the exposure by averaging the color offsets between the pixels
 * recognized as matching their trend and that trend.
 */
public class OffsetTrendBasedExposureSatbilizer extends AbstractDevicePollingService {

	/**
	 * Manual test on the last listed camera: trend feeder, this stabilizer in real-time mode and
	 * the progress display are chained as input correction filters with nothing excluded, and
	 * video shows until the dialog closes.
	 */
	public static void main(String[] args) {
		Camera camera = Camera.get();
		camera.setFpsUpdateEnabled(true);
		ImageTrendFeeder imageTrend = new ImageTrendFeeder(IPixelMatcher.NULL_MATCHER);
		OffsetTrendBasedExposureSatbilizer stabilizer = new OffsetTrendBasedExposureSatbilizer(imageTrend, IPixelMatcher.NULL_MATCHER);
		camera.setVideoInputCorrectionFilters(Arrays.asList(new AbstractFilter[] {imageTrend, stabilizer.getFilter(true), imageTrend.getProgressDisplayFilter(null)}));
		List<String> deviceNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(deviceNames.get(deviceNames.size() - 1));
		camera.start();
		camera.getVideoComponent().setPreferredSize(new Dimension(800, 600));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
	}


	/**
	 * Base color radius, out of 255, within which a pixel counts as matching its trend;
	 * isRecognized widens it for less stable pixels.
	 */
	public int backgroundColorRadius = 32;
	private SatbilizationSettings settings = new SatbilizationSettings();
	private SatbilizationSettings nextSettings = new SatbilizationSettings();

	private IImageTrend imageTrend;

	/*
	 * When this is true, the current settings are applied to each pixel color
	 * before recognizing it against its trend.
	 */
	private boolean reccurent = true;

	private IPixelMatcher exclusion;

	/**
	 * Pending frame from submitImage; a newer frame replaces one not yet polled, so frames can be
	 * skipped.
	 */
	private BufferedImage submittedImage;

	private long sleepDurationMilliseconds = 100L;

	private int idleCycles = 0;


	public OffsetTrendBasedExposureSatbilizer(IImageTrend imageTrend, IPixelMatcher exclusion) {
		this.imageTrend = imageTrend;
		this.exclusion = exclusion;
	}

	@Override
	public String getServiceName() {
		return OffsetTrendBasedExposureSatbilizer.class.getSimpleName();
	}


	/**
	 * With realTime false, pixels are corrected with whatever settings the last finished
	 * background scan produced, not ones computed from the current frame.
	 */
	public  AbstractFilter getFilter(boolean realTime) {
		return new AbstractHeadlessPixelFilter() {
			@Override
			protected void onImageProcessingStart(FilteringContext inputContext) {
				super.onImageProcessingStart(inputContext);
				if (realTime) {
					OffsetTrendBasedExposureSatbilizer.this.process(inputContext.getImage());
				} else {
					OffsetTrendBasedExposureSatbilizer.this.submitImage(inputContext.getImage());
				}
			}

			@Override
			protected int getNewPixelColorComponentValue(char colorComponent, BufferedImage srcImage, Point pixelPosition,Color pixelColor) {
				throw new UnexpectedError();
			}

			@Override
			protected Color getNewPixelColor(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
				pixelColor = OffsetTrendBasedExposureSatbilizer.this.settings.apply(pixelColor);
				return pixelColor;
			}
		};
	}

	public void submitImage(BufferedImage image) {
		this.submittedImage = image;
		if (!isActive()) {
			start();
		}
	}

	@Override
	protected void doPollingAction() {
		BufferedImage imageToProcess = submittedImage;
		submittedImage = null;
		// The check precedes the increment, so interruption is first scheduled on the 101st
		// consecutive empty poll; any frame resets the count.
		if (imageToProcess == null) {
			if (idleCycles >= 100) {
				scheduleInterruption();
			}
			idleCycles++;
			return;
		}
		idleCycles = 0;
		process(imageToProcess);
	}


	/**
	 * A frame of another size leaves settings untouched; an unready trend zeroes both settings,
	 * which makes apply return colors unchanged.
	 */
	protected void process(BufferedImage imageToProcess) {
		synchronized (imageTrend.getModificationMutex()) {
			if (!imageTrend.isReady()) {
				reset();
				return;
			}
			if (!imageTrend.getResolution().equals(new Dimension(imageToProcess.getWidth(), imageToProcess.getHeight()))) {
				return;
			}

			FastestRGBAccess.scan(imageToProcess, new FastestRGBAccess.ScanFilter() {

				@Override
				public void handle(int x, int y, int rgb, int[] srcPixels) {
					Point pixelPosition = new Point(x, y);
					if (!exclusion.matches(pixelPosition)) {
						PixelTrend pixelTrend = imageTrend.getPixelTrend(pixelPosition);
						Color pixelColor = new Color(rgb, true);
						// In recurrent mode a pixel is corrected with the current settings before
						// being compared with its trend, while the accumulated offset still uses
						// the raw color.
						SatbilizationSettings recognitionSettings = reccurent ? settings : null;
						nextSettings.evolve(pixelColor, pixelTrend, backgroundColorRadius, recognitionSettings);
					}
				}
			});
		}
		// nextSettings starts empty each time, so every estimate comes from one frame alone.
		settings = nextSettings;
		nextSettings = new SatbilizationSettings();
	}

	@Override
	protected void reset() {
		settings.reset();
		nextSettings.reset();
	}

	@Override
	public long getSleepDurationMilliseconds() {
		return sleepDurationMilliseconds;
	}

	public void setSleepDurationMilliseconds(
			long sleepDurationMilliseconds) {
		this.sleepDurationMilliseconds = sleepDurationMilliseconds;
	}

	public SatbilizationSettings getSettings() {
		return settings;
	}


	public boolean isReccurent() {
		return reccurent;
	}

	public void setReccurent(boolean reccurent) {
		this.reccurent = reccurent;
	}

	@Override
	public String toString() {
		return new StringBuilder("OffsetTrendBasedExposureSatbilizer [")
				.append("settings=").append(settings)
				.append("]")
				.toString();
	}


	/**
	 * Statistics of one scan: pixels seen, pixels matching their trend, and the summed
	 * trend-minus-pixel offset per channel.
	 */
	public static class SatbilizationSettings {

		private long totalPixelCount = 0;
		private long recognizedPixelCount = 0;

		private double cumulatedRedOffset = 0d;
		private double cumulatedGreenOffset = 0d;
		private double cumulatedBlueOffset = 0d;


		public Color apply(Color pixelColor) {

			// Both guards keep the offset getters from dividing by a zero count, which would yield
			// NaN.
			if (totalPixelCount == 0l) {
				return pixelColor;
			}

			if (recognizedPixelCount == 0l) {
				return pixelColor;
			}

			int red = rectify(pixelColor.getRed(), getRedOffset());
			int green = rectify(pixelColor.getGreen(), getGreenOffset());
			int blue = rectify(pixelColor.getBlue(), getBlueOffset());
			// The result is opaque; the input alpha is not carried over.
			return new Color(red, green, blue);
		}


		/**
		 * Accumulates the offset between the pixel trend and the pixel color
		 * when the pixel is recognized.
		 * @param pixelColor
		 * @param pixelTrend
		 * @param colorRadius
		 * @param recognitionSettings
		 */
		public void evolve(Color pixelColor, PixelTrend pixelTrend, int colorRadius, SatbilizationSettings recognitionSettings) {
			// Offset is trend minus pixel, so adding its mean pulls a pixel toward its trend:
			// trend red 120 and pixel red 100 add +20.
			if (isRecognized(pixelColor, pixelTrend, colorRadius, recognitionSettings)) {
				this.cumulatedRedOffset += pixelTrend.red - pixelColor.getRed();
				this.cumulatedGreenOffset += pixelTrend.green - pixelColor.getGreen();
				this.cumulatedBlueOffset += pixelTrend.blue - pixelColor.getBlue();
				recognizedPixelCount ++;
			}
			totalPixelCount++;
		}

		protected boolean isRecognized(Color pixelColor, PixelTrend pixelTrend, int colorRadius, SatbilizationSettings pixelSettings) {
			if (pixelSettings != null) {
				pixelColor = pixelSettings.apply(pixelColor);
			}

			float distanceRatio = pixelTrend.getColorDistanceRatio(pixelColor);
			// Radius 32 at stability 0.5 becomes 64, a limit of 64/255 ≈ 0.25. Stability 0 gives
			// an infinite quotient that casts to Integer.MAX_VALUE, so such pixels always match.
			colorRadius = (int)(colorRadius / (pixelTrend.stabilityRatio));
			float maxBackgroundDistanceRatio = (float)colorRadius / 255f;
			if (distanceRatio <= maxBackgroundDistanceRatio) {
				return true;
			} else {
				return false;
			}
		}

		public void reset() {
			this.totalPixelCount = 0l;
			this.recognizedPixelCount = 0l;
			this.cumulatedRedOffset = 0d;
			this.cumulatedGreenOffset = 0d;
			this.cumulatedBlueOffset = 0d;
		}

		public void copy(SatbilizationSettings other) {
			this.totalPixelCount = other.totalPixelCount;
			this.recognizedPixelCount = other.recognizedPixelCount;
			this.cumulatedRedOffset = other.cumulatedRedOffset;
			this.cumulatedGreenOffset = other.cumulatedGreenOffset;
			this.cumulatedBlueOffset = other.cumulatedBlueOffset;
		}


		public float getRedOffset() {
			return (float)(this.cumulatedRedOffset / this.recognizedPixelCount);
		}

		public float getGreenOffset() {
			return (float)(this.cumulatedGreenOffset / this.recognizedPixelCount);
		}

		public float getBlueOffset() {
			return (float)(this.cumulatedBlueOffset / this.recognizedPixelCount);
		}

		private int rectify(int value, float offset) {
			// Rounds and clamps to 0..255: 250 with offset 10.4 rounds to 260 and becomes 255.
			int result = Math.round(value + offset);
			if (result < 0) {
				result = 0;
			}
			if (result > 255) {
				result = 255;
			}
			return result;
		}

		public float getConfidence() {
			// NaN before any pixel is evolved.
			return (float)recognizedPixelCount / (float)totalPixelCount;
		}

		@Override
		public String toString() {
			return MessageFormat.format("SatbilizationSettings [confidence={0,number,0.00}, redOffset={1,number,0.00}, greenOffset={2,number,0.00}, blueOffset={3,number,0.00}]", getConfidence(), getRedOffset(), getGreenOffset(), getBlueOffset());
		}
	}
}
