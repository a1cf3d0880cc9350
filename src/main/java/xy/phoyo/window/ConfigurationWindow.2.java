package xy.phoyo.window;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.DecorFormatConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.format.AbstractFormat;
import xy.phoyo.feature.format.DecorFormat;
import xy.phoyo.feature.format.DecorFormatCategory;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.DecorCategoryEditorPanel;
import xy.phoyo.window.component.crud.AbstractCrudItem;

public class ConfigurationWindow extends AbstractDialog {

	protected Set<String> modified = new HashSet<String>();

	protected class DecorFormatPage extends RawFormatPage {

		protected class MyDecorCategoryCrudModel extends DecorFormatCategory.DecorCategoryCrudModel {
			public MyDecorCategoryCrudModel(DecorFormatCategory category) {
				super(category);
			}
	
			@Override
			public MyDecorCrudItem createItem() {
				return new MyDecorCrudItem();
			}
	
			protected class MyDecorCrudItem extends DecorEntryCrudItem {
				protected MyDecorCrudItem() {
					super();
				}
			}
		}

		protected class MyDecorCategoryEditorPanel extends DecorCategoryEditorPanel {
			private DecorFormatCategory category;
			private JTabbedPane tabbedPane;
	
			public MyDecorCategoryEditorPanel(DecorFormatCategory category, JTabbedPane tabbedPane) {
				super(new MyDecorCategoryCrudModel(category), xy.phoyo.translation.T.t("Templates"));
				this.category = category;
				this.tabbedPane = tabbedPane;
			}
	
			@Override
			public MyDecorCategoryCrudModel getModel() {
				return (MyDecorCategoryCrudModel) super.getModel();
			}
	
			/**
			 * True when this panel sits inside the component of the currently selected tab.
			 */
			public boolean isCategoryTabDisplayed() {
				return SwingUtilities.isDescendingFrom(this, tabbedPane.getSelectedComponent());
			}
	
			@Override
			protected void addButtonPressed() {
				super.addButtonPressed();
				Log.info("Configuration change: " + category + ": item added");
			}
	
			@Override
			protected void deleteButtonPressed() {
				super.deleteButtonPressed();
				Log.info("Configuration change: " + category + ": item deleted");
			}
	
			@Override
			public void itemUpdated(AbstractCrudItem item) {
				super.itemUpdated(item);
				Log.info("Configuration change: " + category + ": item updated: " + item);
				updateCurrentFormat();
			}
		
			@Override
			public void beforeItemUpdate(AbstractCrudItem item) {
				super.beforeItemUpdate(item);
				if (ConfigurationWindow.this.isVisible()) {
					ConfigurationWindow.this.modified.add(item.toString());
					TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
				}
			}
		
			@Override
			protected void beforeListStateChangeAction() {
				super.beforeListStateChangeAction();
				if (ConfigurationWindow.this.isVisible()) {
					ConfigurationWindow.this.modified.add(category.getTitle());
					TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
				}
			}
		
			@Override
			public void onListStateChange() {
				super.onListStateChange();
				updateCurrentFormat();
			}
		
			@Override
			protected void onSelectionChange() {
				super.onSelectionChange();
				updateCurrentFormat();
			}
			
			/**
			 * Installs the decor for the current selection and disposes the previous one in the
			 * finally block, so it is released even when loading the new one throws. The old
			 * reference is captured first because currentDecor is overwritten before disposal.
			 */
			protected void updateCurrentFormat() {
				DecorFormat oldDecor = currentDecor;
				try {
					MyDecorCategoryCrudModel.MyDecorCrudItem selected = (MyDecorCategoryCrudModel.MyDecorCrudItem) getSelected();
					if (selected == null) {
						currentDecor = null;
					}
					else {
						currentDecor = (DecorFormat) category.loadFormat(selected.getWrapped());
					}
					// The live filter and print preview are refreshed only for the category whose
					// tab is showing, so hidden panels never replace what the visible tab
					// displays.
					if (isCategoryTabDisplayed()) {
						actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
						updatePrintPreview();
					}
				}
				finally {
					if (oldDecor != null) {
						oldDecor.dispose();
					}
				}
			}
		}

		protected DecorFormatPage() {
			super();
		}

		private List<MyDecorCategoryEditorPanel> categoryPanels = new ArrayList<MyDecorCategoryEditorPanel>();
		private JTabbedPane categoriesTabbedPane;
		
		@Override
		public void empty(JPanel fieldsPanel) {
			super.empty(fieldsPanel);
			categoryPanels.clear();
			currentDecor = null;
		};
		
		private DecorFormat currentDecor;

		@Override
		protected Class<?> getConfigurationClass() {
			return DecorFormatConfiguration.class;
		}

		@Override
		protected DecorFormat getCurrentFormatInstance() {
			return currentDecor;
		}

		@Override
		protected String getDirectionsAudioFilePath() {
			return TheConstants.decorFormatDirectionsSpeechFilePath;
		}

		@Override
		protected String getDirectionsImageFilePath() {
			return TheConstants.decorFormatDirectionsImageFilePath;
		}

		@Override
		protected AbstractFilter getCurrentDynamicVideoFilter() {
			DecorFormat decor = currentDecor;
			if (decor == null) {
				AbstractHeadlessFilter defaultFilter = new AbstractHeadlessFilter() {
					private BufferedImage image = ImageUtils.removeTransparency(ImageUtils.getTextImage(T.t("select a background image"), 50, Color.BLACK), Color.WHITE);
					@Override
					protected FilteringContext doExecute(FilteringContext context) {
						return context.withImage(image);
					}
				};
				return defaultFilter;
			}
			return decor.getLiveViewFilter();
		}

		@Override
		public String getTitle() {
			return DecorFormat.getKind();
		}	

		@Override
		protected AbstractFormat getPrintPreviewFormatInstance() {
			return new DecorFormat(ProductExecutionFeature.NULL, currentDecor == null ? ImageUtils.NULL_IMAGE : currentDecor.getBackgroundImage(), null, null, -1) {
				@Override
				protected IForegroundDetector createForegroundDetector() {
					return new IForegroundDetector() {
						@Override
						public void dispose() {
						}

						@Override
						public List<AbstractFilter> getFilters() {
							return Collections.<AbstractFilter>singletonList(new AbstractHeadlessFilter() {
								@Override
								protected FilteringContext doExecute(FilteringContext context) {
									BufferedImage samplePicture = context.getImage();
									samplePicture = ImageUtils.changeColor(samplePicture, CameraConfiguration.backgroundColor, new Color(0, 0, 0, 0));
									return context.withImage(samplePicture);
								}
							});
						}

						@Override
						public void configureFilters() {
						}
					};
				}
			};
		}

		protected void createTemplatesControl(JPanel fieldsPanel) {
			categoriesTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
			fieldsPanel.add(categoriesTabbedPane);
			categoriesTabbedPane.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().width / 2, MiscUtils.getWindowBoundsWithoutMargins().height / 3));
			for (DecorFormatCategory category : DecorFormatCategory.list(ProductExecutionFeature.NULL)) {
				MyDecorCategoryEditorPanel categoryPanel = new MyDecorCategoryEditorPanel(category, categoriesTabbedPane);
				categoryPanel.setBorder(BorderFactory.createLoweredSoftBevelBorder());
				categoryPanels.add(categoryPanel);
				categoryPanel.getModel().loadIndex();
				categoriesTabbedPane.addTab(T.t("Select an item to view and edit the template"), null, categoryPanel);
				// One listener is added per category panel. On every tab switch, only the panel
				// whose tab became selected clears its selection, which resets its current decor
				// through onSelectionChange.
				categoriesTabbedPane.addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						if (!categoryPanel.isCategoryTabDisplayed()) {
							return;
						}
						categoryPanel.setSelected(null);
					}
				});
			}
		}

		@Override
		protected void createPreviewControls(JPanel fieldsPanel) {
			ButtonGroup backgroundSubstractionModeControl = createBackgroundSubstractionModeControl(fieldsPanel);
			createTemplatesControl(fieldsPanel);
			super.createPreviewControls(fieldsPanel);
			// The last sub-panel holds the chroma key controls. "KeyColor" is always the final
			// choice, and "AI" may be absent, so indexing from the end stays correct either way.
			List<JPanel> subPanels = createExclusiveChoicesPanels(fieldsPanel, backgroundSubstractionModeControl);
			createKeyColorModeControls(subPanels.get(subPanels.size() - 1));
		}

		protected ButtonGroup createBackgroundSubstractionModeControl(JPanel fieldsPanel) {
			List<String> choiceValues = new ArrayList<String>();
			List<String> choiceCaptions = new ArrayList<String>();
			if (!DecorFormatConfiguration.aiBackgroundSubstractionModeDisabled) {
				choiceValues.add("AI");
				choiceCaptions.add(T.t("Automatic"));
			}
			choiceValues.add("KeyColor");
			choiceCaptions.add(T.t("Chroma key (green screen)"));
			ButtonGroup result = createAdjacentChoicesField(fieldsPanel, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.class, "backgroundSubstractionModeAIOrKeyColor"), T.t("Background detection mode"), choiceValues, choiceCaptions);
			// The refresh is posted to the event queue rather than run inside the click handler,
			// so it runs on a later turn of the event thread.
			for (AbstractButton radioButton : Collections.list(result.getElements())) {
				radioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Every tab added by createTemplatesControl holds a
								// MyDecorCategoryEditorPanel, so this cast holds for whichever tab
								// is selected.
								MyDecorCategoryEditorPanel currentCategoryPanel = (MyDecorCategoryEditorPanel) categoriesTabbedPane.getSelectedComponent();
								currentCategoryPanel.updateCurrentFormat();
								actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
								updatePrintPreview();
							}
						});
					}
				});
			}
			return result;
		}

		protected void createKeyColorModeControls(JPanel fieldsPanel) {
			JPanel keyColorGroup = createGroupPanel(T.t("Background color"));
			fieldsPanel.add(keyColorGroup);
			createColorPickerFieldControl(keyColorGroup, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "keyColor"), T.t("Value"));
			createCheckBoxFieldControl(keyColorGroup, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "brightnessIgnored"), T.t("Detect shadows"));
			// The tolerance slider spans 8 to 128, and the default settings button sets it to 64.
			createSliderFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "backgroundColorRadius"), T.t("Brightness change tolerance"), 8, 128);
			// Allows negative values; the default settings button uses -3.
			createSliderFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "foregroundCorrectionPercentage"), T.t("Noise reduction effect"), -10, 10);
			JPanel informationGroup = createGroupPanel("Information");
			fieldsPanel.add(informationGroup);
			StringBuilder info = new StringBuilder();
			info.append(T.t("- Adjust appropriately the brightness/contrast")); info.append("\n");
			info.append(T.t("- The background color is not necessarily green")); info.append("\n");
			info.append(T.t("- Choose the  color as close as possible to the actual background color"));
			informationGroup.add(createInformationLabel(info.toString()));
			createKeyColorModeDefaultSettingsButton(fieldsPanel);
		}
		
		@Override
		protected void prepareForDisplay() {
			super.prepareForDisplay();
			MyDecorCategoryEditorPanel currentCategoryPanel = (MyDecorCategoryEditorPanel) categoriesTabbedPane.getSelectedComponent();
			currentCategoryPanel.onSelectionChange();
		}
		
		@Override
		protected void onFieldValueChange(String fieldId, Object newValue) {
			if (currentDecor == null) {
				return;
			}
			if (TheConfiguration.getFieldFromIdentifier(fieldId).getDeclaringClass() == DecorFormatConfiguration.class) {
				currentDecor.getForegroundDetector().configureFilters();
			}
			if (TheConfiguration.getFieldFromIdentifier(fieldId).getDeclaringClass() == DecorFormatConfiguration.KeyColorConfiguration.class) {
				currentDecor.getForegroundDetector().configureFilters();
			}
		}
		
		protected void createKeyColorModeDefaultSettingsButton(JPanel fieldsPanel) {
			JButton defaultSettingsButton = createButton(T.t("Default settings"));
			fieldsPanel.add(defaultSettingsButton);
			defaultSettingsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DecorFormatConfiguration.KeyColorConfiguration.keyColor = Color.GREEN;
					DecorFormatConfiguration.KeyColorConfiguration.brightnessIgnored = true;
					DecorFormatConfiguration.KeyColorConfiguration.backgroundColorRadius = 64;
					DecorFormatConfiguration.KeyColorConfiguration.foregroundCorrectionPercentage = -3;
					for (Field field : DecorFormatConfiguration.KeyColorConfiguration.class.getFields()) {
						String fieldId = TheConfiguration.getFieldIdentifier(field);
						refreshFieldControl(fieldId);
					}
				}
			});
		}
		
		protected void createInformationControls(JPanel fieldsPanel) {
			JPanel informationGroup = createGroupPanel("Information");
			fieldsPanel.add(informationGroup);
			fieldsPanel = informationGroup;
			StringBuilder info = new StringBuilder();
			info.append(T.t("- Adjust appropriately the brightness/contrast")); info.append("\n");
			info.append(T.t("- Disable the camera auto-exposure if you can")); info.append("\n");
			info.append(T.t("- Clear the background as much as possible")); info.append("\n");
			info.append(T.t("- Avoid reflective objects in the scene"));
			fieldsPanel.add(createInformationLabel(info.toString()));
		}
	}

}
