/*
 * Holds a frame size with value equality, ordering by pixel count and a compact text form. It also
 * offers a list of usual sizes and a helper that drops sizes beyond a limit.
 */
package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A camera frame resolution. Formats are equal when their sizes are, and are ordered by pixel
 * count, then by width. Shown as "640x480".
 */
public class FrameFormat implements Serializable, Comparable<FrameFormat> {

	private static final long serialVersionUID = 1L;

	/**
	 * Usual resolutions, for drivers that cannot list the supported ones. Unmodifiable.
	 */
	public static final List<FrameFormat> COMMON = Collections.unmodifiableList(Arrays.asList(
			new FrameFormat(320, 240),
			new FrameFormat(640, 480),
			new FrameFormat(800, 600),
			new FrameFormat(1024, 768),
			new FrameFormat(1280, 720),
			new FrameFormat(1280, 960),
			new FrameFormat(1600, 1200),
			new FrameFormat(1920, 1080),
			new FrameFormat(2048, 1536),
			new FrameFormat(2592, 1944),
			new FrameFormat(3264, 2448),
			new FrameFormat(3840, 2160),
			new FrameFormat(4000, 3000)));

	public int width;
	public int height;

	public FrameFormat(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Dimension toDimension() {
		return new Dimension(width, height);
	}

	/**
	 * Removes, in place, every format whose width or height exceeds maximumDimension.
	 */
	public static void prune(List<FrameFormat> formats, int maximumDimension) {
		// The list must support removal through its iterator; COMMON does not, so prune a copy of
		// it. With a limit of 1920, 1920x1080 is kept and 2048x1536 is removed.
		for (Iterator<FrameFormat> it = formats.iterator(); it.hasNext();) {
			FrameFormat format = it.next();
			if ((format.width > maximumDimension) || (format.height > maximumDimension)) {
				it.remove();
			}
		}
	}

	@Override
	public int compareTo(FrameFormat other) {
		// The products are computed as long so large sizes cannot overflow int: 50000x50000 is
		// 2,500,000,000, beyond Integer.MAX_VALUE.
		int result = Long.compare((long) width * height, (long) other.width * other.height);
		if (result == 0) {
			// Equal pixel counts are ordered by width: 480x640 comes before 640x480, both being
			// 307,200 pixels.
			result = Integer.compare(width, other.width);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FrameFormat)) {
			return false;
		}
		FrameFormat other = (FrameFormat) obj;
		return (width == other.width) && (height == other.height);
	}

	@Override
	public int hashCode() {
		// 640x480 hashes to 31*640+480 = 20,320; equal formats always get equal hashes.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
