// Stand-in for the OpenSwing pivot table (not served by any registry): a server answer.
package org.openswing.swing.message.receive.java;

/**
 * Answer of a server-side call, carrying its result.
 */
public class Response {
	private Object value;

	/**
	 * Concrete and holding one value, unlike OpenSwing's abstract Response, which also reports
	 * errors.
	 */
	public Response(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
