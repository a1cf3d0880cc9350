/*
 * Specializes the box filter to a single component, the alpha level. Pixels are read as alpha
 * levels, averaged over the box, and written back as alpha through AlphaChannel.apply, with the
 * rest of the pixel passed along. Caption and control creation throw, so this filter cannot be
 * shown in the editor.
 */
package xy.phoyo.filter.vision;

import javax.swing.JPanel;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractBoxFilter;
import xy.phoyo.image.AlphaChannel;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class AlphaChannelBoxBlur extends AbstractBoxFilter
{
    public String getCaption()
    {
        throw new UnexpectedError();
    }

    public void createFieldControls(JPanel editPane, ICrudItemControlListener modificationListener)
    {
        throw new UnexpectedError();
    }

    protected int getComponentCount()
    {
        return 1;
    }

    protected int getComponentValueFromPixel(int pixel, int c)
    {
        switch(c)
        {
            // alpha
            case 0: return AlphaChannel.applicableValueToLevel(pixel);
            // Only component 0 exists, matching getComponentCount.
            default: throw new UnexpectedError();
        }
    }

    protected int getPixelWithNewComponentValue(int pixel, int c, int value)
    {
        switch(c)
        {
            // alpha
            case 0: return AlphaChannel.apply(AlphaChannel.levelToApplicableValue(value), pixel);
            default: throw new UnexpectedError();
        }
    }

    protected int getPrecomputedOutputValue(int sum, int count)
    {
        // Rounded mean of the box: a sum of 10 over 4 pixels gives round(2.5) = 3.
        return Math.round((float)sum / count);
    }
}
