/*
 * Runs a list of filters in order, feeding each the previous one's context, and returns one
 * context whose parent is the original input, so the group looks like a single step.
 */
package xy.phoyo.filter;

import java.util.Arrays;
import java.util.List;

/**
 * A filter that executes multiple other filters.
 *
 */
public class MultiFilter extends AbstractHeadlessFilter {
	
	private List<AbstractFilter> filters;
	
	public MultiFilter(AbstractFilter... filters) {
		this(Arrays.asList(filters));
	}
	
	public MultiFilter(List<AbstractFilter> filters) {
		this.filters = filters;
	}

	public List<AbstractFilter> getFilters() {
		return filters;
	}

	protected FilteringContext doExecute(FilteringContext context) {
		FilteringContext initialContext = context;
		for (AbstractFilter f : filters) {
			context = f.execute(context);
			
			// forget parent as it is quite recursive...
			FilteringContext forgettingParentContext = context.clone();
			forgettingParentContext.setParent(null);
			context = forgettingParentContext; 
		}
		// With an empty list this still returns a clone of the input, parented to the input.
		context = context.clone();
		// Earlier parents were cleared in the loop, so the caller sees only the input as the
		// ancestor.
		context.setParent(initialContext);
		return context;
	}

}
