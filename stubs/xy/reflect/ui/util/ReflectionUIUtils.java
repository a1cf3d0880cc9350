// Stand-in for the maker's xy.reflect.ui library (not in any registry): utilities.
package xy.reflect.ui.util;

import java.util.function.Consumer;

import xy.reflect.ui.CustomizedUI;

/**
 * Utilities around a CustomizedUI.
 */
public class ReflectionUIUtils {

	/**
	 * Listener that prints the UI's debug messages (e.g. about customization loading) on the
	 * standard output.
	 */
	public static Consumer<String> getDebugLogListener(final CustomizedUI reflectionUI) {
		return new Consumer<String>() {
			@Override
			public void accept(String message) {
				System.out.println("[" + reflectionUI.getClass().getName() + "] DEBUG - " + message);
			}
		};
	}
}
