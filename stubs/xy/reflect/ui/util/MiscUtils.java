// Stand-in for the maker's xy.reflect.ui library (not in any registry): text helpers.
package xy.reflect.ui.util;

/**
 * Text helpers.
 */
public class MiscUtils {

	/**
	 * Escapes the characters that HTML gives a meaning to (&amp; &lt; &gt; &quot; '), and turns
	 * line breaks into &lt;br&gt; when preserveNewLines is true.
	 */
	public static String escapeHTML(String text, boolean preserveNewLines) {
		String result = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
		if (preserveNewLines) {
			result = result.replaceAll("\\r?\\n", "<br>");
		}
		return result;
	}
}
