/*
 * Thread-safe, size-bounded map from any key to a computed pixel colour; once it grows past the
 * configured maximum it drops its oldest inserted entry.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import xy.phoyo.TheConfiguration;

public class OptimizationCache {
	private Map<Object, Color> map = new LinkedHashMap<Object, Color>();
	
	public synchronized Color get(Object key) {
		return map.get(key);
	}
	
	public synchronized void put(Object key, Color newPixelColor) {
		
		// Only a newly inserted key can trigger eviction; an existing key keeps its first colour.
		if (map.putIfAbsent(key, newPixelColor) == null) {
			if (map.size() > TheConfiguration.ImageProcessingConfiguration.filtersOptimizatiponCacheMaximumSize) {
				// LinkedHashMap iterates in insertion order, and get does not reorder, so this is
				// the oldest insert.
				Object firstKey = map.keySet().iterator().next();
				map.remove(firstKey);
			}
		}
	}
	
	public synchronized void clear() {
		map.clear();
	}

}
