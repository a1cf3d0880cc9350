/*
 * Builds an image composition function from four user-written formulas, one per output channel,
 * each combining an old pixel with the matching new pixel. doExecute hands the context an
 * anonymous composition function. Its execute takes a shared evaluator lock, sets the evaluator up
 * with the variable class chosen by coordinatesAware, and then lets the base class call the
 * per-pixel hook for each channel. That hook picks the channel's formula, fills a
 * PixelValueParameters object (or its coordinates subclass) with both colors and, if enabled, the
 * position, and rounds the evaluated number.
 */
package xy.phoyo.filter;

import static xy.phoyo.translation.T.t;

import gnu.jel.CompiledExpression;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.Pair;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class AddCompositionFunction extends AbstractFilter {

    /**
     * When true, formulas also get the relative pixel position and the image size. Per-color
     * result caching is then turned off, because the output depends on position.
     */
    public boolean coordinatesAware = true;

    /**
     * Each of the four formulas defaults to the new image's own channel (r2, g2, b2, a2), so out
     * of the box the function passes the new image through unchanged.
     */
    public String redExpression = "r2";

    public String greenExpression = "g2";

    public String blueExpression = "b2";

    public String alphaExpression = "a2";

    @Override
    public String getCaption() {
        return t("Add a custom composition function");
    }

    @Override
    protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        // The first label lists the variables that are always available, and the checkbox label
        // lists the extra coordinate variables. Both lists come from field reflection, so a public
        // field added to either parameter class shows up here.
        panel.add(new JLabel(MessageFormat.format(t("(Variables: {0})"), MiscUtils.stringJoin(PixelValueParameters.getNames(), ", "))));
        createCheckBoxFieldControl(panel, "coordinatesAware", t("allow to use coordinates " + MessageFormat.format(t("(Variables: {0})"), MiscUtils.stringJoin(CoordinatesAwarePixelValueParameters.getNames(), ","))));
        createTextFieldControl(panel, "redExpression", t("red component formula"));
        createTextFieldControl(panel, "greenExpression", t("green component formula"));
        createTextFieldControl(panel, "blueExpression", t("blue component formula"));
        createTextFieldControl(panel, "alphaExpression", t("alpha component formula"));
    }

    @Override
    protected FilteringContext doExecute(FilteringContext context) {
        return context.withNewImageCompositionFunction(new AbstractCompositionFunction() {

            // Holds compiled formulas keyed by their source text and is passed to every
            // evaluation, so compiled forms can be kept across pixels. There is one map per
            // composition function instance.
            private Map<String, CompiledExpression> compilationCache = new HashMap<String, CompiledExpression>();

            public BufferedImage execute(BufferedImage oldImage, BufferedImage newImage) {
                // The evaluator is configured through one static entry point. Setup and all pixel
                // evaluations therefore run under the shared mutex, so another composition with a
                // different variable class cannot reconfigure the evaluator midway.
                synchronized(MathUtils.getExpressionEvaluatorMutex()) {
                    MathUtils.setupMathExpressionEvaluator(getPixelValueParametersClass());
                    return super.execute(oldImage, newImage);
                }
            }

            protected Object getOptimizationCacheKey(BufferedImage oldImage, BufferedImage newImage,
                    Point pixelPosition, Color oldPixelColor, Color newPixelColor) {
                // With coordinates, two pixels with identical colors can give different results,
                // so no cache key is offered. Without coordinates, the output depends only on the
                // old and new ARGB values, which form the key.
                if (coordinatesAware) {
                    return null;
                } else {
                    return new Pair<Integer, Integer>(oldPixelColor.getRGB(), newPixelColor.getRGB());
                }
            }

            protected int getNewPixelColorComponentValue(BufferedImage oldImage, BufferedImage newImage,
                    char componentName, Point pixelPosition, Color oldPixelColor, Color newPixelColor) {
                String expression;
                if (componentName == 'r')
                    expression = redExpression;
                else if (componentName == 'g')
                    expression = greenExpression;
                else if (componentName == 'b')
                    expression = blueExpression;
                else if (componentName == 'a')
                    expression = alphaExpression;
                else throw new UnexpectedError();
                // Both colors are read from the images at the pixel position with the alpha flag
                // set, so a1 and a2 hold the real alpha values.
                Color newColor = new Color(FastestRGBAccess.get(newImage, pixelPosition.x, pixelPosition.y), true);
                Color oldColor = new Color(FastestRGBAccess.get(oldImage, pixelPosition.x, pixelPosition.y), true);
                Dimension size = ImageUtils.getSize(newImage);
                PixelValueParameters vars = getPixelValueParameters(pixelPosition, size, oldColor, newColor);
                // The result is taken as a Number and rounded to an int. For example, the formula
                // r1 * 0.5 with r1 = 7 gives 3.5, which MathUtils.round turns into the channel
                // value.
                return MathUtils.round((Number) MathUtils.evaluateExpression(expression, vars, compilationCache));
            }

        });
    }

    /**
     * Returns the class the evaluator is set up with. It must match the object built by
     * getPixelValueParameters, and both are chosen from the same coordinatesAware flag.
     */
    protected Class<?> getPixelValueParametersClass() {
        if (coordinatesAware)
            return CoordinatesAwarePixelValueParameters.class;
        else
            return PixelValueParameters.class;
    }

    protected PixelValueParameters getPixelValueParameters(Point pixelPosition, Dimension size, Color oldColor, Color newColor) {
        if (coordinatesAware) {
            CoordinatesAwarePixelValueParameters vars = new CoordinatesAwarePixelValueParameters();
            vars.r1 = oldColor.getRed();
            vars.g1 = oldColor.getGreen();
            vars.b1 = oldColor.getBlue();
            vars.a1 = oldColor.getAlpha();
            vars.r2 = newColor.getRed();
            vars.g2 = newColor.getGreen();
            vars.b2 = newColor.getBlue();
            vars.a2 = newColor.getAlpha();
            // x and y are fractions of the image size, from 0 up to just below 1: pixel column 50
            // in a 200-wide image gives x = 0.25. cols and rows give the absolute size for
            // formulas that need pixel counts.
            vars.x = (double)pixelPosition.x / size.width;
            vars.y = (double)pixelPosition.y / size.height;
            vars.cols = size.width;
            vars.rows = size.height;
            return vars;
        } else {
            PixelValueParameters vars = new PixelValueParameters();
            vars.r1 = oldColor.getRed();
            vars.g1 = oldColor.getGreen();
            vars.b1 = oldColor.getBlue();
            vars.a1 = oldColor.getAlpha();
            vars.r2 = newColor.getRed();
            vars.g2 = newColor.getGreen();
            vars.b2 = newColor.getBlue();
            vars.a2 = newColor.getAlpha();
            return vars;
        }
    }

    @Override
    public Category getCategory() {
        return Category.FILTER_COMPOSER;
    }

    /**
     * Variables of one pixel pair: index 1 is the old image's channel and index 2 the new image's,
     * each from 0 to 255 as read from Color.
     */
    public static class PixelValueParameters {

        public int r1, g1, b1, a1;

        public int r2, g2, b2, a2;

        /**
         * Hue is scaled from Color.RGBtoHSB's 0..1 range to 0..255 and rounded; pure green (0,
         * 255, 0) has hue 1/3 and gives 85.
         */
        public int h(int r, int g, int b) {
            return MathUtils.round(255 * Color.RGBtoHSB(r, g, b, null)[0]);
        }

        public int h1() {
            return h(r1, g1, b1);
        }

        public int h2() {
            return h(r2, g2, b2);
        }

        /**
         * Saturation uses the same 0..255 scale; any gray, such as (128, 128, 128), gives 0.
         */
        public int s(int r, int g, int b) {
            return MathUtils.round(255 * Color.RGBtoHSB(r, g, b, null)[1]);
        }

        public int s1() {
            return s(r1, g1, b1);
        }

        public int s2() {
            return s(r2, g2, b2);
        }

        /**
         * Brightness is the largest channel mapped to 0..255, so (255, 0, 0) gives 255 and (100,
         * 50, 0) gives 100.
         */
        public int v(int r, int g, int b) {
            return MathUtils.round(255 * Color.RGBtoHSB(r, g, b, null)[2]);
        }

        public int v1() {
            return v(r1, g1, b1);
        }

        public int v2() {
            return v(r2, g2, b2);
        }

        /**
         * Inverse of h, s and v: each argument is divided by 255 back into 0..1 before HSBtoRGB,
         * and the Color returned is opaque.
         */
        public Color hsvColor(int h, int s, int v) {
            return new Color(Color.HSBtoRGB(h / 255.0F, s / 255.0F, v / 255.0F));
        }

        /**
         * Lists only the fields declared directly on this class, meaning the eight channel fields
         * in whatever order reflection returns them. Methods such as h1 are not included.
         */
        public static List<String> getNames() {
            List<String> result = new ArrayList<String>();
            for (Field f : PixelValueParameters.class.getDeclaredFields())
                result.add(f.getName());
            return result;
        }

        /**
         * Reads a channel by letter and image index, so ('g', 2) returns g2. Any other letter, or
         * an index other than 1 or 2, throws UnexpectedError.
         */
        public int getComponentValue(char componentName, int i) {
            switch (componentName) {
            case 'r':
                switch (i) {
                case 1:
                    return r1;
                case 2:
                    return r2;
                default:
                    throw new UnexpectedError();
                }
            case 'g':
                switch (i) {
                case 1:
                    return g1;
                case 2:
                    return g2;
                default:
                    throw new UnexpectedError();
                }
            case 'b':
                switch (i) {
                case 1:
                    return b1;
                case 2:
                    return b2;
                default:
                    throw new UnexpectedError();
                }
            case 'a':
                switch (i) {
                case 1:
                    return a1;
                case 2:
                    return a2;
                default:
                    throw new UnexpectedError();
                }
            default:
                throw new UnexpectedError();
            }
        }

    }

    /**
     * Adds position variables on top of the channel variables. Its getNames hides the parent's,
     * and since getDeclaredFields skips inherited fields, it yields only x, y, rows and cols.
     */
    public static class CoordinatesAwarePixelValueParameters extends PixelValueParameters {

        public double x, y;

        public int rows, cols;

        public static List<String> getNames() {
            List<String> result = new ArrayList<String>();
            for (Field f : CoordinatesAwarePixelValueParameters.class.getDeclaredFields())
                result.add(f.getName());
            return result;
        }

    }

}
