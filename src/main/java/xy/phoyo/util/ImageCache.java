/*
 * Caches decoded images up to a configured size, loading them either from disk or, for paths under
 * a virtual directory, from classpath resources, and downscaling any image larger than the
 * configured maximum dimension. PHOYO_INSTANCE stores every entry with Long.MAX_VALUE as its
 * last-known modification time stamp in place of the one given.
 * getSessionThemeImageCaptionByFilePath lists the replaceable theme images with display captions,
 * and SessionTheme uses its keys to know which image files make up a theme.
 */
package xy.phoyo.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import xy.phoyo.ClassInMainPackage;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.format.CollageFormat;
import xy.phoyo.feature.format.DecorFormat;
import xy.phoyo.feature.format.IdentityFormat;
import xy.phoyo.feature.format.MontageFormat;
import xy.phoyo.feature.format.SimpleVideoFormat;
import xy.phoyo.feature.format.VideoLoopFormat;
import xy.phoyo.feature.media.EmailMedia;
import xy.phoyo.feature.media.FileTransferMedia;
import xy.phoyo.feature.media.PrintMedia;
import xy.phoyo.feature.media.QRCodeMedia;
import xy.phoyo.translation.T;

public class ImageCache extends AbstractFileCache<BufferedImage> {

  public static final ImageCache PHOYO_INSTANCE = new ImageCache() {
    @Override
    public FileCachedStructure put(String filePath, Object data, long lastKnownModificationTimeStamp) {
      return super.put(filePath, data, Long.MAX_VALUE);
    }
  };

  protected ImageCache() {
    super(TheConfiguration.ImageProcessingConfiguration.imageCacheSize);
  }

  /**
   * Absolute path under the current directory named after this class; a file below it is never
   * read from disk but mapped to a classpath resource, e.g. <virtual dir>/images/a.png becomes
   * resource "images/a.png" resolved relative to ClassInMainPackage's package.
   */
  public static final File CLASS_PATH_VIRTUAL_DIRECTORY = new File(ImageCache.class.getName() + ".CLASS_PATH_VIRTUAL_DIRECTORY").getAbsoluteFile();

  @Override
  protected BufferedImage loadData(File file) {
    try {
      BufferedImage image;
      if(FileUtils.isAncestor(CLASS_PATH_VIRTUAL_DIRECTORY, file)) {
        String resourceRelativePath = FileUtils.relativizeFile(CLASS_PATH_VIRTUAL_DIRECTORY, file).getPath();
        image = ImageUtils.loadAdaptedImage(ClassInMainPackage.class.getResourceAsStream(resourceRelativePath));
      } else {
        image = ImageUtils.loadAdaptedImage(file);
      }
      // Example: with a maximum of 1000, a 3000x2000 image is scaled to fit in 1000x1000 keeping
      // its ratio, about 1000x667; an image within the limit on both sides is returned unchanged.
      if(image.getWidth(null) > TheConfiguration.ImageProcessingConfiguration.imageMaximumDimension
          || image.getHeight(null) > TheConfiguration.ImageProcessingConfiguration.imageMaximumDimension) {
        image = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(image, TheConfiguration.ImageProcessingConfiguration.imageMaximumDimension, TheConfiguration.ImageProcessingConfiguration.imageMaximumDimension, true, true));
      }
      return image;
    } catch(IOException e) {
      throw new UnexpectedError(e);
    }
  }

  public static Map<String, String> getSessionThemeImageCaptionByFilePath() {
    // LinkedHashMap keeps insertion order, so callers listing these captions see them in the order
    // written here.
    Map<String, String> result = new LinkedHashMap<>();
    result.put(TheConstants.wallPaperImageFilePath, T.t("Background"));
    result.put(TheConstants.idleScreenImageFilePath, T.t("Idle screen"));
    result.put(TheConstants.leftArrowImageFilePath, T.t("Selection change left arrow"));
    result.put(TheConstants.rightArrowImageFilePath, T.t("Selection change right arrow"));
    result.put(TheConstants.returnImageFilePath, T.t("Return"));
    result.put(TheConstants.screenButton1ImageFilePath, T.t("Button 1"));
    result.put(TheConstants.screenButton2ImageFilePath, T.t("Button 2"));
    result.put(TheConstants.physicalButton1IconFilePath, T.t("Button 1 icon"));
    result.put(TheConstants.physicalButton2IconFilePath, T.t("Button 2 icon"));
    result.put(TheConstants.rawPhotoImageFilePath, FileTransferMedia.getKind());
    result.put(TheConstants.montageImageFilePath, MontageFormat.getKind());
    result.put(TheConstants.collageImageFilePath, CollageFormat.getKind());
    result.put(TheConstants.idCardImageFilePath, IdentityFormat.getKind());
    result.put(TheConstants.decorImageFilePath, DecorFormat.getKind());
    result.put(TheConstants.simpleVideoImageFilePath, SimpleVideoFormat.getKind());
    result.put(TheConstants.videoLoopImageFilePath, VideoLoopFormat.getKind());
    result.put(TheConstants.printImageFilePath, PrintMedia.getKind());
    result.put(TheConstants.fileTransferImageFilePath, FileTransferMedia.getKind());
    result.put(TheConstants.emailImageFilePath, EmailMedia.getKind());
    result.put(TheConstants.qrCodeImageFilePath, QRCodeMedia.getKind());
    result.put(TheConstants.paymentImageFilePath, T.t("Payment"));
    result.put(TheConstants.printInProgressImageFilePath, T.t("Ongoing printing"));
    result.put(TheConstants.administrationImageFilePath, T.t("Administration"));
    return result;
  }

}
