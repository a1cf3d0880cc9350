package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.image.AlphaChannel;
import xy.phoyo.image.FastestPixels;
import xy.phoyo.util.ImageUtils;

/**
 * Filter to modify the image based on the values of a mask. The mask is built the first time,
 * and resized if the image size changes.
 */
public abstract class AbstractMaskingFilter extends AbstractHeadlessFilter
{
    /**
     * The mask persists between runs of this instance and is rebuilt only when missing.
     */
    private BufferedImage mask;

    /**
     * compute the data for the mask from the input image
     */
    protected abstract int extractMaskData(int x, int y, int rgb, int[] srcPixels);

    /**
     * compute the mask from the image, and apply it to the image
     */
    @Override
    protected FilteringContext doExecute(FilteringContext context)
    {
        // check if the mask is still valid
        if(isMaskValid(mask, context)==false)
            mask = buildMask(context);
        // is the mask size still valid?
        if(isMaskSizeValid(mask, context)==false)
            mask = resizeMask(mask, context);
        // update the mask data
        updateMask(mask, context);
        // apply the mask
        context = applyMask(mask, context);
        return context;
    }

    /**
     * update the data in the mask
     */
    protected void updateMask(BufferedImage mask, FilteringContext context)
    {
        // retrieve the mask pixels
        final int[] maskPixels = FastestPixels.accessPixels(mask);
        // retrieve the source image
        final BufferedImage srcImage = context.getImage();
        // compute the data from the source image, and apply it to the mask
        FastestPixels.scan(srcImage, new FastestPixels.ScanFilter()
        {
            public void handle(int x, int y, int rgb, int[] srcPixels)
            {
                // compute the mask pixel value
                int maskPixelValue = extractMaskData(x, y, rgb, srcPixels);
                // apply the data to the mask
                int pixelIndex = x + srcImage.getWidth() * y;
                maskPixels[pixelIndex] = maskPixelValue;
            }
        });
    }

    /**
     * apply the mask to the source image
     */
    protected FilteringContext applyMask(BufferedImage mask, FilteringContext context)
    {
        // The mask is applied through its alpha channel, producing a new image in the context.
        return context.withImage(AlphaChannel.transfer(mask, context.getImage(), true));
    }

    /**
     * resize the mask, so that it has the same size as the image
     */
    protected BufferedImage resizeMask(BufferedImage mask, FilteringContext context)
    {
        // Scaling keeps the earlier mask content; updateMask then rewrites the pixels the scan
        // visits.
        return AlphaChannel.getScaledImage(mask, context.getImage().getWidth(), context.getImage().getHeight());
    }

    /**
     * check if the mask is still of the right size
     */
    protected boolean isMaskSizeValid(BufferedImage mask, FilteringContext context)
    {
        if(mask.getWidth()!=context.getImage().getWidth())
            return false;
        if(mask.getHeight()!=context.getImage().getHeight())
            return false;
        return true;
    }

    /**
     * return the image used to store the mask
     */
    protected BufferedImage buildMask(FilteringContext context)
    {
        // Built at the image's exact size, so the first run never needs resizing.
        return new BufferedImage(context.getImage().getWidth(), context.getImage().getHeight(),
            ImageUtils.getAdaptedBufferedImageType());
    }

    /**
     * return false when the image passed as argument is no longer adapted to store the mask.
     * By default, return false only when no mask exists yet.
     */
    protected boolean isMaskValid(BufferedImage mask, FilteringContext context)
    {
        if(mask==null)
            return false;
        return true;
    }
}
