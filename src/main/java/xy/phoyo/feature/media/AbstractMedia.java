/*
 * Base class for the ways a finished product can be delivered. A static factory builds the
 * candidate media from configuration flags and then drops any medium the selected format is not
 * compatible with. Subclasses call saveInto to write a formatted result into a directory under a
 * timestamped name. The save applies the filter from getInitialOrientationRestoringFilter, which
 * turns non-Portrait pages back to portrait. cleanUp reports the end of the session to
 * SessionsLimiter, but only when the session neither timed out nor failed.
 */
package xy.phoyo.feature.media;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import xy.phoyo.SessionsLimiter;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AbstractBusinessFeature;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.util.ImageUtils;

public abstract class AbstractMedia extends AbstractBusinessFeature {
  protected AbstractMedia(ProductExecutionFeature productExecution) {
    super(productExecution);
  }

  @Override
  protected void cleanUp() {
    super.cleanUp();

    // Notify that the session is over, except if a failure occurred
    if (!isTimedOut() && !isInError())
      SessionsLimiter.sessionEnded();
  }

  /**
   * The base class supplies no preconfiguration feature and returns null; subclasses can override
   * this to supply one.
   */
  public AbstractFeature getPreconfigurationFeature() {
    return null;
  }

  /**
   * When onlyEnabledMedias is false, every medium is built whatever its enabled flag says. In both
   * cases the list is then pruned by format compatibility, so it can come back empty. The order is
   * print, file transfer, email, QR code. For example, with only email enabled and
   * onlyEnabledMedias true, the result is a single EmailMedia, or an empty list if the format
   * rejects it.
   */
  public static List<AbstractMedia> getAvailableMedias(boolean onlyEnabledMedias, ProductExecutionFeature productExecution) {
    List<AbstractMedia> result = new ArrayList<>();
    if (!onlyEnabledMedias || TheConfiguration.PrintMediaConfiguration.enabled) {
      PrintMedia media = new PrintMedia(productExecution);
      result.add(media);
    }

    if (!onlyEnabledMedias || TheConfiguration.FileTransferMediaConfiguration.enabled) {
      FileTransferMedia media = new FileTransferMedia(productExecution);
      result.add(media);
    }

    if (!onlyEnabledMedias || TheConfiguration.EmailMediaConfiguration.enabled) {
      EmailMedia media = new EmailMedia(productExecution);
      result.add(media);
    }

    if (!onlyEnabledMedias || TheConfiguration.QrcodeMediaConfiguration.enabled) {
      QRCodeMedia media = new QRCodeMedia(productExecution);
      result.add(media);
    }

    // Exclude medias from the list that are not compatible with the format selected by the user
    for (Iterator<AbstractMedia> iterator = result.iterator(); iterator.hasNext();) {
      AbstractMedia media = iterator.next();
      if (!productExecution.getSelectedFormat().isCompatibleWith(media))
        iterator.remove();
    }

    return result;
  }

  /**
   * Throws StandardError before writing anything if dir is not an existing directory, and returns
   * the file that was written.
   */
  protected File saveInto(IShootingResult formattedResult, File dir) {
    // Check if the given directory exists
    if (!dir.isDirectory())
      throw new StandardError("Directory not found: '" + dir + "'");

    // Get a new file into which this session will be saved
    String extension = formattedResult.getFileExtension();
    // The name is the local time to the second plus the result's extension, so two saves into the
    // same directory within the same second get the same path.
    File outputFile =  new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "." + extension);

    formattedResult.save(outputFile, getInitialOrientationRestoringFilter());

    return outputFile;
  }

  // If the selected page orientation is not Portrait, the image must be turned back to portrait before saving it
  protected AbstractFilter getInitialOrientationRestoringFilter() {
    String pageOrientation = getProductExecution().getSelectedFormat().getPageOrientation();
    // Any value other than exactly "Portrait", null included, gets a restoring filter that
    // captures the orientation string. For Portrait the method returns null, and callers pass that
    // null straight on as the save filter.
    if (!"Portrait".equals(pageOrientation)) {
      return new AbstractHeadlessFilter() {
        @Override
        protected FilteringContext doExecute(FilteringContext context) {
          return context.withImage(ImageUtils.changeOrientationBackToPortrait(context.getImage(), pageOrientation));
        }
      };
    } else
      return null;
  }
}
