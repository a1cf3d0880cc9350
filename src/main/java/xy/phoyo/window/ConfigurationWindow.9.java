package xy.phoyo.window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.format.RawFormat;
import xy.phoyo.feature.media.EmailMedia;
import xy.phoyo.feature.media.FileTransferMedia;
import xy.phoyo.feature.media.PrintMedia;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Mapper;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.draw.FaceFrame;

/** Window to access to all application configuration ones. */
public class ConfigurationWindow extends AbstractDialog {
	/** The 'E-mail'page of the configuration frame. */
	protected class EmailPage extends AbstractMediaPage {
		private JLabel queueSizeControl;
		private JButton sendNowButton;
		private JButton popQueueButton;
		private JButton emptyQueueButton;
		
		/** Create the page. */
		protected EmailPage() {
			super();
		}
		
		@Override
		protected Class<?> getMediaConfigurationClass() {
			return TheConfiguration.EmailMediaConfiguration.class;
		}
		
		@Override
		public String getTitle() {
			return EmailMedia.getKind();
		}
		
		@Override
		protected void createOtherFieldControls(JPanel fieldsPanel) {
			// The call order sets the top-to-bottom order of the controls on the page.
			createMessageFieldControls(fieldsPanel);
			createSendingQueueControls(fieldsPanel);
			createSMTPServerFieldControls(fieldsPanel);
			createEmailAddressStoreFieldControls(fieldsPanel);
			createTestButton(fieldsPanel);
			createCopySettingsControls(fieldsPanel);
		}
		
		/**
		 * Create the part of the input panel used to manage the sending of emails.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createSendingQueueControls(JPanel fieldsPanel) {
			// This checkbox toggles the optional panel that holds the queue label and buttons.
			JCheckBox sendingQueueEnabledControl = ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "sendingQueueUsed"), xy.phoyo.translation.T.t("Send later"));
			JPanel sendingQueuePanel = ConfigurationWindow.this.createOptionalPanel(fieldsPanel, sendingQueueEnabledControl);
			// Starts empty; the refresh fills in the current queue size.
			queueSizeControl = ConfigurationWindow.this.createLabel("");
			sendingQueuePanel.add(queueSizeControl);
			sendNowButton = ConfigurationWindow.this.createButton(xy.phoyo.translation.T.t("Send all queued emails now"));
			sendingQueuePanel.add(sendNowButton);
			sendNowButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					try {
						EmailMedia.sendAllQueuedEmailsNow();
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
						// Refreshing in finally keeps the counter accurate even when sending
						// throws partway through the queue.
						updateSendingQueueControls();
					}
				}
			});
			popQueueButton = ConfigurationWindow.this.createButton(xy.phoyo.translation.T.t("Remove the next email from the queue"));
			sendingQueuePanel.add(popQueueButton);
			popQueueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Any answer other than OK, including closing the dialog, leaves the queue
					// unchanged.
					if (JOptionPane.showConfirmDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Are you sure that you want to remove the next email from the queue ?\nThis change cannot be undone."), xy.phoyo.translation.T.t("Email sending queue modification"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
						return;
					}
					// The button is enabled only while the queue is non-empty, so a first item is
					// expected here.
					TheDatabase.removeEmailQueueItem(TheDatabase.getFirstEmailQueueItem());
					updateSendingQueueControls();
				}
			});
			emptyQueueButton = ConfigurationWindow.this.createButton(xy.phoyo.translation.T.t("Empty queue"));
			sendingQueuePanel.add(emptyQueueButton);
			emptyQueueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (JOptionPane.showConfirmDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Are you sure that you want to empty the email sending queue ?\nThis change cannot be undone."), xy.phoyo.translation.T.t("Email sending queue modification"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
						return;
					}
					// Removes the head item one at a time until the database reports an empty
					// queue.
					while (TheDatabase.getEmailQueueSize() > 0) {
						TheDatabase.removeEmailQueueItem(TheDatabase.getFirstEmailQueueItem());
					}
					updateSendingQueueControls();
				}
			});
			// Must run after all three buttons and the label are assigned, because the refresh
			// dereferences each of them.
			updateSendingQueueControls();
		}
		
		/**
		 * Refresh the controls for the sending of emails.
		 */
		protected void updateSendingQueueControls() {
			int sendingQueueSize = TheDatabase.getEmailQueueSize();
			queueSizeControl.setText(MessageFormat.format(xy.phoyo.translation.T.t("Current queue size: {0}"), sendingQueueSize));
			// All three queue actions are disabled when the queue is empty, for example "Current
			// queue size: 0".
			sendNowButton.setEnabled(sendingQueueSize > 0);
			popQueueButton.setEnabled(sendingQueueSize > 0);
			emptyQueueButton.setEnabled(sendingQueueSize > 0);
		}

		/**
		 * Create the part of the input panel used to manage an email address store file.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createEmailAddressStoreFieldControls(JPanel fieldsPanel) {
			ConfigurationWindow.this.createFileFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "guestEmailAddressesFilePath"), xy.phoyo.translation.T.t("Store email addresses in the following file"));
		}
		
		/**
		 * Create the part of the input panel used to enter the SMTP server parameters.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createSMTPServerFieldControls(JPanel fieldsPanel) {
			JPanel smtpServerPanel = ConfigurationWindow.this.createGroupPanel(xy.phoyo.translation.T.t("SMTP server"));
			fieldsPanel.add(smtpServerPanel);
			ConfigurationWindow.this.createTextFieldControl(smtpServerPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "SMTPServerAddress"), xy.phoyo.translation.T.t("Address"));
			ConfigurationWindow.this.createTextFieldControl(smtpServerPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "SMTPServerLogin"), xy.phoyo.translation.T.t("Login"));
			ConfigurationWindow.this.createPasswordFieldControl(smtpServerPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "SMTPServerPassword"), xy.phoyo.translation.T.t("Password"));
			ConfigurationWindow.this.createCheckBoxFieldControl(smtpServerPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "SMTPServerSSL"), xy.phoyo.translation.T.t("SSL"));
			// The port spinner starts at 0 and accepts 0 to 9999 in steps of 1, so higher port
			// numbers cannot be entered here.
			ConfigurationWindow.this.createSpinnerFieldControl(smtpServerPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "SMTPServerPort"), xy.phoyo.translation.T.t("Port"), new SpinnerNumberModel(0, 0, 9999, 1));
			ConfigurationWindow.this.createCheckBoxFieldControl(smtpServerPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "SMTPServerStartTLS"), xy.phoyo.translation.T.t("StartTLS"));
		}
		
		/**
		 * Create the part of the input panel used to manage the message which will be sent.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createMessageFieldControls(JPanel fieldsPanel) {
			JPanel messagePanel = ConfigurationWindow.this.createGroupPanel(xy.phoyo.translation.T.t("Message"));
			fieldsPanel.add(messagePanel);
			ConfigurationWindow.this.createTextFieldControl(messagePanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "senderName"), xy.phoyo.translation.T.t("Sender name"));
			ConfigurationWindow.this.createTextFieldControl(messagePanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "senderAddress"), xy.phoyo.translation.T.t("Sender address"));
			ConfigurationWindow.this.createTextFieldControl(messagePanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "subject"), xy.phoyo.translation.T.t("Subject"));
			ConfigurationWindow.this.createMultilineTextFieldControl(messagePanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "message"), xy.phoyo.translation.T.t("Text"));
		}
		
		/** {@link xy.phoyo.feature.media.EmailMedia} test button. */
		protected void createTestButton(JPanel fieldsPanel) {
			JButton button = ConfigurationWindow.this.createButton(xy.phoyo.translation.T.t("Test"));
			fieldsPanel.add(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Sending runs on its own thread so the window keeps repainting while the test
					// email goes out; the address prompt is also shown from that thread.
					new Thread() {
						@Override
						public void run () {
							String destEmailAdress = JOptionPane.showInputDialog(xy.phoyo.translation.T.t("Destination electronic address:"));
							// Null means the prompt was cancelled or closed. An empty address is
							// not rejected here.
							if (destEmailAdress == null) {
								return;
							}
							// display a 'sending' message in the button
							String initialText = button.getText();
							String sendingText = xy.phoyo.translation.T.t("Sending the email...");
							// The button shows this text only while another test send is in
							// progress, so a second click after the prompt returns here and never
							// starts a concurrent send.
							if (sendingText.equals(button.getText())) {
								return;
							}
							button.setText(sendingText);
							MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
							try {
								EmailMedia.sendTheEmail(new PhotoShootingResult(ImageUtils.getSampleFaceCroppedPhotoPicture(FaceFrame.getInstance())), null, destEmailAdress);
								// The message depends on the queue setting: with the queue on, the
								// email is only stored for later sending.
								JOptionPane.showMessageDialog(ConfigurationWindow.this, TheConfiguration.EmailMediaConfiguration.sendingQueueUsed ? xy.phoyo.translation.T.t("Email successfully queued") : xy.phoyo.translation.T.t("Email successfully sent"));
							} finally {
								button.setText(initialText);
								MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
								// A queued test email changes the queue size, so the counter and
								// button states are refreshed only in that mode.
								if (TheConfiguration.EmailMediaConfiguration.sendingQueueUsed) {
									updateSendingQueueControls();
								}
							}
						}
					}.start();
				}
			});
		}
	}
	
	/** The 'File transfer' page of the configuration frame. */
	protected class FileTransferPage extends AbstractMediaPage {
		protected FileTransferPage() {
			super();
		}
		
		@Override
		protected Class<?> getMediaConfigurationClass() {
			return TheConfiguration.FileTransferMediaConfiguration.class;
		}
		
		@Override
		public String getTitle() {
			return FileTransferMedia.getKind();
		}
		
		@Override
		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createTargetDirectoryControl(fieldsPanel);
			createPostTransferFieldControls(fieldsPanel);
		}
		
		/**
		 * Create the part of the page used by the user to manage
		 * the command executed after the file transfer.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createPostTransferFieldControls(JPanel fieldsPanel) {
			// The literal "<FILE>" is substituted into the help text so the marker appears in
			// every example.
			fieldsPanel.add(ConfigurationWindow.this.createInformationLabel(MessageFormat.format(xy.phoyo.translation.T.t("Specify a system command to be executed right after the file transfer.\nThe {0} marker will be replaced by the file path.\n\nExample on Windows: cmd /c start {0}\nExample on Linux: start {0}\nExample on MacOSX: open {0}"), "<FILE>")));
			// Builds a real sample file and returns the command with its path filled in, so the
			// user can preview the command. Each call regenerates and overwrites "sample.<ext>" in
			// the work directory.
			Mapper<String, String> commandFilter = new Mapper<String, String>() {
				@Override
				public String get(String command) {
					IShootingResult sampleShootingResult = new PhotoShootingResult(ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance()));
					RawFormat sampleFormat = new RawFormat(ProductExecutionFeature.NULL);
					// apply returns a new result, so the reference is replaced and the saved file
					// uses the formatted picture and its extension.
					sampleShootingResult = sampleFormat.apply(sampleShootingResult, null, true);
					File sampleFile = new File(new File(TheConstants.workDirectoryPath), "sample." + sampleShootingResult.getFileExtension());
					sampleShootingResult.save(sampleFile, new AbstractHeadlessFilter() {
						@Override
						protected FilteringContext doExecute(FilteringContext context) {
							// The picture is turned back to portrait according to the format's
							// page orientation before it is written to the sample file.
							return context.withImage(ImageUtils.changeOrientationBackToPortrait(context.getImage(), sampleFormat.getPageOrientation()));
						}
					});
					return FileTransferMedia.expandPostTransferCommand(sampleFile);
				}
			};
			ConfigurationWindow.this.createSystemCommandFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.FileTransferMediaConfiguration.class, "postTransferCommand"), xy.phoyo.translation.T.t("File processing command"), commandFilter);
		}
		
		/** Create the target directory controls. */
		protected void createTargetDirectoryControl(JPanel fieldsPanel) {
			ConfigurationWindow.this.createDirectoryFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.FileTransferMediaConfiguration.class, "targetDirectory"), xy.phoyo.translation.T.t("Target Directory"));
		}
	}
	
	/** The 'Printing' page of the configuration frame. */
	protected class PrintingPage extends AbstractMediaPage {
		protected PrintingPage() {
			super();
		}
		
		@Override
		protected Class<?> getMediaConfigurationClass() {
			return TheConfiguration.PrintMediaConfiguration.class;
		}
		
		@Override
		public String getTitle() {
			return PrintMedia.getKind();
		}
		
		@Override
		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createDeviceNameControl(fieldsPanel);
			createAdvancedSettingsControls(fieldsPanel);
			createPrintingTestButton(fieldsPanel);
			createCopySettingsControls(fieldsPanel);
		}
		
		/**
		 * Create the part of the input panel used to enter the device name used for printing.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createDeviceNameControl(JPanel fieldsPanel) {
			// The printer name is stored in PrintingConfiguration rather than
			// PrintMediaConfiguration, and the choices are the printers listed when the page is
			// built.
			ConfigurationWindow.this.createDropDownChoicesFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "printerName"), xy.phoyo.translation.T.t("Printer"), FormattedPicturePrintingManager.get().getAvailablePrinterNames(), null);
		}
		
		/**
		 * Create the part of the input panel used to enter the advanced settings which control printing.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createAdvancedSettingsControls(JPanel fieldsPanel) {
			// DPI choices are stored as strings, not numbers.
			ConfigurationWindow.this.createDropDownChoicesFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "dpiOption"), xy.phoyo.translation.T.t("DPI (dots per inch)"), Arrays.asList("300", "600", "1200"));
			// The copy count starts at 1 and ranges from 1 to 10. Like the printer name, it
			// belongs to PrintingConfiguration.
			ConfigurationWindow.this.createSpinnerFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "copyCount"), xy.phoyo.translation.T.t("Number of copies"), new SpinnerNumberModel(1,1,10,1));
			// This only allows choosing fewer copies than the configured count.
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "copyCountSelectionAllowed"), xy.phoyo.translation.T.t("Allow to select less copies"));
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "antialiasing"), xy.phoyo.translation.T.t("Anti-aliasing"));
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "waitForPrintingJobEnd"), xy.phoyo.translation.T.t("Wait for printing jobs end during a session"));
			ConfigurationWindow.this.createImageFiltersFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "imageFilters"), xy.phoyo.translation.T.t("Printing filters"));
		}
		
		/** Print testing button control. */
		protected JButton createPrintingTestButton(JPanel fieldsPanel) {
			JButton button = ConfigurationWindow.this.createButton(xy.phoyo.translation.T.t("Test"));
			fieldsPanel.add(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					try {
						// Printing runs on the calling thread, so the busy cursor stays until
						// print returns. The success dialog appears only when no exception is
						// thrown.
						FormattedPicturePrintingManager.get().print(new PaperPage().getPrintedPaperPreview(150));
						JOptionPane.showMessageDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Printing completed"));
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
					}
				}
			});
			// The button is returned as well as added, though the page builder ignores the return
			// value.
			return button;
		}
	}
	
}
