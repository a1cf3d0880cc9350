/*
 * Crops or extends the context image to a rectangle expressed as fractions of the image. The
 * offsets move the window center relative to the image center, and width and height scale the
 * image size, with values above 1 reaching past the edges. getBounds turns the fractions into
 * pixel bounds that getOverflowingSubImage extracts, including any area outside the image.
 * getInverted builds the window that restores the original framing.
 */
package xy.phoyo.filter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

/**
 * Window to crop (or dilate) an image.
 *
 */
public class Window extends AbstractFilter
{
    public double centerOffsetX = 0;
    public double centerOffsetY = 0;
    public double width = 1;
    public double height = 1;

    public String getCaption()
    {
        return T.t("Crop or extend");
    }

    public void createFieldControls(JPanel editPane, ICrudItemControlListener modificationListener)
    {
        // centerOffsetX
        createSlinnerFieldControl(editPane, "centerOffsetX", new SpinnerNumberModel(0d, -1d, 1d, 0.005),
            T.t("x"));
        // centerOffsetY
        createSlinnerFieldControl(editPane, "centerOffsetY", new SpinnerNumberModel(0d, -1d, 1d, 0.005),
            T.t("y"));
        // width
        createSlinnerFieldControl(editPane, "width", new SpinnerNumberModel(0.5d, 0d, 2d, 0.005),
            T.t("width"));
        // height
        createSlinnerFieldControl(editPane, "height", new SpinnerNumberModel(0.5d, 0d, 2d, 0.005),
            T.t("height"));
    }

    protected FilteringContext doExecute(FilteringContext context)
    {
        // retrieve the image
        BufferedImage image = context.getImage();
        // compute the sub image
        Rectangle rect = getBounds(image.getWidth(), image.getHeight());
        BufferedImage newImage = ImageUtils.getOverflowingSubImage(image, rect.x, rect.y, rect.width, rect.height);
        // return the result
        return context.withImage(newImage);
    }

    private Rectangle getBounds(int imW, int imH)
    {
        return getBounds(centerOffsetX, centerOffsetY, width, height, imW, imH);
    }

    /**
     * Example: width 0.5 and centerOffsetX 0.2 invert to width 2 and offset -0.4. Applied to the
     * 50-pixel crop taken from a 100-pixel image, this gives 100 pixels centered back on the
     * original center.
     */
    public Window getInverted()
    {
        Window result = new Window();
        result.width = 1/width;
        result.height = 1/height;
        result.centerOffsetX = -result.width * centerOffsetX;
        result.centerOffsetY = -result.height * centerOffsetY;
        return result;
    }

    /**
     * Offset 0 puts the center at half the surface size. Example: a 200 by 100 surface with
     * offsets 0.25 and 0 and size 0.5 by 1 gives a 100 by 100 box centered at (150, 50).
     */
    public static Rectangle getBounds(double windowCenterOffsetX, double windowCenterOffsetY,
        double windowWidth, double windowHeight, int surfaceWidth, int surfaceHeight)
    {
        // width and height
        double dw = surfaceWidth * windowWidth;
        double dh = surfaceHeight * windowHeight;
         // centerOffsetX
        double dCenterX = surfaceWidth  * (windowCenterOffsetX + 0.5);
        // centerOffsetY
        double dCenterY = surfaceHeight * (windowCenterOffsetY + 0.5);
        // compute the bounds shape
        return MathUtils.getBoundsAroundCenter(dCenterX, dCenterY, dw, dh).getBounds();
    }
}
