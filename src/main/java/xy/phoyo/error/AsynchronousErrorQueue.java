package xy.phoyo.error;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import xy.phoyo.TheConfiguration;

/**
 * Thread-safe queue used to store uncaught asynchronous errors.
 * When the configured capacity is reached, the oldest error is dropped.
 *
 */
public class AsynchronousErrorQueue {

	private static Queue<Throwable> queue = new ConcurrentLinkedQueue<Throwable>() {

		private static final long serialVersionUID = 1L;

		@Override
		public synchronized boolean add(Throwable e) {
			// When full, the head (the oldest error) is dropped so that the newest is always kept.
			if (size() == TheConfiguration.GlobalConfiguration.asynchronousErrorQueueCapacity)
				poll();
			return super.add(e);
		}

	};

	public static Queue<Throwable> get() {
		return queue;
	}

}
