package xy.phoyo.window;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import xy.phoyo.TheConfiguration;
import xy.phoyo.device.coin.EU1CoinAcceptor;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.feature.format.AbstractFormat;
import xy.phoyo.feature.format.CollageFormat;
import xy.phoyo.feature.format.DecorFormat;
import xy.phoyo.feature.format.IdentityFormat;
import xy.phoyo.feature.format.MontageFormat;
import xy.phoyo.feature.format.RawFormat;
import xy.phoyo.feature.format.SimpleVideoFormat;
import xy.phoyo.feature.format.VideoLoopFormat;
import xy.phoyo.feature.media.EmailMedia;
import xy.phoyo.feature.media.FileTransferMedia;
import xy.phoyo.feature.media.PrintMedia;
import xy.phoyo.feature.media.QRCodeMedia;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.CameraPanel;
import xy.phoyo.window.component.ImagePanel;

public class ConfigurationWindow extends AbstractDialog {
	protected abstract class AbstractFormatPage extends AbstractPage {

		protected JPanel otherFieldsPanel;
		protected CameraPanel cameraPanel;

		@Override
		public boolean usesCamera() {
			return true;
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			// The field identifier is taken from the subclass's configuration class, so each
			// format page edits its own "enabled" flag.
			JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(
					getConfigurationClass(), "enabled"), MessageFormat.format(

							T.t("Enable {0}"), getTitle()));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
			onPageDisplay(fieldsPanel, new Runnable() {
				@Override
				public void run() {
					prepareForDisplay();
				}
			});
		}

		@Override
		public void empty(JPanel fieldsPanel) {
			super.empty(fieldsPanel);
			// Reset so the shared camera panel's delegating filter applies nothing once this page
			// is left, instead of keeping the previous format's live-view filter.
			actualDynamicVideoFilter = AbstractFilter.NULL_FILTER;
		}

		protected abstract Class<?> getConfigurationClass();

		protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
			otherFieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			// The parameter is rebound so every following control is nested inside the panel
			// governed by the enable checkbox.
			fieldsPanel = otherFieldsPanel;
			createOtherFieldControls(fieldsPanel);
		}

		protected abstract AbstractFormat getCurrentFormatInstance();

		protected AbstractFilter actualDynamicVideoFilter = AbstractFilter.NULL_FILTER;

		/**
		 * The camera panel is built once with this fixed filter, which delegates on each call to
		 * actualDynamicVideoFilter. Swapping that field changes the live view without rebuilding
		 * the camera panel.
		 */
		protected AbstractFilter pageStaticVideoFilter = new AbstractHeadlessFilter() {
			@Override
			protected FilteringContext doExecute(FilteringContext context) {
				return actualDynamicVideoFilter.execute(context);
			}
		};

		protected AbstractFilter getCurrentDynamicVideoFilter() {
			return getCurrentFormatInstance().getLiveViewFilter();
		}

		protected String getDirectionsAudioFilePath() {
			return getCurrentFormatInstance().getDirectionsAudioFilePath();
		}

		protected String getDirectionsImageFilePath() {
			return getCurrentFormatInstance().getDirectionsImageFilePath();
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createTopControls(fieldsPanel);
			createBottomControls(fieldsPanel);
		}

		protected void createBottomControls(JPanel fieldsPanel) {
			createPreviewControls(fieldsPanel);
			createDirectionsControls(fieldsPanel);
		}

		protected void createPreviewControls(JPanel fieldsPanel) {
			JSplitPane splitPanel = createSplitPane(createVideoPreviewPanel(), createPrintPreviewPanel(), 0.5);
			fieldsPanel.add(splitPanel);
		}

		protected void createDirectionsControls(JPanel fieldsPanel) {
			JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(
					getConfigurationClass(), "directionsScreenEnabled"), T.t("Enable the directions screen"));
			otherFieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			fieldsPanel = otherFieldsPanel;
			createMultilineTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(getConfigurationClass(),
					"directionsText"), T.t("Text"));
			// The minimum duration is limited to 1–60 seconds in steps of one, starting at 1.
			createSpinnerFieldControl(
					fieldsPanel,
					TheConfiguration.getFieldIdentifier(getConfigurationClass(),
							"directionsMinimumDurationSeconds"), T.t("Minimum duration (seconds)"),
					new SpinnerNumberModel(1, 1, 60, 1));
			createSoundChooser(fieldsPanel, getDirectionsAudioFilePath(), T.t("Speech"));
			createImageChooser(fieldsPanel, getDirectionsImageFilePath(), T.t("Image"));
		}

		protected void createTopControls(JPanel fieldsPanel) {}

		protected ImagePanel printedPaperPreview;

		protected Component createPrintPreviewImageControl() {
			printedPaperPreview = createImagePanel();
			printedPaperPreview.setPreservingRatio(true);
			return printedPaperPreview;
		}

		protected void updatePrintPreview() {
			printedPaperPreview.setImage(getPrintPreviewImage());
		}

		protected Image getPrintPreviewImage() {
			IShootingResult sampleShootingResult = getSampleShootingResult();
			AbstractFormat format = getPrintPreviewFormatInstance();
			// The sample photo is run through the current format before printing, so the preview
			// shows that format's real layout.
			sampleShootingResult = format.apply(sampleShootingResult, null, true);
			BufferedImage result = FormattedPicturePrintingManager.get().printToMemory(
					sampleShootingResult.getPrintableImage(), 150);
			// The printed image is turned back using the format's page orientation, so landscape
			// and portrait pages are shown the same way up.
			result = ImageUtils.changeOrientationBackToPortrait(result, format.getPageOrientation());
			return result;
		}

		protected AbstractFormat getPrintPreviewFormatInstance() {
			return getCurrentFormatInstance();
		}

		protected IShootingResult getSampleShootingResult() {
			return new PhotoShootingResult(ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance()));
		}

		protected Component createPrintPreviewPanel() {
			JPanel result = createGroupPanel(T.t("Output"));
			createPrintPreviewPanelControls(result);
			return result;
		}

		protected void createPrintPreviewPanelControls(JPanel panel) {
			createPageOrientationControl(panel);
			panel.add(printedPaperPreview = createImagePanel());
		}

		protected void createPageOrientationControl(JPanel panel) {
			// The first list holds the stored values and the second the translated captions. The
			// stored values stay untranslated so saved configurations do not depend on the
			// interface language.
			JComboBox<Object> comboBox = createDropDownChoicesFieldControl(panel, TheConfiguration
					.getFieldIdentifier(getConfigurationClass(), "pageOrientationPortraitOrLandscape"),
					T.t("Orientation"), Arrays.asList(new String[] { "Portrait", "Landscape" }), Arrays.asList(new String[] {
							T.t("Portrait"), T.t("Landscape") }));
			comboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A combo box fires DESELECTED for the old item and SELECTED for the new one.
					// Reacting only to SELECTED does the refresh once per change.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Orientation can affect both the live-view filter and the printed layout,
						// so both are refreshed.
						actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
						updatePrintPreview();
					}
				}
			});
		}

		protected Component createVideoPreviewPanel() {
			JPanel result = createGroupPanel(T.t("Live view"));
			createVideoPreviewPanelControls(result);
			return result;
		}

		protected void createVideoPreviewPanelControls(JPanel panel) {
			panel.add(cameraPanel = createCameraVideoPanel(panel, pageStaticVideoFilter));
		}

		/**
		 * Each display starts a new thread that works out the format's live-view filter off the
		 * event thread. The preview refresh and the camera activation are then queued on the event
		 * thread, after the filter is already set.
		 */
		protected void prepareForDisplay() {
			new Thread(MiscUtils.formatThreadName(getClass(), "Refresher")) {
				@Override
				public void run() {
					actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							updatePrintPreview();
							// The camera is switched on only after the filter field is assigned,
							// so the first frames are already filtered.
							cameraPanel.setActive(true);
						}
					});
				}
			}.start();
		}
	}

	protected class PaymentPage extends AbstractPage {

		/**
		 * This is the common upper bound for every amount and price spinner. All of them start at
		 * 0.0 and step by 0.1.
		 */
		protected final double MAX_PRICE = 1000000;

		@Override
		public String getTitle() {
			return T.t("Payment");
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.PaymentConfiguration.class, "enabled"),
					T.t("Enable payment"));
			// The parameter is rebound so the coin, price and chronology controls all sit inside
			// the panel governed by the payment checkbox.
			fieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			createOtherFieldControls(fieldsPanel);
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createCoinAcceptorPanel(fieldsPanel);
			createPricesPanel(fieldsPanel);
			createPaymentChronologyFiledControl(fieldsPanel);
		}

		protected void createPaymentChronologyFiledControl(JPanel fieldsPanel) {
			// Values "BeforeShooting" and "AfterShooting" are stored untranslated. Only their
			// captions go through translation.
			createDropDownChoicesFieldControl(
					fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.PaymentConfiguration.class,
							"paymentChronologyBeforeShootingOrAfterShooting"), T.t("Payment Chronology"),
					Arrays.asList(new String[] { "BeforeShooting", "AfterShooting" }), Arrays.asList(new String[] {
							T.t("Before the shot"), T.t("After the shot") }));
		}

		protected void createCoinAcceptorPanel(JPanel fieldsPanel) {
			JPanel coinAcceptorPanel = createGroupPanel(T.t("Coin selector configuration"));
			fieldsPanel.add(coinAcceptorPanel);
			// Names and captions must stay parallel lists, both with or without the WaferEU1
			// entry, because the combo box pairs them by position.
			List<String> driverNames = new ArrayList<String>();
			if (!EU1CoinAcceptor.DISABLED) {
				driverNames.add("WaferEU1");
			}
			driverNames.add("KeyBased");
			driverNames.add("ProcessBased");
			List<String> driverCaptions = new ArrayList<String>();
			if (!EU1CoinAcceptor.DISABLED) {
				driverCaptions.add(T.t("Coin selector"));
			}
			driverCaptions.add(T.t("Keyboard bridge"));
			driverCaptions.add(T.t("Process bridge"));
			JComboBox<Object> driverComboBox = createDropDownChoicesFieldControl(coinAcceptorPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.class,
							"deviceDriverWaferEU1OrKeyBasedOrProcessBased"), T.t("Driver"), driverNames,
					driverCaptions);
			// The panels are used in the same order as driverNames. panelIndex follows that order,
			// since the first panel belongs to WaferEU1 only when that driver is listed.
			List<JPanel> driverPanels = createExclusiveChoicesPanels(coinAcceptorPanel, driverComboBox);
			int panelIndex = 0;
			if (!EU1CoinAcceptor.DISABLED) {
				/* Multi-Coin acceptor. */
				JPanel waferEU1Panel = driverPanels.get(panelIndex);
				++panelIndex;
				waferEU1Panel.add(createAlertLabel(T
						.t("This driver only works with the following coin selector:")));
				waferEU1Panel.add(createHyperlinkLabel("SWMEu1 Multi-Coin acceptor",
						"http://www.booth-vendor.example/EU1-Coin-Acceptor"));
				createDropDownChoicesFieldControl(waferEU1Panel, TheConfiguration.getFieldIdentifier(
						TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.WaferEU1Configuration.class,
						"serialPortName"), T.t("Serial port"), EU1CoinAcceptor.getSerialPortNames(), null);
			}
			/* Key based. */
			JPanel keyBasedPanel = driverPanels.get(panelIndex);
			++panelIndex;
			keyBasedPanel.add(createHyperlinkLabel(
					T.t("Click here to know how to use any coin selector with this driver"),
					"http://www.booth-vendor.example/coin-acceptor-keyboard-bridge"));
			// Channels are numbered from 1, so i runs 0–5 and gives channelNumber 1–6, for example
			// "channel1KeyCode" to "channel6KeyCode".
			for (int i = 0; i < 6; ++i) {
				int channelNumber = i + 1;
				createInputCodeFieldControl(keyBasedPanel, TheConfiguration.getFieldIdentifier(
						TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.class,
						"channel" + channelNumber + "KeyCode"), MessageFormat.format(

						T.t("Key associated with the channel n°{0}"), channelNumber),
						Accessor.returning("Keyboard"));
			}
			/* Process based. */
			JPanel processBasedPanel = driverPanels.get(panelIndex);
			++panelIndex;
			processBasedPanel.add(createHyperlinkLabel(
					T.t("Click here to know how to use any coin selector with this driver"),
					"http://www.booth-vendor.example/coin-acceptor-process-bridge"));
			// The channel amounts are fields of CoinAcceptorConfiguration rather than of one
			// driver. They are therefore added to the shared coin acceptor panel and stay visible
			// whatever driver is chosen.
			for (int i = 1; i <= 6; ++i) {
				createSpinnerFieldControl(
						coinAcceptorPanel,
						TheConfiguration.getFieldIdentifier(
								TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.class, "channel" + i + "Value"),
						MessageFormat.format(T.t("Amount associated with the channel n°{0}"), i), new SpinnerNumberModel(
								0.0, 0.0, MAX_PRICE, 0.1d));
			}
		}

		protected void createPricesPanel(JPanel fieldsPanel) {
			JPanel pricesPanel = createGroupPanel(T.t("Price of the products"));
			fieldsPanel.add(pricesPanel);
			// The currency is free text shared by every price below.
			createTextFieldControl(pricesPanel, TheConfiguration.getFieldIdentifier(
					TheConfiguration.PaymentConfiguration.class, "priceUnit"), T.t("Currency"));
			// There is one price per format and per media kind. Each is stored under that kind's
			// own configuration class and labelled with its getKind() caption.
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.RawFormatConfiguration.class, "price"),
					RawFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class, "price"),
					CollageFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.MontageFormatConfiguration.class, "price"),
					MontageFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.DecorFormatConfiguration.class, "price"),
					DecorFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class, "price"),
					SimpleVideoFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.VideoLoopFormatConfiguration.class, "price"),
					VideoLoopFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.IdentityFormatConfiguration.class, "price"),
					IdentityFormat.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "price"),
					PrintMedia.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.FileTransferMediaConfiguration.class, "price"),
					FileTransferMedia.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "price"),
					EmailMedia.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
			createSpinnerFieldControl(pricesPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.class, "price"),
					QRCodeMedia.getKind(), new SpinnerNumberModel(0.0, 0.0, MAX_PRICE, 0.1d));
		}
	}
}
