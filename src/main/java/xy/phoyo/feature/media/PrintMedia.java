/*
 * Prints the product's formatted picture and offers an optional step to choose the number of
 * copies. When copy selection is allowed, the preconfiguration feature shows counts from 1 to the
 * configured copy count and stores the choice in copyCount, multiplying the unit price by it.
 * getFirstStep picks one of two paths from waitForPrintingJobEnd: a PrintingScreen that pulls the
 * image through an accessor, or a background job that prints and then shows a confirmation screen.
 * On both paths the picture is saved for reprinting and, if configured, copied to a directory
 * before it reaches the printer.
 */
package xy.phoyo.feature.media;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.screen.PrintingScreen;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class PrintMedia extends AbstractMedia {

	/**
	 * Starts at the configured copy count and is replaced by the user's choice in the selection
	 * step; getTitle, the PRINTING screen and printSynchronously all read it, so the selection
	 * must finish before printing starts.
	 */
	protected int copyCount;

	public PrintMedia(ProductExecutionFeature productExecution) {
		super(productExecution);
		copyCount = TheConfiguration.PrintingConfiguration.copyCount;
		// This is the price of one print; the selection step's cleanUp rescales it once a count is
		// chosen.
		setPrice(TheConfiguration.PrintMediaConfiguration.price);
	}

	@Override
	public AbstractFeature getPreconfigurationFeature() {
		// With selection disabled there is no preconfiguration feature, so copyCount and the price
		// keep their constructor values.
		if (!TheConfiguration.PrintMediaConfiguration.copyCountSelectionAllowed) {
			return null;
		}
		else {
			return new AbstractFeature(getExecutionWindow()) {
				AbstractStep SELECTING_NUMBER_OF_COPIES = new AbstractStep() {
					@Override
					public SelectionScreen getScreen(ExecutionWindow w) {
						return getExecutionWindow().getScreen(SelectionScreen.class);
					}

					@Override
					public void setUp(ExecutionWindow w) {
						SelectionScreen screen = getScreen(w);
						screen.setScreenTitle(T.to("Number of copies"));
						screen.setScreenInterruptible(true);
						screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.mediaSelectionSpeechFilePath),
								SoundCache.PHOYO_INSTANCE.get(TheConstants.selectionValidationSpeechFilePath)));
						List<SelectionScreen.IPossibility> possibilities = new ArrayList<>();
						// Builds one possibility per count, from 1 up to the configured copy
						// count; if that count is below 1 the list stays empty and the screen
						// receives no possibilities.
						for (int i = 1; i <= TheConfiguration.PrintingConfiguration.copyCount; i++) {
							// The anonymous possibility may capture only an effectively final
							// local, so the loop counter is copied for each iteration.
							final int finalIndex = i;
							possibilities.add(new SelectionScreen.IPossibility() {
								@Override
								public String getTitle() {
									return null;
								}

								@Override
								public Object getResult() {
									return finalIndex;
								}

								@Override
								public Image getImage() {
									// The number is drawn as text and given a border, so the
									// screen shows a large numeral rather than a title, which is
									// null.
									BufferedImage result = ImageUtils.getTextImage(Integer.toString(finalIndex), 500, TheConfiguration.ScreensConfiguration.colorOfText);
									result = ImageUtils.addLineBorder(result, TheConfiguration.ScreensConfiguration.colorOfText, 50);
									return result;
								}

								@Override
								public String getDescription() {
									return MessageFormat.format(T.to("Get {0} copy(ies) of this picture"), finalIndex);
								}

								@Override
								public String getSubTitle() {
									return null;
								}
							});
							screen.setScreenPossibilities(possibilities, 0);
							screen.setScreenChoiceAttributesUpdateIntervalMilliseconds(-1);
						}
					}

					@Override
					public void cleanUp(ExecutionWindow w) {
						// getResult returns the boxed finalIndex, and the cast unboxes it; with a
						// unit price of 2 and a choice of 3 copies, the price becomes 6.
						copyCount = (int) getScreen(w).getScreenChoice().getResult();
						// update the price in case the user has chosen multiple copies
						setPrice(TheConfiguration.PrintMediaConfiguration.price * copyCount);
					}

					@Override
					public AbstractStep getNext(ExecutionWindow w) {
						return null;
					}
				};


				@Override
				public AbstractStep getFirstStep() {
					return SELECTING_NUMBER_OF_COPIES;
				}
			};
		}
	}

	/**
	 * Used when printing should wait for the job to end; the picture is formatted and saved only
	 * when the screen calls the accessor, not during setUp.
	 */
	AbstractStep PRINTING = new AbstractStep() {
		@Override
		public PrintingScreen getScreen(ExecutionWindow w) {
			PrintingScreen screen = w.getScreen(PrintingScreen.class);
			return screen;
		}

		public void setUp(ExecutionWindow w) {
			PrintingScreen screen = getScreen(w);
			screen.setScreenImageAccessor(new Accessor<Image>() {
				@Override
				public Image get() {
					Log.info("Preparing image for printing");
					// The image is rebuilt from the product on each get call, and the prints are
					// saved before the printable image is returned.
					IShootingResult formattedResult = getProductExecution().getFormattedResult(false);
					savePrintCopies(formattedResult);
					return getPrintingManagerInput(formattedResult);
				}
			});
			screen.setCopyCount(copyCount);
			screen.setScreenMultilineMessage(T.to("Please wait a few moments\nAnd collect your prints"));
			screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.printingSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.thankfulSpeechFilePath)));
		};

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return null;
		}
	};

	/**
	 * Used when the app should not wait for the job to end; the job screen runs the print off the
	 * step flow and then moves on to IMAGE_SENT_TO_THE_PRINTER.
	 */
	AbstractStep SENDING_IMAGE_TO_THE_PRINTER = new AbstractStep() {
		@Override
		public JobScreen getScreen(ExecutionWindow w) {
			JobScreen screen = w.getScreen(JobScreen.class);
			return screen;
		}

		public void setUp(ExecutionWindow w) {
			JobScreen screen = getScreen(w);
			screen.setScreenMessage(T.to("Sending the picture to the printer..."));
			screen.setScreenJob(new Runnable() {
				@Override
				public void run() {
					printSynchronously();
				}
			});
			// The sending announcement is played after five seconds of silence.
			screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.join(TheConstants.silence5sSoundData, SoundCache.PHOYO_INSTANCE.get(TheConstants.sendingToPrinterSpeechFilePath)));
		};

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			return IMAGE_SENT_TO_THE_PRINTER;
		}
	};

	AbstractStep IMAGE_SENT_TO_THE_PRINTER = new AbstractStep() {
		@Override
		public FlashInformationScreen getScreen(ExecutionWindow w) {
			FlashInformationScreen screen = w.getScreen(FlashInformationScreen.class);
			return screen;
		}

		public void setUp(ExecutionWindow w) {
			FlashInformationScreen screen = getScreen(w);
			screen.setScreenTitle(T.to("Completed"));
			screen.setScreenMultilineMessage(T.to("Picture successfully sent\nTo the printer") + "\n\n\n");
			screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.successImage)));
			screen.setScreenAudioMessage(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.printingSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.thankfulSpeechFilePath)));
			// The screen stays one second less than the default flash duration, clamped at zero: a
			// default of 5 gives 4, and a default of 0 gives 0 instead of -1.
			screen.setScreenMinimumDurationSeconds(Math.max(0, TheConfiguration.ScreensConfiguration.flashInformationDisplayDefaultDurationSeconds - 1));
		};

		@Override
		public AbstractStep getNext(ExecutionWindow w) {
			// Signals completion, then returns null to end the feature.
			MiscUtils.alertForCompletion();
			return null;
		}
	};

	@Override
	public AbstractStep getFirstStep() {
		if (TheConfiguration.PrintMediaConfiguration.waitForPrintingJobEnd) {
			return PRINTING;
		}
		else {
			return SENDING_IMAGE_TO_THE_PRINTER;
		}
	}

	@Override
	public String getTitle() {
		String result = T.to("Printing");
		// Shows the count only when it is above one; for example, 3 copies gives "Printing x 3"
		// while 1 copy gives "Printing".
		if (copyCount > 1) {
			result += " x " + copyCount;
		}
		return result;
	}

	public static String getKind() {
		return T.t("Printing");
	}

	@Override
	public String getDescription() {
		return T.to("Get your picture on a photographic paper");
	}

	@Override
	public Image getIconImage() {
		return ImageCache.PHOYO_INSTANCE.get(TheConstants.printImageFilePath);
	}

	/**
	 * Printing and both kinds of saving go through this hook, so a subclass that overrides it
	 * changes the printed and the saved images together.
	 */
	protected BufferedImage getPrintingManagerInput(IShootingResult formattedResult) {
		return formattedResult.getPrintableImage();
	}

	protected void printSynchronously() {
		IShootingResult formattedResult = getProductExecution().getFormattedResult(false);

		// save prints first
		savePrintCopies(formattedResult);

		FormattedPicturePrintingManager.get().print(getPrintingManagerInput(formattedResult), copyCount, false);
	}

	protected void savePrintCopies(IShootingResult formattedResult) {
		saveReprintablePicture(formattedResult);
		if (TheConfiguration.PrintMediaConfiguration.saveCopy) {
			// The copy directory path is wrapped as given; saveInto decides what happens if it is
			// missing.
			saveInto(formattedResult, new File(TheConfiguration.PrintMediaConfiguration.copyDirectory));
		}
	}

	protected void saveReprintablePicture(IShootingResult formattedResult) {
		BufferedImage image = getPrintingManagerInput(formattedResult);
		// The printable image is first rendered in memory, then stored as the latest print while
		// keeping at most printFileHistorySize earlier versions.
		image = FormattedPicturePrintingManager.get().printToMemory(image, 300);
		ImageUtils.historizeImage(image, TheConstants.lastPrintImageFilePath, TheConfiguration.PrintMediaConfiguration.printFileHistorySize);

	}
}
