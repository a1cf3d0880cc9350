/*
 * Per-pixel filter that leaves a pixel unchanged when isPixelAlterable rejects it and memoizes the
 * colors computed for the other pixels, keyed by getOptimizationCacheKey. The cache belongs to the
 * instance and is emptied whenever a field value is set, because cached colors depend on the
 * parameters.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

public abstract class AbstractOptimizablePixelFilter extends AbstractPixelFilter {

    protected OptimizationCache optimizationCache = new OptimizationCache();
    
    @Override
    protected void setFieldValue(String paramName, Object filedValue) {
        super.setFieldValue(paramName, filedValue);
        optimizationCache.clear();
    }
    
    protected abstract boolean isPixelAlterable(BufferedImage srcImage, Point pixelPosition, Color pixelColor);
    
    @Override
    protected final Color getNewPixelColor(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
        if (isPixelAlterable(srcImage, pixelPosition, pixelColor)) {
            Object optimizationKey = getOptimizationCacheKey(srcImage, pixelPosition, pixelColor);
            Color newPixelColor;
            // A null key, the default, computes every alterable pixel without caching.
            if (optimizationKey != null) {
                newPixelColor = optimizationCache.get(optimizationKey);
                if (newPixelColor == null) {
                    newPixelColor = getNewPixelColorWithoutOptimization(srcImage, pixelPosition, pixelColor);
                    optimizationCache.put(optimizationKey, newPixelColor);
                }
            } else {
                newPixelColor = getNewPixelColorWithoutOptimization(srcImage, pixelPosition, pixelColor);
            }
            return newPixelColor;
        } else
            return pixelColor;
    }

    /**
     * Override point for the actual color computation, since getNewPixelColor is final; by default
     * it queries each channel and clamps the values.
     */
    protected Color getNewPixelColorWithoutOptimization(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
        return super.getNewPixelColor(srcImage, pixelPosition, pixelColor);
    }
    
}
