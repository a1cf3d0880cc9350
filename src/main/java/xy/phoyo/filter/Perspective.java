/*
 * Warps the image with the JH Labs PerspectiveFilter, mapping its corners to four points given as
 * fractions of the image width and height.
 */
package xy.phoyo.filter;

import com.jhlabs.image.PerspectiveFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Perspective extends AbstractFilter {
    
    /**
     * In their defaults the pairs (x0,y0) to (x3,y3) run top-left, top-right, bottom-right,
     * bottom-left, so an unchanged filter maps each corner onto itself.
     */
    public double x0 = 0;
    
    public double y0 = 0;
    
    public double x1 = 1;
    
    public double y1 = 0;
    
    public double x2 = 1;
    
    public double y2 = 1;
    
    public double x3 = 0;
    
    public double y3 = 1;

    @Override
    public String getCaption() {
        return T.t("Perspective");
    }
    
    @Override
    public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        for (int i = 0; i < 4; i++) {
            String positionString = " " + (i + 1);
            // Field names are built as "x"+i and "y"+i, so they must match the eight fields above.
            createSlinnerFieldControl(panel, "x" + i, new SpinnerNumberModel(0.0, 0.0, 1.0, 0.005), T.t("horizontal position") + positionString);
            createSlinnerFieldControl(panel, "y" + i, new SpinnerNumberModel(0.0, 0.0, 1.0, 0.005), T.t("vertical position") + positionString);
        }
    }
    
    @Override
    protected FilteringContext doExecute(FilteringContext context) {
        BufferedImage src = context.getImage();
        int w = src.getWidth();
        int h = src.getHeight();
        PerspectiveFilter filter = new PerspectiveFilter();
        // Each fraction becomes pixels; for a 200x100 image, x1 = 0.5 and y2 = 0.8 give 100 and
        // 80.
        filter.setCorners((float) x0 * w, (float) y0 * h, (float) x1 * w, (float) y1 * h, (float) x2 * w, (float) y2 * h, (float) x3 * w, (float) y3 * h);
        BufferedImage result = filter.filter(src, null);
        return context.withImage(result);
    }

}
