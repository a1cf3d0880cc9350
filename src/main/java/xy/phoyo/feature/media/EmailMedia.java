/*
 * Email delivery, built as a chain of steps. EMAIL_ADDRESS collects the address on a keyboard
 * screen. Then, depending on sendingQueueUsed, either EMAIL_SENDING runs the send as a screen job
 * and moves on to EMAIL_SUCCESFULLY_SENT, or EMAIL_QUEUING sends during setUp and shows a queued
 * confirmation. Both paths read the address back from the window's KeyboardScreen, so the keyboard
 * step has to run first. sendTheEmail writes the result to a fixed attachment file, mails it or
 * stores it in the database queue, and logs the address; sendAllQueuedEmailsNow later drains that
 * queue.
 */
package xy.phoyo.feature.media;

import java.awt.Image;
import java.io.File;
import java.util.Collections;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.screen.KeyboardScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ContactUtils;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.ExecutionWindow;

public class EmailMedia extends AbstractMedia {
  /**
   * First step. It loops on itself until the keyboard screen is validated.
   */
  AbstractStep EMAIL_ADDRESS = new AbstractStep() {
    @Override
    public KeyboardScreen getScreen(ExecutionWindow w) {
      KeyboardScreen screen = w.getScreen(KeyboardScreen.class);

      screen.setScreenTitle(T.to("Electronic address"));
      screen.setScreenInterruptible(!isInChargeOfIdleState());
      screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.emailAddressSpeechFilePath));

      // Set the virtual keyboard keys
      setVirtualKeyboardHeader(screen);

      // Initial value to set
      screen.setScreenInitialValue("");

      return screen;
    }

    @Override
    public AbstractStep getNext(ExecutionWindow w) {
      // Has the screen been validated ?
      if (getScreen(w).wasScreenValidated())
      {
        // Send the email now or later ?
        if (TheConfiguration.EmailMediaConfiguration.sendingQueueUsed)
          return EMAIL_QUEUING;
        else
          return EMAIL_SENDING;
      }
      else
        return EMAIL_ADDRESS;
    }
  };

  AbstractStep EMAIL_SENDING = new AbstractStep() {
    @Override
    public JobScreen getScreen(ExecutionWindow w) {
      JobScreen screen = w.getScreen(JobScreen.class);

      screen.setScreenMessage(T.to("Sending the email..."));
      screen.setScreenJob(new Runnable() {
        @Override
        public void run() {
          // The address is read from the keyboard screen when the job runs, not when this screen
          // is built.
          String emailAddress = w.getScreen(KeyboardScreen.class).getScreenValue();

          sendTheEmail(emailAddress);
        }
      });
      screen.setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.emailSendingSpeechFilePath));

      return screen;
    }

    @Override
    public AbstractStep getNext(ExecutionWindow w) {
      // The completion alert fires every time this step is left, and the flow always goes on to
      // the success screen from here.
      MiscUtils.alertForCompletion();

      return EMAIL_SUCCESFULLY_SENT;
    }
  };

  /**
   * Confirmation after a direct send. It shows the success image and the spoken confirmation
   * followed by thanks, for at least the configured flash duration, and has no following step
   * (null).
   */
  AbstractStep EMAIL_SUCCESFULLY_SENT = new AbstractStep() {
    @Override
    public FlashInformationScreen getScreen(ExecutionWindow w) {
      FlashInformationScreen screen = w.getScreen(FlashInformationScreen.class);

      screen.setScreenTitle(T.to("Completed"));
      screen.setScreenMultilineMessage(T.to("Email successfully sent") + "\n" + "\n" + "\n");
      screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.successImage)));
      screen.setScreenAudioMessage(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.emailSendingSuccessSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.thankfulSpeechFilePath)));
      screen.setScreenMinimumDurationSeconds(TheConfiguration.ScreensConfiguration.flashInformationDisplayDefaultDurationSeconds);

      return screen;
    }

    @Override
    public AbstractStep getNext(ExecutionWindow w) {
      return null;
    }
  };

  /**
   * This step is only reached when sendingQueueUsed was true. sendTheEmail reads that flag again,
   * so here it normally stores a queue item instead of contacting the SMTP server. The work is
   * done synchronously in setUp rather than as a screen job.
   */
  AbstractStep EMAIL_QUEUING = new AbstractStep() {
    @Override
    public void setUp(ExecutionWindow w) {
      String emailAddress = w.getScreen(KeyboardScreen.class).getScreenValue();

      sendTheEmail(emailAddress);
    }

    @Override
    public FlashInformationScreen getScreen(ExecutionWindow w) {
      FlashInformationScreen screen = w.getScreen(FlashInformationScreen.class);

      screen.setScreenTitle(T.to("Completed"));
      screen.setScreenMultilineMessage(T.to("Email successfully queued") + "\n" + "\n" + "\n");
      screen.setScreenShootingResult(new PhotoShootingResult(ImageUtils.getBufferedImage(TheConstants.successImage)));
      screen.setScreenAudioMessage(SoundCache.PHOYO_INSTANCE.join(SoundCache.PHOYO_INSTANCE.get(TheConstants.emailQueuingSuccessSpeechFilePath), SoundCache.PHOYO_INSTANCE.get(TheConstants.thankfulSpeechFilePath)));
      screen.setScreenMinimumDurationSeconds(TheConfiguration.ScreensConfiguration.flashInformationDisplayDefaultDurationSeconds);

      return screen;
    }

    @Override
    public AbstractStep getNext(ExecutionWindow w) {
      return null;
    }
  };

  public EmailMedia(ProductExecutionFeature productExecution) {
    super(productExecution);
    setPrice(TheConfiguration.EmailMediaConfiguration.price);
  }

  /**
   * The copy is saved first. saveInto throws StandardError when copyDirectory is not a directory,
   * and in that case no email is sent or queued. The orientation filter can be null for Portrait
   * formats.
   */
  public void sendTheEmail(String emailAddress) {
    IShootingResult formattedResult = getProductExecution().getFormattedResult(false);

    // Save a copy if needed
    if (TheConfiguration.EmailMediaConfiguration.saveCopy)
      saveInto(formattedResult, new File(TheConfiguration.EmailMediaConfiguration.copyDirectory));

    sendTheEmail(formattedResult, getInitialOrientationRestoringFilter(), emailAddress);
  }

  /**
   * Every call writes to the same attachment path, so each send overwrites the previous file.
   * Queued items keep their own copy of the bytes, which makes that overwrite harmless for them.
   * The address is only recorded once sending or queuing has returned.
   */
  public static void sendTheEmail(IShootingResult shootingResult, AbstractFilter outputFilter, String emailAddress) {
    // Built as the configured prefix, a dot, then the extension; for example, extension "jpg"
    // gives prefix + ".jpg".
    File outputFile = new File(TheConstants.emailAttachmentFilePathPrefix + "." + shootingResult.getFileExtension());

    // Save the result
    shootingResult.save(outputFile, outputFilter);

    if (TheConfiguration.EmailMediaConfiguration.sendingQueueUsed)
      sendTheEmailLater(emailAddress, outputFile);
    else
      sendTheEmailNow(emailAddress, outputFile);

    // Update or create the file with all addresses
    updateAdressesFile(emailAddress);
  }

  /**
   * Sends to one recipient with one attachment. Sender, subject, body and every SMTP setting come
   * from the email configuration.
   */
  public static void sendTheEmailNow(String emailAddress, File outputFile) {
    ContactUtils.sendEmail(TheConfiguration.EmailMediaConfiguration.senderName,
                           TheConfiguration.EmailMediaConfiguration.senderAddress,
                           Collections.singletonList(emailAddress),
                           TheConfiguration.EmailMediaConfiguration.subject,
                           TheConfiguration.EmailMediaConfiguration.message,
                           Collections.singletonList(outputFile),
                           TheConfiguration.EmailMediaConfiguration.SMTPServerAddress,
                           TheConfiguration.EmailMediaConfiguration.SMTPServerPort,
                           TheConfiguration.EmailMediaConfiguration.SMTPServerLogin,
                           TheConfiguration.EmailMediaConfiguration.SMTPServerPassword,
                           TheConfiguration.EmailMediaConfiguration.SMTPServerSSL,
                           TheConfiguration.EmailMediaConfiguration.SMTPServerStartTLS);
  }

  public static void sendTheEmailLater(String emailAddress, File outputFile) {
    try {
      // The file bytes are stored together with the path, so the file can be rebuilt later even if
      // the attachment path has been overwritten since. Any failure is rethrown as
      // UnexpectedError.
      TheDatabase.addEmailQueueItem(new TheDatabase.EmailQueueItem(emailAddress, outputFile.getPath(), FileUtils.readBinary(outputFile)));
    } catch (Exception e) {
      throw new UnexpectedError(e);
    }
  }

  /**
   * Processes the queue head first. An item is removed only after sendTheEmailNow returns, so if a
   * send throws, the loop stops and that item stays at the head for the next call.
   */
  public static void sendAllQueuedEmailsNow() {
    while (TheDatabase.getEmailQueueSize() > 0) {
      TheDatabase.EmailQueueItem emailQueuItem = TheDatabase.getFirstEmailQueueItem();
      String emailAddress = emailQueuItem.getEmailAddress();

      File outputFile = new File(emailQueuItem.getAttachedFilePath());
      try {
        // Rebuilds the attachment at its stored path from the saved bytes before sending.
        FileUtils.writeBinary(outputFile, emailQueuItem.getAttachedFileBytes(), false);
      } catch (Exception e) {
        throw new UnexpectedError(e);
      }

      sendTheEmailNow(emailAddress, outputFile);

      TheDatabase.removeEmailQueueItem(emailQueuItem);
    }
  }

  public static void updateAdressesFile(String emailAddress) {
    // An empty path turns address logging off.
    if (TheConfiguration.EmailMediaConfiguration.guestEmailAddressesFilePath.length() > 0) {
      File file = new File(TheConfiguration.EmailMediaConfiguration.guestEmailAddressesFilePath);

      // Each entry is the MiscUtils.now() text, a tab, and then the address.
      String toAppend = MiscUtils.now() + "\t" + emailAddress;
      // A missing file has length 0, so the first entry is written without a leading line
      // separator and later entries start on a new line.
      if (file.length() > 0)
        toAppend = System.lineSeparator() + toAppend;

      try {
        FileUtils.write(file, toAppend, true);
      } catch (Exception e) {
        throw new UnexpectedError(e);
      }
    }
  }

  /**
   * The header adds "@", "." and ".com" as single keys next to the standard editing and switch
   * keys; this method is also used by the EMAIL_ADDRESS step.
   */
  public static void setVirtualKeyboardHeader(KeyboardScreen screen) {
    screen.setScreenHeaderKeys(
        screen.RESET_KEY,
        screen.BACK_SPACE_KEY,
        screen.DEFAULT_SWITCH_KEY,
        screen.UPPERCASE_SWITCH_KEY,
        screen.SCIENTIFIC_SWITCH_KEY,
        screen.SYMBOLIC_SWITCH_KEY,
        new KeyboardScreen.Key("@"),
        new KeyboardScreen.Key("."),
        new KeyboardScreen.Key(".com"),
        screen.TERMINATE_KEY);
  }

  @Override
  public AbstractStep getFirstStep() {
    return EMAIL_ADDRESS;
  }

  @Override
  public String getTitle() {
    return T.to("Email");
  }

  public static String getKind() {
    return T.t("Email");
  }

  @Override
  public Image getIconImage() {
    return ImageCache.PHOYO_INSTANCE.get(TheConstants.emailImageFilePath);
  }

  @Override
  public String getDescription() {
    return T.to("Receive your picture by email");
  }

  /**
   * Runs the email flow on its own: the application is initialized and a window is shown whose
   * main feature is an EmailMedia over ProductExecutionFeature.NULL.
   */
  public static void main(String[] args) throws Exception {
    Main.initializeApplication();
    ExecutionWindow w = new ExecutionWindow()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public AbstractFeature getMainFeature() {
        return new EmailMedia(ProductExecutionFeature.NULL);
      }
    };

    w.setVisible(true);
  }
}
