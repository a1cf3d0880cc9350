/*
 * Wraps one picture as a shooting result. The icon and printable images are the picture itself,
 * and apply builds a new result from the filter's output. save renders the picture through the
 * print manager, optionally filters that rendering and writes it as PNG.
 */
package xy.phoyo.shooting;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xy.phoyo.Log;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.FilteringContext;

/**
 * A picture shooting result. It may be saved as PNG file.
 * 
 */
public class PhotoShootingResult implements IShootingResult {
  private BufferedImage picture;

  public PhotoShootingResult(BufferedImage picture) {
    this.picture = picture;
  }

  public BufferedImage getPicture() {
    return picture;
  }

  @Override
  public BufferedImage getIconImage() {
    return picture;
  }

  @Override
  public BufferedImage getPrintableImage() {
    return picture;
  }

  @Override
  public PhotoShootingResult apply(AbstractFilter filter) {
    // Returns a new result built from the filter's output image; this instance keeps its own
    // picture.
    return new PhotoShootingResult(filter.execute(new FilteringContext().withImage(picture)).getImage());
  }

  @Override
  public String getFileExtension() {
    return "png";
  }

  @Override
  public void save(File outputFile, AbstractFilter outputFilter) {
    Log.info("Writing the picture to the file '" + outputFile + "'");
    try {
      // The optional output filter is applied to the image that printToMemory returns for 300, not
      // to the stored picture.
      BufferedImage outputImage = FormattedPicturePrintingManager.get().printToMemory(picture, 300);
      if (outputFilter != null) {
        outputImage = outputFilter.execute(new FilteringContext().withImage(outputImage)).getImage();
      }
      ImageIO.write(outputImage, getFileExtension(), outputFile);
    } catch (Throwable t) {
      // Any failure, whether from the print manager, the filter or ImageIO, is rethrown as a
      // StandardError naming the file.
      throw new StandardError("Failed to write the file '" + outputFile + "': " + t.toString(), t);
    }
  }
}
