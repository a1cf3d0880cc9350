/*
 * Read access to per-pixel background trends, their resolution, readiness and lock object.
 */
package xy.phoyo.filter.vision;

import java.awt.Dimension;
import java.awt.Point;

public interface IImageTrend
{

	boolean isReady();

	PixelTrend getPixelTrend(Point pixelPosition);

	Dimension getResolution();

	Object getModificationMutex();

}
