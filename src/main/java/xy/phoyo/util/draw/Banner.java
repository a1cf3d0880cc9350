/*
 * Supplies the optional print banner image and splits a printable area between the banner strip
 * and the rest of the page. get returns null when banners are disabled; otherwise it returns the
 * cached banner image, turned to landscape for the Left and Right positions. getArea calls get
 * only to learn whether a banner exists, then sizes a strip along the configured edge from
 * bannerSpaceRatio. getRemainingArea calls getArea and returns the complementary rectangle. All
 * three read the same global position setting and throw StandardError for anything other than Top,
 * Bottom, Left or Right, but only while banners are enabled.
 */
package xy.phoyo.util.draw;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;

public class Banner {
	/**
	 * Returns null when banners are off, so callers must test for null; the image is looked up in
	 * ImageCache before the position is validated.
	 */
	public static BufferedImage get() {
		if (TheConfiguration.GlobalConfiguration.bannerEnabled) {
			BufferedImage result = ImageCache.PHOYO_INSTANCE.get(TheConstants.bannerImageFilePath);
			// The position strings are compared case-sensitively, so a value such as "top" falls
			// through to the error branch.
			if ("Top".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom) 
					|| "Bottom".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
				// keep
			} else if ("Left".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
				// rotate
				result = ImageUtils.changeOrientationFromPortraitTo(result, "Landscape");
			} else if ("Right".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
				// rotate
				result = ImageUtils.changeOrientationFromPortraitTo(result, "Landscape");
			} else {
				// This is reached only when banners are enabled; with banners disabled an invalid
				// position is never reported.
				throw new StandardError("Invalid printing image banner location: '" 
						+ TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom + "'");
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when there is no banner. Otherwise returns the strip the banner occupies, in
	 * the printable area's own coordinates.
	 */
	public static Rectangle getArea(Dimension printableSize) {
		// The image is fetched only for this null test; the strip size depends on the space ratio,
		// not on the image's dimensions.
		BufferedImage bannerImage = get();
		if (bannerImage == null) {
			return null;
		}
		// else
		float spaceRatio = (float) TheConfiguration.GlobalConfiguration.bannerSpaceRatio;
		if ("Top".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			// Example: a 1000x1500 printable size with ratio 0.2 gives a strip at (0,0) sized
			// 1000x300.
			return new Rectangle(0, 0, printableSize.width, Math.round(spaceRatio * printableSize.height));
		} else if ("Bottom".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			// The strip sits against the bottom edge: with the same numbers, y = round(0.8*1500) =
			// 1200 and height = 300.
			return new Rectangle(0, Math.round((1.0f - spaceRatio) * printableSize.height), 
					printableSize.width, Math.round(spaceRatio * printableSize.height));
		} else if ("Left".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			// The Left and Right strips take the ratio of the width instead of the height, and
			// span the full height.
			return new Rectangle(0, 0, Math.round(spaceRatio * printableSize.width), printableSize.height);
		} else if ("Right".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			// This mirrors Bottom on the horizontal axis. For example, width 1000 and ratio 0.2
			// put the strip at x = 800, 200 wide.
			return new Rectangle(Math.round((1.0f - spaceRatio) * printableSize.width), 0, 
					Math.round(spaceRatio * printableSize.width), printableSize.height);
		} else {
			throw new StandardError("Invalid printing image banner location: '" 
					+ TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom + "'");
		}
	}

	/**
	 * Returns null rather than the full page when there is no banner, so callers handle both cases
	 * themselves.
	 */
	public static Rectangle getRemainingArea(Dimension printableSize) {
		Rectangle bannerArea = getArea(printableSize);
		if (bannerArea == null) {
			return null;
		}
		// else
		if ("Top".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			// The remaining area is what lies below the strip. For example, 1500 - 300 leaves 1200
			// rows starting at y = 300.
			Dimension resultSize = new Dimension(printableSize.width, printableSize.height - bannerArea.height);
			return new Rectangle(0, bannerArea.height, resultSize.width, resultSize.height);
		} else if ("Bottom".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			Dimension resultSize = new Dimension(printableSize.width, printableSize.height - bannerArea.height);
			// For Bottom the remaining area starts at the top; only the strip's height is used,
			// not its y.
			return new Rectangle(0, 0, resultSize.width, resultSize.height);
		} else if ("Left".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			Dimension resultSize = new Dimension(printableSize.width - bannerArea.width, printableSize.height);
			// For Left the remaining area starts just right of the strip, at x = strip width.
			return new Rectangle(bannerArea.width, 0, resultSize.width, resultSize.height);
		} else if ("Right".equals(TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom)) {
			Dimension resultSize = new Dimension(printableSize.width - bannerArea.width, printableSize.height);
			return new Rectangle(0, 0, resultSize.width, resultSize.height);
		} else {
			throw new StandardError("Invalid printing image banner location: '" 
					+ TheConfiguration.GlobalConfiguration.bannerPositionLeftOrRightOrTopOrBottom + "'");
		}
	}
}
