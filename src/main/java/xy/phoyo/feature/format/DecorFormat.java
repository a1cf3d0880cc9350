/*
 * Builds photos in which the subject is cut out of the camera frame and laid over a configured
 * background image. Each instance creates one foreground detector at construction, chosen from
 * configuration as AI segmentation or key color. The live view filter and apply follow the same
 * path: crop the frame, run the detector's filters on it, then draw the result at the origin of a
 * background scaled to the cropped size. apply also runs an optional post-processing effect and
 * turns the portrait result to the page orientation. dispose releases the detector and is also
 * called from finalize.
 */
package xy.phoyo.feature.format;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.vision.AbstractMaskingFilter;
import xy.phoyo.filter.vision.ColorSubstractor;
import xy.phoyo.filter.vision.MaskBoxBlur;
import xy.phoyo.filter.vision.MaskMorphology;
import xy.phoyo.filter.vision.MaskNormalization;
import xy.phoyo.filter.vision.MediaPipeMeetSegmentationProcessor;
import xy.phoyo.image.IDrawable;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.draw.FaceFrame;

public class DecorFormat extends RawFormat
{
	private DecorFormatCategory category;
	private BufferedImage backgroundImage;
	/**
	 * Index of this decor in its category's entry list, as given by DecorEntry.getPosition; -1 if
	 * the entry was not in the list.
	 */
	private int position;
	/**
	 * Field initializers run after super() and before the constructor body, so the detection mode
	 * is read from configuration once, when each format is built; a subclass override of
	 * createForegroundDetector runs before that subclass's own fields are set.
	 */
	private IForegroundDetector foregroundDetector = createForegroundDetector();
	private BufferedImage iconImage;
	
	public DecorFormat(ProductExecutionFeature productExecution, BufferedImage backgroundImage, BufferedImage iconImage, DecorFormatCategory category, int position)
	{
		super(productExecution);

		this.category = category;
		this.backgroundImage = backgroundImage;
		this.position = position;
		this.iconImage = iconImage;

		// The price comes from the decor format configuration, not from the category.
		setPrice(TheConfiguration.DecorFormatConfiguration.price);
	}

	@Override
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}
	
	public void dispose()
	{
		foregroundDetector.dispose();
	}
	
	public DecorFormatCategory getCategory()
	{
		return category;
	}
	
	public BufferedImage getBackgroundImage()
	{
		return backgroundImage;
	}
	
	/**
	 * The mode string must be exactly "AI" or "KeyColor" (case-sensitive); any other value,
	 * including null, throws UnexpectedError, so the DecorFormat constructor fails.
	 */
	protected IForegroundDetector createForegroundDetector()
	{
		if("AI".equals(TheConfiguration.DecorFormatConfiguration.backgroundSubstractionModeAIOrKeyColor))
			return new AIBasedForegroundDetector();
		
		if("KeyColor".equals(TheConfiguration.DecorFormatConfiguration.backgroundSubstractionModeAIOrKeyColor))
			return new KeyColorBasedForegroundDetector();

		throw new UnexpectedError("Invalid background substractoion mode: " + TheConfiguration.DecorFormatConfiguration.backgroundSubstractionModeAIOrKeyColor);
	}

	protected BufferedImage getRawBackgroundImage()
	{
		return backgroundImage;
	}

	/**
	 * Scales the raw background to outputSize while keeping its aspect ratio; callers draw the
	 * foreground at (0,0), so this size must match the cropped picture.
	 */
	protected BufferedImage getAdjustedBackgroundImage(Dimension outputSize)
	{
		BufferedImage result = getRawBackgroundImage();
		result = ImageUtils.scalePreservingRatio(result, outputSize.width, outputSize.height, false, true, true, true);
		
		return result;
	}
	
	public IForegroundDetector getForegroundDetector()
	{
		return foregroundDetector;
	}
	
	@Override
	protected Sound getPositioningSpeech()
	{
		return SoundCache.PHOYO_INSTANCE.get(TheConstants.decorFormatPositioningSpeechFilePath);
	}

	/**
	 * The configuration flag says whether the directions screen is shown, so it is inverted here.
	 */
	@Override
	public boolean skipsDirections()
	{
		return !TheConfiguration.DecorFormatConfiguration.directionsScreenEnabled;
	}
	
	@Override
	public int getDirectionsMinimumDurationSeconds()
	{
		return TheConfiguration.DecorFormatConfiguration.directionsMinimumDurationSeconds;
	}

	@Override
	public String getDirectionsAudioFilePath()
	{
		return TheConstants.decorFormatDirectionsSpeechFilePath;
	}

	@Override
	public String getDirectionsImageFilePath()
	{
		return TheConstants.decorFormatDirectionsImageFilePath;
	}

	@Override
	public String getDirectionsText()
	{
		return TheConfiguration.DecorFormatConfiguration.directionsText;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return T.to("Decor");
	}

	public static String getKind()
	{
		return T.t("Decor (green screen, ...)");
	}

	@Override
	public Image getIconImage()
	{
		return iconImage;
	}

	@Override
	public String getPageOrientation()
	{
		return TheConfiguration.DecorFormatConfiguration.pageOrientationPortraitOrLandscape;
	}

	@Override
	public String getCroppingMethod()
	{
		return TheConfiguration.DecorFormatConfiguration.inputCroppingMethodFaceOrOutputOrNone;
	}
	
	@Override
	public AbstractFilter getLiveViewFilter()
	{
		// Each camera frame goes through the same crop, detect and composite steps as apply, but
		// the background is scaled only once, in the initializer, instead of for every frame.
		return new AbstractHeadlessFilter()
		{
			BufferedImage liveBackground;
			{
				// The background is prepared once, at the size of the cropped camera frame
				Dimension resultSize = Camera.get().getCorrectedVideoFormat().toDimension();
    			resultSize = ImageUtils.getSize(
    				ImageUtils.crop(FaceFrame.getInstance(),
						new BufferedImage(resultSize.width, resultSize.height, ImageUtils.getAdaptedBufferedImageType()),
						getCroppingMethod(), getPageOrientation()));

				liveBackground = getAdjustedBackgroundImage(resultSize);
			}
			
			@Override
			protected FilteringContext doExecute(FilteringContext context)
			{
				BufferedImage picture = context.getImage();
				picture = ImageUtils.crop(FaceFrame.getInstance(), picture, getCroppingMethod(), getPageOrientation());
				picture = ImageUtils.filter(picture, foregroundDetector.getFilters());				

				// Drawing straight onto liveBackground would keep earlier frames' foregrounds, so
				// each frame draws onto a fresh copy.
				BufferedImage liveBackgroundCopy = ImageUtils.copy(liveBackground);
				Graphics2D g = liveBackgroundCopy.createGraphics();
					// No scaling here: the picture lines up with the background only while the
					// crop returns the same size as when the filter was created.
					g.drawImage(picture, 0, 0, null);			
				g.dispose();
				picture = liveBackgroundCopy;

				return context.withImage(picture);
			}
		};
	}
	
	/**
	 * Expects a PhotoShootingResult; any other result type makes the cast throw
	 * ClassCastException. The post-processing effect works on the portrait composite, before the
	 * orientation change.
	 */
	@Override
	public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview)
	{
		BufferedImage picture = ((PhotoShootingResult)shootingResult).getPicture();

		picture = ImageUtils.crop(FaceFrame.getInstance(), picture, getCroppingMethod(), getPageOrientation());
		picture = ImageUtils.filter(picture, foregroundDetector.getFilters());				

		// Unlike the live view, the background is scaled for each shot to the exact size of the
		// cropped picture.
		BufferedImage background = getAdjustedBackgroundImage(new Dimension(picture.getWidth(), picture.getHeight()));			
		Graphics2D g = background.createGraphics();
			g.drawImage(picture, 0, 0, null);			
		g.dispose();
		picture = background;
		
		if(postProcessingEffect != null)
			picture = postProcessingEffect.execute(new FilteringContext().withImage(picture)).getImage();
	
		picture = ImageUtils.changeOrientationFromPortraitTo(picture, getPageOrientation()); 

		return new PhotoShootingResult(picture);
	}

	/**
	 * Cuts out the subject with a masking filter whose whole mask comes from the shared MediaPipe
	 * segmentation processor.
	 */
	public class AIBasedForegroundDetector implements IForegroundDetector
	{
		private AbstractMaskingFilter backgroundSubstractor;
		
		public AIBasedForegroundDetector()
		{
			createFilters();
			configureFilters();
		}
		
		@Override
		public void dispose()
		{
		}

		protected void createFilters()
		{
			backgroundSubstractor = new AbstractMaskingFilter()
			{
				MediaPipeMeetSegmentationProcessor processor = MediaPipeMeetSegmentationProcessor.INSTANCE;

				@Override
				protected boolean isMaskValid(BufferedImage mask, FilteringContext context)
				{
					// Always answering false marks any existing mask as invalid.
					return false;
				}
				
				@Override
				protected BufferedImage buildMask(FilteringContext context)
				{
					BufferedImage image = context.getImage();
					
					IDrawable mask = processor.segmentImage(
						image,
						new Color(255, 255, 255, 0),
						new Color(255, 255, 255, 255))
					.getMask();

					return mask.getImage();
				}
				
				@Override
				protected void updateMask(BufferedImage mask, FilteringContext context)
				{
				}
				
				@Override
				protected int extractMaskData(int x, int y, int rgb, int[] srcPixels)
				{
					// Throws if called; this filter gets its mask whole from buildMask.
					throw new UnexpectedError();
				}
			};
		}

		@Override
		public void configureFilters()
		{
		}
		
		@Override
		public List<AbstractFilter> getFilters()
		{
			return Collections.singletonList(backgroundSubstractor);
		}
	}
	
	/**
	 * Removes a configured key color, then refines the resulting mask with optional blur,
	 * normalization and optional erosion.
	 */
	public class KeyColorBasedForegroundDetector implements IForegroundDetector
	{
		private MaskBoxBlur foregroundNoiseReduction = new MaskBoxBlur();
		private MaskNormalization foregroundNormalization = new MaskNormalization();
		private MaskMorphology foregroundErosion = new MaskMorphology();
		private ColorSubstractor backgroundSubstractor;

		public KeyColorBasedForegroundDetector()
		{
			createFilters();
			configureFilters();
		}
		
		@Override
		public void dispose()
		{
		}

		protected void createFilters()
		{
			backgroundSubstractor = new ColorSubstractor() {
				
				@Override
				protected void updateMask(BufferedImage mask, FilteringContext context) {
					// The execute results are discarded, so these steps act only through changes
					// made to the mask image itself. The order is blur, then normalization by
					// threshold, then erosion.
					super.updateMask(mask, context);

					// A radius of 0 skips the blur.
					if(foregroundNoiseReduction.radius > 0)
						foregroundNoiseReduction.execute(new FilteringContext().withImage(mask));
						
					foregroundNormalization.execute(new FilteringContext().withImage(mask));
					
					if(foregroundErosion.radius > 0)
						foregroundErosion.execute(new FilteringContext().withImage(mask));
				}
			};
		}

		@Override
		public void configureFilters()
		{
			backgroundSubstractor.backgroundColor = TheConfiguration.DecorFormatConfiguration.KeyColorConfiguration.keyColor;
			backgroundSubstractor.ignoreBrightness = TheConfiguration.DecorFormatConfiguration.KeyColorConfiguration.brightnessIgnored;
			foregroundNormalization.threshold = TheConfiguration.DecorFormatConfiguration.KeyColorConfiguration.backgroundColorRadius;
			// A positive correction blurs the mask, a negative one erodes it
			foregroundNoiseReduction.radius = Math.max(0, TheConfiguration.DecorFormatConfiguration.KeyColorConfiguration.foregroundCorrectionPercentage);
			foregroundErosion.radius = Math.max(0, -TheConfiguration.DecorFormatConfiguration.KeyColorConfiguration.foregroundCorrectionPercentage);
			foregroundErosion.densityOffset = -64;
		}
		
		@Override
		public List<AbstractFilter> getFilters()
		{
			return Collections.singletonList(backgroundSubstractor);
		}
	}
	
	/**
	 * Both implementations call configureFilters from their constructors; calling it again copies
	 * the current configuration into the existing filters.
	 */
	public interface IForegroundDetector
	{
		void dispose();
		List<AbstractFilter> getFilters();
		void configureFilters();
	}
}
