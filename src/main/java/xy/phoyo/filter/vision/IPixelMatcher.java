/*
 * Tests pixel positions; NULL_MATCHER matches none, so an ImageTrendFeeder built with it excludes
 * no pixel from learning.
 */
package xy.phoyo.filter.vision;

import java.awt.Point;

public interface IPixelMatcher
{

	// Constants
	// =========

	public final static IPixelMatcher NULL_MATCHER = new IPixelMatcher()
	{
		@Override
		public boolean matches(Point pixelPosition)
		{
			return false;
		}
	};

	// Methods
	// =======

	boolean matches(Point pixelPosition);

}
