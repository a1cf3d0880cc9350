package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.image.AlphaChannel;
import xy.phoyo.image.FastestPixels;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;

/**
 * Normalize the alpha channel, by reducing the opacity on one side, and by raising the opacity on the other.
 */
public class AlphaChannelNormalization extends AbstractHeadlessFilter
{
    public int alphaThreshold = 127;
    public int percentage = 100;

    protected FilteringContext doExecute(FilteringContext context)
    {
        // retrieve the image
        BufferedImage image = context.getImage();
        // retrieve the image pixels
        int[] imagePixels = getPixelsFromImage(image);
        // for each pixel
        for(int i=0;i<imagePixels.length;i++)
        {
            // retrieve the alpha value from the image pixel
            int imagePixel = imagePixels[i];
            int alpha = AlphaChannel.applicableValueToLevel(AlphaChannel.extractApplicableValue(imagePixel));
            // compute the alpha distance from the threshold
            int alphaDistance = Math.abs(alpha - alphaThreshold);
            // Pixels exactly at the threshold are left unchanged. For levels within 0 to 255 this
            // guard also keeps the divisor below from being zero.
            if(alphaDistance>0)
            {
                int alphaDistanceSign = (int)Math.signum(alpha - alphaThreshold); // -1 or 1
                // The largest possible distance on each side: the threshold itself below it, 255
                // minus the threshold above it. For example, threshold 127 and alpha 191 give
                // ratio 64/128 = 0.5.
                int alphaDistanceMax = alphaDistanceSign<0 ? alphaThreshold : 255-alphaThreshold;
                // compute the ratio of the distance
                double alphaDistanceRatio = (double)alphaDistance / (double)alphaDistanceMax;
                // compute the new ratio
                alphaDistanceRatio = MathUtils.convexRatio(alphaDistanceRatio, 100 - percentage);
                // compute the new distance to the threshold
                alphaDistance = MathUtils.round(alphaDistanceMax * alphaDistanceRatio);
                // compute the new alpha level
                alpha = alphaThreshold + alphaDistanceSign * alphaDistance;
                // apply the new alpha level to the image pixel
                imagePixels[i] = AlphaChannel.apply(AlphaChannel.levelToApplicableValue(alpha), imagePixel);
            }
        }
        // create the image
        image = createImageFromPixels(imagePixels, image.getWidth(), image.getHeight());
        // return the result
        return context.withImage(image);
    }

    protected int[] getPixelsFromImage(BufferedImage image)
    {
        // Reading and writing pixels are overridable hooks.
        return FastestPixels.readPixels(image);
    }

    protected BufferedImage createImageFromPixels(int[] pixels, int w, int h)
    {
        // The output uses the adapted image type, not the input's type.
        BufferedImage result = new BufferedImage(w, h, ImageUtils.getAdaptedBufferedImageType());
        FastestPixels.writePixels(pixels, result);
        return result;
    }
}
