package xy.phoyo.window;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xy.lib.theme.IEqualizedTheme;
import xy.lib.theme.ThemeEqualizerDialog;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.screen.BlankScreen;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.WindowsLookAndFeelConfiguration;

public class ConfigurationWindow extends AbstractDialog {

	protected static abstract class AbstractCustomFieldDescriptor {
		protected String value;
		protected ChangeListener changeListener;

		protected abstract Component getComponent();

		public void setControlValue(Object onlineConfigurationFieldValue) {
			// The value is cast to String, so a non-String argument throws ClassCastException.
			// Null is kept as null.
			this.value = (String) onlineConfigurationFieldValue;
		}

		public void setChangeListener(ChangeListener changeListener) {
			this.changeListener = changeListener;
		}

		public Object getControlValue() {
			return this.value;
		}
	}

	protected class AppearancePage extends AbstractPage {

		protected ExecutionWindow testExecutionWindow;

		protected void addScreensPanel(JPanel fieldsPanel) {
			JPanel screenPanel = createGroupPanel(T.t("Screens"));
			fieldsPanel.add(screenPanel);
			createSpinnerFieldControl(
				screenPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "leftMarginExtentPixels"),
				T.t("Left margin (pixels)"),
				new SpinnerNumberModel(0, 0, 1000, 1)
			);
			createSpinnerFieldControl(
				screenPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "rightMarginExtentPixels"),
				T.t("Right margin (pixels)"),
				new SpinnerNumberModel(0, 0, 1000, 1)
			);
			createSpinnerFieldControl(
				screenPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "topMarginExtentPixels"),
				T.t("Top margin (pixels)"),
				new SpinnerNumberModel(0, 0, 1000, 1)
			);
			createSpinnerFieldControl(
				screenPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "bottomMarginExtentPixels"),
				T.t("Bottom margin (pixels)"),
				new SpinnerNumberModel(0, 0, 1000, 1)
			);
			// The inclination slider is offered only when rotation changes are allowed.
			if (xy.phoyo.TheConfiguration.ScreensConfiguration.allowRotationChange) {
				createSliderFieldControl(
					screenPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "rotationAngleDegrees"),
					T.t("Inclination (degrees)"),
					-180, 180
				);
			}
			JComboBox<Object> transitionEffectControl = createDropDownChoicesFieldControl(
				screenPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "transitionEffectFadingOrSlidingOrNone"),
				T.t("Transition effect"),
				Arrays.asList(new String[] {"Fading", "None"}),
				Arrays.asList(new String[] {T.t("Fading"), T.t("None")})
			);
			// The sub-panels follow the order of the choice values: index 0 belongs to "Fading"
			// and index 1 to "None".
			List<JPanel> subPanels = createExclusiveChoicesPanels(screenPanel, transitionEffectControl);
			JPanel fadingTransitionPanel = subPanels.get(0);
			createSliderFieldControl(
				fadingTransitionPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "fadingAnimationSpeedPercentage"),
				T.t("Fading transition speed (percentage)"),
				1, 100
			);
			JPanel noEffectTransitionPanel = subPanels.get(1);
			createSpinnerFieldControl(
				noEffectTransitionPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "noTransitionEffectDurationSeconds"),
				T.t("No effect transition duration (seconds)"),
				new SpinnerNumberModel(0, 0, 10, 1)
			);
			createSpinnerFieldControl(
				screenPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class, "deactivatedOptionImageOpacity"),
				T.t("Non-selected options opacity (ratio)"),
				new SpinnerNumberModel(Float.valueOf(0.5f), Float.valueOf(.1f), Float.valueOf(.9f), Float.valueOf(.1f))
			);
		}

		protected void addImagesPanel(JPanel fieldsPanel) {
			JPanel backgroundImagePanel = createGroupPanel(T.t("Background image"));
			fieldsPanel.add(backgroundImagePanel);
			backgroundImagePanel.setLayout(new FlowLayout());
			createImageChooser(backgroundImagePanel, TheConstants.wallPaperImageFilePath, null);
			createCheckBoxFieldControl(
				backgroundImagePanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.ExecutionWindowConfiguration.class, "backgroundImageStrecthed"),
				T.t("Stretch")
			);
			JPanel otherImagesPanel = createGroupPanel(T.t("Other images"));
			fieldsPanel.add(otherImagesPanel);
			// Zero rows lets the grid grow as many rows as needed, four choosers per row.
			otherImagesPanel.setLayout(new GridLayout(0, 4, getSpacing(), getSpacing()));
			Map<String, String> imageMap = ImageCache.getSessionThemeImageCaptionByFilePath();
			for (String filePath : imageMap.keySet()) {
				// The wallpaper already has its own chooser in the background group, so it is
				// skipped here.
				if (TheConstants.wallPaperImageFilePath.equals(filePath)) {
					continue;
				}
				String caption = imageMap.get(filePath);
				createImageChooser(otherImagesPanel, filePath, null).setToolTipText(caption);
			}
		}

		protected void addPreviewButton(JPanel fieldsPanel) {
			JButton previewButton = createButton(T.t("Preview the appearance"));
			fieldsPanel.add(previewButton);
			// Doubles the current font size so the preview button stands out.
			TextUtils.changeFontSize(previewButton, previewButton.getFont().getSize() * 2);
			previewButton.setBackground(Color.RED);
			previewButton.setForeground(Color.WHITE);
			previewButton.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						startPreview();
					}
				}
			);
		}

		protected ExecutionWindow createTestExecutionWindow() {
			return new TestExecutionWindow() {
				protected final static long serialVersionUID = 1L;
				// Inside the nested anonymous screen, "this" is the screen. This field lets the
				// quit listener close the whole preview window.
				TestExecutionWindow thisTestExecutionWindow = this;
				AbstractScreen testScreen;
				@Override
				protected List<AbstractScreen> createScreens() {
					List<AbstractScreen> result = new ArrayList<AbstractScreen>();
					// A blank screen comes before the test screen.
					result.add(new BlankScreen(this));
					// The field is assigned while the screen list is built. getMainFeature reads
					// it, so it is null until createScreens has run.
					result.add(testScreen = createTestScreen());
					return result;
				}
				@Override
				public AbstractFeature getMainFeature() {
					return getFeatureEngine().generateFeature(testScreen);
				}
				AbstractScreen createTestScreen() {
					return new AbstractScreen(this) {
						protected final static long serialVersionUID = 1L;
						{// initializer
							addScreenTitle(T.t("Title"));
							addScreenLabel(T.t("Information"));
							TextUtils.changeFontSize(
								addScreenLabel(T.t("Details")),
								TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel
							);
							JLabel alertLabel = addScreenLabel(T.t("Alert"));
							alertLabel.setForeground(TheConfiguration.ScreensConfiguration.colorOfAlert);
							TextUtils.changeFontSize(
								alertLabel,
								TheConfiguration.ScreensConfiguration.fontSizeOfButton
							);
							JPanel selectionComponent = new JPanel();
							addScreenComponent(selectionComponent, true, true);
							selectionComponent.setOpaque(false);
							selectionComponent.setLayout(new BoxLayout(selectionComponent, BoxLayout.X_AXIS));
							for (int i = 0; i < 3; i ++) {
								AbstractScreen choiceBox = createBox(false);
								selectionComponent.add(choiceBox);
								ImagePanel imagePanel = choiceBox.addScreenImage(true);
								imagePanel.setImage(TheConstants.sampleFaceImage);
								choiceBox.addScreenLabel(MessageFormat.format(T.t("Selectable option {0}"), i + 1));
								// Of the three sample options, only the middle one (i = 1) is
								// shown as selected. The other two take the configured opacity.
								boolean selected = (i % 2 == 1);
								// The opacity is read when the screen is built, so each preview
								// reflects the value current at that moment.
								choiceBox.setOpacity(selected ? 1 : TheConfiguration.ScreensConfiguration.deactivatedOptionImageOpacity);
							}
							ActionListener quit = new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									thisTestExecutionWindow.dispose();
								}
							};
							// Both buttons close the preview with the same listener.
							addScreenButton(T.t("B1 (Quit)"), getExecutionWindow().getInput().B1(), quit);
							addScreenButton(T.t("B2 (Quit)"), getExecutionWindow().getInput().B2(), quit);
						}
						@Override
						public void prepareToDisplay() {}
						@Override
						public boolean isScreenInterruptible() {
							return false;
						}
					};
				}
			};
		}

		protected void startPreview() {
			// Each preview builds a new window, and the field keeps only the latest one.
			this.testExecutionWindow = createTestExecutionWindow();
			this.testExecutionWindow.setVisible(true);
		}

		protected void addWindowsThemeField(JPanel fieldsPanel) {
			createCustomFieldControl(
				fieldsPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class, "windowsTheme"),
				new AbstractCustomFieldDescriptor() {
					@Override
					public Component getComponent() {
						JButton customizeThemeButton = createButton(T.t("Windows theme..."));
						customizeThemeButton.addActionListener(
							new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									final WindowsLookAndFeelConfiguration config = new WindowsLookAndFeelConfiguration();
									// The dialog starts from the currently stored theme, not from
									// the defaults.
									config.load(value);
									ThemeEqualizerDialog dialog = new ThemeEqualizerDialog(ConfigurationWindow.this, config.createTheme()) {
										protected static final long serialVersionUID = 1L;
										@SuppressWarnings("synthetic-access")
										@Override
										protected String translate(String originalText) {
											if ("Change the Look".equals(originalText)) {
												return T.t("Change the theme");
											} else if ("OK".equals(originalText)) {
												return T.t("OK");
											} else if ("Cancel".equals(originalText)) {
												return T.t("Cancel");
											} else if ("Restore Defaults".equals(originalText)) {
												return T.t("Default settings");
											} else if ("Hue".equals(originalText)) {
												return T.t("Hue");
											} else if ("Saturation".equals(originalText)) {
												return T.t("Saturation");
											} else if ("Brightness".equals(originalText)) {
												return T.t("Brightness");
											} else {
												return super.translate(originalText);
											}
										}
									};
									// A fresh configuration supplies the equalization that the
									// dialog's defaults button returns to, independent of the
									// stored value.
									dialog.setDefaultEqualization(new WindowsLookAndFeelConfiguration().createTheme().getEqualization());
									dialog.setVisible(true);
									// A cancelled dialog leaves the stored value untouched and
									// fires no change notification.
									if (!dialog.isThemeAccepted()) {
										return;
									}
									IEqualizedTheme theme = dialog.getEqualizedTheme();
									// The equalization values are floats and are stored as
									// integers scaled by 255 and rounded, so 0.5 becomes
									// Math.round(127.5) = 128 and 0.2 becomes 51.
									config.hue = Math.round(theme.getEqualization().getHue() * 255.0f);
									config.saturation = Math.round(theme.getEqualization().getSaturation() * 255.0f);
									config.brightness = Math.round(theme.getEqualization().getBrightness() * 255.0f);
									value = config.save();
									// The listener is notified with a null event, so it must not
									// read the event's source.
									changeListener.stateChanged(null);
								}
							}
						);
						return customizeThemeButton;
					}
				}
			);
		}
	}

	protected class BannerPage extends AbstractPage {
		protected BannerPage() {
			super();
		}
		@Override
		public String getTitle() {
			return T.t("Banner");
		}
		@SuppressWarnings("synthetic-access")
		@Override
		public void fill(JPanel fieldsPanel) {
			JCheckBox bannerEnabledControl = createCheckBoxFieldControl(
				fieldsPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class, "bannerEnabled"),
				T.t("Insert a banner in the pictures")
			);
			JPanel otherBannerFieldsPanel = createOptionalPanel(fieldsPanel, bannerEnabledControl);
			JButton bannerImageControl = createImageChooser(
				otherBannerFieldsPanel,
				TheConstants.bannerImageFilePath,
				T.t("Change the banner")
			);
			JComboBox<Object> bannerPositionControl = createDropDownChoicesFieldControl(
				otherBannerFieldsPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class, "bannerPositionLeftOrRightOrTopOrBottom"),
				T.t("Positioning"),
				Arrays.asList(new String[] {"Top", "Bottom", "Left", "Right"}),
				Arrays.asList(new String[] {T.t("Top"), T.t("Bottom"), T.t("Left"), T.t("Right")})
			);
			JSpinner bannerSpaceRatioControl = createSpinnerFieldControl(
				otherBannerFieldsPanel,
				TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class, "bannerSpaceRatio"),
				T.t("Size"),
				new SpinnerNumberModel(0.05, 0.05, 0.5, 0.005)
			);
			otherBannerFieldsPanel.add(createLabel(T.t("Preview:")));
			final ImagePanel bannerPreview = createImagePanel();
			otherBannerFieldsPanel.add(bannerPreview);
			bannerPreview.setPreservingRatio(true);
			bannerPreview.setOpaque(true);
			bannerPreview.setBorder(BorderFactory.createLoweredBevelBorder());
			// Renders the banner layout onto an empty 1000x1000 sample picture, so the preview is
			// independent of any real photo.
			final Runnable reloadBannerPreview = new Runnable() {
				@Override
				public void run() {
					BufferedImage sampleImage = new BufferedImage(
						1000, 1000, ImageUtils.getAdaptedBufferedImageType()
					);
					BufferedImage previewImage = FormattedPicturePrintingManager.get().printToMemory(sampleImage, 72);
					bannerPreview.setImage(previewImage);
				}
			};
			// Rendering once here shows the preview before the user changes anything.
			reloadBannerPreview.run();
			bannerImageControl.addPropertyChangeListener(
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						reloadBannerPreview.run();
					}
				}
			);
			bannerPositionControl.addItemListener(
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						// A selection change fires both DESELECTED and SELECTED events. Reacting
						// only to SELECTED renders the preview once per change.
						if (e.getStateChange() == ItemEvent.SELECTED) {
							reloadBannerPreview.run();
						}
					}
				}
			);
			bannerEnabledControl.addItemListener(
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						// A checkbox toggle fires a single event in either direction, so every
						// event triggers a reload.
						reloadBannerPreview.run();
					}
				}
			);
			bannerSpaceRatioControl.addChangeListener(
				new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						reloadBannerPreview.run();
					}
				}
			);
		}
	}

}
