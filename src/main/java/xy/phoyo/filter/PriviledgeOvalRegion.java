/*
 * Selects an oval region like DiscriminateOvalRegion, but blends component values gradually with
 * the distance factor.
 */
package xy.phoyo.filter;

import xy.phoyo.translation.T;
import xy.phoyo.util.MathUtils;

public class PriviledgeOvalRegion extends DiscriminateOvalRegion {

    @Override
    public String getCaption() {
	return T.t("Privilege oval region (the following filters will only affect the specified oval region)");
    }
    
    @Override
    protected int getComponentValue(double distanceToRegionFactor, int c1, int c2) {
	return MathUtils.round(c1 + (c2 - c1) * (1.0 - distanceToRegionFactor)); // smoothed transition
    }

}
