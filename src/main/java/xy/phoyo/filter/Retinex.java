package xy.phoyo.filter;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.Log;
import xy.phoyo.TheConstants;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

/**
 * Multi-scale Retinex with color restoration on the three color bands; alpha is copied from the
 * input. The result may then be blended back with the original according to amount.
 */
public class Retinex extends AbstractFilter
{


	/** Distribution of the scales: "Uniform", "Low" or "High" */
	public String level = "Uniform";

	/** Scale: from 16 to 250. */
	public int scale = 240;

	/** Number of scales: from 1 to 8. */
	public int scaleDivision = 3;

	/** Dynamic: from 0 to 100. */
	public int dynamic = 50;

	/** Amount of the result blended with the original image: from 0 to 100. */
	public int amount = 100;

	/**
	 * The position of each name is the mode passed to RetinexAlgorithm, so this order must match
	 * RETINEX_UNIFORM, RETINEX_LOW and RETINEX_HIGH (0, 1, 2).
	 */
	private String[] POSSIBLE_LEVELS = new String[]
	{ "Uniform", // RetinexAlgorithm.RETINEX_UNIFORM
			"Low", // RetinexAlgorithm.RETINEX_LOW
			"High" // RetinexAlgorithm.RETINEX_HIGH
	};

	private String[] POSSIBLE_LEVEL_CAPTIONS = new String[]
	{ xy.phoyo.translation.T.t("Uniform"), //
			xy.phoyo.translation.T.t("Low"), //
			xy.phoyo.translation.T.t("High") //
	};

	private RetinexAlgorithm algo = new RetinexAlgorithm();

	@Override
	public String getCaption()
	{
		return xy.phoyo.translation.T.t("Retinex");
	}

	@Override
	protected void createFieldControls(JPanel panel, final ICrudItemControlListener listener)
	{
		createChoiceFieldControl(panel, "level", POSSIBLE_LEVELS, //
				POSSIBLE_LEVEL_CAPTIONS, xy.phoyo.translation.T.t("level"));
		createSlinnerFieldControl(panel, "scale", 16, 250, xy.phoyo.translation.T.t("scale"));
		createSlinnerFieldControl(panel, "scaleDivision", new SpinnerNumberModel(1, 1, 8, 1),
				xy.phoyo.translation.T.t("scale division"));
		createSlinnerFieldControl(panel, "dynamic", 0, 100, xy.phoyo.translation.T.t("dynamic"));
		createSlinnerFieldControl(panel, "amount", 0, 100, xy.phoyo.translation.T.t("amount"));
	}// createFieldControls(JPanel,ICrudItemControlListener)

	@Override
	public FilteringContext doExecute(FilteringContext context)
	{
		// A level not in the list gives -1, which matches none of the modes in
		// retinex_scales_distribution.
		algo.scales_mode = Arrays.asList(POSSIBLE_LEVELS).indexOf(level);
		algo.scale = scale;
		algo.nscales = scaleDivision;
		// Maps dynamic 0..100 to 0..4 standard deviations around the mean; 50 gives 2.0.
		algo.cvar = (float) (4.0 * dynamic / 100.);

		BufferedImage resultImage = algo.execute(context.getImage());

		// At 100 the original would get weight 0, so no blend is made; 30 mixes 30% result with
		// 70% original.
		if (amount != 100)
		{
			resultImage = ImageUtils.blendImages(resultImage, amount, context.getImage(), 100 - amount);
		}

		return context.withImage(resultImage);
	}// doExecute(FilteringContext)

	@Override
	public BufferedImage getPreview(FilteringContext context)
	{
		try
		{
			// Any failure is logged and the not-found image is returned instead, so a preview
			// never throws.
			return doExecute(context).getImage();
		} catch (Exception e)
		{
			Log.error(MiscUtils.getPrintedStackTrace(e));

			return ImageUtils.getBufferedImage(TheConstants.notFoundImage);
		}// try

	}// getPreview(FilteringContext)

	// ================================================================================
	private class RetinexAlgorithm
	{
		private final static int RETINEX_UNIFORM = 0;
		private final static int RETINEX_LOW = 1;
		private final static int RETINEX_HIGH = 2;

		private final static int MAX_RETINEX_SCALES = 8;

		/**
		 * Color restoration constant.
		 */
		public int alpha = 128;

		/**
		 * Offset added to the restored values.
		 */
		public int offset = 0;

		/**
		 * @see RetinexAlgorithm#retinex_scales_distribution(float[], int, int, int)
		 */
		public int scale = 0;
		/**
		 * @see RetinexAlgorithm#retinex_scales_distribution(float[], int, int, int)
		 */
		public int nscales = 0;

		/**
		 * Mode can be: {@link #RETINEX_UNIFORM}, {@link #RETINEX_LOW} or {@link #RETINEX_HIGH}.
		 */
		public int scales_mode = 0;

		public float cvar = 0.0f;

		public float gain = 1.0f;

		private float[] RetinexScales = new float[MAX_RETINEX_SCALES];

		private float mean = 0.0f;

		private float var = 0.0f;

		private BoxFilter gaussian = new BoxFilter();

		/**
		 * Unpacks each pixel into three ints: slot 0 takes the lowest byte, slot 1 bits 8-15, slot
		 * 2 bits 16-23. Alpha is not passed to MSRCR.
		 */
		public BufferedImage execute(BufferedImage input)
		{

			int width = input.getWidth();
			int height = input.getHeight();

			int BANDS = 3;

			int[] _MSRCR_input_ = new int[BANDS * height * width];
			int i = 0;

			int[] inputPixels = FastestRGBAccess.get(input);

			for (int col = 0; col < width; col++)
			{
				for (int row = 0; row < height; row++)
				{
					int pixelIndex = row * width + col;
					int rgb = inputPixels[pixelIndex];

					i = (row * width + col) * 3;
					_MSRCR_input_[i + 0] = (rgb & 0x000000FF);
					_MSRCR_input_[i + 1] = (rgb & 0x0000FF00) >> 8;
					_MSRCR_input_[i + 2] = (rgb & 0x00FF0000) >> 16;
				}// for

			}// for

			int[] msrcrOutput = MSRCR(_MSRCR_input_, width, height, BANDS);
			int[] outputPixels = new int[height * width];

			for (int row = 0; row < height; row++)
			{
				int offset = row * width;
				for (int col = 0; col < width; col++)
				{
					i = offset + col;
					int i3 = i * 3;

					// Slots are packed back into the byte positions they were read from, so
					// channel order survives the round trip.
					int msrcrR = msrcrOutput[i3 + 2];
					int msrcrG = msrcrOutput[i3 + 1];
					int msrcrB = msrcrOutput[i3 + 0];
					int inputRGB = inputPixels[i];
					// The alpha component is kept from the input pixel
					outputPixels[i] = (inputRGB & 0xFF000000) | ((msrcrR << 16) & 0xFF0000)
							| ((msrcrG << 8) & 0xFF00) | (msrcrB & 0xFF);
				}// for
			}// for

			BufferedImage output = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());

			FastestRGBAccess.set(outputPixels, output);
			return output;
		}// execute(BufferedImage)

		/**
		 * The upper bound is applied last, so maxv wins if minv is greater than maxv.
		 */
		private float clip(float val, int minv, int maxv)
		{
			val = (val < minv) ? minv : val;
			val = (val > maxv) ? maxv : val;
			return val;
		}// clip(float,int,int)

		/**
		 * Multi-Scale Retinex With Color Restoration
		 * 
		 * @param src
		 *            - source image
		 * @param width
		 *            - source image width
		 * @param height
		 *            - source image height
		 * @param bytes
		 *            - source values per pixel
		 */
		private int[] MSRCR(int[] src, int width, int height, int bytes)
		{
			int size = width * height * bytes; // destination image size = source image size
			float[] dst = new float[size]; // allocate destination image memory

			float[] psrc, pdst = null;
			int i, j;
			int[] result = null;

			int channelsize = width * height; // red, green and blue image channel size
			float[][] BGR = new float[3][channelsize]; // blue, green and red channels
			float weight; // R.Retinex formula
			float max = 255.f, min = 0.f, logl, c, mini, maxi, range;

			// Scales are weighted equally and the weights sum to 1; three scales each get 1/3.
			weight = 1.f / (float) nscales;

			// nscales must not exceed MAX_RETINEX_SCALES (8), the length of RetinexScales.
			RetinexScales = retinex_scales_distribution(RetinexScales, nscales, scales_mode, scale);

			int pos = 0;

			for (int channel = 0; channel < 3; channel++) // for each channel
			{
				for (i = 0, pos = channel; i < channelsize; i++, pos += bytes)
				{
					// Adding 1 and clipping to 1..255 keeps every blurred value positive, so
					// Math.log below never sees 0.
					BGR[channel][i] = clip(src[pos] + 1.f, (int) min + 1, (int) max); // normalize image
				}// for

				// The loop variable hides the scale field. BGR[channel] is replaced by each blur,
				// so each scale blurs the output of the previous one.
				for (int scale = 0; scale < nscales; scale++) // for each retinex scale
				{
					// Radius is 2.5 times the scale, e.g. 120 gives 300; BoxFilter then caps it by
					// the image size.
					int radius = (int) (RetinexScales[scale] * 2.5f);
					BGR[channel] = gaussian.filter(BGR[channel], width, height, radius); // blur the current channel

					for (i = 0, pos = channel; i < channelsize; i++, pos += bytes)
					{
						// dst starts at 0 and collects weight * (log(I+1) - log(blur)) for every
						// scale; pos walks the interleaved array with stride bytes.
						dst[pos] += weight * (float) (Math.log(src[pos] + 1.f) - Math.log(BGR[channel][i]));
					}// for
					// dst(x,y,k) += w k (log I(x,y) - log[F k ⊗ I(x,y)])
				}// for
			}// for

			psrc = new float[size];
			pdst = new float[size];

			for (i = 0; i < size; i++)
			{
				psrc[i] = src[i];
				pdst[i] = dst[i];
			}// for

			// color restoration
			for (i = 0; i < size; i += bytes)
			{
				// Log of the summed channels, each offset by 1, matching the +1 used per channel
				// below.
				logl = (float) Math.log(psrc[i] + psrc[i + 1] + psrc[i + 2] + 3.f); // log(I(x,y))
				// Each channel's share of the total, log(alpha*(I+1)) - log(sum+3), scales its MSR
				// value. With alpha 128 and a gray pixel at 99 the factor is log(12800/300), about
				// 3.75.
				pdst[i] = gain * ((float) (Math.log(alpha * (psrc[i] + 1.f)) - logl) * pdst[i]) + offset;
				pdst[i + 1] = gain * ((float) (Math.log(alpha * (psrc[i + 1] + 1.f)) - logl) * pdst[i + 1]) + offset;
				pdst[i + 2] = gain * ((float) (Math.log(alpha * (psrc[i + 2] + 1.f)) - logl) * pdst[i + 2]) + offset;
			}// for

			// Sets the fields mean and var; var ends as the standard deviation, not the variance.
			compute_mean_var(pdst, size, bytes);
			// Values within cvar standard deviations of the mean are stretched to 0..255; values
			// outside are clipped.
			mini = mean - cvar * var;
			maxi = mean + cvar * var;
			range = maxi - mini;

			// A flat result or cvar 0 makes range 0; using 1 avoids a division by zero.
			if (range == 0.f)
				range = 1.f;

			result = new int[size];

			for (i = 0; i < size; i += bytes)
			{
				for (j = 0; j < 3; j++)
				{
					// Linear map: mini goes to 0, maxi to 255 and the mean to 127.5, which the int
					// cast below truncates to 127.
					c = ((max) * (pdst[i + j] - mini)) / (range);
					psrc[i + j] = clip(c, (int) min, (int) max);
					result[i + j] = (int) psrc[i + j];
				}// for
			}// for

			return result;
		}// MSRCR(int[],int,int,int)

		/**
		 * Compute image mean and standard deviation.
		 * 
		 * @param src
		 *            - image
		 * @param size
		 *            - image size (width*height*bytes)
		 * @param bytes
		 *            - values per pixel
		 */
		private void compute_mean_var(float[] src, int size, int bytes)
		{
			float vsquared = 0;

			mean = 0;

			for (int i = 0; i < size; i += bytes)
			{
				for (int j = 0; j < 3; j++)
				{
					mean += src[i + j];
					vsquared += src[i + j] * src[i + j];
				}// for
			}// for

			// size equals the number of summed values only when bytes is 3.
			mean /= size;
			vsquared /= size;

			var = vsquared - mean * mean;
			var = (float) Math.sqrt(var);
		}// compute_mean_var(float[], int, int)

		/**
		 * This function establishes the distribution of the scales used by the MSR algorithm: the range of scales can be
		 * split in equal parts (Uniform), or the scales can be concentrated on the low or on the high values.
		 * 
		 * @param scales
		 * @param nscales
		 *            - quantity of used scales
		 * @param mode
		 *            - uniform=0, low=1, high=2
		 * @param s
		 *            - "scale" from configuration dialog.
		 */
		private float[] retinex_scales_distribution(float[] scales, int nscales, int mode, int s)
		{
			int i;
			float size_step;

			// compute radius of Gaussian surround
			if (nscales == 1)
			{
				scales[0] = s / 2.f;
			} else if (nscales == 2)
			{
				scales[0] = s / 2.f;
				scales[1] = s;
			} else
			{
				size_step = (float) s / (float) nscales;

				// Any other mode leaves the scales from the previous call in place.
				switch (mode)
				{
				case RETINEX_UNIFORM:
					// uniform (scale_step = constant)
					for (i = 0; i < nscales; i++)
						scales[i] = 2 + i * size_step;
					break;

				case RETINEX_LOW:
					// logarithmic steps starting from the low values
					size_step = (float) Math.log(s - 2.f) / nscales;
					for (i = 0; i < nscales; i++)
						scales[i] = 2.f + (float) Math.pow(10, (i * size_step) / Math.log(10));
					break;

				case RETINEX_HIGH:
					// logarithmic steps starting from the high values
					size_step = (float) Math.log(s - 2.f) / nscales;
					for (i = 0; i < nscales; i++)
						scales[i] = s - (float) Math.pow(10, (i * size_step) / Math.log(10));
					break;
				}// switch
			}// if

			return scales;
		}// retinex_scales_distribution(float[],int,int,int)

		/**
		 * Box filter used to approximate a Gaussian blur.
		 */
		private class BoxFilter
		{
			/**
			 * Averages of the possible sums of a sliding range, indexed by the sum.
			 */
			private int[] precomputedOutputValues;
			/**
			 * Starts at -1 so the first call builds the table for any non-negative radius.
			 */
			private int precomputedRadius = -1;

			private boolean isPrecomputingRequired(int radius)
			{
				if (precomputedRadius != radius)
					return true;
				return false;
			}// isPrecomputingRequired(int)

			private void precompute(int radius)
			{
				int slidingRangeLenth = radius + radius + 1;
				// One entry per possible sum of 2r+1 values below 256, each the rounded mean;
				// radius 2 gives 1280 entries.
				precomputedOutputValues = new int[256 * slidingRangeLenth];
				for (int sum = 0; sum < 256 * slidingRangeLenth; sum++)
					precomputedOutputValues[sum] = getPrecomputedOutputValue(sum,
							slidingRangeLenth);
				precomputedRadius = radius;
			}// precompute(int)

			private int getPrecomputedOutputValue(int sum, int count)
			{
				return Math.round((float) sum / (float) count);
			}// getPrecomputedOutputValue(int,int)

			/**
			 * Box blur done in two passes (horizontal, then vertical) using sliding sums.
			 */
			private float[] filter(float[] pixels, int w, int h, int radius)
			{
				// The first vertical window clamps only the top edge, so radius must stay below
				// the height; this cap ensures it. E.g. 300 on a 400x300 image becomes 149. The
				// table is keyed on this capped value.
				radius = Math.min(radius, Math.min(w, h) / 2 - 1);

				if (isPrecomputingRequired(radius))
					precompute(radius);

				// Make a copy of pixels array to protect original pixels array
				float[] newPixels = new float[pixels.length];
				System.arraycopy(pixels, 0, newPixels, 0, pixels.length);
				pixels = newPixels;

				int xMax = w - 1;
				int yMax = h - 1;
				int pixelCount = w * h;
				int componentCount = 1;
				// Holds the horizontal averages; += into these ints truncates the float from
				// getPrecomputedOutputValue.
				int[][] components = new int[componentCount][pixelCount];
				float[] componentSums = new float[componentCount];
				int[] vmin = new int[Math.max(w, h)];
				int[] vmax = new int[Math.max(w, h)];
				int yi = 0;
				int yw = 0;
				int x = 0, y = 0;
				int i = 0;
				for (y = 0; y < h; y++)
				{
					for (int c = 0; c < componentCount; c++)
						componentSums[c] = 0;
					for (i = -radius; i <= radius; i++)
					{
						// Positions outside the row repeat the edge pixel.
						float pixel = pixels[yi + Math.min(xMax, Math.max(i, 0))];
						for (int c = 0; c < componentCount; c++)
							componentSums[c] += getComponentValueFromPixel(pixel, c);
					}// for

					for (x = 0; x < w; x++)
					{
						for (int c = 0; c < componentCount; c++)
							components[c][yi] += getPrecomputedOutputValue(componentSums[c]);
						// vmin holds the entering and vmax the leaving index; both depend only on
						// x, so they are filled on the first row and reused.
						if (y == 0)
						{
							vmin[x] = Math.min(x + radius + 1, xMax);
							vmax[x] = Math.max(x - radius, 0);
						}// if

						float firstRangePixelValue = pixels[yw + vmin[x]];
						float lastRangePixelValue = pixels[yw + vmax[x]];
						for (int c = 0; c < componentCount; c++)
						{
							componentSums[c] += getComponentValueFromPixel(firstRangePixelValue,
									c);
							componentSums[c] -= getComponentValueFromPixel(lastRangePixelValue, c);
						}// for
						yi++;
					}// for

					yw += w;
				}// for

				for (x = 0; x < w; x++)
				{
					for (int c = 0; c < componentCount; c++)
						componentSums[c] = 0;
					// Rows above the top are read as row 0 through the Math.max below.
					int yp = -radius * w;
					for (i = -radius; i <= radius; i++)
					{
						yi = Math.max(0, yp) + x;
						for (int c = 0; c < componentCount; c++)
							componentSums[c] += components[c][yi];
						yp += w;
					}// for

					yi = x;
					for (y = 0; y < h; y++)
					{
						for (int c = 0; c < componentCount; c++)
							pixels[yi] = getPixelWithNewComponentValue(pixels[yi], c,
									getPrecomputedOutputValue(componentSums[c]));

						if (x == 0)
						{
							// Overwrites the horizontal indices with row offsets already
							// multiplied by w; both arrays are sized max(w,h) to serve both
							// passes.
							vmin[y] = Math.min(y + radius + 1, yMax) * w;
							vmax[y] = Math.max(y - radius, 0) * w;
						}// if

						int firstRangePixelIndex = x + vmin[y];
						int lastRangePixelIndex = x + vmax[y];
						for (int c = 0; c < componentCount; c++)
						{
							componentSums[c] += components[c][firstRangePixelIndex];
							componentSums[c] -= components[c][lastRangePixelIndex];
						}// for

						yi += w;
					}// for
				}// for

				return pixels;
			}// filter(float[],int,int,int)

			/**
			 * Averages the precomputed values found at the floor and at the ceiling of the (fractional) sum.
			 */
			private float getPrecomputedOutputValue(float key)
			{
				// Sums can be fractional after an earlier blur, so the entries at floor and
				// ceiling are averaged.
				int keyFloor = (int) Math.floor(key);
				int keyCeil = (int) Math.ceil(key);
				return (precomputedOutputValues[keyFloor] + precomputedOutputValues[keyCeil]) / 2.f;
			}// getPrecomputedOutputValue(float)

			/**
			 * With a single component the pixel is the component, so both hooks pass values
			 * through.
			 */
			private float getComponentValueFromPixel(float pixel, int c)
			{
				return pixel;
			}

			private float getPixelWithNewComponentValue(float pixel, int c, float value)
			{
				return value;
			}
		}// BoxFilter

	}// RetinexAlgorithm

}// class
