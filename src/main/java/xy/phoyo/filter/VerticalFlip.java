/*
 * Mirrors the context image top to bottom by drawing it into a new image of the same size through
 * a flipped transform. It has no settings, so no edit controls are created.
 */
package xy.phoyo.filter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class VerticalFlip extends AbstractFilter
{
    public String getCaption()
    {
        return T.t("Flip vertically");
    }

    public void createFieldControls(JPanel editPane, ICrudItemControlListener modificationListener)
    {
    }

    protected FilteringContext doExecute(FilteringContext context)
    {
        // retrieve the image
        BufferedImage inputImage = context.getImage();
        int width = inputImage.getWidth(null);
        int height = inputImage.getHeight(null);
        // apply the vertical flip
        BufferedImage dstImage = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
        Graphics2D g2d = dstImage.createGraphics();
        // Translating first and then scaling by -1 maps source y to height - y. The drawn image
        // therefore spans 0 to height exactly, upside down; the reverse order would draw it above
        // the canvas.
        g2d.translate(0, height);
        g2d.scale(1, -1);
        g2d.drawImage(inputImage, 0, 0, null);
        g2d.dispose();
        // return the flipped image
        return context.withImage(dstImage);
    }
}
