// Stand-in for the OpenSwing pivot table (not served by any registry): the key of a row or column group.
package org.openswing.swing.pivottable.java;

import java.util.Arrays;

/**
 * Identifies a group by the values leading to it, from the outermost field inward.
 */
public class GenericNodeKey {
	private Object[] path;

	public GenericNodeKey(Object[] path) {
		this.path = path;
	}

	public Object[] getPath() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof GenericNodeKey) && Arrays.equals(path, ((GenericNodeKey) obj).path);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(path);
	}
}
