// Stand-in for the maker's xy.lib.feedback library (not in any registry): progress reporting.
package xy.lib.feedback;

import javax.swing.ProgressMonitor;

/**
 * Receives the progress of a long task and tells it when to stop.
 */
public interface IProgressListener {

	/** Describes the current step. */
	void currently(String message);

	/** Part of the task done, from 0 to 1. */
	void doneRatio(double ratio);

	boolean isCancellationRequested();

	/**
	 * Listeners that report to Swing components.
	 */
	public static class Connection {

		/**
		 * Shows the progress and step in the monitor; its Cancel button requests cancellation.
		 */
		public static IProgressListener to(final ProgressMonitor monitor) {
			return new IProgressListener() {
				@Override
				public void currently(String message) {
					monitor.setNote(message);
				}

				@Override
				public void doneRatio(double ratio) {
					monitor.setProgress(monitor.getMinimum() + (int) Math.round(ratio * (monitor.getMaximum() - monitor.getMinimum())));
				}

				@Override
				public boolean isCancellationRequested() {
					return monitor.isCanceled();
				}
			};
		}
	}
}
