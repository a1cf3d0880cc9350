/*
 * Stands in for a printer: jobs render each page of a Book into an in-memory image and keep it, so
 * callers can read the pages back through getLastPrintedPages. The shared INSTANCE holds the page
 * list and a job count, which print raises and lowers around each job under the service's lock and
 * getAttributes reports as QueuedJobCount. During a job, print drives the printing strategy from
 * FormattedPicturePrintingManager through its events, then notifies job listeners on separate
 * threads.
 */
package xy.phoyo.device.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;

/**
 * <p>Implements a print service that doesn't really do any printing for testing purposes.</p>
 * <p>Provides a means to access the last printed pages.</p>
 */
public class TestPrintService implements PrintService {
	
	/**
	 * Single shared service; the constructor is private, so every job and page list goes through
	 * this instance.
	 */
	public static TestPrintService INSTANCE = new TestPrintService();
	
	/**
	 * Jobs currently inside print, reported as QueuedJobCount by getAttributes.
	 */
	private int jobQueueSize = 0; 
	/**
	 * Pages of all jobs in print order; print appends to it and nothing in this class removes
	 * them.
	 */
	private List<BufferedImage> lastPrintedPages = new ArrayList<BufferedImage>();
	
	private TestPrintService() {}
	
	@Override
	public String getName() {
		return "Test Printer";
	}

	public BufferedImage[] getLastPrintedPages() {
		// Returns a new array each call, so later prints don't change it, though the images
		// themselves are shared.
		return lastPrintedPages.toArray(new BufferedImage[lastPrintedPages.size()]);
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new TestPrintJob();
	}
	
	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
		attributes.add(new QueuedJobCount(jobQueueSize));
		return attributes; 
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		// The set holds only QueuedJobCount, so any other category yields null.
		return (T)getAttributes().get(category);
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return new DocFlavor[] {};
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return false;
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[] {};
	}
	
	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, 
		AttributeSet attributes) {
		// The paper sizes offered by the Paper page: the usual photo paper sizes, all of the page
		// printable, since pages are only kept in memory.
		if (category == Media.class)
			return new Media[] { MediaSizeName.ISO_A6, MediaSizeName.ISO_A5, MediaSizeName.ISO_A4, MediaSizeName.NA_5X7, MediaSizeName.NA_LETTER };
		// A printable area needs the chosen paper in attributes as a MediaSizeName; other requests
		// get null.
		if ((category == MediaPrintableArea.class) && (attributes != null) && (attributes.get(Media.class) instanceof MediaSizeName)) {
			MediaSize size = MediaSize.getMediaSizeForName((MediaSizeName) attributes.get(Media.class));
			// The whole sheet from the origin, in millimetres: ISO_A4 gives a 210 x 297 mm area.
			return new MediaPrintableArea[] { new MediaPrintableArea(0, 0, size.getX(MediaSize.MM), size.getY(MediaSize.MM), MediaSize.MM) };
		}
		return null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return false;
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return new HashAttributeSet();
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	private class TestPrintJob implements DocPrintJob {
		
		List<PrintJobListener> listeners = new ArrayList<PrintJobListener>();
		
		@Override
		public PrintService getPrintService() {
			return TestPrintService.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		@Override
		public void addPrintJobListener(PrintJobListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {}

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			// Fetched before taking the lock; this strategy receives every report, error and event
			// call of the job.
			PrintingStrategy printingStrategy = FormattedPicturePrintingManager.get().getPrintingStrategy();
			// Holding the service's lock runs jobs one at a time and guards the counter and page
			// list.
			synchronized (TestPrintService.this) {
				++jobQueueSize;
				try { 
					printingStrategy.resetReport();
					printingStrategy.setLastError(null);
					printingStrategy.handlePrintjobStartEvent();
					// Only a SimpleDoc carrying a Book is accepted; other docs or print data fail
					// with ClassCastException.
					SimpleDoc simpleDoc = (SimpleDoc)doc;
					
					Book book;
					try {
						book = (Book)simpleDoc.getPrintData();
					} catch (IOException e) {
						throw new UnexpectedError(e);
					}

					for (int i = 0; i < book.getNumberOfPages(); ++i) {
						PageFormat pageFormat = book.getPageFormat(i);
						Printable printable = book.getPrintable(i);
						// Image size is the page size in points truncated to int: a 595.28 x
						// 841.89 pt page gives 595 x 841 pixels.
						BufferedImage screenshot = new BufferedImage(
							(int)pageFormat.getWidth(), (int)pageFormat.getHeight(), 
							ImageUtils.getAdaptedBufferedImageType());
						
						Graphics2D g2d = screenshot.createGraphics();
						try {
							// A new image starts with all pixels zero, so the white fill gives
							// unpainted parts the colour of paper.
							g2d.setColor(Color.WHITE);
							g2d.fillRect(0, 0, screenshot.getWidth(), screenshot.getHeight());
							printable.print(g2d, pageFormat, 0);
						} catch (PrinterException e) {
							// The strategy hears of the error before the job aborts; the finally
							// still disposes the graphics and sends the stop event, and no later
							// pages are rendered.
							printingStrategy.handlePrintJobErrorEvent(e);
							throw new UnexpectedError(e);
						} finally {
							g2d.dispose();
							printingStrategy.handlePrintJobStopEvent();
						}
						lastPrintedPages.add(screenshot);
					}
					// Sent once after all pages; with zero pages only the start and termination
					// events occur.
					printingStrategy.handlePrintingTerminationEvent();
					for (final PrintJobListener listener : listeners) {
						// Each listener runs on its own thread, so print returns without waiting
						// for listener code.
						new Thread(MiscUtils.formatThreadName(TestPrintJob.class, "Listener")) {
							@Override
							public void run() {
								listener.printJobNoMoreEvents(null);							
							}
						}.start();
					}
				} finally {
					--jobQueueSize;
				}
			}
		}
	}
}
