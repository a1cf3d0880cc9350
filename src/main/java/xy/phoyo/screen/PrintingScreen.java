/*
 * Shows a printing-in-progress screen and, once it is visible, prints an image on a background
 * thread before ending itself. Callers set the image accessor, copy count, message and assistance
 * speech before display. onceDisplayed then starts a SwingWorker that plays the speech if vocal
 * assistance is enabled, prints, and waits the configured delivery time. The worker's done step
 * runs on the Swing event thread, passes any failure to ErrorManager and then ends the screen.
 */
package xy.phoyo.screen;

import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class PrintingScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private JLabel messagelabel;
	private int copyCount;

	/**
	 * Read on the background thread when printing starts, so the image is fetched only at that
	 * point and must be set before display.
	 */
	private Accessor<Image> imageAccessor;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PrintingScreen(ExecutionWindow executionWindow) {
		super(executionWindow);

		addScreenTitle(T.to("Printing..."));
		addScreenImage(true).setImage(ImageCache.PHOYO_INSTANCE.get(TheConstants.printInProgressImageFilePath));
		messagelabel = addScreenLabel("");
	}

	public void setCopyCount(int copyCount) {
		this.copyCount = copyCount;
	}

	public void setScreenMultilineMessage(String message) {
		messagelabel.setText(message);
	}

	@Override
	public void setScreenAssistanceSpeech(Sound vocalAssistance) {
		super.setScreenAssistanceSpeech(vocalAssistance);
	}

	public void setScreenImageAccessor(Accessor<Image> imageAccessor) {
		this.imageAccessor = imageAccessor;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void lauchPrinting() {
		Log.info("Lanching printing");

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				if (TheConfiguration.AudioConfiguration.vocalAssistanceEnabled)
					if (getScreenAssistanceSpeech() != null)
						Audio.play(SoundTrack.DEFAULT, getScreenAssistanceSpeech(), true);

				// The copy count set by the caller is passed unchanged; the call runs on the
				// worker thread, so the screen stays responsive while printing.
				FormattedPicturePrintingManager.get().print(imageAccessor.get(), copyCount, true);

				// Keeps the screen up for the configured delivery time so the user waits for the
				// prints before the screen ends.
				MiscUtils.sleepSafely(TheConfiguration.PrintingConfiguration.deliveryDurationMilliseconds);

				return null;
			}

			@Override
			protected void done() {
				// get() rethrows any exception from doInBackground wrapped in an
				// ExecutionException, so the underlying cause is reported when there is one.
				try {
					get();
				}

				catch (Exception e) {
					Throwable cause = e.getCause();
					if (cause != null)
						ErrorManager.rethrow(null, cause, false);
					else
						ErrorManager.rethrow(null, e, false);
				}

				printingSuccesfullyDone();
			}
		};
		worker.execute();
	}

	private void printingSuccesfullyDone() {
		Log.info("Printing done");
		MiscUtils.alertForCompletion();
		endScreen();
	}

	@Override
	public boolean isScreenInterruptible() {
		// Returns false so this screen is not interrupted while the worker prints.
		return false;
	}

	/**
	 * Nothing to prepare here; the work starts in onceDisplayed so the screen is drawn before
	 * printing begins.
	 */
	@Override
	public void prepareToDisplay() {

	}

	@Override
	public void onceDisplayed() {
		lauchPrinting();
	}

	/**
	 * Runs this screen on its own, printing one copy of a bundled image.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();

		ExecutionWindow window = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				PrintingScreen screen = getScreen(PrintingScreen.class);
				screen.setScreenImageAccessor(Accessor.returning(ImageCache.PHOYO_INSTANCE.get(TheConstants.colorsImageFilePath)));
				screen.setCopyCount(1);
				screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.printingSpeechFilePath));
				screen.setScreenMultilineMessage("Please wait a few moments\nAnd collect your prints");
				return getFeatureEngine().generateFeature(screen);
			}
		};

		window.setVisible(true);
	}

}
