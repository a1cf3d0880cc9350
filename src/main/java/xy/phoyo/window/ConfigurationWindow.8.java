package xy.phoyo.window;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.printer.PrintingManager;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.CameraPanel;
import xy.phoyo.window.component.FadingTabbedPane;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.WindowsLookAndFeelConfiguration;

public class ConfigurationWindow extends AbstractDialog {
	protected FadingTabbedPane pagesContainer;
	protected Properties initialConfiguration;
	protected Set<String> modified = new HashSet<String>();
	protected Set<String> denied = new HashSet<String>();

	protected void reloadWindows() {
		Log.info(">>> Reloading windows");
		Analytics.track("Windows reload");
		final Properties onlineConfigurationToRestore = TheConfiguration.asProperties();
		final Properties initialConfigurationToRestore = initialConfiguration;
		// Before dispose, initialConfiguration is pointed at the live values, so a rollback() run
		// on this window from here on reloads the edits rather than the state from before editing.
		this.initialConfiguration = onlineConfigurationToRestore;
		final boolean controlWindowWasVisible = ControlWindow.get().isVisible();
		// Configuration files stay locked while the windows are torn down and rebuilt; the lock is
		// released only once the new window exists.
		TheConstants.configurationFilesTransactionManager.setLocked(true);
		ControlWindow.get().setVisible(false);
		this.dispose();
		ControlWindow.get().reset();
		// Deferred so the dispose and reset above finish before the new window is built.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ControlWindow.get().showBusyWhile(new Runnable() {
					@Override
					public void run() {
						ControlWindow.get().setVisible(controlWindowWasVisible);
						Log.info("Restoring configuration update");
						// Loads the values captured at the start, so the rebuilt window starts
						// from the edited state.
						TheConfiguration.load(onlineConfigurationToRestore);
						final ConfigurationWindow newConfigurationWindow = new ConfigurationWindow(ControlWindow.get());
						// The new window keeps the pre-edit snapshot, so cancelling it later still
						// returns to the state from before editing, not to the state at reload
						// time.
						newConfigurationWindow.initialConfiguration = initialConfigurationToRestore;
						newConfigurationWindow.addWindowListener(new WindowAdapter() {
							@Override
							public void windowOpened(WindowEvent e) {
								// The busy indicator is cleared only once the new window has
								// actually opened.
								ControlWindow.get().showBusy(false);
							}
						});
						TheConstants.configurationFilesTransactionManager.setLocked(false);
						newConfigurationWindow.setVisible(true);
						Log.info("<<< Windows reloaded");
					}
				});
			}});
	}

	protected void rollback() {
		Log.info("Rolling back configuration update");
		// Under the system look and feel there is no theme to restore.
		if (!WindowsLookAndFeelConfiguration.USE_SYSTEM_LOOK_AND_FEEL) {
			final String initialWindowsTheme = (String) this.initialConfiguration.get(TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class, "windowsTheme"));
			// The current theme must be read before load() below overwrites windowsTheme,
			// otherwise both sides of this comparison would match. The theme is reactivated only
			// when it really differs.
			if (!new WindowsLookAndFeelConfiguration(initialWindowsTheme).equals(new WindowsLookAndFeelConfiguration(TheConfiguration.SystemConfiguration.windowsTheme))) {
				new WindowsLookAndFeelConfiguration(initialWindowsTheme).createTheme().activate();
			}
		}
		TheConfiguration.load(this.initialConfiguration);
		TheConstants.configurationFilesTransactionManager.rollback();
	}

	protected void commit() {
		Log.info("Comitting configuration update");
		// The file is saved before the transaction manager commits.
		TheConfiguration.save(TheConstants.configurationFilePath);
		TheConstants.configurationFilesTransactionManager.commit();
	}

	protected void trackModifications() {
		for (final String name : this.modified) {
			if (TheConfiguration.getFieldIdentifiers().contains(name)) {
				final Object value = this.getOnlineConfigurationFieldValue(name);
				final String fieldValueString;
				// A null value is tracked as the text "<null>".
				if (value == null) {
					fieldValueString = "<null>";
				} else {
					fieldValueString = value.toString();
				}
				Analytics.track("Configuration Change", name + "=" + fieldValueString);
			} else {
				Analytics.track("Configuration Change", name);
			}
		}
		// Denied changes are tracked separately from accepted ones.
		for (final String fieldId : this.denied) {
			Analytics.track("Configuration Change Denial", fieldId);
		}
	}

	protected CameraPanel createCameraVideoPanel(JPanel fieldsPanel, final AbstractFilter videoFilter) {
		final CameraPanel cameraPanel = new CameraPanel();
		MiscUtils.fillBoxLayout(cameraPanel);
		// Square panel whose side is a third of the usable window height, for example 300 by 300
		// for a height of 900.
		cameraPanel.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().height / 3, MiscUtils.getWindowBoundsWithoutMargins().height / 3));
		cameraPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		cameraPanel.setOpaque(true);
		MiscUtils.setCrossLookAndFeelBackground(cameraPanel, this.getImageBackgroundColor());
		fieldsPanel.add(cameraPanel);
		// The display filter is applied and the feed activated only when the page is shown, not
		// when it is built.
		onPageDisplay(fieldsPanel, new Runnable() {
			@Override
			public void run() {
				Camera.get().setDisplayFilter(videoFilter);
				cameraPanel.setActive(true);
			}
		});
		return cameraPanel;
	}

	protected Color getImageBackgroundColor() {
		return new Color(237, 237, 253);
	}

	protected ImagePanel createImagePanel() {
		final ImagePanel result = new ImagePanel();
		result.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().height / 3, MiscUtils.getWindowBoundsWithoutMargins().height / 3));
		result.setPreservingRatio(true);
		result.setOpaque(true);
		MiscUtils.setCrossLookAndFeelBackground(result, this.getImageBackgroundColor());
		return result;
	}

	protected void createPages() {
		// The comparison is case-sensitive. Any value other than exactly "Basic" or "Advanced"
		// throws. Pages appear as tabs in the order added, with AboutPage last in both modes.
		if ("Basic".equals(TheConfiguration.GlobalConfiguration.configurationModeBasicOrAdvanced)) {
			addPage(new BasicSettingsPage());
			addPage(new AboutPage());
		} else if ("Advanced".equals(TheConfiguration.GlobalConfiguration.configurationModeBasicOrAdvanced)) {
			this.addPage(new GeneralSettingsPage());
			this.addPage(new CameraPage());
			this.addPage(new FaceFramePage());
			this.addPage(new InputPage());
			this.addPage(new ScenarioPage());
			this.addPage(new RawFormatPage());
			this.addPage(new CollageFormatPage());
			this.addPage(new MontageFormatPage());
			this.addPage(new DecorFormatPage());
			this.addPage(new SimpleVideoFormatPage());
			this.addPage(new VideoLoopFormatPage());
			this.addPage(new IdentityFormatPage());
			this.addPage(new EffectsPage());
			this.addPage(new PaperPage());
			this.addPage(new FileTransferPage());
			this.addPage(new PrintingPage());
			this.addPage(new EmailPage());
			this.addPage(new QRCodePage());
			this.addPage(new PaymentPage());
			this.addPage(new VocalAssistancePage());
			this.addPage(new TextualMessagesPage());
			this.addPage(new BannerPage());
			this.addPage(new AppearancePage());
			this.addPage(new AdministrationPage());
			this.addPage(new SystemPage());
			this.addPage(new AboutPage());
		} else {
			throw new UnexpectedError("Illegal configuration mode: '" + TheConfiguration.GlobalConfiguration.configurationModeBasicOrAdvanced + "'");
		}
		// The container is placed and page-display listening is set up only after every page has
		// been added.
		this.getContentPane().add(this.pagesContainer, "Center");
		this.setupPageDisplayListening();
	}

	protected void scheduleCameraRestart() {
		// Stop is requested before start; both calls return without waiting.
		Camera.get().stopAsynchronously();
		Camera.get().startAsynchronously();
	}

	public static void main(String[] args) {
		try {
			Main.initializeApplication();
			// A standalone launch with no owner window. Startup errors are only printed.
			final ConfigurationWindow camDialog = new ConfigurationWindow(null);
			camDialog.setVisible(true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract class AbstractMediaPage extends AbstractPage {
		protected AbstractMediaPage() {
			super();
		}

		protected abstract Class<?> getMediaConfigurationClass();

		protected abstract void createOtherFieldControls(JPanel fieldsPanel);

		@Override
		public void fill(JPanel fieldsPanel) {
			// The enable checkbox is bound to the "enabled" field of the media configuration
			// class; the remaining controls live in a panel tied to it.
			final JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(this.getMediaConfigurationClass(), "enabled"), MessageFormat.format(T.t("Enable {0}"), this.getTitle()));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
		}

		protected void createOtherFieldsPanel(JPanel fieldsPanel, final JCheckBox enabledControl) {
			final JPanel otherFieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			// The parameter is reassigned so that every other control goes into the optional
			// panel.
			fieldsPanel = otherFieldsPanel;
			this.createOtherFieldControls(fieldsPanel);
		}

		protected void createCopySettingsControls(JPanel fieldsPanel) {
			final JCheckBox saveCopyControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(this.getMediaConfigurationClass(), "saveCopy"), T.t("Save a copy of each picture"));
			// The directory field sits in a panel tied to the save-copy checkbox.
			final JPanel saveCopyPanel = createOptionalPanel(fieldsPanel, saveCopyControl);
			createDirectoryFieldControl(saveCopyPanel, TheConfiguration.getFieldIdentifier(this.getMediaConfigurationClass(), "copyDirectory"), T.t("Directory"));
		}
	}

	protected class PaperPage extends AbstractPage {
		protected ImagePanel printedPaperPreview;

		protected PaperPage() {
			super();
		}

		@Override
		public String getTitle() {
			return T.t("Paper");
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			this.createPreviewControls(fieldsPanel);
		}

		@Override
		public void empty(JPanel fieldsPanel) {
			super.empty(fieldsPanel);
			// Cleared so the size spinner listeners skip refreshing a preview that no longer
			// exists.
			this.printedPaperPreview = null;
		}

		protected void createPreviewControls(JPanel fieldsPanel) {
			fieldsPanel.add(createSplitPane(this.createPrintedPaperPreview(), this.createPrintedPaperFieldsPanel(), 0.5));
		}

		protected Component createPrintedPaperPreview() {
			this.printedPaperPreview = createImagePanel();
			this.printedPaperPreview.setPreservingRatio(true);
			// Drawn once at creation and again each time the page is shown.
			updatePrintPreview();
			onPageDisplay(this.printedPaperPreview, new Runnable() {
				@Override
				public void run() {
					updatePrintPreview();
				}
			});
			return this.printedPaperPreview;
		}

		protected void updatePrintPreview() {
			// Rendered at 72 dpi; at that resolution a 100 mm width spans about 283 dots.
			this.printedPaperPreview.setImage(this.getPrintedPaperPreview(72));
		}

		protected void createPaperFieldControls(JPanel fieldsPanel) {
			final JPanel paperPanel = createGroupPanel(T.t("Size"));
			fieldsPanel.add(paperPanel);
			// Width and height range from 10 to 1000 mm in 1 mm steps, with a default of 100.
			createSpinnerFieldControl(paperPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "paperWidthMillimeters"), T.t("Width (mm)"), new SpinnerNumberModel(100, 10, 1000, 1)).addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (printedPaperPreview != null) {
						updatePrintPreview();
					}
				}
			});
			createSpinnerFieldControl(paperPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "paperHeightMillimeters"), T.t("Height (mm)"), new SpinnerNumberModel(100, 10, 1000, 1)).addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (printedPaperPreview != null) {
						updatePrintPreview();
					}
				}
			});
		}

		protected Component createPrintedPaperFieldsPanel() {
			final JPanel printedPaperFieldsPanel = createGroupPanel("");
			createPrinterSupportControl(printedPaperFieldsPanel);
			createPaperFieldControls(printedPaperFieldsPanel);
			createMarginsControl(printedPaperFieldsPanel);
			return printedPaperFieldsPanel;
		}

		protected void createPrinterSupportControl(JPanel fieldsPanel) {
			final JButton button = createButton(T.t("Dimensions supported by the printer..."));
			fieldsPanel.add(button);
			button.setBackground(Color.RED);
			button.setForeground(Color.WHITE);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final PrintingManager printingManager = new PrintingManager();
					final PrintingManager.PaperSpecification supportedPaperSize = (PrintingManager.PaperSpecification) JOptionPane.showInputDialog(button, MessageFormat.format(T.t("Choose the paper dimensions (printer={0}): "), TheConfiguration.PrintingConfiguration.printerName), TheConstants.applicationName, JOptionPane.QUESTION_MESSAGE, null, printingManager.getSupportedPaperSizes().toArray(), null);
					// Cancelling the dialog returns null and leaves every field unchanged.
					if (supportedPaperSize == null) {
						return;
					}
					// Each field is assigned first and its control refreshed afterwards, so the
					// control shows the new value.
					TheConfiguration.PrintingConfiguration.paperWidthMillimeters = supportedPaperSize.getWidthMillimeters();
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "paperWidthMillimeters"));
					TheConfiguration.PrintingConfiguration.paperHeightMillimeters = supportedPaperSize.getHeightMillimeters();
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "paperHeightMillimeters"));
					TheConfiguration.PrintingConfiguration.leftMarginMillimiters = supportedPaperSize.getLeftMarginMillimiters();
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "leftMarginMillimiters"));
					TheConfiguration.PrintingConfiguration.rightMarginMillimiters = supportedPaperSize.getRightMarginMillimiters();
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "rightMarginMillimiters"));
					TheConfiguration.PrintingConfiguration.topMarginMillimiters = supportedPaperSize.getTopMarginMillimiters();
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "topMarginMillimiters"));
					TheConfiguration.PrintingConfiguration.bottomMarginMillimiters = supportedPaperSize.getBottomMarginMillimiters();
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "bottomMarginMillimiters"));
				}});
		}

		protected void createMarginsControl(JPanel fieldsPanel) {
			final JPanel margingsPanel = createGroupPanel(T.t("Margins"));
			fieldsPanel.add(margingsPanel);
			// Margins range from 0 to 100 mm, with a default of 0.
			createSpinnerFieldControl(margingsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "leftMarginMillimiters"), T.t("Left (mm)"), new SpinnerNumberModel(0, 0, 100, 1)).addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updatePrintPreview();
				}
			});
			createSpinnerFieldControl(margingsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "rightMarginMillimiters"), T.t("Right (mm)"), new SpinnerNumberModel(0, 0, 100, 1)).addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updatePrintPreview();
				}
			});
			createSpinnerFieldControl(margingsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "topMarginMillimiters"), T.t("Top (mm)"), new SpinnerNumberModel(0, 0, 100, 1)).addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updatePrintPreview();
				}
			});
			createSpinnerFieldControl(margingsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "bottomMarginMillimiters"), T.t("Bottom (mm)"), new SpinnerNumberModel(0, 0, 100, 1)).addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updatePrintPreview();
				}
			});
		}

		protected Image getPrintedPaperPreview(int dpi) {
			final Image image = ImageCache.PHOYO_INSTANCE.get(TheConstants.printPreviewImageFilePath);
			final PrintingManager printingManager = new PrintingManager();
			// The preview image is stretched to the printable area in dots at the given
			// resolution, so the margins show up as the border that printToMemory leaves around
			// it.
			final Dimension printable = printingManager.getPrintableAreaDots(dpi).getSize();
			final Image scaledImage = image.getScaledInstance(printable.width, printable.height, Image.SCALE_SMOOTH);
			final BufferedImage result = printingManager.printToMemory(scaledImage, dpi);
			return result;
		}
	}
}
