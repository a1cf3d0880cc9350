/*
 * Groups formats under one entry for listing and exposes them through getFormats. Every step,
 * asset and rendering method throws UnexpectedError, so a category must be expanded to its formats
 * before it is executed or rendered. Because adaptShootingResultForPreview also throws, adding a
 * shooting result to a category's state fails too.
 */
package xy.phoyo.feature.format;

import java.awt.image.BufferedImage;
import java.util.List;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.shooting.IShootingResult;

/**
 * A conceptual class: organize formats
 */
public abstract class AbstractFormatCategory extends AbstractFormat {
	public AbstractFormatCategory(ProductExecutionFeature productExecution) {
		super(productExecution);
	}

	/**
	 * Returns the grouped formats that getAvaliableFormats adds one by one when categories are not
	 * shown.
	 */
	public abstract List<? extends AbstractFormat> getFormats();

	@Override
	public AbstractStep getFirstStep() {
		throw new UnexpectedError();
	}

	@Override
	public BufferedImage getSampleFormattedPicture() {
		throw new UnexpectedError();
	}
	
	@Override
	public String getPageOrientation() {
		throw new UnexpectedError();
	}
	
	@Override
	public AbstractFilter getLiveViewFilter() {
		throw new UnexpectedError();
	}
	
	@Override
	public String getDirectionsAudioFilePath() {
		throw new UnexpectedError();
	}
	
	@Override
	public String getDirectionsImageFilePath() {
		throw new UnexpectedError();
	}
	
	@Override
	public IShootingResult apply(
			IShootingResult shootingResult,
			AbstractFilter postProcessingEffect, boolean preview) {
		throw new UnexpectedError();
	}
	
	@Override
	protected IShootingResult adaptShootingResultForPreview(
			IShootingResult result) {
		throw new UnexpectedError();
	}
	
	@Override
	public IShootingResult getResult(boolean preview) {
		throw new UnexpectedError();
	}
}
