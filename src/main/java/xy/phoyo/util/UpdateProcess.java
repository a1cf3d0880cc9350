package xy.phoyo.util;

/**
 * Runs an update action on a background thread, ignoring new requests while
 * one is already waiting to run.
 */
public abstract class UpdateProcess {

	private boolean updateActionInQueue;
	private Object updateMutex = new Object();

	/**
	 * The update action.
	 */
	protected abstract void run();

	/**
	 * Schedule the update action.
	 */
	public void schedule() {
		// A request made while a run is only waiting is dropped. One made during a run starts
		// another pass, since the flag is cleared first.
		if (updateActionInQueue)
			return;
		updateActionInQueue = true;
		new Thread(MiscUtils.formatThreadName(UpdateProcess.class, "Thread")) {

			@Override
			public void run() {
				synchronized (updateMutex) {
					updateActionInQueue = false; // Next updates can be scheduled
					UpdateProcess.this.run();
				}
			}

		}.start();
	}

}
