/*
 * Reduces the image to a limited palette with the JH Labs QuantizeFilter, optionally dithering to
 * soften banding.
 */
package xy.phoyo.filter;

import com.jhlabs.image.QuantizeFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Quantization extends AbstractFilter {
    
    public int numberOfColors = 20;
    
    public boolean dither = false;

    @Override
    public String getCaption() {
	return T.t("Quantization");
    }
    
    @Override
    public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
        // The control limits the palette to 8 through 256 colors; the field default of 20 lies
        // inside that range.
        createSlinnerFieldControl(panel, "numberOfColors", 8, 256, T.t("number of colors"));
        createCheckBoxFieldControl(panel, "dither", T.t("dither"));
    }
    
    @Override
    protected FilteringContext doExecute(FilteringContext context) {
        BufferedImage src = context.getImage();
	QuantizeFilter filter = new QuantizeFilter();
	filter.setNumColors(numberOfColors);
	filter.setDither(dither);
	// A null destination lets the filter allocate the result image.
	BufferedImage result = filter.filter(src, null);
        return context.withImage(result);
    }

}
