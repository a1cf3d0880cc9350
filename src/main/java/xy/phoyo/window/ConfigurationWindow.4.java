package xy.phoyo.window;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.effect.EffectCategoryCrudModel;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.format.MontageFormat;
import xy.phoyo.feature.format.MontageFormatCategory;
import xy.phoyo.feature.format.RawFormat;
import xy.phoyo.feature.format.SimpleVideoFormat;
import xy.phoyo.feature.format.VideoLoopFormat;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.VideoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.EffectCategoryEditorPanel;
import xy.phoyo.window.component.crud.AbstractCrudItem;

/**
 * Application configuration dialog window.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class ConfigurationWindow extends AbstractDialog {
	// Single live instance: the constructor refuses a second one, and it is cleared again by
	// dispose() or by a failed setUp().
	private static ConfigurationWindow INSTANCE;
	
	// Pages
	//

	protected class MontageFormatPage extends AbstractFormatPage {

		protected class MontageCategoryEditorPanel extends EffectCategoryEditorPanel {
			private MontageFormatCategory category;
			private JTabbedPane tabbedPane;

			public MontageCategoryEditorPanel(MontageFormatCategory category, JTabbedPane tabbedPane) {
				super(new MyMontageCategoryCrudModel(category), T.t("Templates"));
				this.category = category;
				this.tabbedPane = tabbedPane;
			}

			@Override
			public MyMontageCategoryCrudModel getModel() {
				return (MyMontageCategoryCrudModel) super.getModel();
			}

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
				// Only edits made while the window is shown are recorded; list loading during
				// set-up is not counted as a change.
				if (ConfigurationWindow.this.isVisible()) {
					modified.add(item.toString());
					TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
				}
			}

			@Override
			protected void beforeListStateChangeAction() {
				super.beforeListStateChangeAction();
				// Same visibility rule as item updates: the category title is recorded and the
				// templates directory is enrolled in the file transaction.
				if (ConfigurationWindow.this.isVisible()) {
					modified.add(category.getTitle());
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

			protected void updateCurrentFormat() {
				// currentMontage is shared by all category panels; each panel overwrites it on its
				// own changes.
				MyMontageCategoryCrudModel.MyMontageCrudItem selected = (MyMontageCategoryCrudModel.MyMontageCrudItem) getSelected();
				if (selected == null) {
					currentMontage = null;
				} else {
					currentMontage = category.loadFormat(selected.getWrapped());
				}
				// Only the visible category drives the preview
				if (isCategoryTabDisplayed()) {
					actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
					updatePrintPreview();
				}
			}
		}

		protected class MyMontageCategoryCrudModel extends MontageFormatCategory.MontageCategoryCrudModel {

			protected class MyMontageCrudItem extends MontageFormatCategory.MontageCategoryCrudModel.MontageCrudItem {
				protected MyMontageCrudItem() {
					super();
				}

				@Override
				protected void showFiltersEditor(Window parentWindow, EffectCategoryCrudModel.EffectEntry effectEntry) {
					super.showFiltersEditor(parentWindow, effectEntry);
				}

				@Override
				protected String getPageOrientation() {
					return getCurrentFormatInstance().getPageOrientation();
				}
			}

			public MyMontageCategoryCrudModel(MontageFormatCategory category) {
				super(category);
			}

			@Override
			public MyMontageCrudItem createItem() {
				return new MyMontageCrudItem();
			}
		}

		protected MontageFormatPage() {
			super();
		}

		protected List<MontageCategoryEditorPanel> categoryPanels = new ArrayList<MontageCategoryEditorPanel>();
		protected MontageFormat currentMontage;
		protected JTabbedPane categoriesTabbedPane;

		@Override
		public void empty(JPanel fieldsPanel) {
			super.empty(fieldsPanel);
			currentMontage = null;
			categoryPanels.clear();
		}

		@Override
		protected Class<?> getConfigurationClass() {
			return TheConfiguration.MontageFormatConfiguration.class;
		}

		@Override
		protected RawFormat getCurrentFormatInstance() {
			return currentMontage;
		}

		@Override
		public String getTitle() {
			return MontageFormat.getKind();
		}

		@Override
		protected String getDirectionsAudioFilePath() {
			return TheConstants.montageFormatDirectionsSpeechFilePath;
		}

		@Override
		protected String getDirectionsImageFilePath() {
			return TheConstants.montageFormatDirectionsImageFilePath;
		}

		@Override
		protected AbstractFilter getCurrentDynamicVideoFilter() {
			MontageFormat montage = currentMontage;
			if (montage == null) {

				// Placeholder shown while no template is selected
				AbstractHeadlessFilter defaultFilter = new AbstractHeadlessFilter() {
					private BufferedImage image = ImageUtils.removeTransparency(
							ImageUtils.getTextImage(T.t("select a template"), 50, Color.BLACK), Color.WHITE);

					@Override
					protected FilteringContext doExecute(FilteringContext context) {
						return context.withImage(image);
					}
				};
				return defaultFilter;
			}
			return montage.getLiveViewFilter();
		}

		@Override
		protected void createBottomControls(JPanel fieldsPanel) {
			createTemplatesControl(fieldsPanel);
			super.createBottomControls(fieldsPanel);
		}

		protected void createTemplatesControl(JPanel fieldsPanel) {
			categoriesTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
			fieldsPanel.add(categoriesTabbedPane);
			// Half the usable window width and a third of its height.
			categoriesTabbedPane.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().width / 2,
					MiscUtils.getWindowBoundsWithoutMargins().height / 3));
			for (MontageFormatCategory category : MontageFormatCategory.list(ProductExecutionFeature.NULL)) {
				final MontageCategoryEditorPanel categoryPanel = new MontageCategoryEditorPanel(category,
						categoriesTabbedPane);
				categoryPanel.setBorder(BorderFactory.createLoweredSoftBevelBorder());
				categoryPanels.add(categoryPanel);
				categoryPanel.getModel().loadIndex();
				categoriesTabbedPane.addTab(T.t("Select an item to view and edit the template"), null, categoryPanel);
				// One listener per category on the shared tabbed pane; each reacts only when its
				// own tab becomes displayed, clearing that category's selection.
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
		protected void prepareForDisplay() {
			super.prepareForDisplay();
			// Assumes at least one category tab exists; the selected tab is cast to a category
			// panel.
			MontageCategoryEditorPanel currentCategoryPanel = (MontageCategoryEditorPanel) categoriesTabbedPane
					.getSelectedComponent();
			currentCategoryPanel.onSelectionChange();
		}

		@Override
		protected Image getPrintPreviewImage() {
			// No preview is drawn until a template is selected.
			if (getCurrentFormatInstance() == null) {
				return null;
			}
			return super.getPrintPreviewImage();
		}

		protected JButton createBuildIconsButton() {
			JButton rebuildIconsButton = createButton(T.t("Re-build the icons..."));
			rebuildIconsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final int MAX_PROGRESS = 100;
					showBusyWhile(MAX_PROGRESS, new Listener<ProgressMonitor>() {
						@Override
						public void handle(ProgressMonitor progress) {
							for (EffectCategoryEditorPanel categoryPanel : categoryPanels) {
								EffectCategoryCrudModel crudModel = categoryPanel.getModel();
								List<AbstractCrudItem> items = crudModel.getList();
								for (AbstractCrudItem abstractItem : items) {
									EffectCategoryCrudModel.EffectEntryCrudItem item = (EffectCategoryCrudModel.EffectEntryCrudItem) abstractItem;
									EffectCategoryCrudModel.EffectEntry entry = item.getWrapped();
									// Checked before each item; once cancelled, the inner loop of
									// every remaining category stops at its first item, so no more
									// icons are built.
									if (progress.isCanceled()) {
										break;
									}
									File preBuiltIconImageFile = entry.getPreBuiltIconImageFile();
									progress.setNote("Building '" + preBuiltIconImageFile.getName() + "'...");
									entry.preBuildIconImage();
									// Evicts the cached icon so the rebuilt file is read on the
									// next display.
									ImageCache.PHOYO_INSTANCE.remove(preBuiltIconImageFile.getPath());
									crudModel.notifyUpdate(item);

									// Overall progress = category position + fraction of the current category
									double categoryProgress = (double) categoryPanels.indexOf(categoryPanel)
											/ categoryPanels.size();
									double categoryProgressUnit = 1.0 / categoryPanels.size();
									double itemProgress = (double) items.indexOf(item) / items.size();
									progress.setProgress(MathUtils.round(MAX_PROGRESS
											* (categoryProgress + categoryProgressUnit * itemProgress)));
								}
							}
						}
					});
				}
			});
			return rebuildIconsButton;
		}
	}

	protected class RawFormatPage extends AbstractFormatPage {
		protected RawFormatPage() {
			super();
		}

		@Override
		public String getTitle() {
			return RawFormat.getKind();
		}

		@Override
		protected RawFormat getCurrentFormatInstance() {
			// A new instance is built on every call.
			return new RawFormat(ProductExecutionFeature.NULL);
		}

		@Override
		protected Class<?> getConfigurationClass() {
			return TheConfiguration.RawFormatConfiguration.class;
		}

		@Override
		protected void createPreviewControls(JPanel fieldsPanel) {
			createInputCroppingControls(fieldsPanel);
			super.createPreviewControls(fieldsPanel);
		}

		protected void createInputCroppingControls(JPanel fieldsPanel) {
			createDropDownChoicesFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(getConfigurationClass(), "inputCroppingMethodFaceOrOutputOrNone"),
					T.t("Image cropping"), Arrays.asList(new String[] { "None", "Face", "Output" }),
					Arrays.asList(new String[] { T.t("Do not crop"), T.t("Crop the face"),
							T.t("Crop to fill the output area") })).addItemListener(new ItemListener() {
								@Override
								public void itemStateChanged(ItemEvent e) {
									// A choice change fires both DESELECTED and SELECTED; reacting
									// only to SELECTED rebuilds the preview once.
									if (e.getStateChange() == ItemEvent.SELECTED) {
										actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
										updatePrintPreview();
									}
								}
							});
		}
	}

	protected class SimpleVideoFormatPage extends RawFormatPage {
		protected SimpleVideoFormatPage() {
			super();
		}

		@Override
		protected Class<?> getConfigurationClass() {
			return TheConfiguration.SimpleVideoFormatConfiguration.class;
		}

		@Override
		protected SimpleVideoFormat getCurrentFormatInstance() {
			return new SimpleVideoFormat(ProductExecutionFeature.NULL);
		}

		@Override
		public String getTitle() {
			return SimpleVideoFormat.getKind();
		}

		@Override
		protected IShootingResult getSampleShootingResult() {
			BufferedImage picture = ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
			// The sample video is a single picture: the sample face after the format's live view
			// filter.
			picture = getCurrentFormatInstance().getLiveViewFilter().execute(new FilteringContext().withImage(picture))
					.getImage();
			return new VideoShootingResult(new VideoSequence(1.0f, picture));
		}

		@Override
		protected void createPreviewControls(JPanel fieldsPanel) {
			super.createPreviewControls(fieldsPanel);
			createAdvanceFieldControls(fieldsPanel);
		}

		protected void createAdvanceFieldControls(JPanel fieldsPanel) {
			createImageFiltersFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class, "filters"),
					T.t("Filters")).add(new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent e) {
							updatePrintPreview();
						}
					});
			// Recording duration is limited to 1000–5000 ms, that is 1 to 5 seconds.
			createSliderFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class,
							"recordingDurationMilliseconds"),
					T.t("Recording duration (milliseconds)"), 1000, 5000);
			// Replay speed defaults to 1.0, from 0.1 to 10.0 in steps of 0.1.
			createSpinnerFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class,
							"replaySpeedFactor"),
					T.t("Replay speed factor"), new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));
		}
	}

	protected class VideoLoopFormatPage extends RawFormatPage {
		protected VideoLoopFormatPage() {
			super();
		}

		@Override
		protected Class<?> getConfigurationClass() {
			return TheConfiguration.VideoLoopFormatConfiguration.class;
		}

		@Override
		protected VideoLoopFormat getCurrentFormatInstance() {
			return new VideoLoopFormat(ProductExecutionFeature.NULL);
		}

		@Override
		public String getTitle() {
			return VideoLoopFormat.getKind();
		}

		@Override
		protected IShootingResult getSampleShootingResult() {
			BufferedImage picture = ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
			picture = getCurrentFormatInstance().getLiveViewFilter().execute(new FilteringContext().withImage(picture))
					.getImage();
			return new VideoShootingResult(new VideoSequence(1.0f, picture));
		}

		@Override
		protected void createPreviewControls(JPanel fieldsPanel) {
			super.createPreviewControls(fieldsPanel);
			createAdvanceFieldControls(fieldsPanel);
		}

		protected void createAdvanceFieldControls(JPanel fieldsPanel) {
			createImageFiltersFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.VideoLoopFormatConfiguration.class, "filters"),
					T.t("Filters")).add(new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent e) {
							updatePrintPreview();
						}
					});
			createSliderFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.VideoLoopFormatConfiguration.class,
							"recordingDurationMilliseconds"),
					T.t("Recording duration (milliseconds)"), 1000, 5000);
			createSpinnerFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.VideoLoopFormatConfiguration.class,
							"replaySpeedFactor"),
					T.t("Replay speed factor"), new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));
		}
	}

	protected boolean okPressed = false;
	// Configuration captured at the start of set-up.
	protected Properties initialConfiguration;
	// Runnables registered per configuration field identifier.
	protected Map<String, List<Runnable>> refreshActionsByFieldId = new HashMap<String, List<Runnable>>();
	protected boolean initializing;
	// Names of templates and categories edited while the window was visible.
	protected Set<String> modified = new HashSet<String>();
	protected Set<String> denied = new HashSet<String>();
	protected List<String> cameraDeviceNames;
	// Runnables registered per page panel.
	protected Map<JPanel, List<Runnable>> pageDisplayListenersByPanel = new HashMap<JPanel, List<Runnable>>();
	protected List<AbstractPage> activePages = new ArrayList<AbstractPage>();
	protected List<AbstractPage> pages = new ArrayList<AbstractPage>();

	public ConfigurationWindow(Window owner) {
		super(owner);
		// Checked before INSTANCE is assigned, so a rejected second window leaves the existing
		// instance registered.
		if (INSTANCE != null) {
			throw new StandardError("Only 1 " + ConfigurationWindow.class.getSimpleName() + " instance is allowed");
		}
		INSTANCE = this;
		try {
			setUp();
		} catch (Throwable t) {
			// On a failed set-up, dispose quietly and clear INSTANCE so a later window can still
			// be created, then rethrow the original failure rather than any error from dispose().
			try {
				dispose();
			} catch (Throwable e) {
			}
			INSTANCE = null;
			ErrorManager.rethrow(t);
		}
	}

	@Override
	public void dispose() {
		// Makes dispose() idempotent; the failure path in the constructor may call it on a
		// half-built window.
		if (isDisposed()) {
			return;
		}
		// Cleared before the superclass disposal so the slot is free even if that disposal throws.
		INSTANCE = null;
		super.dispose();
		cleanUp();
	}

	protected void setUp() {
		// Reset in the finally block, so the flag never stays set after a failed set-up.
		initializing = true;
		try {
			// Snapshot taken before the file transaction begins, so it holds the values from
			// before this window changed anything.
			initialConfiguration = TheConfiguration.asProperties();
			Log.info("Initializing configuration update");
			TheConstants.configurationFilesTransactionManager.begin();

			// Load devices information
			{
				Log.info("Loading devices information");

				// Errors are reported once the window is opened
				Listener<Throwable> errorHandler = new Listener<Throwable>() {
					@Override
					public void handle(final Throwable t) {
						addWindowListener(new WindowAdapter() {
							@Override
							public void windowOpened(WindowEvent e) {
								ErrorManager.handleUncaughtException(t);
							}
						});
					}
				};
				loadDeviceInfos(errorHandler);
				Log.info("Creating components");
				createComponents();
				// A camera activation failure does not abort set-up; it is reported through the
				// same deferred handler.
				try {
					MiscUtils.ensureCameraActive();
				} catch (Throwable t) {
					errorHandler.handle(t);
				}
			}
		} finally {
			initializing = false;
		}
	}

}
