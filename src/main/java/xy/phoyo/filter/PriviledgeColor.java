/*
 * Selects a color like DiscriminateColor, but blends component values gradually by distance.
 */
package xy.phoyo.filter;

import xy.phoyo.translation.T;
import xy.phoyo.util.MathUtils;

public class PriviledgeColor extends DiscriminateColor {
 
    @Override
    public String getCaption() {
	return T.t("Select color (the following filters will only affect the specified color)");
    }
    
    @Override
    protected int getColorComponentValue(int c1, int c2, double distanceRatio) {
	return MathUtils.round(c1 + (c2 - c1) * (1.0 - distanceRatio));		// smoothed transition
    }

}
