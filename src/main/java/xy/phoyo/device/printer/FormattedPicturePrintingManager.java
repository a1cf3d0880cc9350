/*
 * Prints pictures after applying the configured image filters. When a banner image exists, each
 * page is split into the banner's area and the remaining area for the picture. When the license
 * does not allow unwatermarked pictures, a translucent rotated "TRIAL" text image is drawn over
 * the whole page. The two split areas are derived from Banner.getArea and Banner.getRemainingArea,
 * and each becomes a new PageFormat whose imageable area is offset from the original one. The
 * bounds reported for a picture use the same remaining area, so they match where the picture is
 * drawn. The shared instance is created on the first call to get().
 */
package xy.phoyo.device.printer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

import xy.phoyo.License;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.draw.Banner;

public class FormattedPicturePrintingManager extends PrintingManager {
	private static FormattedPicturePrintingManager INSTANCE;

	public FormattedPicturePrintingManager() {
		// Rotates the text watermark image to landscape orientation before it is used on pages.
		TRIAL_WATERMARK = ImageUtils.changeOrientationFromPortraitTo(TRIAL_WATERMARK, "Landscape");
	}

	/**
	 * Gray text image whose alpha of 64 out of 255 leaves it about one quarter opaque.
	 */
	private static BufferedImage TRIAL_WATERMARK = ImageUtils.getTextImage(T.t("TRIAL"), 500, new Color(128,128,128,64));
	
	public static FormattedPicturePrintingManager get() {
		if(INSTANCE==null) INSTANCE = new FormattedPicturePrintingManager();
		return INSTANCE;
	}

	@Override
	public synchronized void print(Image image, int copyCount, boolean waitForPrintingJobEnd) {
		// Filtering happens once per call, before the base class receives the image and prints the
		// requested copies.
		image = ImageUtils.filter(image, TheConfiguration.PrintMediaConfiguration.imageFilters);
		super.print(image, copyCount, waitForPrintingJobEnd);
	}

	public Rectangle2D.Double getImageScaledBoundsInsidePrintableArea(int imageWidth, int imageHeight, final int dpi) {
		// Without a banner the base computation is used; with one, the picture is fitted into the
		// area left beside the banner for a page format built at the given dpi.
		if(Banner.get()==null)
			return super.getImageScaledBoundsInsidePrintableArea(imageWidth, imageHeight, dpi);
		else
			return MathUtils.getImageScaledBoundsInsidePrintableArea(imageWidth, imageHeight, restrictToBannerRemainingArea(createPageFormat(dpi)));		
	}


	@Override
	protected xy.phoyo.device.printer.PrintingManager.ThePrintable createPrintable(final Image image) {
		return new ThePrintable(image) {
			// Read once when the printable is created, so one job uses the same banner for all its
			// drawing.
			BufferedImage banner = Banner.get();
			@Override
			public int print(final Graphics graphics, final PageFormat pageFormat, int pageIndex)
					throws PrinterException {
				// The banner is drawn first into its area, then the picture into the rest; any
				// result other than PAGE_EXISTS (such as NO_SUCH_PAGE for a later page index) is
				// returned at once and stops further drawing.
				if(banner!=null) {
					PageFormat pageFormatForBanner = restrictToBannerArea(pageFormat);
					int result = new ThePrintable(banner).print(graphics, pageFormatForBanner, pageIndex);
					if(result!=Printable.PAGE_EXISTS) return result;
					PageFormat pageFormatForImage = restrictToBannerRemainingArea(pageFormat);
					result = new ThePrintable(image).print(graphics, pageFormatForImage, pageIndex);
					if(result!=Printable.PAGE_EXISTS) return result;
				} else {
					int result = super.print(graphics, pageFormat, pageIndex);
					if(result!=Printable.PAGE_EXISTS) return result;
				}
				if(!License.allowsPicturesWithoutDemoWatermark()) {				
					// Drawn last over the full page format, so it lies on top of both the banner
					// and the picture.
					int result = new ThePrintable(TRIAL_WATERMARK).print(graphics, pageFormat, pageIndex);
					if(result!=Printable.PAGE_EXISTS) return result;
				}
				return Printable.PAGE_EXISTS;
			}
			
			@Override
			public void print(final PDPageContentStream contents, final PageFormat pageFormat, PDDocument doc) throws IOException {
				if(banner!=null) {
					PageFormat pageFormatForBanner = restrictToBannerArea(pageFormat);
					new ThePrintable(banner).print(contents, pageFormatForBanner, doc);
					PageFormat pageFormatForImage = restrictToBannerRemainingArea(pageFormat);
					new ThePrintable(image).print(contents, pageFormatForImage, doc);
				} else {
					super.print(contents, pageFormat, doc);
				}
			}
		};
	}
	
	protected PageFormat restrictToBannerRemainingArea(PageFormat pageFormat) {
		Dimension imageableSize = MathUtils.toDimension(new Point2D.Double(pageFormat.getImageableWidth(), pageFormat.getImageableHeight()));
		Rectangle imageArea = Banner.getRemainingArea(imageableSize);
		PageFormat pageFormatForImage = new PageFormat();
		pageFormatForImage.setOrientation(pageFormat.getOrientation());
		Paper paper = new Paper();
		paper.setSize(pageFormat.getPaper().getWidth(), pageFormat.getPaper().getHeight());
		// The remaining area's offsets are added to the original imageable origin: with origin
		// (36,36) and area (0,120,500,600), the new imageable area starts at (36,156) and is 500
		// by 600.
		paper.setImageableArea(pageFormat.getPaper().getImageableX()+imageArea.x, pageFormat.getPaper().getImageableY()+imageArea.y, imageArea.width, imageArea.height);
		pageFormatForImage.setPaper(paper);
		return pageFormatForImage;
	}

	protected PageFormat restrictToBannerArea(PageFormat pageFormat) {
		Dimension imageableSize = MathUtils.toDimension(new Point2D.Double(pageFormat.getImageableWidth(), pageFormat.getImageableHeight()));
		Rectangle bannerArea = Banner.getArea(imageableSize);
		PageFormat pageFormatForBanner = new PageFormat();
		pageFormatForBanner.setOrientation(pageFormat.getOrientation());
		Paper paper = new Paper();
		paper.setSize(pageFormat.getPaper().getWidth(), pageFormat.getPaper().getHeight());
		// Same construction as restrictToBannerRemainingArea, using the banner's own rectangle
		// instead.
		paper.setImageableArea(pageFormat.getPaper().getImageableX()+bannerArea.x, pageFormat.getPaper().getImageableY()+bannerArea.y, bannerArea.width, bannerArea.height);
		pageFormatForBanner.setPaper(paper);
		return pageFormatForBanner;
	}
	
	public static void main(String[] args) throws Exception {
		// Test entry point: when no printer is configured it picks the first available one, then
		// prints the given file or, with no argument, the built-in colors image; two or more
		// arguments throw.
		Main.initializeApplication();
		if(TheConfiguration.PrintingConfiguration.printerName.length()==0)
			TheConfiguration.PrintingConfiguration.printerName = get().getAvailablePrinterNames().get(0);
		if(args.length==1) {
			String filePath = args[0];
			BufferedImage image = ImageUtils.loadAdaptedImage(filePath);
			get().print(image);
		} else if(args.length==0) {
			get().print(ImageCache.PHOYO_INSTANCE.get( TheConstants.colorsImageFilePath));
		} else throw new RuntimeException("Invalid command line arguments. Expected: [<image-file-path-to-print>");
	}
}
