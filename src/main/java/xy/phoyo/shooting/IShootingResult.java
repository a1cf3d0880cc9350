package xy.phoyo.shooting;

import java.awt.image.BufferedImage;
import java.io.File;

import xy.phoyo.filter.AbstractFilter;

/**
 * Object representing the result of the shooting -- pictures or videos.
 *
 */
public interface IShootingResult {
  /**
   * Returns the file extension to be applied to the output file, without dot (e.g. "gif").
   * 
   * @return The file extension to be applied to the output file, without dot (e.g. "gif").
   */
  String getFileExtension();

  /**
   * Saves the shooting result under the provided output file.
   * 
   * @param file The output file.
   * @param filter The filter to apply to the output (may be null).
   */
  void save(File file, AbstractFilter filter);

  /**
   * Returns an image that may be used for displaying the shooting result in an icon (like thumbnail ...).
   * 
   * @return An image that may be used for displaying the shooting result in an icon (like thumbnail...).
   */
  BufferedImage getIconImage();

  /**
   * Returns the image to print for this result; for a video it is the first frame.
   */
  BufferedImage getPrintableImage();

  /**
   * Returns a new result with the filter applied to every image; the receiver keeps its own
   * content.
   */
  IShootingResult apply(AbstractFilter fx);
}
