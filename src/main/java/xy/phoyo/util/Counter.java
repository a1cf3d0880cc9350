/*
 * Hands out per-key sequence numbers from one static map, with synchronized methods so concurrent
 * callers never get the same value for a key.
 */
package xy.phoyo.util;

import java.util.HashMap;
import java.util.Map;

public class Counter {

	private static Map<Object, Long> countByKey = new HashMap<>();
	
	/**
	 * Returns the value before incrementing, so a new key gives 0, then 1; after Long.MAX_VALUE
	 * the stored value wraps to 0.
	 */
	public synchronized static long next(Object key) {
		if (!countByKey.containsKey(key)) {
			countByKey.put(key, 0L);
		}
		long lastCount = countByKey.get(key);
		long newCount;
		if (lastCount == Long.MAX_VALUE) {
			newCount = 0;
		} else {
			newCount = lastCount + 1;			
		}
		countByKey.put(key, newCount);
		return lastCount;
	}
	
	/**
	 * Returns the value the next call to next() will hand out, or 0 for an unseen key.
	 */
	public synchronized static long getCurrent(Object key) {
		return countByKey.containsKey(key) ? countByKey.get(key) : 0L;
	}
	
}
