/*
 * Turns the Blur filter into a one-setting smoothing step. The level field, edited through a
 * spinner bounded 1 to 10, sets both the blur radius and its threshold before the blur runs on the
 * context.
 */
package xy.phoyo.filter;

import javax.swing.JPanel;

import xy.phoyo.translation.T;
import xy.phoyo.window.component.crud.ICrudItemControlListener;

public class Smoothing extends AbstractFilter
{
    public int level = 5;

    public String getCaption()
    {
        return T.t("Smoothing");
    }

    protected void createFieldControls(JPanel editPane, ICrudItemControlListener modificationListener)
    {
        createSlinnerFieldControl(editPane, "level", 1, 10, T.t("level"));
    }

    protected FilteringContext doExecute(FilteringContext context)
    {
        Blur blur = new Blur();
        blur.radius = level;
        // The threshold grows with the radius: level 5 gives radius 5 and threshold 10.
        blur.threshold = 5 + level;
        return blur.execute(context);
    }
}
