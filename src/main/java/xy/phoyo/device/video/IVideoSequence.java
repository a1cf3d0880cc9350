/*
 * Frames plus their rate; callers create a frame iterator, then dispose it.
 */
package xy.phoyo.device.video;

import java.awt.Image;
import java.util.Iterator;

public interface IVideoSequence {

	float getFps();
	Iterator<Image> createFrameIterator();
	void disposeFrameIterator(Iterator<Image> frameIterator);
}
