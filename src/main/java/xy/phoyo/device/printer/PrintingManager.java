/*
 * Builds page layouts from the configured paper size and margins and uses them to render one image
 * onto a printer, into an in-memory image, or onto a single-page PDF. Each output path gets a
 * PageFormat from createPageFormat and hands the image to ThePrintable, which scales it into the
 * imageable area and draws it. Printing runs under a timeout guard, looks up the configured print
 * service, builds a Book of copies and submits it again for as long as the retrying flag is set
 * during a pass, with ThePrintJobListener reporting how each job ends. The printing strategy is
 * loaded by reflection from its configured name and kept in static fields shared by every
 * instance. Paper sizes that a printer supports are read from its media attributes and turned into
 * PaperSpecification values.
 */
package xy.phoyo.device.printer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.device.AbstractHotDeviceDriverConfigurationManagement;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;

public class PrintingManager
{
	/**
	 * Paper size plus four margins, all in whole millimeters. compareTo looks only at width and
	 * height, while equals and hashCode use all six fields, so compareTo can return 0 for two
	 * specs that equals treats as different.
	 */
	public static class PaperSpecification
		implements Comparable<PaperSpecification>
	{
		private int widthMillimeters;
		
		private int heightMillimeters;
		
		private int leftMarginMillimiters;
		
		private int rightMarginMillimiters;
		
		private int topMarginMillimiters;
		
		private int bottomMarginMillimiters;

		public int getWidthMillimeters()
		{
			return widthMillimeters;
		}

		public void setWidthMillimeters(int widthMillimeters)
		{
			this.widthMillimeters = widthMillimeters;
		}

		public int getHeightMillimeters()
		{
			return heightMillimeters;
		}

		public void setHeightMillimeters(int heightMillimeters)
		{
			this.heightMillimeters = heightMillimeters;
		}

		public int getLeftMarginMillimiters()
		{
			return leftMarginMillimiters;
		}

		public void setLeftMarginMillimiters(int leftMarginMillimiters)
		{
			// Margins are clamped to at least 2 mm, so passing 0 or a negative value stores 2.
			this.leftMarginMillimiters = Math.max (2, leftMarginMillimiters);
		}

		public int getRightMarginMillimiters()
		{
			return rightMarginMillimiters;
		}

		public void setRightMarginMillimiters(int rightMarginMillimiters)
		{
			this.rightMarginMillimiters = Math.max (2, rightMarginMillimiters);
		}

		public int getTopMarginMillimiters()
		{
			return topMarginMillimiters;
		}

		public void setTopMarginMillimiters(int topMarginMillimiters)
		{
			this.topMarginMillimiters = Math.max (2, topMarginMillimiters);
		}

		public int getBottomMarginMillimiters()
		{
			return bottomMarginMillimiters;
		}

		public void setBottomMarginMillimiters(int bottomMarginMillimiters)
		{
			this.bottomMarginMillimiters = Math.max (2, bottomMarginMillimiters);
		}
		
		public boolean isValid()
		{
			if (leftMarginMillimiters < 0) return false;
			if (rightMarginMillimiters < 0) return false;
			if (topMarginMillimiters < 0) return false;
			if (bottomMarginMillimiters < 0) return false;
			
			// The left margin must end before the right margin begins. For example, width 100 with
			// left 2 and right 98 gives 2 >= 2, which is invalid, so a valid spec always has a
			// positive imageable width, and likewise a positive imageable height.
			if (leftMarginMillimiters >= widthMillimeters - rightMarginMillimiters) return false;
			if (topMarginMillimiters >= heightMillimeters - bottomMarginMillimiters) return false;
			
			return true;
		}
		
		@Override
		public int compareTo(PaperSpecification o)
		{
			int result = 0;
			
			// Orders by width and then by height, with margins ignored; getSupportedPaperSizes
			// relies on this ordering when it sorts.
			result = new Integer(widthMillimeters).compareTo(new Integer(o.widthMillimeters));
			if (result != 0) return result;
			
			result = new Integer(heightMillimeters).compareTo(new Integer(o.heightMillimeters));
			if (result != 0) return result;
			
			return 0;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + bottomMarginMillimiters;
			result = prime * result + heightMillimeters;
			result = prime * result + leftMarginMillimiters;
			result = prime * result + rightMarginMillimiters;
			result = prime * result + topMarginMillimiters;
			result = prime * result + widthMillimeters;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			PaperSpecification other = (PaperSpecification) obj;
			if (bottomMarginMillimiters != other.bottomMarginMillimiters) return false;
			if (heightMillimeters != other.heightMillimeters) return false;
			if (leftMarginMillimiters != other.leftMarginMillimiters) return false;
			if (rightMarginMillimiters != other.rightMarginMillimiters) return false;
			if (topMarginMillimiters != other.topMarginMillimiters) return false;
			if (widthMillimeters != other.widthMillimeters) return false;
			return true;
		}

		@Override
		public String toString()
		{
			// Produces text such as "(-2) 210 (-2) mm  x  (-3) 297 (-5) mm", with each dimension
			// flanked by the margins taken from it.
			return MessageFormat.format(
					  "(-{0}) {1} (-{2}) mm  x  (-{3}) {4} (-{5}) mm"
					, leftMarginMillimiters
					, widthMillimeters
					, rightMarginMillimiters
					, topMarginMillimiters
					, heightMillimeters
					, bottomMarginMillimiters);
		}
	}
	
	/**
	 * Lists the printer names. If no printer is configured, it takes the first one found, because
	 * getSupportedPaperSizes throws when printerName is empty; get(0) throws if no printer is
	 * found.
	 */
	public static void main(String[] args) throws Exception
	{
		PrintingManager printingManager = new PrintingManager ();
		System.out.println ("Printers: " + printingManager.getAvailablePrinterNames ());
		if (TheConfiguration.PrintingConfiguration.printerName.length () == 0)
		{
			TheConfiguration.PrintingConfiguration.printerName = printingManager.getAvailablePrinterNames ().get (0);
			System.out.println ("Current printer: " + TheConfiguration.PrintingConfiguration.printerName);
		}
		System.out.println ("Paper sizes: " + printingManager.getSupportedPaperSizes ());
	}
	
	/**
	 * Resolution choices for printToMemory callers.
	 */
	public static final int BAD_QUALITY_MEMORY_PRINT_DPI = 72;
	
	public static final int MEDIUM_QUALITY_MEMORY_PRINT_DPI = 150;
	
	/** Full quality memory printing. */
	public static final int GOOD_QUALITY_MEMORY_PRINT_DPI = 300;
	
	/** Effective dots per inch for printed output. */
	public static final int PRINT_DPI = 72;

	/**
	 * Set by initializePrintService, which print and getSupportedPaperSizes call just before they
	 * read this field.
	 */
	private PrintService printService;
	
	/**
	 * Cleared at the start of each pass of the print loop; another pass runs only if this is set
	 * back to true through setRetrying during the pass.
	 */
	private boolean retrying;
	
	/**
	 * True only while print(Image, int, boolean) runs; it is reset in a finally block, so a
	 * timeout or an error still clears it.
	 */
	private boolean printing = false;

	/**
	 * Static, so a single strategy is shared by all PrintingManager instances. Its constructor
	 * receives the instance captured when the driver manager below was first created.
	 */
	private static PrintingStrategy printingStrategy;
	
	private static AbstractHotDeviceDriverConfigurationManagement<String> printingStrategyDriverManager;
	
	protected boolean isRetrying()
	{
		return retrying;
	}

	protected void setRetrying(boolean retrying)
	{
		this.retrying = retrying;
	}

	/**
	 * The driver manager is created once and given the hooks below. Each call runs manage() and
	 * then returns whatever installExpectedDriver last stored, or null after
	 * uninstallCurrentDriver.
	 */
	public PrintingStrategy getPrintingStrategy()
	{
		if (printingStrategyDriverManager == null) 
			printingStrategyDriverManager = new AbstractHotDeviceDriverConfigurationManagement<String>()
		{
			@Override
			protected String getExpectedDriverName()
			{
				return TheConfiguration.PrintingConfiguration.strategy;
			}

			@Override
			protected boolean sameDriver(String driver1, String driver2)
			{
				return driver1.equals (driver2);
			}

			@Override
			protected void installExpectedDriver()
			{
				try
				{
					if ("".equals (TheConfiguration.PrintingConfiguration.strategy))
						throw new StandardError ("Printing strategy name not set");
					
					// The class name is the strategy package plus the configured name plus
					// "PrintingStrategy", so the name "Foo" loads FooPrintingStrategy from that
					// package; the class needs a public constructor that takes a PrintingManager.
					// Any failure, including the empty-name error above, is rewrapped with the
					// strategy name.
					printingStrategy = (PrintingStrategy) Class
							.forName (PrintingStrategy.class.getPackage ().getName () + "." + TheConfiguration.PrintingConfiguration.strategy + "PrintingStrategy")
							.getConstructor (PrintingManager.class)
							.newInstance (PrintingManager.this);
				}
				catch (Exception e)
				{
					throw new StandardError ("Error while initializing the printer strategy of type '" + TheConfiguration.PrintingConfiguration.strategy + "': " + e.toString (), e);
				}
			}

			@Override
			protected void uninstallCurrentDriver()
			{
				printingStrategy = null;
			}

			// This manager has no device to switch on or off, so it always reports the device as
			// inactive and the activation hooks do nothing.
			@Override
			protected boolean isDeviceActive()
			{
				return false;
			}

			@Override
			protected void activateDevice()
			{
			}

			@Override
			protected void deactivateDevice()
			{
			}
		};
		
		printingStrategyDriverManager.manage ();

		return printingStrategy;
	}

	public boolean isPrinting()
	{
		return printing;
	}
	
	/**
	 * Rasterizes the whole page at the given dpi: the result is the full paper size in dots, and
	 * the image is placed inside the margins exactly as on paper.
	 */
	public BufferedImage printToMemory (final Image image, int dpi)
	{
		final PageFormat pageFormat = createPageFormat (dpi);
		Paper paper = pageFormat.getPaper ();

		final BufferedImage result = new BufferedImage (
				  MathUtils.round (Double.valueOf (paper.getWidth ()))
				, MathUtils.round (Double.valueOf (paper.getHeight ()))
				, ImageUtils.getAdaptedBufferedImageType ());
		
		final Graphics2D g2d = result.createGraphics ();
		// Filled white first so the margins and any uncovered strip around the scaled image come
		// out white.
		g2d.setColor (Color.WHITE);
		g2d.fillRect (0, 0, result.getWidth (), result.getHeight ());
		
		try
		{
			createPrintable (image).
					print (g2d, pageFormat, 0);
		}
		catch (PrinterException e) {
			// Printable.print declares PrinterException, but ThePrintable never throws it, so any
			// such exception is treated as unexpected.
			throw new UnexpectedError (e);
		}
		
		g2d.dispose ();
		
		return result;
	}
	
	/**
	 * Uses PRINT_DPI (72) so the page size in dots equals PDF points, both being units of 1/72
	 * inch. The content stream is closed before saving, and the document is closed in finally even
	 * if saving fails.
	 */
	public void printToPDF (Image image, File file) 
		throws IOException
	{
		final PageFormat pageFormat = createPageFormat (PRINT_DPI);
		Paper paper = pageFormat.getPaper ();
		PDDocument doc = new PDDocument ();
		try
		{
			PDPage page = new PDPage (
					new PDRectangle ((float) paper.getWidth (), (float) paper.getHeight ()));
			
		    doc.addPage(page);
		    PDPageContentStream contents = new PDPageContentStream (doc, page);
			
		    createPrintable (image).
				print (contents, pageFormat, doc);
			
			contents.close ();
			
			doc.save (file);
		}
		finally
		{
			doc.close ();
		}
	}
	
	/**
	 * Temporarily sets the four margins in the global configuration to zero so that
	 * createPageFormat sees none, then restores them in finally. Any other code that reads the
	 * configuration before print returns sees the zero margins.
	 */
	public void printWithoutMargins (BufferedImage image)
	{
		int topMarginMillimitersToRestore = TheConfiguration.PrintingConfiguration.topMarginMillimiters;
		int bottomMarginMillimitersToRestore = TheConfiguration.PrintingConfiguration.bottomMarginMillimiters;
		int leftMarginMillimitersToRestore = TheConfiguration.PrintingConfiguration.leftMarginMillimiters;
		int rightMarginMillimitersToRestore = TheConfiguration.PrintingConfiguration.rightMarginMillimiters;
		
		TheConfiguration.PrintingConfiguration.topMarginMillimiters = 0;
		TheConfiguration.PrintingConfiguration.bottomMarginMillimiters = 0;
		TheConfiguration.PrintingConfiguration.leftMarginMillimiters = 0;
		TheConfiguration.PrintingConfiguration.rightMarginMillimiters = 0;		
		
		try
		{
			print (image);
		}
		finally
		{
			TheConfiguration.PrintingConfiguration.topMarginMillimiters = topMarginMillimitersToRestore;
			TheConfiguration.PrintingConfiguration.bottomMarginMillimiters = bottomMarginMillimitersToRestore;
			TheConfiguration.PrintingConfiguration.leftMarginMillimiters = leftMarginMillimitersToRestore;
			TheConfiguration.PrintingConfiguration.rightMarginMillimiters = rightMarginMillimitersToRestore;
		}
	}
	
	/**
	 * One copy, waiting until the job ends.
	 */
	public synchronized void print (final Image image)
	{
		print (image, 1, true);
	}
	
	/**
	 * Synchronized, so only one print per instance runs at a time. The whole job runs inside
	 * withoutFreezing, so it is abandoned with an UnexpectedError if it takes longer than
	 * freezeTimeoutMilliSeconds.
	 */
	public synchronized void print (final Image image, final int copyCount, final boolean waitForPrintingJobEnd)
	{
		this.printing = true;
		
		try
		{
			withoutFreezing(new Runnable() {
				@Override
				public void run() 
				{
					// The strategy's initialization event comes before the print service lookup,
					// so the strategy is prepared before any printer is selected.
					getPrintingStrategy ().handlePrintingInitializationEvent ();
					
					initializePrintService ();
										
					Log.info("Printing...");

					PageFormat pageFormat = createPageFormat (PRINT_DPI);
					
					Book book = new Book ();
					// One page per copy, each with its own rescaled image; a copyCount of 0 or
					// less leaves the book empty.
					for (int i = 0; i < copyCount; i++) 
						book.append (createPrintable (fixPrintPoorQualityOnSomeDevices (image)), pageFormat);
					
					// The report is reset once, before the retry loop, so it covers every attempt
					// of this print call.
					getPrintingStrategy ().resetReport ();
					
					do {
						
						retrying = false;
						
						// A new job, document and listener are created on each pass, because a
						// DocPrintJob takes only one print call.
						DocPrintJob printJob = printService.createPrintJob ();
						Doc doc = new SimpleDoc (
								book, 
								DocFlavor.SERVICE_FORMATTED.PAGEABLE, 
								null);
						
						ThePrintJobListener listener = createPrintJobListener ();
						printJob.addPrintJobListener (listener);
						
						// The last error is cleared so that the listener's messages for this pass
						// cannot carry an error left over from an earlier one.
						PrintingManager.this.getPrintingStrategy().setLastError(null);
						PrintingManager.this.getPrintingStrategy().handlePrintjobStartEvent();
						PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet ();
						printAttributes.add (PrintQuality.HIGH);
						// The job is named after the selected printer service.
						printAttributes.add (new JobName (printService.getName (), Locale.getDefault ()));
						try
						{
							printJob.print (doc, printAttributes);
							
							// When waiting, this polls once a second until the listener is marked
							// dead (failed, cancelled, no more events or completed). Without
							// waiting, the pass ends as soon as the job has been submitted.
							if (waitForPrintingJobEnd) 
							{
								// On attend la fin de l'impression.
								while (listener.isDead () == false)
									MiscUtils.sleepSafely (1000);
							}
						}
						catch (Exception e)
						{
							// UnexpectedError propagates out of the loop; every other exception
							// goes to the strategy's error handler instead.
							if (e instanceof UnexpectedError) throw (UnexpectedError) e;
							
							PrintingManager.this.getPrintingStrategy().handlePrintJobErrorEvent(e);
						}
						finally
						{
							// Runs on every pass, whether the job succeeded, failed or rethrew.
							PrintingManager.this.getPrintingStrategy().handlePrintJobStopEvent();
						}
									
						if (retrying)
							Log.info("Retrying to print");
					} while (retrying);
					
					getPrintingStrategy ().handlePrintingTerminationEvent ();
				}
				
				// Resamples the image to the pixel size it will occupy in the printable area at
				// the configured dpiOption, so the printer receives pixels at that density and not
				// at the source resolution. dpiOption is parsed with Integer.valueOf, so
				// non-numeric text throws NumberFormatException.
				private Image fixPrintPoorQualityOnSomeDevices (Image image)
				{
					int rescaleDpi = Integer.valueOf (TheConfiguration.PrintMediaConfiguration.dpiOption);
					Rectangle2D.Double scaledBounds = getImageScaledBoundsInsidePrintableArea (image.getWidth (null), image.getHeight (null), rescaleDpi);
					Dimension scaledSize = MathUtils.toDimension (MathUtils.getSize (scaledBounds));
					// With antialiasing, ImageUtils does the scaling; otherwise AWT's SCALE_SMOOTH
					// instance is used, which produces its pixels lazily when drawn.
					if (TheConfiguration.PrintMediaConfiguration.antialiasing)
						return ImageUtils.scalePreservingRatio (image, scaledSize.width, scaledSize.height, true, true);
					else
						return image.getScaledInstance (scaledSize.width, scaledSize.height, Image.SCALE_SMOOTH);
					
				}
			});
		}
		finally
		{
			// Reset even when the timeout guard throws.
			printing = false;
		}
	}

	protected ThePrintable createPrintable(Image image)
	{
		return new ThePrintable (image);
	}
	
	/**
	 * Runs the job through MiscUtils.runWithTimeout; a false result means the time limit was
	 * exceeded and becomes an UnexpectedError.
	 */
	protected void withoutFreezing (Runnable runnable)
	{
		if (MiscUtils.runWithTimeout (new Runnable() {
			public void run() {
				runnable.run();
			}
		}, TheConfiguration.PrintingConfiguration.freezeTimeoutMilliSeconds, null) == false)
			throw new UnexpectedError ("Time out error. The software execution may become unstable");
	}

	private ThePrintJobListener createPrintJobListener()
	{
		return new ThePrintJobListener ();
	}

	/**
	 * Fails before any lookup if no printer name is configured. Names must match exactly and are
	 * case-sensitive; if several services share a name, the last one listed wins.
	 */
	private void initializePrintService()
	{
		Log.info ("Initializing printing");
		
		if (TheConfiguration.PrintingConfiguration.printerName.length () == 0)
			throw new StandardError (T.t("The printing device to use was not specified in the configuration"));

		List<PrintService> availablePrinters = getAvailablePrinters ();
		
		printService = null;
		for (PrintService candidatePrinter: availablePrinters) {
			if (TheConfiguration.LoggingConfiguration.verbose)
				Log.info("Found printer service: '" + candidatePrinter.getName () + "'");
			
			if (TheConfiguration.PrintingConfiguration.printerName.equals (candidatePrinter.getName ()))
				printService = candidatePrinter;
		}
		
		Log.info (availablePrinters.size () + " printer service(s) found");
		
		if (printService == null)
			throw new StandardError("'" + TheConfiguration.PrintingConfiguration.printerName + "' printer service not found");

		Log.info("Selected printer service: '" + TheConfiguration.PrintingConfiguration.printerName + "'");
	}

	public List<String> getAvailablePrinterNames()
	{
		List<String> result = new ArrayList<> ();
		
		for (PrintService serv: getAvailablePrinters ())
			result.add (serv.getName ());
		
		return result;
	}
	
	/**
	 * Services that accept GIF input streams, plus the strategy's test service when it has one and
	 * the built-in test printer when enabled. Because this calls getPrintingStrategy, listing
	 * printers also needs a strategy name that loads.
	 */
	private List<PrintService> getAvailablePrinters ()
	{
		List<PrintService> result = new ArrayList<> ();
		
		result.addAll (Arrays.asList (PrintServiceLookup.lookupPrintServices (DocFlavor.INPUT_STREAM.GIF, null)));
		
		PrintService printerStrategyTestService = getPrintingStrategy ().getTestFakePrintService ();
		if (printerStrategyTestService != null)
			result.add (printerStrategyTestService);
		
		if (TheConfiguration.PrintingConfiguration.testPrinterEnabled)
			result.add (TestPrintService.INSTANCE);
		
		return result;
	}
	
	/**
	 * For each named media size with known dimensions, asks the printer for its printable areas on
	 * that media and turns each area into margins. For example, on A4 (210 mm wide) with an area
	 * at x 4 and 202 mm wide, the right margin is 210 - 4 - 202 = 4. Margins under 2 mm are raised
	 * to 2 by the setters.
	 */
	public List<PaperSpecification> getSupportedPaperSizes ()
	{
		initializePrintService ();
		
		List<PaperSpecification> result = new ArrayList<> ();
		
		for (Media media: ((Media[]) printService.getSupportedAttributeValues (Media.class, null, null)))
		{
			if (media instanceof MediaSizeName == false) continue;
			
			MediaSizeName msn = (MediaSizeName) media;
			MediaSize ms = MediaSize.getMediaSizeForName (msn);
			if (ms == null) continue;
			
			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet ();
			aset.add (msn);
			
			MediaPrintableArea[] printableAreas = (MediaPrintableArea[]) printService.getSupportedAttributeValues (MediaPrintableArea.class, null, aset);
			for (MediaPrintableArea pa: printableAreas)
			{
				PaperSpecification ps = new PaperSpecification ();
				ps.setWidthMillimeters (Math.round (ms.getX (MediaSize.MM)));
				ps.setHeightMillimeters (Math.round (ms.getY (MediaSize.MM)));
				
				ps.setLeftMarginMillimiters (Math.round (pa.getX (MediaSize.MM)));
				ps.setTopMarginMillimiters (Math.round (pa.getY (MediaSize.MM)));
				ps.setRightMarginMillimiters (
						Math.round (ms.getX (MediaSize.MM) - pa.getX (MediaSize.MM) - 								pa.getWidth (MediaSize.MM)));
				ps.setBottomMarginMillimiters (
						Math.round (ms.getY (MediaSize.MM) - pa.getY (MediaSize.MM) - pa.getHeight (MediaSize.MM)));
				
				if (ps.isValid ())
					result.add (ps);
			}
		}
		
		// distinct() uses equals, which covers all six fields, and sorted() uses width then
		// height, so one paper size with different margins stays as separate, adjacent entries.
		result = result.stream ().distinct ().sorted ().collect(Collectors.toList ());
		
		return result;
	}
	
	/**
	 * Reads the paper size and margins from the configuration on every call and converts them to
	 * dots at dpi. The imageable area is the paper minus the margins: a paper 800 dots wide with a
	 * left margin of 20 and a right margin of 30 gives an area starting at x 20 and 750 dots wide.
	 */
	protected PageFormat createPageFormat (int dpi)
	{
		PageFormat pageFormat = new PageFormat();
		Paper paper = pageFormat.getPaper();
		
		double widthDots = MathUtils.millimetersToDots (TheConfiguration.PrintingConfiguration.paperWidthMillimeters, dpi);
		double heightDots = MathUtils.millimetersToDots (TheConfiguration.PrintingConfiguration.paperHeightMillimeters, dpi);
		
		paper.setSize(widthDots, heightDots);
		
		double leftMarginDots = MathUtils.millimetersToDots (TheConfiguration.PrintingConfiguration.leftMarginMillimiters, dpi);
		double rightMarginDots = MathUtils.millimetersToDots (TheConfiguration.PrintingConfiguration.rightMarginMillimiters, dpi);
		double topMarginDots = MathUtils.millimetersToDots (TheConfiguration.PrintingConfiguration.topMarginMillimiters, dpi);
		double bottomMarginDots = MathUtils.millimetersToDots (TheConfiguration.PrintingConfiguration.bottomMarginMillimiters, dpi);
		
		double insideMarginsWidth = paper.getWidth() - (rightMarginDots + leftMarginDots);
		double insideMarginsHeight = paper.getHeight() - (bottomMarginDots + topMarginDots);
		
		paper.setImageableArea(leftMarginDots, topMarginDots, insideMarginsWidth, insideMarginsHeight);
		
		pageFormat.setPaper(paper);
		
		return pageFormat;
	}
	
	public Rectangle2D.Double getImageScaledBoundsInsidePrintableArea(int imageWidth, int imageHeight, int dpi)
	{
		PageFormat pageFormat = createPageFormat (dpi);
		
		return MathUtils.getImageScaledBoundsInsidePrintableArea (imageWidth, imageHeight, pageFormat);
	}
	
	/**
	 * A zero imageable height gives an infinite or NaN ratio instead of an exception, because this
	 * is double division.
	 */
	public double getPrintableAreaWidthOverHeightRatio()
	{
		PageFormat pageFormat = createPageFormat (MEDIUM_QUALITY_MEMORY_PRINT_DPI);
		
		return pageFormat.getImageableWidth () / pageFormat.getImageableHeight ();
	}
	
	/**
	 * 
	 * @return A java.awt.Rectangle containing the printable area, in dots
	 */
	public Rectangle getPrintableAreaDots(int dpi)
	{
		// Each coordinate is rounded on its own, so x + w can differ by one dot from the rounded
		// right edge.
		PageFormat pageFormat = createPageFormat (dpi);
		
		int x = MathUtils.round (pageFormat.getImageableX ());
		int y = MathUtils.round (pageFormat.getImageableY ());
		
		int w = MathUtils.round (pageFormat.getImageableWidth ());
		int h = MathUtils.round (pageFormat.getImageableHeight ());
		
		return new Rectangle(x, y, w, h);
	}
	
	public Dimension getPaperSizeDots (int dpi)
	{
		PageFormat pageFormat = createPageFormat (dpi);
		
		Paper paper = pageFormat.getPaper ();
		return new Dimension (MathUtils.round (Double.valueOf (paper.getWidth ())), MathUtils.round (Double.valueOf (paper.getHeight ())));
	}
	
	/**
	 * Draws the same image whatever the page index and always reports PAGE_EXISTS. A Book holds
	 * one entry per copy, so each copy prints as one page.
	 */
	protected class ThePrintable
		implements Printable
	{
		private Image image;
		
		public ThePrintable(Image image)
		{
			this.image = image;
		}
		
		@Override
		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
				throws PrinterException 
		{
			Graphics2D graphics2d = (Graphics2D) graphics;
			// The same bounds computation drives the printer, memory and PDF outputs, so all three
			// place the image identically.
			Rectangle2D.Double bounds = MathUtils.getImageScaledBoundsInsidePrintableArea (image.getWidth (null), image.getHeight (null), pageFormat);
			
			ImageUtils.setSmoothScalingRenderingHints (graphics2d);
			graphics2d.setRenderingHint (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			graphics2d.drawImage (
					  image
					, MathUtils.round (Double.valueOf (bounds.x))
					, MathUtils.round (Double.valueOf (bounds.y))
					, MathUtils.round (Double.valueOf (bounds.width))
					, MathUtils.round (Double.valueOf (bounds.height))
					, null);
			
			return Printable.PAGE_EXISTS;
		}
		
		public void print (PDPageContentStream contents, PageFormat pageFormat, PDDocument doc)
		    throws IOException
		{
			// The image is converted to a BufferedImage and embedded without lossy compression.
			PDImageXObject pdImage = LosslessFactory.createFromImage (doc, ImageUtils.getBufferedImage (image));
			
			Rectangle2D.Double drawBounds = MathUtils.getImageScaledBoundsInsidePrintableArea (image.getWidth (null), image.getHeight (null), pageFormat);
			// The bounds are page coordinates already; PDF's y axis goes up from the page bottom
			drawBounds.y = pageFormat.getHeight () - drawBounds.y - drawBounds.height;
			
			contents.drawImage (
					pdImage, 
					(float) drawBounds.x, 
					(float) drawBounds.y, 
					(float) drawBounds.width, 
					(float) drawBounds.height);
			
		}
	}
	
	/**
	 * Tracks the end of one job; the print loop polls dead from its own thread until a terminal
	 * event sets it.
	 */
	private class ThePrintJobListener
		implements PrintJobListener
	{
		private boolean dead = false;
			
		public boolean isDead ()
		{
			return dead;
		}
	
		/**
		 * Adds the strategy's last error to the message and attaches it as the cause when one is
		 * present.
		 */
		private void throwError (String generalErrorMsg)
		{
			if (getPrintingStrategy ().getLastError () != null)
				throw new StandardError (generalErrorMsg + ": " + getPrintingStrategy ().getLastError ().toString (), getPrintingStrategy ().getLastError ());
			else
				throw new StandardError (generalErrorMsg);	
		}
		
		@Override
		public void printJobFailed(PrintJobEvent event) 
		{
			dead = true;
			throwError ("Print job failed");
		}
		
		@Override
		public void printJobCanceled(PrintJobEvent event) 
		{	
			dead = true;
			throwError ("Cancelled print job");
		}
		
		@Override
		public void printJobNoMoreEvents(PrintJobEvent event) 
		{
			dead = true;
			
			// Hands this listener and the event to the strategy after marking the job finished.
			getPrintingStrategy ().handlePrintJobNoMoreEvents (ThePrintJobListener.this, event);
		}
		
		@Override
		public void printJobRequiresAttention(PrintJobEvent event) 
		{
			// Does not set dead, so a waiting print keeps polling after this error is thrown.
			throwError ("Blocked print job");
		}
	
		@Override
		public void printDataTransferCompleted(PrintJobEvent pje) 
		{
			// rien à faire.
		}
	
		@Override
		public void printJobCompleted(PrintJobEvent pje) 
		{
			dead = true;
			Log.info("Print job completed");
		}
	}
}
