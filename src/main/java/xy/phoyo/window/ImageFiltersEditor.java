/*
 * A modal Swing dialog for editing an ordered chain of image filters, applying it to a source
 * image and showing a zoomable preview. FiltersEditorPanel turns each list edit into a markAsDirty
 * call on FilteringCache before passing it to its CRUD base class. FilteringCache keeps the
 * context each filter last produced, and executeUntil walks back from the last filter to the
 * nearest cached result, then runs forward. Every redraw goes through scheduleImageControlUpdate,
 * which runs updateImageControl on the event thread. ImageFiltersCrudModel reads and writes the
 * chain as text, and main edits one configuration field with the dialog and saves it.
 */
package xy.phoyo.window;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import xy.lib.feedback.IProgressListener;
import xy.lib.feedback.ProgressListenerDelegator;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.IFilterEditor;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.util.UpdateProcess;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.util.draw.Grid;
import xy.phoyo.window.component.WrapLayout;
import xy.phoyo.window.component.crud.AbstractCrudItem;
import xy.phoyo.window.component.crud.AbstractCrudModel;
import xy.phoyo.window.component.crud.AbstractCrudPanel;

/**
 * initialFilteringContext holds the unfiltered source image. filteredContext holds the output of
 * the whole chain, or the source itself when processing is off, the chain is empty or execution
 * was cancelled.
 */
public class ImageFiltersEditor extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Binds the generic CRUD list panel to one editor dialog. Each list-change callback below
	 * invalidates cached results from the affected position onward before delegating to super, so
	 * that later filters are recomputed against their new input.
	 */
	public static class FiltersEditorPanel extends AbstractCrudPanel implements IFilterEditor {

		private static final long serialVersionUID = 1L;

		public FiltersEditorPanel(ImageFiltersEditor editor) {
			super(T.t("Filters"));
			this.editor = editor;
		}

		@Override
		public String getLabelText(AbstractCrudItem item) {
			AbstractFilter filter = (AbstractFilter) item;
			return filter.getCaption() + "...";
		}

		@Override
		protected ImageFiltersCrudModel createModel() {
			return new ImageFiltersCrudModel();
		}

		/**
		 * Creates another JList that is connected to this panel's model, so a second view shows
		 * and follows the same filter list.
		 */
		protected JList<Object> createAdditionalListControl() {
			JList<Object> result = super.createListControl();
			getModel().conectTo(result);
			return result;
		}

		@Override
		public ImageFiltersCrudModel getModel() {
			return (ImageFiltersCrudModel) super.getModel();
		}

		@Override
		protected String getFileNameExtension() {
			return "ifi";
		}

		public AbstractFilter getCurrentFilter() {
			return (AbstractFilter) getCurrentCrudItem();
		}

		@Override
		public FilteringContext getInputContext(AbstractFilter filter) {
			int filterIndex = getModel().getList().indexOf(filter);
			if (filterIndex == 0) {
				return editor.initialFilteringContext;
			} else {
				// The filter must be in the list: with an index of -1, the lookup below would ask
				// for position -2.
				Assertion.check(new Assertion.Predicate() {
					@Override
					protected boolean isTrue() {
						if (filterIndex != -1)
							return true;
						else
							return false;
					};
				});
				AbstractFilter previousFilter = (AbstractFilter) getModel().getList().get(filterIndex - 1);
				return editor.filteringCache.getLastResult(previousFilter);
			}
		}

		@Override
		public void added(int index) {
			// markAsDirty cascades to every later filter, so adding at position 1 of [A, B, C]
			// invalidates the new entry and all entries that follow it.
			editor.filteringCache.markAsDirty((AbstractFilter) getModel().getList().get(index));
			super.added(index);
		}

		@Override
		public void deleted(int index) {
			// The index is checked against the list's current size. When it is at or past the end,
			// for example 2 in a list now holding 2 entries, nothing follows, so nothing is
			// marked.
			if(index<getModel().getList().size()) {
				editor.filteringCache.markAsDirty((AbstractFilter) getModel().getList().get(index));
			}
			super.deleted(index);
		}

		@Override
		public void duplicated(int i) {
			editor.filteringCache.markAsDirty((AbstractFilter) getModel().getList().get(i));
			super.duplicated(i);
		}

		@Override
		public void movedDown(int i) {
			// Marks position i-1 and, through the cascade, every position after it, which covers
			// both entries whose order changed.
			editor.filteringCache.markAsDirty((AbstractFilter) getModel().getList().get(i - 1));
			super.movedDown(i);
		}

		@Override
		public void movedUp(int i) {
			// Marks position i and every later position.
			editor.filteringCache.markAsDirty((AbstractFilter) getModel().getList().get(i));
			super.movedUp(i);
		}

		@Override
		public void batchChange() {
			// A batch change can touch any entry, so every cached result is dropped rather than
			// tracking individual positions.
			editor.filteringCache.clear();
			onListStateChange();
		}

		@Override
		protected void onSelectionChange() {
			super.onSelectionChange();
			// The preview shows the output of the selected filter, so a new selection needs a
			// redraw.
			editor.scheduleImageControlUpdate();
		}

		@Override
		protected void beforeListStateChangeAction() {
		}

		@Override
		public void onListStateChange() {
			// Nothing runs while the dialog is hidden, for example before it opens or after it is
			// disposed. This is also why the constructor delays loading filters until the window
			// is open.
			if (!editor.isVisible())
				return;
			// With processing on, the chain is re-executed. With processing off, the output is
			// simply the source context, and only the preview needs refreshing.
			if (editor.activateAllFiltersControl.isSelected()) {
				scheduleFiltersExecution();
			} else {
				editor.filteredContext = editor.initialFilteringContext;
				editor.scheduleImageControlUpdate();
			}
		}

		protected void scheduleFiltersExecution() {
			filteredContextUpdate.schedule();
		}

		/**
		 * Runs the chain whenever scheduleFiltersExecution schedules it. The cache limits the work
		 * to dirty filters.
		 */
		protected UpdateProcess filteredContextUpdate = new UpdateProcess() {

			protected void run() {
				updateFilteredContext();
			}
		};

		/**
		 * Resets the output to the source first, so an empty list yields the unfiltered image. The
		 * dialog is disabled during execution, and the progress monitor is set to pop up with no
		 * delay.
		 */
		protected void updateFilteredContext() {
			editor.filteredContext = editor.initialFilteringContext;
			if (getModel().getList().size() > 0) {
				editor.setEnabled(false);
				final ProgressMonitor progressMonitor = new ProgressMonitor(editor, T.t("Filters execution"), T.t("Initializing..."), 0, 100);
				progressMonitor.setMillisToDecideToPopup(0);
				progressMonitor.setMillisToPopup(0);
				try {
					AbstractFilter lastFilter = (AbstractFilter) getModel().getList().get(getModel().getList().size() - 1);
					IProgressListener progress = IProgressListener.Connection.to(progressMonitor);
					progress = updateProgressFromUIThread(progress);
					// Executes up to the last filter, reusing cached results. If the dialog was
					// closed meanwhile, the finally block still closes the monitor, but the
					// selection refresh at the end is skipped.
					editor.filteredContext = editor.filteringCache.executeUntil(lastFilter, editor.initialFilteringContext, progress);
					if (!editor.isVisible())
						return;
					// A null result comes from executeUntil when cancellation was requested
					// through the listener. The display then falls back to the source, and
					// processing is unticked.
					if (editor.filteredContext == null) {
						editor.filteredContext = editor.initialFilteringContext;
						editor.activateAllFiltersControl.setSelected(false);
					}
				} finally {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							// Closing is posted to the event thread like the progress updates, so
							// it is queued after any doneRatio or currently calls already posted.
							progressMonitor.close();
						}
					});

					editor.setEnabled(true);
					editor.requestFocus();
				}
			}
			// Posted after the run so the preview redraw sees the new cached results.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onSelectionChange();
				}
			});
		}

		/**
		 * Wraps a listener so that doneRatio and currently are posted to the event thread with
		 * invokeLater, and are dropped if the dialog is hidden by the time they run. The *Direct
		 * helpers exist because, inside the anonymous Runnable, super would refer to Runnable's
		 * superclass rather than the delegator's. Other listener calls are not overridden here.
		 */
		protected IProgressListener updateProgressFromUIThread(IProgressListener progress) {
			return new ProgressListenerDelegator(progress) {

				public void doneRatioDirect(double ratio) {
					super.doneRatio(ratio);
				}

				@Override
				public void doneRatio(final double ratio) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (!editor.isVisible())
								return;
							doneRatioDirect(ratio);
						}

					});
				}

				public void currentlyDirect(String msg) {
					super.currently(msg);
				}

				@Override
				public void currently(final String msg) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (!editor.isVisible()) {
								return;
							}
							currentlyDirect(msg);
						}
					});
				}
			};
		}

		@Override
		public void itemUpdated(AbstractCrudItem item) {
			// Any edit to a filter invalidates that filter and all later ones, because their
			// inputs depend on it.
			editor.filteringCache.markAsDirty((AbstractFilter) item);
			super.itemUpdated(item);
		}

		/**
		 * Adds decoration only to entries that are not selected. Disabled filters are struck
		 * through and lose the escaped "DISABLED: " text. Decoration filters get a "# " prefix and
		 * composer filters a "* " prefix. In a disabled list, the text colour is set to the button
		 * background colour.
		 */
		protected void decorateItemEntryLabel(JList<?> list, AbstractCrudItem item, int index, boolean isSelected, boolean cellHasFocus,
				JLabel label) {
			super.decorateItemEntryLabel(list, item, index, isSelected, cellHasFocus, label);
			if (isSelected)
				return;
			AbstractFilter filter = (AbstractFilter) item;
			if (!filter.isEnabled()) {
				label.setText("<strike>" + label.getText() + "</strike>");
				label.setText(label.getText().replace(TextUtils.escapeHTML("DISABLED: "), ""));
			}
			if (filter.getCategory() == AbstractFilter.Category.DECORATION) {
				label.setText("# " + label.getText());
			} else if (filter.getCategory() == AbstractFilter.Category.FILTER_COMPOSER) {
				label.setText("* " + label.getText());
			}
			if (!list.isEnabled()) {
				label.setForeground(UIManager.getColor("Button.background"));
			}
		}

		@Override
		public void onFieldControlStateChange() {
			editor.scheduleImageControlUpdate();
		}

		protected ImageFiltersEditor editor;
	}

	/**
	 * Per-filter results for the current filter list. Callers must mark entries dirty whenever a
	 * filter's input or settings change.
	 */
	protected FilteringCache filteringCache = new FilteringCache();

	protected FilteringContext filteredContext;
	protected FilteringContext initialFilteringContext;
	protected JLabel imagePanel;
	protected JScrollPane imagePanelScrolledContainer;
	protected JSlider zoomControl;
	protected JCheckBox activateAllFiltersControl;
	protected JPanel buttonPanel;
	protected JButton cancelButton;
	protected JButton okButton;
	protected boolean okPressed = false;
	protected JPanel previewPanel;
	protected JPanel rightPanel;
	protected JSplitPane mainPanel;
	protected JSplitPane leftPanel;
	protected JPanel propertiesPanel;
	protected JPanel optionsContainer;
	protected JCheckBox showGridControl;
	protected JCheckBox showFrame;
	protected JButton exportImageButton;
	protected JPanel closePanel;
	protected JButton importSourceImageButton;
	protected JCheckBox previewControl;
	protected FiltersEditorPanel filtersEditorPanel;
	protected JCheckBox showDimensionsControl;
	protected boolean updateImageControlActionInQueue = false;
	protected JButton shootButton;
	protected JPanel captureOptionsPanel;
	protected JCheckBox captureCorrectionControl;
	protected JCheckBox captureCroppingControl;
	protected String initialDisplayedFilters;

	public FilteringContext getInitialFilteringContext() {
		return initialFilteringContext;
	}

	public FilteringContext getFilteredContext() {
		return filteredContext;
	}

	public void setFilteredContext(FilteringContext filteredContext) {
		this.filteredContext = filteredContext;
	}

	/**
	 * Both contexts start out as the same context built from the input image. The filters string
	 * is loaded only once the window is open, because onListStateChange returns early while the
	 * dialog is not visible.
	 */
	public ImageFiltersEditor(Window parent, final BufferedImage inputImage, final String filtersString, String title) {
		super(parent);
		filteredContext = initialFilteringContext = new FilteringContext().withImage(inputImage);
		initializeUI(title);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				initialDisplayedFilters = filtersString;
				filtersEditorPanel.getModel().load(filtersString);
			}
		});
	}

	/**
	 * Builds the layout. A horizontal split gives 65% to a vertical split with the preview above
	 * the filter list. The right side holds the action buttons and the selected filter's fields,
	 * and Cancel and OK sit at the bottom.
	 */
	protected void initializeUI(String title) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setTitle(title + " - " + TheConstants.applicationName);
		setIconImage(TheConstants.applicationIcon.getImage());

		setBounds(MiscUtils.getWindowBoundsWithoutMargins());

		mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		MiscUtils.setSplitPaneDividerLocationBeforeRealization(mainPanel, 0.65);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		leftPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		MiscUtils.setSplitPaneDividerLocationBeforeRealization(leftPanel, 0.5);
		mainPanel.add(leftPanel);

		previewPanel = new JPanel();
		previewPanel.setLayout(new BorderLayout(0, 0));
		leftPanel.add(previewPanel);

		imagePanel = new JLabel();
		imagePanel.setOpaque(true);
		imagePanel.setBackground(new Color(200, 210, 220));
		imagePanel.setHorizontalAlignment(SwingConstants.CENTER);
		imagePanelScrolledContainer = new JScrollPane(imagePanel);
		previewPanel.add(imagePanelScrolledContainer, BorderLayout.CENTER);

		// The slider value z, from -5 to 5 with snapped ticks, becomes a scale of 1.5^z on a
		// 200-pixel box in updateImageControl.
		zoomControl = new JSlider();
		zoomControl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
				T.t("Zoom"), TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION), BorderFactory.createEmptyBorder(0, 0, 0, 10)));
		previewPanel.add(zoomControl, BorderLayout.WEST);
		zoomControl.setOrientation(SwingConstants.VERTICAL);
		zoomControl.setMajorTickSpacing(1);
		zoomControl.setSnapToTicks(true);
		zoomControl.setPaintTicks(true);
		zoomControl.setPaintTrack(true);
		zoomControl.setMinimum(-5);
		zoomControl.setMaximum(5);
		zoomControl.setValue(0);
		zoomControl.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				scheduleImageControlUpdate();
			}
		});

		optionsContainer = new JPanel();
		previewPanel.add(optionsContainer, BorderLayout.SOUTH);
		optionsContainer.setLayout(new WrapLayout());

		// Switches the whole chain on or off. Unlike the display options below, this checkbox
		// re-runs onListStateChange instead of only redrawing.
		activateAllFiltersControl = new JCheckBox(T.t("Processing enabled"), true);
		activateAllFiltersControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				activateAllFiltersStateChanged();
			}
		});
		optionsContainer.add(activateAllFiltersControl);

		// These display checkboxes only affect drawing, so they just schedule a redraw.
		previewControl = new JCheckBox(T.t("Preview changes"));
		previewControl.setSelected(true);
		previewControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scheduleImageControlUpdate();
			}
		});
		optionsContainer.add(previewControl);

		showDimensionsControl = new JCheckBox(T.t("Dimensions"), true);
		showDimensionsControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scheduleImageControlUpdate();
			}
		});
		optionsContainer.add(showDimensionsControl);

		showGridControl = new JCheckBox(T.t("Grid"), true);
		showGridControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scheduleImageControlUpdate();
			}
		});
		optionsContainer.add(showGridControl);

		showFrame = new JCheckBox(T.t("Face frame"));
		showFrame.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scheduleImageControlUpdate();
			}
		});
		optionsContainer.add(showFrame);

		filtersEditorPanel = new FiltersEditorPanel(this);
		// The list panel fills the lower half of the left split.
		leftPanel.add(new JScrollPane(filtersEditorPanel.getListPanel()));

		rightPanel = new JPanel();
		mainPanel.add(rightPanel);
		rightPanel.setLayout(new BorderLayout(0, 0));

		buttonPanel = new JPanel();
		rightPanel.add(MiscUtils.flowInLayout(buttonPanel, 10), BorderLayout.NORTH);
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.gridx = 0;

		shootButton = new JButton(T.t("Take picture..."));
		shootButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCameraPictureRequest();
			}
		});
		buttonPanel.add(shootButton, constraints);

		importSourceImageButton = new JButton(T.t("Import raw image..."));
		importSourceImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importImage();
			}

		});
		buttonPanel.add(importSourceImageButton, constraints);

		exportImageButton = new JButton(T.t("Export processed image..."));
		exportImageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportImage();
			}
		});
		buttonPanel.add(exportImageButton, constraints);

		propertiesPanel = new JPanel();
		rightPanel.add(propertiesPanel, BorderLayout.CENTER);
		propertiesPanel.setLayout(new BorderLayout());

		// The field editors of the selected filter are shown on the right side.
		filtersEditorPanel.getFieldsPanelContainer().setBorder(BorderFactory.createTitledBorder(""));
		propertiesPanel.add(filtersEditorPanel.getFieldsPanelContainer(), BorderLayout.CENTER);

		closePanel = new JPanel();
		getContentPane().add(MiscUtils.flowInLayout(closePanel, 10), BorderLayout.SOUTH);
		closePanel.setLayout(new FlowLayout());

		cancelButton = new JButton(T.t("Cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButtonPressed();
			}
		});
		closePanel.add(cancelButton);

		okButton = new JButton(T.t("OK"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okButtonPressed();
			}
		});
		closePanel.add(okButton);

	}

	protected void activateAllFiltersStateChanged() {
		filtersEditorPanel.onListStateChange();
	}

	/**
	 * A null path means the file chooser was dismissed. Read failures are rethrown as
	 * StandardError. On success, the image replaces the source, and every filter is invalidated.
	 */
	protected void importImage() {
		String filePath = FileUtils.askFilePath(this, T.t("Load"), ImageUtils.IMAGE_EXTENSIONS, null);
		if (filePath == null)
			return;
		BufferedImage newImage;
		try {
			newImage = ImageUtils.loadAdaptedImage(new File(filePath));
		} catch (IOException e) {
			throw new StandardError(e.toString(), e);
		}
		changeInitialImage(newImage);
	}

	/**
	 * The options panel is built once and reused, so the checkbox choices persist between
	 * captures. Choosing anything but OK aborts the capture.
	 */
	protected void onCameraPictureRequest() {
		if (captureOptionsPanel == null) {
			captureOptionsPanel = new JPanel();
			captureOptionsPanel.setLayout(new BoxLayout(captureOptionsPanel, BoxLayout.Y_AXIS));
			captureCorrectionControl = new JCheckBox(T.t("Apply correction filters"));
			captureOptionsPanel.add(captureCorrectionControl);
			captureCorrectionControl.setSelected(false);
			captureCroppingControl = new JCheckBox(T.t("Crop face"));
			captureOptionsPanel.add(captureCroppingControl);
			captureCroppingControl.setSelected(false);
		}
		final int status = JOptionPane.showConfirmDialog(ImageFiltersEditor.this, captureOptionsPanel, T.t("Image capture options"),
				JOptionPane.OK_CANCEL_OPTION);
		if (status != JOptionPane.OK_OPTION)
			return;

		// A one-element array lets the inner Runnable hand the captured image back, since
		// anonymous classes may only read effectively final locals.
		BufferedImage[] image = new BufferedImage[1];
		Runnable capture = new Runnable() {

			@Override
			public void run() {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						image[0] = ImageUtils.getBufferedImage(ImageUtils.takePicture(ImageFiltersEditor.this));
					}
				};
				runnable.run();
			}
		};
		// With correction selected, the camera's input correction stays active. Otherwise the
		// capture runs inside withoutInputCorrection.
		if (captureCorrectionControl.isSelected()) {
			capture.run();
		} else {
			Camera.get().withoutInputCorrection(capture);
		}
		if (captureCroppingControl.isSelected()) {
			image[0] = FaceFrame.getInstance().crop(image[0]);
		}
		changeInitialImage(image[0]);
	}

	/**
	 * Replaces the source and invalidates every cached result, then re-runs the chain or resets
	 * the output through onListStateChange.
	 */
	public void changeInitialImage(BufferedImage newImage) {
		initialFilteringContext = new FilteringContext().withImage(newImage);
		for (int i = 0; i < filtersEditorPanel.getModel().getList().size(); i++) {
			AbstractFilter filter = (AbstractFilter) filtersEditorPanel.getModel().getList().get(i);
			filteringCache.markAsDirty(filter);
		}
		filtersEditorPanel.onListStateChange();
	}

	/**
	 * Parses a filters string with a throwaway model, without needing a dialog.
	 */
	public static List<AbstractFilter> parseFiltersString(String s) {
		ImageFiltersCrudModel model = new ImageFiltersCrudModel();
		model.load(s);
		return model.getFilters();
	}

	/**
	 * Formats the list in the same text format the model's load method reads back.
	 */
	public static String formatFiltersString(List<AbstractFilter> filters) {
		ImageFiltersCrudModel model = new ImageFiltersCrudModel();
		model.setFilters(filters);
		return model.formatListString();
	}

	/**
	 * Saves the output of the whole chain, at full size and without the preview's zoom or
	 * overlays. When processing is off, this is the source image.
	 */
	protected void exportImage() {
		String filePath = FileUtils.askFilePath(this, T.t("Save"), ImageUtils.IMAGE_EXTENSIONS, null);
		if (filePath == null)
			return;
		File file = new File(filePath);
		ImageUtils.saveInExtensionFormat(filteredContext.getImage(), file);
	}

	/**
	 * Disposes without setting okPressed, so hasOkBeenPressed stays false.
	 */
	protected void cancelButtonPressed() {
		dispose();
	}

	protected void okButtonPressed() {
		// If the selected filter has unfinished edits, the user is asked to finalize them. When
		// that call returns false, the dialog stays open.
		if (filtersEditorPanel.getCurrentFilter() != null && filtersEditorPanel.getCurrentFilter().isModifying()) {
			if (!filtersEditorPanel.userFinalizedPendingModications(filtersEditorPanel.getCurrentFilter())) {
				return;
			}
		}
		okPressed = true;
		dispose();
	}

	/**
	 * Picks the base image first. It is the source by default. With processing on and a non-empty
	 * list, it is the selected filter's output, or the last filter's when nothing is selected. For
	 * a filter under modification, it is the predecessor's output instead, or the source for the
	 * first filter. A result that is not cached yet falls back to the source.
	 */
	protected void updateImageControl() {
		BufferedImage initialImage = initialFilteringContext.getImage();

		if (activateAllFiltersControl.isSelected()) {
			if (getFilters().size() > 0) {
				AbstractFilter currentFilter = filtersEditorPanel.getCurrentFilter();
				if (currentFilter == null) {
					currentFilter = MiscUtils.getLast(getFilters());
				}
				FilteringContext currentFilterContext;
				if (currentFilter.isModifying()) {
					AbstractFilter previousFilter = getPreviousFilter(currentFilter);
					if (previousFilter != null)
						currentFilterContext = filteringCache.getLastResult(previousFilter);
					else
						currentFilterContext = initialFilteringContext;
				} else {
					currentFilterContext = filteringCache.getLastResult(currentFilter);
				}
				if (currentFilterContext == null) {
					initialImage = initialFilteringContext.getImage();
				} else {
					initialImage = currentFilterContext.getImage();
				}
			}
		}

		// Works on a copy so the drawing below never alters a cached or source image.
		BufferedImage toDraw = ImageUtils.copy(initialImage);

		if (activateAllFiltersControl.isSelected() && previewControl.isSelected()) {
			AbstractFilter currentFilter = filtersEditorPanel.getCurrentFilter();
			if (currentFilter != null && currentFilter.isModifying()) {
				BufferedImage[] tmpImage = new BufferedImage[1];
				tmpImage[0] = toDraw;
				// Applies the filter being edited, using its current field values, on top of the
				// base image. This happens only when its enabled field is ticked.
				filtersEditorPanel.getCurrentFilter().withRealTimeValues(new Runnable() {

					@Override
					public void run() {
						if (currentFilter.isEnabledStatusFieldSelected()) {
							tmpImage[0] = currentFilter.getPreview(new FilteringContext().withImage(tmpImage[0]));
						}
					}
				});
				toDraw = tmpImage[0];
			}
		}
		int boxSize = 200;
		// The zoom value becomes the box side: z = 2 gives 200 * 2.25 = 450 pixels, and z = -1
		// gives 200 * 0.667, about 133.
		double zoomFactor = Math.pow(1.5, zoomControl.getValue());
		boxSize = MathUtils.round(boxSize * zoomFactor);

		// The image is fitted into that square box with its aspect ratio kept, and the overlays
		// are then drawn at preview size.
		toDraw = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(toDraw, boxSize, boxSize, true, true));
		if (showFrame.isSelected()) {
			Graphics2D g2d = toDraw.createGraphics();
			FaceFrame.getInstance().paint(g2d, toDraw.getWidth(), toDraw.getHeight());
			g2d.dispose();
		}
		if (showGridControl.isSelected()) {
			Graphics2D g2d = toDraw.createGraphics();
			g2d.setColor(GRID_COLOR);
			g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
			final int GRID_DENSITY = 4;
			final Grid grid = new Grid(GRID_DENSITY, GRID_DENSITY, toDraw.getWidth(), toDraw.getHeight());
			grid.drawBorder(g2d);
			grid.drawLines(g2d);
			g2d.dispose();
		}
		if (showDimensionsControl.isSelected()) {
			Graphics2D g2d = toDraw.createGraphics();
			g2d.setPaint(GRID_COLOR);
			// The font scales with the preview width, for example 20 for a 400-pixel-wide preview.
			// The text shows the base image's own size, not the scaled size.
			g2d.setFont(g2d.getFont().deriveFont(toDraw.getWidth() / 20f));
			g2d.drawString(initialImage.getWidth() + "x" + initialImage.getHeight(), 2, toDraw.getHeight() - 2);
			g2d.dispose();
		}
		imagePanel.setIcon(new ImageIcon(toDraw));
	}

	/**
	 * Runs updateImageControl on the event dispatch thread and waits for it to finish.
	 * invokeAndWait cannot be called from that thread, so run is expected to run elsewhere. Any
	 * failure is rethrown as UnexpectedError.
	 */
	protected UpdateProcess imageUpdate = new UpdateProcess() {

		@Override
		protected void run() {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						updateImageControl();
					}
				});
			} catch (Exception e) {
				throw new UnexpectedError(e);
			}
		}
	};
	/**
	 * Shared by the grid lines and the dimensions text.
	 */
	protected static Color GRID_COLOR = new Color(0, 127, 127);

	public void scheduleImageControlUpdate() {
		imageUpdate.schedule();
	}

	public boolean hasOkBeenPressed() {
		return okPressed;
	}

	/**
	 * Stores filters as text lines. A disabled filter is written with a "DISABLED: " prefix ahead
	 * of the base serialization, and that prefix is stripped on reading. A line without the prefix
	 * loads as an enabled filter.
	 */
	public static class ImageFiltersCrudModel extends AbstractCrudModel {

		@Override
		public AbstractCrudItem deserialize(String line) {
			boolean enabled;
			if (line.startsWith("DISABLED: ")) {
				enabled = false;
				line = line.substring(("DISABLED: ").length());
			} else {
				enabled = true;
			}
			AbstractFilter filter = (AbstractFilter) super.deserialize(line);
			filter.setEnabled(enabled);
			return filter;
		}

		@SuppressWarnings("unchecked")
		public List<AbstractFilter> getFilters() {
			return MiscUtils.convertCollectionUnsafely(getList());
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void setFilters(List<AbstractFilter> filters) {
			setList((List<AbstractCrudItem>) (List) MiscUtils.convertCollection(filters));
		}

		/**
		 * A type name is a simple class name resolved in AbstractFilter's package, so filter
		 * classes outside that package cannot be loaded. An unknown name is rethrown as
		 * UnexpectedError.
		 */
		@Override
		public Class<? extends AbstractCrudItem> getItemType(String itemName) {
			try {
				return (Class<? extends AbstractCrudItem>) Class.forName(AbstractFilter.class.getPackage().getName() + "." + itemName);
			} catch (ClassNotFoundException e) {
				throw new UnexpectedError(e.toString(), e);
			}
		}

		@Override
		public String getItemTypeName(Class<? extends AbstractCrudItem> c) {
			return c.getSimpleName();
		}

		/**
		 * Builds a throwaway instance through the no-argument constructor to read its caption and
		 * category. Decoration captions are wrapped in parentheses, composers get a translated
		 * "(composition) " prefix, and image modifiers are left unchanged.
		 */
		@Override
		public String getItemTypeCaption(Class<? extends AbstractCrudItem> c) {
			AbstractFilter sampleInstance;
			try {
				sampleInstance = (AbstractFilter) c.newInstance();
			} catch (Exception e) {
				throw new UnexpectedError(e);
			}// TODO: do not instantiate
			String result = sampleInstance.getCaption();
			if (sampleInstance.getCategory() == AbstractFilter.Category.DECORATION) {
				result = "(" + result + ")";
			} else if (sampleInstance.getCategory() == AbstractFilter.Category.FILTER_COMPOSER) {
				result = "(" + T.t("composition") + ") " + result;
			} else if (sampleInstance.getCategory() == AbstractFilter.Category.IMAGE_MODIFIER) {

			}
			return result;
		}

		@Override
		public Class<? extends AbstractCrudItem>[] getItemTypes() {
			return AbstractFilter.getTypes();
		}

		@Override
		public String serialize(AbstractCrudItem item) {
			AbstractFilter filter = (AbstractFilter) item;
			String s = (filter.isEnabled() ? "" : "DISABLED: ") + super.serialize(item);
			return s;
		}

	}

	/**
	 * Exposes a second list view bound to the same filter model.
	 */
	public JList<Object> createAdditionalListControl() {
		return filtersEditorPanel.createAdditionalListControl();
	}

	public List<AbstractFilter> getFilters() {
		return filtersEditorPanel.getModel().getFilters();
	}

	/**
	 * Maps each filter to the context it last produced, and a missing entry means the filter is
	 * dirty. It is an inner class because it reads the dialog's current filter list for ordering
	 * and cascading.
	 */
	public class FilteringCache {
		protected Map<AbstractFilter, FilteringContext> contextByFilter = new HashMap<>();

		/**
		 * If the dialog is hidden, the input is returned unchanged. A clean last filter returns
		 * its cached result at once. Otherwise its predecessors run first, recursively, until the
		 * walk reaches a clean filter or the first one, which receives inputContext.
		 */
		public FilteringContext executeUntil(AbstractFilter lastFilter, FilteringContext inputContext, IProgressListener progress) {
			if (!ImageFiltersEditor.this.isVisible())
				return inputContext;
			progress.doneRatio(0);
			if (!isDirty(lastFilter)) {
				progress.doneRatio(1);
				return getLastResult(lastFilter);
			}
			AbstractFilter previousFilter = getPreviousFilter(lastFilter);
			if (previousFilter != null) {
				// Earlier filters share the progress range up to (n-1)/n, where n is this filter's
				// position. For the third filter, n = 3, so the first two report within 0 to 2/3,
				// and this filter covers the final third.
				int remainingFilterCount = getPreviousFilterCount(lastFilter) + 1;
				double previousFiltersRatio = (double) (remainingFilterCount - 1) / (double) remainingFilterCount;
				inputContext = executeUntil(previousFilter, inputContext, new ProgressListenerDelegator(progress, 0, previousFiltersRatio));
				progress.doneRatio(previousFiltersRatio);
			} else {
				// The first filter has no earlier work to report, so it shows a small initial
				// ratio before it runs.
				progress.doneRatio(.1);
			}
			// Checked after the predecessors and before this filter runs, so a cancellation skips
			// every remaining filter and yields null.
			if (progress.isCancellationRequested()) {
				return null;
			}
			// The message numbers filters from 1.
			progress.currently(MessageFormat.format(T.t("Applying filter n°{0} ({1})..."), getFilters().indexOf(lastFilter) + 1, lastFilter.getCaption()));

			FilteringContext result = execute(lastFilter, inputContext);
			// The result is stored even when it is null. isDirty then still treats the filter as
			// dirty.
			setLastResult(lastFilter, result);
			progress.doneRatio(1);
			return result;
		}

		protected int getPreviousFilterCount(AbstractFilter filter) {
			AbstractFilter previousFilter = getPreviousFilter(filter);
			if (previousFilter != null) {
				return getPreviousFilterCount(previousFilter) + 1;
			} else {
				return 0;
			}
		}

		protected void setLastResult(AbstractFilter filter, FilteringContext context) {
			contextByFilter.put(filter, context);
		}

		protected FilteringContext getLastResult(AbstractFilter filter) {
			return contextByFilter.get(filter);
		}

		/**
		 * Any Throwable from a filter, including Errors, is rethrown as StandardError naming that
		 * filter.
		 */
		protected FilteringContext execute(AbstractFilter filter, FilteringContext context) {
			try {
				return filter.execute(context);
			} catch (Throwable t) {
				throw new StandardError("Filter error (" + filter.toString() + "):\n" + t.toString(), t);
			}
		}

		/**
		 * Removes this filter's result and then recurses into the next one, so a single call
		 * clears from that position to the end. In [A, B, C, D], marking B clears B, C and D and
		 * keeps A.
		 */
		public void markAsDirty(final AbstractFilter filter) {
			Assertion.check(new Assertion.Predicate() {
				@Override
				protected boolean isTrue() {
					return filtersEditorPanel.getModel().getList().contains(filter);
				};
			});
			contextByFilter.remove(filter);
			int filterIndex = filtersEditorPanel.getModel().getList().indexOf(filter);
			boolean hasFollowingFilter = filterIndex < (filtersEditorPanel.getModel().getList().size() - 1);
			if (hasFollowingFilter) {
				AbstractFilter followingFilter = (AbstractFilter) filtersEditorPanel.getModel().getList().get(filterIndex + 1);
				markAsDirty(followingFilter);
			}
		}

		/**
		 * Dirty means no cached result, either because none was ever stored or because null was
		 * stored.
		 */
		public boolean isDirty(AbstractFilter filter) {
			if (getLastResult(filter) == null) {
				return true;
			} else {
				return false;
			}
		}

		public void clear() {
			contextByFilter.clear();
		}
	}

	/**
	 * Returns null both for the first filter and for a filter not in the list, since indexOf then
	 * gives -1.
	 */
	protected AbstractFilter getPreviousFilter(AbstractFilter filter) {
		int filterIndex = getFilters().indexOf(filter);
		boolean hasPreviousFilter = filterIndex > 0;
		if (hasPreviousFilter) {
			return getFilters().get(filterIndex - 1);
		} else {
			return null;
		}
	}

	public void setFilters(List<AbstractFilter> filters) {
		filtersEditorPanel.getModel().setFilters(filters);
	}

	/**
	 * Edits one configuration field in a standalone dialog. With no argument, the filter string
	 * starts empty and OK is disabled, so nothing can be saved. With one argument, the identified
	 * field is read and written statically. More than one argument is rejected.
	 */
	public static void main(String[] args) throws Exception {
		Main.initializeApplication();

		String filterSpec;
		String title;
		Field configurationField = null;
		if (args.length > 1) {
			throw new RuntimeException("Invalid parameters. Expected: [<configuration-field-id>]");
		}
		if (args.length == 1) {
			String confFieldId = args[0];
			title = "[" + confFieldId + "]";
			configurationField = TheConfiguration.getFieldFromIdentifier(confFieldId);
			filterSpec = (String) configurationField.get(null);
		} else {
			filterSpec = "";
			title = "[generic]";
		}

		// A sample face photo serves as the image to filter.
		final BufferedImage inputImage = ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
		ImageFiltersEditor dialog = new ImageFiltersEditor(null, inputImage, filterSpec, title);
		dialog.okButton.setEnabled(configurationField != null);
		// The dialog is modal, so setVisible blocks until it closes. On OK, the formatted list is
		// written back into the field, and the configuration file is saved.
		dialog.setVisible(true);
		if (dialog.hasOkBeenPressed()) {
			configurationField.set(null, dialog.filtersEditorPanel.getModel().formatListString());
			TheConfiguration.save(TheConstants.configurationFilePath);
		}
	}
}
