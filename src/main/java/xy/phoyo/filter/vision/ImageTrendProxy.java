/*
 * Forwards every IImageTrend call to a replaceable base trend, so holders of the proxy keep one
 * reference while setBase swaps the source. Each method dereferences base, so it must be non-null
 * before any call, and locking on the returned mutex locks the current base's mutex.
 */
package xy.phoyo.filter.vision;

import java.awt.Dimension;
import java.awt.Point;

public class ImageTrendProxy
implements IImageTrend
{

	// Variables
	// =========

	private IImageTrend base;

	// Constructor
	// ===========

	public ImageTrendProxy(IImageTrend base)
	{
		this.base = base;
	}

	// Properties
	// ==========

	public IImageTrend getBase()
	{
		return base;
	}

	public void setBase(IImageTrend base)
	{
		this.base = base;
	}

	// Methods
	// =======

	@Override
	public boolean isReady()
	{
		return this.base.isReady();
	}

	@Override
	public PixelTrend getPixelTrend(Point pixelPosition)
	{
		return this.base.getPixelTrend(pixelPosition);
	}

	@Override
	public Dimension getResolution()
	{
		return this.base.getResolution();
	}

	@Override
	public Object getModificationMutex()
	{
		return this.base.getModificationMutex();
	}

}
