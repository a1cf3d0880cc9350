/*
 * Holds a theme's hue, saturation and brightness as public ints in [0, 255] and converts them to
 * and from one text line through MiscUtils, using the class's public field names. createTheme
 * scales each value to [0, 1] for a glass theme. equals, hashCode and toString all rest on the
 * same three fields.
 */
package xy.phoyo.window.component;

import xy.lib.theme.EqualizedGlassTheme;
import xy.lib.theme.IEqualizedTheme;
import xy.phoyo.util.MiscUtils;

public class WindowsLookAndFeelConfiguration {

    // Constants

    public static final boolean USE_SYSTEM_LOOK_AND_FEEL = Boolean.valueOf(
        System.getProperty("xy.phoyo.useSystemLookAndFeel", "false")
    ); // Defaults to false

    // Attributes

    /**
     * <p>
     * Hue of the theme, in the [0, 255] domain.
     * </p>
     */

    public int hue = 154;

    /**
     * <p>
     * Saturation of the theme, in the [0, 255] domain.
     * </p>
     */

    public int saturation = 0;

    /**
     * <p>
     * Brightness of the theme, in the [0, 255] domain.
     * </p>
     */

    public int brightness = 255;

    // Constructors

    public WindowsLookAndFeelConfiguration () {
    }

    public WindowsLookAndFeelConfiguration (String value) {
        load(value);
    }

    // Actions

    public void load (String value) {
        MiscUtils.loadFieldValuesLine(
            value,
            MiscUtils.getPublicFieldNames(getClass()),
            this
        );
    }

    public String save () {
        // The text here is what load in the String constructor reads back, so save followed by
        // load keeps the three values.
        return MiscUtils.saveFieldValuesLine(
            MiscUtils.getPublicFieldNames(getClass()),
            this
        );
    }

    public IEqualizedTheme createTheme () {
        IEqualizedTheme result = new EqualizedGlassTheme();
        // Dividing by 255f maps 0..255 onto 0.0..1.0; the default hue 154 becomes about 0.604 and
        // brightness 255 becomes 1.0.
        result.getEqualization().setHue(hue / 255f);
        result.getEqualization().setSaturation(saturation / 255f);
        result.getEqualization().setBrightness(brightness / 255f);

        return result;
    }

    // Object

    @Override
    public int hashCode () {
        // Equal configurations give equal sums, so this agrees with equals; different ones such as
        // hue 1 and saturation 0 versus hue 0 and saturation 1 share a hash.
        return brightness + hue + saturation;
    }

    @Override
    public boolean equals (Object obj) {
        if (!(obj instanceof WindowsLookAndFeelConfiguration)) {
            return false;
        }

        WindowsLookAndFeelConfiguration other = (WindowsLookAndFeelConfiguration) obj;

        if (other.brightness != this.brightness) {
            return false;
        }

        if (other.hue != this.hue) {
            return false;
        }

        if (other.saturation != this.saturation) {
            return false;
        }

        return true;
    }

    @Override
    public String toString () {
        // Gives the class name followed by the saved field line in parentheses.
        return new StringBuilder(getClass().getName()).
            append("(").
            append(save()).
            append(")").
            toString();
    }

}
