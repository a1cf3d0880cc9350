/*
 * Carries the image moving through a filter chain, an ordered list of composition functions and a
 * link to the context it came from. The with... methods never change the receiver's list: each
 * works on a copy and returns a new context whose parent is the receiver. withImage runs the new
 * image through the composition functions, with the current image as the old one, before storing
 * it.
 */
package xy.phoyo.filter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import xy.phoyo.util.ImageUtils;

public class FilteringContext {
	private BufferedImage image;
	private FilteringContext parent;
	private ArrayList<AbstractCompositionFunction> imageCompositions = new ArrayList<AbstractCompositionFunction>();
	
	public FilteringContext() {
		this.image = null;
	}
	
	/**
	 * The composition list is stored as given, not copied, so the caller and this context share
	 * it.
	 */
	public FilteringContext(FilteringContext parent, BufferedImage image, 
			ArrayList<AbstractCompositionFunction> imageCompositions) {
		this.parent = parent;
		this.image = image;
		this.imageCompositions = imageCompositions;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public ArrayList<AbstractCompositionFunction> getImageCompositions() {
		return imageCompositions;
	}
	
	public FilteringContext withNewImageCompositionFunction(AbstractCompositionFunction function) {
		FilteringContext result = clone();
		// The list is a copy made by clone(), so adding here leaves the receiver's list unchanged.
		result.imageCompositions.add(function);
		result.parent = this;
		return result;
	}
	
	public FilteringContext withoutImageCompositionFunction() {
		FilteringContext result = clone();
		result.imageCompositions.clear();
		result.parent = this;
		return result;
	}
	
	public FilteringContext withImage(BufferedImage newImage) {
		FilteringContext result = clone(newImage);
		// The first image set on an image-less context is stored as is, because there is nothing
		// to compose with.
		if (image != null) {
			result.image = compose(image, result.image);
		}
		result.parent = this;
		return result;
	}
	
	private BufferedImage compose(BufferedImage oldImage,  BufferedImage newImage) {
		BufferedImage result = newImage;
		// Functions run in insertion order, each taking the previous result as its new image and
		// the same old image.
		for (AbstractCompositionFunction composition : imageCompositions) {
			result = composition.execute(oldImage, result);
		}
		return result;
	}
	
	@Override
	public FilteringContext clone() {
		FilteringContext result = new FilteringContext();
		if (image != null) {
			result.image = ImageUtils.copy(image);
		}
		// The list is copied but its function objects are shared.
		result.imageCompositions = (ArrayList<AbstractCompositionFunction>) imageCompositions.clone();
		result.parent = parent;
		return result;
	}
	
	/**
	 * Unlike clone(), the current image is neither copied nor kept; the given image takes its
	 * place.
	 */
	private FilteringContext clone(BufferedImage newImage) {
		FilteringContext result = new FilteringContext();
		result.image = newImage;
		result.imageCompositions = (ArrayList<AbstractCompositionFunction>) imageCompositions.clone();
		result.parent = parent;
		return result;
	}
	
	public FilteringContext getParent() {
		return parent;
	}

	public void setParent(FilteringContext parent) {
		this.parent = parent;
	}
}
