package xy.phoyo.filter.vision;

import java.awt.image.BufferedImage;

import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FastestRGBAccess;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.util.ImageUtils;

/**
 * Filter to modify the image based on the values of a mask. The mask is built the first time,
 * and resized if the image size changes.
 */
public abstract class AbstractMaskFilter extends AbstractHeadlessFilter
{
    /**
     * The mask is kept between runs of this instance and reused while its size still matches.
     */
    private BufferedImage mask;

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
        final int[] maskPixels = Mask.data(mask);
        // retrieve the source image
        final BufferedImage srcImage = context.getImage();
        // compute the data from the source image, and apply it to the mask
        FastestRGBAccess.scan(srcImage, new FastestRGBAccess.ScanFilter()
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
        // retrieve the source image
        final BufferedImage srcImage = context.getImage();
        // create the destination image
        BufferedImage dstImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(),
            ImageUtils.getAdaptedBufferedImageType());
        // retrieve the mask pixels
        final int[] maskPixels = Mask.data(mask);
        // the transfer
        FastestRGBAccess.transfer(srcImage, dstImage, new FastestRGBAccess.TransferFilter()
        {
            public int get(int x, int y, int rgb, int [] srcPixels)
            {
                // retrieve the mask pixel value
                int pixelIndex = x + srcImage.getWidth() * y;
                int maskData = maskPixels[pixelIndex];
                // apply the mask on the color
                rgb = applyMaskData(x, y, rgb, srcPixels, maskData);
                // continue the transfer
                return rgb;
            }
        });
        // return the new image
        return context.withImage(dstImage);
    }

    /**
     * compute the data for the mask from the input image. By default, use the pixel data directly.
     */
    protected int extractMaskData(int x, int y, int rgb, int[] srcPixels)
    {
        // Default mask data is taken from the pixel itself, so without an override the mask
        // mirrors the image.
        return Mask.pixelToData(rgb);
    }

    /**
     * apply the mask data onto the source pixel in the input image. By default, the lower level wins.
     */
    protected int applyMaskData(int x, int y, int rgb, int[] srcPixels, int maskData)
    {
        // The lower level wins: the source pixel is kept when its level is below the mask's,
        // otherwise the mask data is applied to it.
        if(Mask.dataToLevel(Mask.pixelToData(rgb)) < Mask.dataToLevel(maskData))
            return rgb;
        else
            return Mask.dataToPixel(maskData, rgb);
    }

    /**
     * resize the mask, so that it has the same size as the image
     */
    protected BufferedImage resizeMask(BufferedImage mask, FilteringContext context)
    {
        return Mask.getScaledInstance(mask, context.getImage().getWidth(), context.getImage().getHeight());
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
        // Created at the image's size, so the row-major indexing in updateMask and applyMask
        // holds.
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
