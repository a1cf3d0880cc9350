/*
 * Base for output formats applied after shooting. Subclasses supply the preview adaptation, the
 * rendering in apply, and the directions and sample assets; this class keeps the session's
 * shooting results and selection in an ExecutionState. Each result added to the state is stored
 * twice, raw and adapted for preview. getResult takes the selected one and renders it through
 * apply with the product execution's post-processing effect. getAvaliableFormats builds the
 * offered formats from configuration flags.
 */
package xy.phoyo.feature.format;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xy.phoyo.SessionsLimiter;
import xy.phoyo.TheConfiguration;
import xy.phoyo.feature.AbstractBusinessFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.media.AbstractMedia;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.shooting.IShootingResult;

/**
 * Feature called for post-shooting process (formatting).
 *
 */
public abstract class AbstractFormat extends AbstractBusinessFeature {
	public abstract AbstractFilter getLiveViewFilter();
	public abstract String getDirectionsAudioFilePath();
	public abstract String getDirectionsImageFilePath();
	/** Prepares a shooting result for previewing. */
	protected abstract IShootingResult adaptShootingResultForPreview(IShootingResult result);
	public abstract IShootingResult apply(IShootingResult shootingResult, AbstractFilter postProcessingEffect, boolean preview);

	/**
	 * Sample of the final (formatted) picture.
	 */
	public abstract BufferedImage getSampleFormattedPicture();
	/** Orientation of the page. */
	public abstract String getPageOrientation();
	
	/** State of the execution
	 * (updated with shooting results).
	 */
	protected ExecutionState state = createExecutionState();
	
	/** Checks that a new session may start. */
	@Override
	protected void setUp() {
		// The session authorization check runs before the inherited set-up.
		SessionsLimiter.checkSessionStartAuthorization();
		super.setUp();
	}
	
	/**
	 * Subclasses may override this to return a subclass of ExecutionState; it runs during
	 * AbstractFormat's field initialization, before any subclass constructor body.
	 */
	protected ExecutionState createExecutionState() {
		return new ExecutionState();
	}
	
	protected class ExecutionState {
		/**
		 * The two lists are kept parallel: index i in both refers to the same shot, which
		 * getShootingResult relies on.
		 */
		private List<IShootingResult> shootingResults = new ArrayList<IShootingResult>();
		private List<IShootingResult> previewShootingResults = new ArrayList<IShootingResult>();
		/**
		 * -1 means no result is selected; getResult returns null in that case.
		 */
		private int shootingResultSelection = -1;
		private Map<Object, Object> customValues = new HashMap<Object, Object>();
		
		public void addShootingResult(IShootingResult shootingResult) {
			shootingResults.add(shootingResult);
			previewShootingResults.add(adaptShootingResultForPreview(shootingResult));
		}
		
		public IShootingResult getShootingResult(int index, boolean preview) {
			if (preview)
				return previewShootingResults.get(index);
			else
				return shootingResults.get(index);
		}
		
		public int getShootingResultCount() {
			return shootingResults.size();
		}
		
		public Map<Object, Object> getCustomValues() {
			return customValues;
		}
		
		public int getRemainingAttempts() {
			// For example, with maximumAttempts 3 and one stored result, 2 attempts remain.
			return TheConfiguration.CameraConfiguration.PhotoConfiguration.maximumAttempts - shootingResults.size();
		}
		
		public int getShootingResultSelection() {
			return shootingResultSelection;
		}

		public void setPictureSelection(int shootingResultSelection) {
			this.shootingResultSelection = shootingResultSelection;
		}
		
		/**
		 * Resets both lists, the selection and the custom values together, so the parallel lists
		 * stay aligned.
		 */
		public void clear() {
			shootingResults.clear();
			previewShootingResults.clear();
			shootingResultSelection = -1;
			customValues.clear();
		}
	}
	
	protected AbstractFormat(ProductExecutionFeature productExecution) {
		super(productExecution);
	}

	/** Get available Formats available "at once" in the application (according to configuration). */
	public static List<AbstractFormat> getAvaliableFormats(boolean onlyEnabledFormats, ProductExecutionFeature productExecution) {
		// With onlyEnabledFormats false, every kind is included whatever its enabled flag. The
		// order is fixed: raw, collage, montages, decorations, simple video, video loop, identity.
		// Fresh instances are created on each call.
		List<AbstractFormat> result = new ArrayList<AbstractFormat>();
		
		//Raw format
		if (!onlyEnabledFormats || TheConfiguration.RawFormatConfiguration.enabled) {
			RawFormat format = new RawFormat(productExecution);
			result.add(format);
		}
		
		//Montages	
		if (!onlyEnabledFormats || TheConfiguration.CollageFormatConfiguration.enabled) {
			CollageFormat format = CollageFormat.buildForExecution(productExecution);
			result.add(format);
		}
		
		if (!onlyEnabledFormats || TheConfiguration.MontageFormatConfiguration.enabled) {
			for (MontageFormatCategory category : MontageFormatCategory.list(productExecution)) {
				// With showCategories the category itself is listed as one entry; otherwise its
				// formats are listed individually in its place.
				if (TheConfiguration.MontageFormatConfiguration.showCategories)
					result.add(category);
				else
					result.addAll(category.getFormats());
			}
		}

		//Decorations
		if (!onlyEnabledFormats || TheConfiguration.DecorFormatConfiguration.enabled) {
			for (DecorFormatCategory category : DecorFormatCategory.list(productExecution)) {
				if (TheConfiguration.DecorFormatConfiguration.showCategories)
					result.add(category);
				else
					result.addAll(category.getFormats());
			}
		}
		
		//Videos
		if (!onlyEnabledFormats || TheConfiguration.SimpleVideoFormatConfiguration.enabled) {
			SimpleVideoFormat format = new SimpleVideoFormat(productExecution);
			result.add(format);
		}
		if (!onlyEnabledFormats || TheConfiguration.VideoLoopFormatConfiguration.enabled) {
			VideoLoopFormat format = new VideoLoopFormat(productExecution);
			result.add(format);
		}
		
		//Identity format
		if (!onlyEnabledFormats || TheConfiguration.IdentityFormatConfiguration.enabled) {
			IdentityFormat format = new IdentityFormat(productExecution);
			result.add(format);
		}
		
		return result;
	}
	
	/**
	 * Defaults accept any media and post-processing; subclasses can override to restrict them.
	 */
	public boolean isCompatibleWith(AbstractMedia media) {
		return true;
	}
	
	public boolean isCompatibleWithPostImageProcessing() {
		return true;
	}

	/** Get the final result (for the current selection) */
	public IShootingResult getResult(boolean preview) {
		// Example: selection 1 with preview true takes previewShootingResults[1], then apply
		// renders it with the current post-processing effect, which may be null.
		if (state.getShootingResultSelection() == -1)
			return null;
		IShootingResult result = state.getShootingResult(state.getShootingResultSelection(), preview);
		result = apply(result, getProductExecution().getPostProcessingEffect(), preview);
		return result;
	}
}
