/*
 * Per-pixel filter base: doExecute is final and always goes through process. process calls
 * onImageProcessingStart, creates a destination image of the same size, and lets
 * FastestRGBAccess.transfer fill it through a callback over the positions from getScan. Each
 * callback wraps the packed value in a Color with alpha and asks getNewPixelColor, which queries
 * getNewPixelColorComponentValue once per channel and clamps the values. onImageProcessingEnd then
 * receives the context that holds the new image.
 */
package xy.phoyo.filter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.util.ImageUtils;

public abstract class AbstractPixelFilter extends AbstractFilter {

    @Override
    protected final FilteringContext doExecute(FilteringContext context) {
        return process(context);
    }
    
    protected final FilteringContext process(FilteringContext context) {
        
        final BufferedImage srcImage = context.getImage();
        onImageProcessingStart(context);
        BufferedImage dstImage = new BufferedImage(
                srcImage.getWidth(),
                srcImage.getHeight(),
                ImageUtils.getAdaptedBufferedImageType());
        
        FastestRGBAccess.transfer(srcImage, dstImage, new FastestRGBAccess.TransferFilter() {
            
            @Override
            public int get(int x, int y, int rgb, int[] srcPixels) {
                Point pixelPosition = new Point(x, y);
                Color srcPixelColor = new Color(rgb, true);
                Color newPixelColor = getNewPixelColor(srcImage, pixelPosition, srcPixelColor);
                return newPixelColor.getRGB();
            }
            
        }, getScan(context));
        
        FilteringContext result = context.withImage(dstImage);
        onImageProcessingEnd(result);
        return result;
    }
    
    /**
     * The default scan lists every position column by column, x outer and y inner, so a 2x2 image
     * gives (0,0), (0,1), (1,0), (1,1); subclasses may override it to visit other positions or
     * another order.
     */
    protected Iterable<Point> getScan(FilteringContext inputContext) {
        final int width = inputContext.getImage().getWidth();
        final int height = inputContext.getImage().getHeight();
        List<Point> scan = new ArrayList<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                scan.add(new Point(x, y));
            }
        }
        return scan;
    }

    protected abstract int getNewPixelColorComponentValue(char component, BufferedImage srcImage, Point pixelPosition, Color pixelColor);

    protected void onImageProcessingStart(FilteringContext inputContext) {
    }

    protected void onImageProcessingEnd(FilteringContext outputContext) {
    }

    protected Color getNewPixelColor(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
        int destRed = getNewPixelColorComponentValue('r', srcImage, pixelPosition, pixelColor);
        int destGreen = getNewPixelColorComponentValue('g', srcImage, pixelPosition, pixelColor);
        int destBlue = getNewPixelColorComponentValue('b', srcImage, pixelPosition, pixelColor);
        int destAlpha = getNewPixelColorComponentValue('a', srcImage, pixelPosition, pixelColor);
        // Clamping lets subclasses return values outside 0..255, which the Color constructor would
        // otherwise reject.
        destRed = Math.min(255, Math.max(0, destRed));
        destGreen = Math.min(255, Math.max(0, destGreen));
        destBlue = Math.min(255, Math.max(0, destBlue));
        destAlpha = Math.min(255, Math.max(0, destAlpha));
        return new Color(destRed, destGreen, destBlue, destAlpha);
    }

    /**
     * Returns null by default; AbstractOptimizablePixelFilter uses a non-null key to reuse
     * computed colors.
     */
    protected Object getOptimizationCacheKey(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
        return null;
    }

}
