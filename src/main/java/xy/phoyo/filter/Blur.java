/*
 * Blurs the image with the JH Labs SmartBlurFilter, using the same radius horizontally and
 * vertically. The radius is a percentage scaled to the image size, and the threshold is passed
 * through unchanged.
 */
package xy.phoyo.filter;

import static xy.phoyo.translation.T.t;

import com.jhlabs.image.SmartBlurFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Blur extends AbstractFilter {

    public int radius = 10;

    public int threshold = 10;

    @Override
    public String getCaption() {
        return t("Selective blur");
    }

    @Override
    public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        createSlinnerFieldControl(panel, "radius", 1, 30, t("radius"));
        createSlinnerFieldControl(panel, "threshold", 0, 255, t("threshold"));
    }

    @Override
    protected FilteringContext doExecute(FilteringContext context) {
        BufferedImage src = context.getImage();
        SmartBlurFilter filter = new SmartBlurFilter();
        int relativeRadius = getRadiusAccordingImageSize(src);
        filter.setHRadius(relativeRadius);
        filter.setVRadius(relativeRadius);
        filter.setThreshold(threshold);
        BufferedImage result = filter.filter(src, null);
        return context.withImage(result);
    }

    /**
     * The radius is a percentage of half the smaller side, minus 1. For a 640 x 480 image with
     * radius 10: 480 / 2 - 1 = 239, then 239 * 10 / 100 = 23.9, which rounds to 24.
     */
    protected int getRadiusAccordingImageSize(BufferedImage image) {
        int result = Math.min(image.getWidth(), image.getHeight());
        result = result / 2 - 1;
        result = Math.round(result * this.radius / 100f);
        return result;
    }

}
