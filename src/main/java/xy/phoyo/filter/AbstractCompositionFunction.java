/*
 * Combines two images of equal size pixel by pixel into a new image. execute checks the sizes,
 * then hands both images to FastestRGBAccess.blend with a callback that wraps each pair of pixels
 * in Color objects and asks getNewPixelColor for the result. getNewPixelColor queries the subclass
 * once per channel and clamps each value. When a subclass supplies a cache key, results are
 * memoized in a cache that lives as long as the instance and is not cleared here.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import xy.phoyo.error.StandardError;
import xy.phoyo.util.ImageUtils;

public abstract class AbstractCompositionFunction {

    private OptimizationCache optimizationCache = new OptimizationCache();
    
    protected abstract int getNewPixelColorComponentValue(BufferedImage oldImage, BufferedImage newImage,
            char component, Point pixelPosition, Color oldPixelColor, Color newPixelColor);

    public BufferedImage execute(final BufferedImage oldImage, final BufferedImage newImage) {
        // A size mismatch, such as the output of a resizing filter, is rejected before any pixel
        // is read.
        if (!ImageUtils.getSize(oldImage).equals(ImageUtils.getSize(newImage)))
            throw new StandardError("Image composition error: Cannot apply an image composition with a resizing filter. "
                    + "Use a '" + ResetComposition.class.getSimpleName() + "' filter before the resizing filter. ");
        final int w = newImage.getWidth();
        final int h = newImage.getHeight();
        BufferedImage dstImage = new BufferedImage(w, h, ImageUtils.getAdaptedBufferedImageType());
        FastestRGBAccess.blend(oldImage, newImage, dstImage, new FastestRGBAccess.BlendFilter() {
            
            @Override
            public int get(int x, int y, int rgb1, int rgb2, int[] srcPixels1, int[] srcPixels2) {
                Point pixelPosition;
                Color destColor;
                Color oldPixelColor;
                Color newPixelColor;
                pixelPosition = new Point(x, y);
                // The true flag keeps the alpha bits of the packed value instead of forcing full
                // opacity.
                oldPixelColor = new Color(rgb1, true);
                newPixelColor = new Color(rgb2, true);
                Object optimizationKey = getOptimizationCacheKey(oldImage, newImage, pixelPosition, 
                        oldPixelColor, newPixelColor);
                // A null key, the default, bypasses the cache and computes every pixel.
                if (optimizationKey != null) {
                    destColor = optimizationCache.get(optimizationKey);
                    if (destColor == null) {
                        destColor = AbstractCompositionFunction.this.getNewPixelColor(oldImage, newImage, pixelPosition,
                                oldPixelColor, newPixelColor);
                        optimizationCache.put(optimizationKey, destColor);
                    }
                }
                else
                    destColor = 
                            AbstractCompositionFunction.this.getNewPixelColor(oldImage, newImage, pixelPosition,
                                    oldPixelColor, newPixelColor);
                return destColor.getRGB();
            }
        });
        return dstImage;
    }

    protected Color getNewPixelColor(BufferedImage oldImage, BufferedImage newImage,
            Point pixelPosition, Color oldPixelColor, Color newPixelColor) {
        int destR, destG, destB, destA;
        destR = getNewPixelColorComponentValue(oldImage, newImage, 'r', pixelPosition, oldPixelColor, newPixelColor);
        destG = getNewPixelColorComponentValue(oldImage, newImage, 'g', pixelPosition, oldPixelColor, newPixelColor);
        destB = getNewPixelColorComponentValue(oldImage, newImage, 'b', pixelPosition, oldPixelColor, newPixelColor);
        destA = getNewPixelColorComponentValue(oldImage, newImage, 'a', pixelPosition, oldPixelColor, newPixelColor);
        // Out-of-range channel values are clamped rather than rejected, so -12 becomes 0 and 300
        // becomes 255, which keeps the Color constructor from throwing.
        destR = Math.min(255, Math.max(0, destR));
        destG = Math.min(255, Math.max(0, destG));
        destB = Math.min(255, Math.max(0, destB));
        destA = Math.min(255, Math.max(0, destA));
        return new Color(destR, destG, destB, destA);
    }

    /**
     * Equal keys reuse one computed color, so an override must return a key that captures every
     * input the subclass's computation depends on.
     */
    protected Object getOptimizationCacheKey(BufferedImage oldImage, BufferedImage newImage,
            Point pixelPosition, Color oldPixelColor, Color newPixelColor) {
        return null;
    }
    
}
