package xy.phoyo.window;
import static xy.phoyo.translation.T.t;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.format.CollageFormat;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Mapper;
import xy.phoyo.util.UpdateProcess;
import xy.phoyo.window.component.FadingTabbedPane;

public class ConfigurationWindow extends AbstractDialog {

	/**
	 * Identifiers of the entities modified in this window.
	 */
	protected Set<String> modified = new HashSet<>();
	
	protected static final long serialVersionUID = 1L;

	public static final String EU1_COIN_ACCEPTOR_WEB_PAGE_URL = "http://www.booth-vendor.example/EU1-Coin-Acceptor";

	public static final String EU1_COIN_ACCEPTOR_PC_CONNECTOR_WEB_PAGE_URL = "http://www.booth-vendor.example/EU1-Coin-Acceptor-PC_Connector";

	public static final String COIN_ACCEPTOR_KEYBOARD_BRIDGE_WEB_PAGE_URL = "http://www.booth-vendor.example/coin-acceptor-keyboard-bridge";

	public static final String COIN_ACCEPTOR_PROCESS_BRIDGE_WEB_PAGE_URL = "http://www.booth-vendor.example/coin-acceptor-process-bridge";

	private static ConfigurationWindow INSTANCE;

	protected FadingTabbedPane pagesContainer;

	protected class CollageFormatPage extends AbstractFormatPage {

		@Override
		protected Class<?> getConfigurationClass() {
			return TheConfiguration.CollageFormatConfiguration.class;
		}

		@Override
		protected CollageFormat getCurrentFormatInstance() {
			return CollageFormat.buildForConfiguration(TheConfiguration.CollageFormatConfiguration.templateName);
		}

		@Override
		public String getTitle() {
			return CollageFormat.getKind();
		}

		@Override
		protected String getDirectionsAudioFilePath() {
			return CollageFormat.NULL_COLLAGE_FORMAT.getDirectionsAudioFilePath();
		}

		@Override
		protected String getDirectionsImageFilePath() {
			return CollageFormat.NULL_COLLAGE_FORMAT.getDirectionsImageFilePath();
		}

		@Override
		protected Image getPrintPreviewImage() {
			CollageFormat format = getCurrentFormatInstance();
			// The preview is printed to memory and then turned back to portrait according to the
			// format's page orientation.
			BufferedImage image = format.apply(null, null, true).getPrintableImage();
			image = FormattedPicturePrintingManager.get().printToMemory(image, 72);
			image = ImageUtils.changeOrientationBackToPortrait(image, format.getPageOrientation());
			return image;
		}

		@Override
		protected void createVideoPreviewPanelControls(JPanel panel) {
			createCheckBoxFieldControl(// 
					panel,
					TheConfiguration.getFieldIdentifier(getConfigurationClass(), "liveViewVideoStreamDuplicated"), //
					t("Duplicate the video stream")//
					);
			// The live view template height can be set between 200 and 800.
			createSliderFieldControl(// 
					panel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
							"liveViewTemplateHeight"),//
					t("Preview quality vs performance"), //
					200, 800//
					).addChangeListener(new ChangeListener() {

						// Rebuilding the video filter is handed to a scheduled update process
						// rather than run inline on every slider change.
						private UpdateProcess updateProcess = new UpdateProcess() {

							@Override
							protected void run() {
								actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
							}

						};

						@Override
						public void stateChanged(ChangeEvent e) {
							updateProcess.schedule();
						}
					});
			super.createVideoPreviewPanelControls(panel);
		}

		@Override
		protected void createBottomControls(JPanel fieldsPanel) {
			// The template controls are created before the inherited bottom controls.
			createTemplateControls(fieldsPanel);
			super.createBottomControls(fieldsPanel);
		}

		protected void createTemplateControls(JPanel fieldsPanel) {
			createTemplateNameFieldControls(fieldsPanel);
			createTemplateBackgroundFieldControl(fieldsPanel);
			createTemplateTextFieldControl(fieldsPanel);
		}

		protected void createTemplateTextFieldControl(JPanel fieldsPanel) {
			JTextArea templateTextField = createMultilineTextFieldControl(// 
					fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
							"templateText"),//
					t("Text")//
					);
			templateTextField.getDocument().addDocumentListener(new DocumentListener() {
				// Each text edit schedules the filter rebuild and print preview refresh instead of
				// running them on every document event.
				private UpdateProcess otherControlsUpdate = new UpdateProcess() {

					@Override
					protected void run() {
						actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
						updatePrintPreview();
					}

				};
				private void anyUpdate() {
					otherControlsUpdate.schedule();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					anyUpdate();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					anyUpdate();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					anyUpdate();
				}
			});
		}

		protected void createTemplateBackgroundFieldControl(JPanel fieldsPanel) {

			JButton imageChooser = createImageChooser(// 
					fieldsPanel,
					CollageFormat.getBackgroundImageFile().getPath(),//
					t("Background")//
					);
			imageChooser.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Only the "icon" property signals that a new background was picked. Other
					// property changes from the button are ignored.
					if ("icon".equals(evt.getPropertyName())) {
						actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
						updatePrintPreview();
					}
				}
			});
		}

		protected void createTemplateNameFieldControls(JPanel fieldsPanel) {
			Mapper<String, Image> templateIconAccessor = new Mapper<String, Image>() {
				Map<String, Image> cache = new HashMap<>();

				@Override
				public Image get(String templateName) {
					Image result = cache.get(templateName);
					if (result == null) {
						// Icons are cached per template name, so each layout preview is rendered
						// at most once for the life of this accessor. Names not in the current
						// template list get a blank 64x64 image instead of a rendered one.
						int iconSize = 64;
						if (!CollageFormat.listTemplateNames().contains(templateName)) {
							result = new BufferedImage(iconSize, iconSize, ImageUtils.getAdaptedBufferedImageType());
						} else {
							CollageFormat format = CollageFormat.buildForPreview(templateName);
							result = format.apply(null, null, true).getIconImage();
							result = ImageUtils.scalePreservingRatio(result, iconSize, iconSize, false, true);
						}
						cache.put(templateName, result);
					}
					return result;
				}
			};
			List<String> templateNames = CollageFormat.listTemplateNames();
			// One empty caption per template keeps the captions list the same length as the names
			// list, so the choices are shown by icon only.
			List<String> emptyCaptions = new ArrayList<>();
			for (int i = 0; i < templateNames.size(); i++) {
				emptyCaptions.add("");
			}
			final JComboBox<Object> templateChoiceControl = createDropDownChoicesFieldControl(// 
					fieldsPanel,//
					TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
							"templateName"),//
					t("Layout"),//
					templateNames,//
					emptyCaptions,//
					templateIconAccessor//
					);
			templateChoiceControl.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A selection change also fires DESELECTED for the previous item. Reacting
					// only to SELECTED runs the layout update once per change.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						onLayoutChange();
					}
				}
			});
			createLayoutEditionControls(fieldsPanel, templateChoiceControl, templateNames);
			// The live view in current cell option is only offered when the configuration allows
			// it.
			if (TheConfiguration.CollageFormatConfiguration.allowCurrentCellDisplayConfiguration) {
				createCheckBoxFieldControl(//
						fieldsPanel,//
						TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
								"displayCameraFramesInCurrentCellDuringCountDown"),//
						t("Display the live view in the current cell")//
						);
			}
		}

		protected void onLayoutChange() {
			// Switching layout overwrites the orientation setting with the best one for the new
			// layout. The field control is then refreshed, because the value was written directly
			// to the configuration and not through the control.
			TheConfiguration.CollageFormatConfiguration.pageOrientationPortraitOrLandscape = CollageFormat
					.getBestPageOrientation(getCurrentFormatInstance());
			refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
					"pageOrientationPortraitOrLandscape"));
			actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
			updatePrintPreview();
		}

		protected void createLayoutEditionControls(JPanel fieldsPanel, JComboBox<Object> templateChoiceControl,
				List<String> templateNames) {
			// The panels are matched to templates by index, so they must come back in the same
			// order as the choices of the combo box.
			List<JPanel> templatePanels = createExclusiveChoicesPanels(fieldsPanel, templateChoiceControl);
			for (int i = 0; i < templateNames.size(); i++) {
				String templateName = templateNames.get(i);
				JPanel templatePanel = templatePanels.get(i);
				createTemplateEditionControls(templatePanel, templateName);
			}
		}

		protected void createTemplateEditionControls(JPanel templatePanel, final String templateName) {
			JButton editButton = createButton(t("Edit..."));
			templatePanel.add(editButton);
			editButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent ev) {
					CollageFormat format = CollageFormat.buildForConfiguration(templateName);
					BufferedImage templateImage = format.getTemplateImage();
					String filtersString = ImageFiltersEditor.formatFiltersString(format.getTemplateFilters());
					ImageFiltersEditor filtersEditor = createImageFiltersEditor(//
							templateImage, //
							filtersString, //
							MessageFormat.format(t("{0} Layout"), getTitle())//
							);
					filtersEditor.setVisible(true);
					if (filtersEditor.hasOkBeenPressed()) {
						// For a template named "grid" this records "CollageFormat.grid.layout".
						modified.add(new StringBuilder(CollageFormat.class.getSimpleName()).append(".").append(templateName).append(".layout").toString());
						// The templates directory is added to the configuration files transaction
						// before its files are overwritten below.
						TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
						// The image comes from the editor's initial filtering context, and the
						// filters are stored in a separate file rather than applied to the saved
						// image.
						templateImage = filtersEditor.getInitialFilteringContext().getImage();
						filtersString = ImageFiltersEditor.formatFiltersString(filtersEditor.getFilters());
						try {
							ImageUtils.saveInExtensionFormat(templateImage,
									CollageFormat.getTemplateImageFile(templateName));
							FileUtils.write(CollageFormat.getTemplateFiltersFile(templateName), filtersString,
									false);
						} catch (Exception e) {
							// Any failure while saving either file is rethrown as an
							// UnexpectedError. The finally block below still refreshes the
							// orientation and previews from whatever is on disk.
							throw new UnexpectedError(e);
						} finally {
							onLayoutChange();
						}
					}
				}
			});
		}

	}

}
