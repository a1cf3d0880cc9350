/*
 * Blurs an image with a separable box blur whose window is 2r+1 pixels wide, where r is the radius
 * field rescaled to the image size. doExecute reads the pixels and runs a horizontal pass that
 * writes per-component results into a separate buffer. A vertical pass over that buffer then
 * writes back into the pixel array, from which a new image is built. Subclasses decide how many
 * components a pixel has, how each is read and written, and how a window sum maps to an output
 * value. That mapping lives in a lookup table kept between calls and rebuilt only when the scaled
 * radius changes.
 */
package xy.phoyo.filter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public abstract class AbstractBoxFilter extends AbstractFilter {

    /**
     * Percentage of the largest usable radius, edited by a slider from 0 to 100;
     * scaleRadiusAccordingImageSize turns it into pixels.
     */
    public int radius = 1;
    /**
     * Lookup table indexed by the window sum of one component, with 256 entries per window sample,
     * so component values must stay within 0..255 for every index to fit.
     */
    private int[] precomputedOutputValues;
    /**
     * Scaled radius the table was built for; -1 means no table exists yet, so the first run always
     * precomputes.
     */
    private int precomputedRadius = -1;

    @Override
    public void createFieldControls(JPanel controlsPanel, ICrudItemControlListener eventListener) {
        createSlinnerFieldControl(controlsPanel, "radius", 0, 100, T.t("radius"));
    }

    /**
     * Maps a 0..100 percentage to pixels against half the shorter side minus one. Example: a
     * 400x300 image with radius 50 gives 300/2-1 = 149, then round(50*149/100f) = round(74.5) =
     * 75.
     */
    public static int scaleRadiusAccordingImageSize(int radius, BufferedImage image) {
        int result;
        result = Math.min(image.getWidth(), image.getHeight());
        result = result / 2 - 1;
        result = Math.round(radius * result / 100f);
        return result;
    }

    /**
     * Inverse of scaleRadiusAccordingImageSize with the same divisor; for the 400x300 image, 75
     * pixels gives round(100f*75/149) = round(50.34) = 50.
     */
    public static int unscaleRadiusAccordingImageSize(int radius, BufferedImage image) {
        int result;
        result = Math.min(image.getWidth(), image.getHeight());
        result = result / 2 - 1;
        result = Math.round(100f * radius / result);
        return result;
    }

    @Override
    protected FilteringContext doExecute(FilteringContext context) {
        
        BufferedImage image = context.getImage();
        int scaledRadius = scaleRadiusAccordingImageSize(radius, image);
        // The table depends only on the scaled radius, so another image that yields the same
        // radius reuses it.
        if (isPrecomputingRequired(image, scaledRadius))
            precompute(image, scaledRadius);
        
        int[] pixels = getPixelsFromImage(image);
 
        int w = image.getWidth();
        int h = image.getHeight();
        int xmin, xmax, ymin, ymax;
        xmin = 0;
        ymin = 0;
        xmax = w - 1;
        ymax = h - 1;

        int x, y, i;
        int pixel;
        int yw = 0, yi = 0, m, p;
        final int pixelCount = w * h;

        int componentValue;
        final int componentCount = getComponentCount();

        // Holds the horizontal-pass results, one row-major array per component, so the vertical
        // pass reads intermediate values while it overwrites the pixels.
        int[][] components = new int[componentCount][pixelCount];
        int[] componentSums = new int[componentCount];

        int firstRangePixel, lastRangePixel;
        // Window edge positions, sized for the larger side because the horizontal pass fills them
        // per column and the vertical pass refills them per row.
        int[] vmin = new int[Math.max(w, h)];
        int[] vmax = new int[Math.max(w, h)];
        // First pass: blur in x
        for (y = ymin; y <= ymax; y++) {
            // Reset component sums
            for (int c = 0; c < componentCount; c++)
                componentSums[c] = 0;
            // Process first pixels
            for (i = -scaledRadius; i <= scaledRadius; i++) {
                // Positions outside the row are clamped to its first or last pixel, so the window
                // always holds exactly 2r+1 samples, the length the table was built for. With r =
                // 2 at x = 0 the samples are pixels 0, 0, 0, 1, 2.
                p = pixels[yi + Math.min(xmax, Math.max(i, xmin))];
                for (int c = 0; c < componentCount; c++)
                    componentSums[c] += getComponentValueFromPixel(p, c);
            }
            // Process other pixels
            for (x = 0; x < w; x++) {
                // Compute new pixels
                for (int c = 0; c < componentCount; c++) {
                    // Sums start from values in 0..255, and each slide adds one sample and removes
                    // one, so the index stays below 256*(2r+1).
                    componentValue = precomputedOutputValues[componentSums[c]];
                    components[c][yi] = componentValue;
                }

                // The entering and leaving positions depend only on x, so they are computed on the
                // first row and reused for every later row.
                if (y == ymin) {
                    // vmin holds the pixel entering on the right, clamped to the last column, and
                    // vmax the pixel leaving on the left, clamped to the first. With r = 2 at x =
                    // 0, index 3 is added and one copy of index 0 is removed, giving the window 0,
                    // 0, 1, 2, 3 for x = 1.
                    vmin[x] = Math.min(x + scaledRadius + 1, xmax);
                    vmax[x] = Math.max(x - scaledRadius, xmin);
                }
                // Slide the range
                firstRangePixel = pixels[yw + vmin[x]];
                lastRangePixel = pixels[yw + vmax[x]];
                for (int c = 0; c < componentCount; c++) {
                    componentSums[c] += getComponentValueFromPixel(firstRangePixel, c);
                    componentSums[c] -= getComponentValueFromPixel(lastRangePixel, c);
                }
                
                yi++;
            }
            yw += w;
        }
        // Second pass: blur in y
        for (x = xmin; x <= xmax; x++) {
            // Reset component sums
            for (int c = 0; c < componentCount; c++)
                componentSums[c] = 0;
            // Process first pixels
            m = -scaledRadius * w;
            // Rows above the image are clamped to row 0 by Math.max, so each column window also
            // starts with 2r+1 samples.
            for (i = -scaledRadius; i <= scaledRadius; i++) {
                yi = Math.max(0, m) + x;
                for (int c = 0; c < componentCount; c++)
                    componentSums[c] += components[c][yi];
                m += w;
            }
            // Process other pixels
            pixel = x;
            yi = pixel;
            for (y = ymin; y <= ymax; y++) {
                // Compute new pixels value
                for (int c = 0; c < componentCount; c++) {
                    componentValue = precomputedOutputValues[componentSums[c]];
                    // Components are replaced one at a time on the same pixel, so
                    // getPixelWithNewComponentValue must leave the other components of the pixel
                    // intact.
                    pixels[yi] = getPixelWithNewComponentValue(pixels[yi], c, componentValue);
                }

                // Same reuse as in the horizontal pass, but the positions are stored multiplied by
                // w, as row offsets added to the column x.
                if (x == xmin) {
                    vmin[y] = Math.min(y + scaledRadius + 1, ymax) * w;
                    vmax[y] = Math.max(y - scaledRadius, ymin) * w;
                }
                // Slide the range
                firstRangePixel = (x + vmin[y]);
                lastRangePixel = (x + vmax[y]);
                for (int c = 0; c < componentCount; c++) {
                    componentSums[c] += components[c][firstRangePixel];
                    componentSums[c] -= components[c][lastRangePixel];
                }

                yi += w;
            }
        }
        
        BufferedImage result = createImageFromPixels(pixels, w, h);
        // If createImageFromPixels returns null, the context keeps its input image.
        if (result != null)
            context = context.withImage(result);
        return context;
    }

    protected abstract int getComponentCount();

    protected abstract int getComponentValueFromPixel(int pixel, int component);
    protected abstract int getPixelWithNewComponentValue(int pixel, int component, int newComponentValue);
    
    /**
     * Called once for each possible sum when the table is built, with the window length 2r+1 as
     * availablePixels.
     */
    protected abstract int getPrecomputedOutputValue(int sum, int availablePixels);
    
    protected int[] getPixelsFromImage(BufferedImage sourceImage) {
        // Both passes treat the returned array as w*h ints in row-major order and modify it in
        // place.
        return FastestRGBAccess.get(sourceImage);
    }
    
    protected BufferedImage createImageFromPixels(int[] pixels, int w, int h) {
        BufferedImage result = new BufferedImage(w, h, ImageUtils.getAdaptedBufferedImageType());
        FastestRGBAccess.set(pixels, result);
        return result;
    }

    protected boolean isPrecomputingRequired(BufferedImage image, int radius) {
        if (precomputedRadius != radius)
            return true;
        return false;
    }

    protected void precompute(BufferedImage image, int radius) {
        final int slidingRangeLenth = radius + radius + 1;
        // Example: radius 2 gives a window of 5 and a table of 1280 entries covering sums 0..1279.
        precomputedOutputValues = new int[256 * slidingRangeLenth];
        for (int sum = 0; sum < 256 * slidingRangeLenth; sum++)
            precomputedOutputValues[sum] = getPrecomputedOutputValue(sum, slidingRangeLenth);
        precomputedRadius = radius;
    }

}
