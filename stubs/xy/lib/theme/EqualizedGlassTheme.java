// Stand-in for the maker's xy.lib.theme library (not in any registry): the glass variant of the equalized Nimbus theme.
package xy.lib.theme;

import java.awt.Color;

/**
 * The equalized Nimbus theme, with a pale tint of the theme hue to mark focused text.
 */
public class EqualizedGlassTheme extends EqualizedNimbusTheme {

	@Override
	protected EqualizedNimbusLookAndFeel createLookAndFeel() {
		return new EqualizedGlassLookAndFeel(getEqualization());
	}

	public static class EqualizedGlassLookAndFeel extends EqualizedNimbusTheme.EqualizedNimbusLookAndFeel {

		public EqualizedGlassLookAndFeel(Equalization equalization) {
			super(equalization);
		}

		/**
		 * Background behind focused or selected text: the theme hue, pale and light.
		 */
		public Color getFocusedTextBackgroundColor() {
			return Color.getHSBColor(getEqualization().getHue(), 0.25f * getEqualization().getSaturation(),
					0.6f + 0.4f * getEqualization().getBrightness());
		}
	}
}
