package xy.phoyo.effect;

import java.util.List;

import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.MultiFilter;

/**
 * An effect is composed of a sequence of filters with a displayed name.
 *
 */
public class Effect extends MultiFilter {

	private String caption;
	
	public Effect(List<AbstractFilter> filters, String caption) {
		super(filters);
		this.caption = caption;
	}

	/**
	 * Returns the name given at construction, which may be null; toString then prints it as
	 * "null".
	 */
	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("Effect [")
				.append("caption=").append(caption)
				.append("]")
				.toString();
	}
}
