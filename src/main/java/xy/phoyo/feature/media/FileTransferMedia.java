/*
 * File-transfer delivery in two steps. FILE_DROPING sets up a job screen that saves the formatted
 * result into the configured target directory and can then run a post-transfer command.
 * FILE_SUCCESFULLY_DROPED then shows a confirmation and fires the completion alert on exit. The
 * command template has its marker replaced by the quoted absolute path of the saved file.
 */
package xy.phoyo.feature.media;

import java.awt.Image;
import java.io.File;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class FileTransferMedia extends AbstractMedia {
  /**
   * String.replace swaps every occurrence of this marker; for example, "x <FILE> <FILE>" gets the
   * quoted path in both places.
   */
  public static final String TRANSFERRED_FILE_MARKER_IN_COMMAND = "<FILE>";

  /**
   * The screen content is configured in setUp rather than in getScreen, so getScreen here only
   * fetches the window's JobScreen.
   */
  AbstractStep FILE_DROPING = new AbstractStep() {
    @Override
    public JobScreen getScreen(ExecutionWindow w) {
      JobScreen screen = w.getScreen(JobScreen.class);

      return screen;
    }

    @Override
    public void setUp(ExecutionWindow w) {
      JobScreen screen = getScreen(w);

      screen.setScreenMessage(T.to("Transferring the file..."));
      screen.setScreenJob(new Runnable() {
        @Override
        public void run() {
          dropTheFile();
        }
      });
      screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.join(TheConstants.silence5sSoundData, SoundCache.PHOYO_INSTANCE.get(TheConstants.fileDropingSpeechFilePath)));
    }

    @Override
    public AbstractStep getNext(ExecutionWindow w) {
      return FILE_SUCCESFULLY_DROPED;
    }
  };

  AbstractStep FILE_SUCCESFULLY_DROPED = new AbstractStep() {
    @Override
    public FlashInformationScreen getScreen(ExecutionWindow w) {
      FlashInformationScreen screen = w.getScreen(FlashInformationScreen.class);

      screen.setScreenTitle(T.to("Completed"));
      screen.setScreenMultilineMessage(T.to("File successfully transferred") + "\n" + "\n" + "\n");
      screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.successImage)));
      screen.setScreenAudioMessage(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.fileDropingSuccessSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.thankfulSpeechFilePath)));
      // Shows one second less than the default flash duration, never below zero: a default of 3
      // gives 2, and a default of 0 stays 0.
      screen.setScreenMinimumDurationSeconds(Math.max(0, TheConfiguration.ScreensConfiguration.flashInformationDisplayDefaultDurationSeconds - 1));
      
      return screen;
    }

    @Override
    public AbstractStep getNext(ExecutionWindow w) {
      // The alert fires when the confirmation screen is left. In EmailMedia it fires before the
      // confirmation appears.
      MiscUtils.alertForCompletion();

      return null;
    }
  };

  public FileTransferMedia(ProductExecutionFeature productExecution) {
    super(productExecution);
    setPrice(TheConfiguration.FileTransferMediaConfiguration.price);
  }

  /**
   * If targetDirectory is not a directory, saveInto throws StandardError, and neither the log line
   * nor the command runs.
   */
  public void dropTheFile() {
    // Get the formatted result
    IShootingResult formattedResult = getProductExecution().getFormattedResult(false);

    File outputFile = saveInto(formattedResult, new File(TheConfiguration.FileTransferMediaConfiguration.targetDirectory));

    // If a post-transfer command is specified, use it
    if (TheConfiguration.FileTransferMediaConfiguration.postTransferCommand.length() > 0) {
      Log.info("Post-processing the image file '" + outputFile + "'");

      // The expanded command runs only when a non-empty template is configured.
      CommandExecutor.run(expandPostTransferCommand(outputFile), false);
    }
  }

  /**
   * If the template has no marker, it is returned unchanged, and the command then gets no file
   * path.
   */
  public static String expandPostTransferCommand(File outputFile) {
    return TheConfiguration.FileTransferMediaConfiguration.postTransferCommand.replace(TRANSFERRED_FILE_MARKER_IN_COMMAND, CommandExecutor.quoteArgument(outputFile.getAbsolutePath()));
  }

  @Override
  public AbstractStep getFirstStep() {
    return FILE_DROPING;
  }

  @Override
  public String getTitle() {
    return T.to("File Transfer");
  }

  public static String getKind() {
    return T.t("File Transfer");
  }

  @Override
  public Image getIconImage() {
    return ImageCache.PHOYO_INSTANCE.get(TheConstants.fileTransferImageFilePath);
  }

  @Override
  public String getDescription() {
    return T.to("Transfer your picture files");
  }

  /**
   * Runs the file-transfer flow on its own, with a FileTransferMedia over
   * ProductExecutionFeature.NULL as the window's main feature.
   */
  public static void main(String[] args) throws Exception {
    Main.initializeApplication();
    ExecutionWindow w = new ExecutionWindow()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public AbstractFeature getMainFeature() {
        return new FileTransferMedia(ProductExecutionFeature.NULL);
      }
    };

    w.setVisible(true);
  }
}
