// Stand-in for the maker's xy.lib.theme library (not in any registry): the Nimbus look and feel with equalized colours.
package xy.lib.theme;

import java.awt.Color;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Nimbus with its base colours passed through the equalization.
 */
public class EqualizedNimbusTheme implements IEqualizedTheme {

	/** The Nimbus colours from which the others (nimbusBlueGrey, nimbusBorder...) are derived. */
	protected static final String[] BASE_COLOR_KEYS = { "nimbusBase", "control", "nimbusFocus", "nimbusSelectionBackground", "nimbusInfoBlue" };

	private Equalization equalization = new Equalization();

	@Override
	public Equalization getEqualization() {
		return equalization;
	}

	protected EqualizedNimbusLookAndFeel createLookAndFeel() {
		return new EqualizedNimbusLookAndFeel(equalization);
	}

	@Override
	public void activate() {
		try {
			UIManager.setLookAndFeel(createLookAndFeel());
		} catch (UnsupportedLookAndFeelException e) {
			throw new RuntimeException(e);
		}
	}

	public static class EqualizedNimbusLookAndFeel extends NimbusLookAndFeel {
		private Equalization equalization;
		private UIDefaults defaults;

		public EqualizedNimbusLookAndFeel(Equalization equalization) {
			this.equalization = equalization;
		}

		protected Equalization getEqualization() {
			return equalization;
		}

		@Override
		public UIDefaults getDefaults() {
			if (defaults == null) {
				defaults = super.getDefaults();
				for (String key : BASE_COLOR_KEYS) {
					Color color = defaults.getColor(key);
					if (color != null) {
						defaults.put(key, new ColorUIResource(equalization.apply(color)));
					}
				}
			}
			return defaults;
		}

		/**
		 * Tells whether the throwable is one of the harmless glitches that Nimbus painting throws
		 * (a NullPointerException or ClassCastException raised inside the Nimbus or Synth
		 * classes, typically while components are updated), which can be ignored.
		 */
		public static boolean isBeningException(Throwable t) {
			if (!(t instanceof NullPointerException) && !(t instanceof ClassCastException)) {
				return false;
			}
			StackTraceElement[] stack = t.getStackTrace();
			for (int i = 0; i < Math.min(3, stack.length); i++) {
				String className = stack[i].getClassName();
				if (className.startsWith("javax.swing.plaf.nimbus.") || className.startsWith("javax.swing.plaf.synth.")
						|| className.startsWith("sun.swing.plaf.synth.")) {
					return true;
				}
			}
			return false;
		}
	}
}
