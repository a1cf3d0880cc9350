// Stand-in for the maker's xy.lib.theme library (not in any registry): a theme whose colours can be equalized.
package xy.lib.theme;

/**
 * A Swing look and feel whose colours follow an Equalization.
 */
public interface IEqualizedTheme {

	Equalization getEqualization();

	/**
	 * Installs the look and feel with the current equalization.
	 */
	void activate();
}
