/*
 * Shifts the color temperature of the context image with the jhlabs TemperatureFilter, driven by
 * the value field, which the editor spinner bounds to 2000 through 9000.
 */
package xy.phoyo.filter;

import com.jhlabs.image.TemperatureFilter;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Temperature extends AbstractFilter
{
    public int value = 6650;

    public String getCaption()
    {
        return T.t("Color temperature");
    }

    public void createFieldControls(JPanel editPane, ICrudItemControlListener modificationListener)
    {
        createSlinnerFieldControl(editPane, "value", 2000, 9000, T.t("value"));
    }

    protected FilteringContext doExecute(FilteringContext context)
    {
        BufferedImage src = context.getImage();
        TemperatureFilter filter = new TemperatureFilter();
        filter.setTemperature(this.value);
        // With a null destination the filter allocates a new image, so the source stays untouched
        // and the result replaces it in a new context.
        BufferedImage image = filter.filter(src, null);
        return context.withImage(image);
    }
}
