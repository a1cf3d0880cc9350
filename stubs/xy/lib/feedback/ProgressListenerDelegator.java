// Stand-in for the maker's xy.lib.feedback library (not in any registry): progress reporting.
package xy.lib.feedback;

/**
 * Passes progress on to another listener, mapping this task's 0..1 into the range
 * [startRatio, endRatio] of the other's, so that a sub-task reports its share of a larger task.
 */
public class ProgressListenerDelegator implements IProgressListener {
	private IProgressListener delegate;
	private double startRatio;
	private double endRatio;

	public ProgressListenerDelegator(IProgressListener delegate) {
		this(delegate, 0, 1);
	}

	public ProgressListenerDelegator(IProgressListener delegate, double startRatio, double endRatio) {
		this.delegate = delegate;
		this.startRatio = startRatio;
		this.endRatio = endRatio;
	}

	@Override
	public void currently(String message) {
		delegate.currently(message);
	}

	@Override
	public void doneRatio(double ratio) {
		delegate.doneRatio(startRatio + ratio * (endRatio - startRatio));
	}

	@Override
	public boolean isCancellationRequested() {
		return delegate.isCancellationRequested();
	}
}
