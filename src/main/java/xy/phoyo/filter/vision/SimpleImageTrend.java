/*
 * Stores one PixelTrend per pixel of a fixed resolution in a row-major array, with a ready flag
 * set by callers and a mutex that readers such as the exposure stabilizer lock while scanning.
 * copy rebuilds the whole grid from another trend under this object's mutex.
 */
package xy.phoyo.filter.vision;

import java.awt.Dimension;
import java.awt.Point;

public class SimpleImageTrend implements IImageTrend {

	private Dimension resolution;

	private PixelTrend[] pixelTrends;

	private Object modificationMutex = new Object();

	private boolean ready = false;

	public SimpleImageTrend(Dimension resolution) {
		this.resolution = resolution;
		// Every cell is filled up front, so getPixelTrend never returns null while the array
		// exists.
		this.pixelTrends = new PixelTrend[resolution.width * resolution.height];
		for (int i=0; i<this.pixelTrends.length; i++) {
			this.pixelTrends[i] = new PixelTrend();
		}
	}

	public PixelTrend[] getPixelTrends() {
		return pixelTrends;
	}

	@Override
	public Dimension getResolution() {
		return resolution;
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}


	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public PixelTrend getPixelTrend(Point pixelPosition) {
		if (pixelTrends == null) {
			return null;
		}
		// Row-major index: (3, 2) at width 640 is 3 + 2 × 640 = 1283.
		return this.pixelTrends[pixelPosition.x + (pixelPosition.y * resolution.width)];
	}

	@Override
	public Object getModificationMutex() {
		return this.modificationMutex ;
	}

	public void copy(IImageTrend other) {
		synchronized (this.modificationMutex) {
			// A source with no resolution leaves this trend without a grid, so getPixelTrend then
			// returns null.
			if (other.getResolution() != null) {
				this.resolution = new Dimension(other.getResolution());
				this.pixelTrends = new PixelTrend[resolution.width * resolution.height];
				for (int x=0; x<this.resolution.width; x++) {
					for (int y=0; y<this.resolution.height; y++) {
						Point pixelPosition = new Point(x, y);
						int pixelIndex = pixelPosition.x + pixelPosition.y * resolution.width;
						this.pixelTrends[pixelIndex] = new PixelTrend();
						// Each cell gets its own PixelTrend, so later changes to the source do not
						// reach this copy.
						this.pixelTrends[pixelIndex].copy(other.getPixelTrend(pixelPosition));
					}
				}
			} else {
				this.resolution = null;
				this.pixelTrends = null;
			}
			this.ready = other.isReady();
		}
	}
}
