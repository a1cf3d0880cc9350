// Stand-in for the OpenSwing pivot table (not served by any registry): client-wide settings.
package org.openswing.swing.util.client;

/**
 * Settings shared by the client's components.
 */
public class ClientSettings {
	private static ClientSettings instance;

	/** Caption of the total rows and columns of pivot tables. */
	private String totalCaption = "Total";

	public static synchronized ClientSettings getInstance() {
		if (instance == null) {
			instance = new ClientSettings();
		}
		return instance;
	}

	public String getTotalCaption() {
		return totalCaption;
	}
}
