/*
 * Resizes the image by independent width and height factors, drawing it smoothly scaled into a new
 * image; a negative factor also mirrors it along that axis.
 */
package xy.phoyo.filter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.TheConstants;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Rescaling extends AbstractFilter {

    public double widthFactor = 1;
    
    public double heightFactor = 1;
    
    @Override
    public String getCaption() {
	return T.t("Rescaling");
    }
    
    @Override
    public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        createSlinnerFieldControl(panel, "widthFactor", new SpinnerNumberModel(1.0, 0.0, 2.0, 0.005), T.t("width factor"));
        createSlinnerFieldControl(panel, "heightFactor", new SpinnerNumberModel(1.0, 0.0, 2.0, 0.005), T.t("height factor"));
    }
    
    @Override
    protected FilteringContext doExecute(FilteringContext context) {
	// Sizes are rounded, so a factor small enough to round to zero on either axis yields the
	// not-found image instead of an empty one.
	int newWidth = MathUtils.round(context.getImage().getWidth() * widthFactor);
        int newHeight = MathUtils.round(context.getImage().getHeight() * heightFactor);
        if (newWidth == 0)
            return context.withImage(ImageUtils.getBufferedImage(TheConstants.notFoundImage));
        if (newHeight == 0)
            return context.withImage(ImageUtils.getBufferedImage(TheConstants.notFoundImage));
        boolean flipHorizontally = false;
        boolean flipVertically = false;
        // The sign is removed before allocating, since image dimensions must be positive; it
        // survives as a flip flag.
        if (newWidth < 0) {
            newWidth = -newWidth;
            flipHorizontally = true;
        }
        if (newHeight < 0) {
            flipVertically = true;
            newHeight = -newHeight;
        }
        BufferedImage image = context.getImage();
        BufferedImage newImage = new BufferedImage(newWidth, newHeight, ImageUtils.getAdaptedBufferedImageType());
        Graphics2D g = newImage.createGraphics();
        if (flipHorizontally) {
            // Translate then mirror maps x to newWidth - x; with newWidth 50 (100 pixels at factor
            // -0.5), pixel 0 lands at 50, the right edge.
            g.translate(newWidth, 0);
            g.scale(-1, 1.0);
        }
        if (flipVertically) {
            // The vertical flip works the same way, and both transforms compose when both factors
            // are negative.
            g.translate(0, newHeight);
            g.scale(1.0, -1);
        }
        ImageUtils.drawSmoothlyScaled(g, image, 0, 0, newWidth, newHeight);
        g.dispose();
        return context.withImage(newImage);
    }

}
