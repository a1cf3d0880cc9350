package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

/**
 * Morphological modification for a mask. This kind of filter is used to enlarge shapes, shrink them,
 * or to fill holes.
 */
public class AlphaChannelMorphology extends AlphaChannelBoxBlur
{
    /**
     * Offset applied to the density.
     */
    public int densityOffset = 0;
    /**
     * Starts at -1 so the first run always precomputes, since the offset never starts at -1.
     */
    private int precomputedDensityOffset = -1;

    protected int getPrecomputedOutputValue(int sum, int count)
    {
        int result = Math.round((float)sum / count);
        // Output is binary: with offset 28, any box average of 100 or more becomes 255. A higher
        // offset enlarges opaque shapes, a lower one shrinks them.
        if(result < 128 - densityOffset)
            result = 0;
        else
            result = 255;
        return result;
    }

    protected boolean isPrecomputingRequired(BufferedImage image, int radius)
    {
        // Precomputed values depend on the offset, so changing it forces a recomputation.
        if(precomputedDensityOffset != densityOffset)
            return true;
        return super.isPrecomputingRequired(image, radius);
    }

    protected void precompute(BufferedImage image, int radius)
    {
        super.precompute(image, radius);
        // Recorded after the superclass precomputes, so the stored offset matches the data just
        // built.
        precomputedDensityOffset = densityOffset;
    }
}
