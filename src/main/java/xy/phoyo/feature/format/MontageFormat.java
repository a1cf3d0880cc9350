/*
 * Defines a montage product whose filters, cropping method, icon, category and position within
 * that category are all set at construction. The price and title come from the category. The live
 * view and apply() both run the filters first and then crop with the shared FaceFrame instance and
 * the configured page orientation, so the preview matches the print. apply() then also turns the
 * picture, shrinks it for preview and can run a post-processing effect.
 */
package xy.phoyo.feature.format;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.ExecutionWindow;

public class MontageFormat extends RawFormat {

	private List<AbstractFilter> filters;
	private MontageFormatCategory category;
	private BufferedImage iconImage;
	private int indexInCategory;
	private String inputCroppingMethod;

	protected MontageFormat(ProductExecutionFeature productExecution, String inputCroppingMethod,
			List<AbstractFilter> filters, BufferedImage iconImage, MontageFormatCategory category,
			int indexInCategory) {
		super(productExecution);
		// The category is read before it is stored, so a null category fails here with
		// NullPointerException.
		this.setPrice(category.getPrice());
		this.inputCroppingMethod = inputCroppingMethod;
		this.filters = filters;
		this.iconImage = iconImage;
		this.category = category;
		this.indexInCategory = indexInCategory;
	}

	@Override
	public AbstractFilter getLiveViewFilter() {
		return new AbstractHeadlessFilter() {
			@Override
			protected FilteringContext doExecute(FilteringContext context) {
				BufferedImage image = context.getImage();
				// Filters run before cropping, in the same order as apply(), so what is shown
				// matches the final picture.
				image = ImageUtils.filter(image, filters);
				image = ImageUtils.crop(FaceFrame.getInstance(), image, getCroppingMethod(),
						MontageFormat.this.getPageOrientation());
				return context.withImage(image);
			}
		};
	}

	@Override
	public String getCroppingMethod() {
		return inputCroppingMethod;
	}

	@Override
	public IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview) {
		BufferedImage picture = ((PhotoShootingResult) shootingResult).getPicture();
		picture = ImageUtils.filter(picture, filters);
		picture = ImageUtils.crop(FaceFrame.getInstance(), picture, getCroppingMethod(), getPageOrientation());
		picture = ImageUtils.changeOrientationFromPortraitTo(picture, getPageOrientation());

		if (preview) {
			// Preview pictures are scaled to fit within 400x400 while keeping their ratio.
			picture = ImageUtils.scalePreservingRatio(picture, 400, 400, true, true);
		}

		if (postProcessingEffect != null) {
			// The argument only decides whether this step runs; the effect actually executed is
			// the one held by the product execution.
			picture = this.getProductExecution().getPostProcessingEffect()
					.execute(new FilteringContext().withImage(picture)).getImage();
		}
		return new PhotoShootingResult(picture);
	}

	@Override
	public String getPageOrientation() {
		return TheConfiguration.MontageFormatConfiguration.pageOrientationPortraitOrLandscape;
	}

	@Override
	public String getTitle() {
		// The index is zero-based, so a category titled T with index 2 yields "T 3".
		return category.getTitle() + " " + (1 + indexInCategory); //$NON-NLS-1$
	}

	public List<AbstractFilter> getFilters() {
		return filters;
	}

	/**
	 * The new list takes effect on the next live-view frame or apply() call, since both read the
	 * field each time.
	 */
	public void setFilters(List<AbstractFilter> filters) {
		this.filters = filters;
	}

	@Override
	public Image getIconImage() {
		return iconImage;
	}

	@Override
	public String getDescription() {
		// Montages have no description; callers receive null.
		return null;
	}

	@Override
	protected Sound getPositioningSpeech() {
		return SoundCache.PHOYO_INSTANCE.get(TheConstants.montageFormatPositioningSpeechFilePath);
	}

	@Override
	public boolean skipsDirections() {
		return !TheConfiguration.MontageFormatConfiguration.directionsScreenEnabled;
	}

	@Override
	public int getDirectionsMinimumDurationSeconds() {
		return TheConfiguration.MontageFormatConfiguration.directionsMinimumDurationSeconds;
	}

	@Override
	public String getDirectionsAudioFilePath() {
		return TheConstants.montageFormatDirectionsSpeechFilePath;
	}

	@Override
	public String getDirectionsImageFilePath() {
		return TheConstants.montageFormatDirectionsImageFilePath;
	}

	@Override
	public String getDirectionsText() {
		return TheConfiguration.MontageFormatConfiguration.directionsText;
	}

	public static void main(String[] args) throws Exception {
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				// Uses the first format of the first category, and throws
				// IndexOutOfBoundsException if either list is empty.
				return MontageFormatCategory.list(new ProductExecutionFeature(this)).get(0).getFormats().get(0);
			}
		};
		w.setVisible(true);
	}

	public static String getKind() {
		return T.t("Photo Montage"); //$NON-NLS-1$
	}

}
