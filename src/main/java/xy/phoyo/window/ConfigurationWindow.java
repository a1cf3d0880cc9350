/*
 * Builds the modal configuration dialog. It is a tab container of pages, each an AbstractPage that
 * fills a panel with controls bound by identifier to static fields of TheConfiguration through
 * reflection. Each control factory registers a refresh Runnable per identifier and sends user
 * edits to onFieldValueChangeRequest, which lets License check the value, writes the static field
 * and notifies the active pages. setUp keeps a Properties snapshot and begins a file transaction;
 * dispose runs cleanUp, which commits after OK and otherwise restores the snapshot and rolls back.
 * A static field allows one live instance at a time.
 */
package xy.phoyo.window;
import static xy.phoyo.TheConfiguration.getFieldIdentifier;
import static xy.phoyo.translation.T.t;

import com.github.scribejava.core.model.OAuth1RequestToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import xy.lib.theme.IEqualizedTheme;
import xy.lib.theme.ThemeEqualizerDialog;
import xy.phoyo.Analytics;
import xy.phoyo.BuildProperties;
import xy.phoyo.License;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.DecorFormatConfiguration;
import xy.phoyo.TheConfiguration.ExecutionWindowConfiguration;
import xy.phoyo.TheConfiguration.InputConfiguration;
import xy.phoyo.TheConfiguration.ScreensConfiguration;
import xy.phoyo.TheConfiguration.SystemConfiguration;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.UpdateManager;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.ISoundEndListener;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.FrameFormat;
import xy.phoyo.device.camera.NOCamDriver;
import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.device.coin.EU1CoinAcceptor;
import xy.phoyo.device.input.AWTInputMethod;
import xy.phoyo.device.input.IAWTInputMethodListener;
import xy.phoyo.device.input.Input;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.device.printer.PrintingManager;
import xy.phoyo.effect.EffectCategoryCrudModel;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.PostImageProcessing;
import xy.phoyo.feature.ProductExecutionFeature;
import xy.phoyo.feature.format.AbstractFormat;
import xy.phoyo.feature.format.CollageFormat;
import xy.phoyo.feature.format.DecorFormat;
import xy.phoyo.feature.format.DecorFormatCategory;
import xy.phoyo.feature.format.IdentityFormat;
import xy.phoyo.feature.format.MontageFormat;
import xy.phoyo.feature.format.MontageFormatCategory;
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
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.screen.BlankScreen;
import xy.phoyo.shooting.IShootingResult;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.shooting.VideoShootingResult;
import xy.phoyo.translation.T;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.GoogleDriveHelper;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.Mapper;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SessionTheme;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.util.TumblrHelper;
import xy.phoyo.util.UpdateProcess;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.util.draw.Mosaic;
import xy.phoyo.window.component.BetterJCheckBox;
import xy.phoyo.window.component.BetterJComboBox;
import xy.phoyo.window.component.BetterJSpinner;
import xy.phoyo.window.component.CameraPanel;
import xy.phoyo.window.component.CategoryFilterBox;
import xy.phoyo.window.component.DecorCategoryEditorPanel;
import xy.phoyo.window.component.EffectCategoryEditorPanel;
import xy.phoyo.window.component.FadingTabbedPane;
import xy.phoyo.window.component.FadingTransitionCardLayout;
import xy.phoyo.window.component.HyperlinkLabel;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.ResizingCardLayout;
import xy.phoyo.window.component.TransparentPanel;
import xy.phoyo.window.component.WindowsLookAndFeelConfiguration;
import xy.phoyo.window.component.WrapLayout;
import xy.phoyo.window.component.crud.AbstractCrudItem;

/**
 * Dialog box that allows the user to modify the configuration.<br>
 * <br>
 * The configuration is defined in the {@link TheConfiguration} class.<br>
 * The different sections of the configuration are represented by pages containing a set of fields, each one defined in the {@link TheConfiguration} class.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class ConfigurationWindow extends AbstractDialog {

	protected static final long serialVersionUID = 1L;
	public static final String EU1_COIN_ACCEPTOR_WEB_PAGE_URL = "http://www.booth-vendor.example/EU1-Coin-Acceptor";
	public static final String EU1_COIN_ACCEPTOR_PC_CONNECTOR_WEB_PAGE_URL = "http://www.booth-vendor.example/EU1-Coin-Acceptor-PC_Connector";
	public static final String COIN_ACCEPTOR_KEYBOARD_BRIDGE_WEB_PAGE_URL = "http://www.booth-vendor.example/coin-acceptor-keyboard-bridge";
	public static final String COIN_ACCEPTOR_PROCESS_BRIDGE_WEB_PAGE_URL = "http://www.booth-vendor.example/coin-acceptor-process-bridge";
	// Tab container with one tab per top-level page, on the left side. createComponents builds it
	// before createPages adds tabs to it. The category filter box reads and enables its tabs by
	// index, and the page display listener maps its selected component back to a page.
	protected FadingTabbedPane pagesContainer;

	// The one live window. The constructor sets it first thing; dispose, or a failed setUp, clears
	// it. get() returns it, so it is null whenever no window is open and a second constructor call
	// fails while one is.
	private static ConfigurationWindow INSTANCE;

	// Set by onOK or onCancel just before they call dispose. cleanUp reads it to choose between
	// commit and rollback, so any other way of disposing leaves it false and the edits are rolled
	// back.
	protected boolean okPressed = false;

	// Snapshot of every configuration field, taken by setUp before any edit. rollback loads it
	// back. reloadWindows hands the original snapshot to the replacement window, so a later cancel
	// still returns to the state from before the first window opened.
	protected Properties initialConfiguration;

	// Refresh callbacks keyed by field identifier or, for image and sound choosers, by file path.
	// A key can hold several callbacks when several controls show the same field;
	// refreshFieldControl runs them all. An uncached page clears the whole map when it is
	// deselected.
	protected Map<String, List<Runnable>> refreshActionsByFieldId = new HashMap<String, List<Runnable>>();

	// True while the window is built, while a page is realized and while the search index fills
	// pages. onFieldValueChangeRequest then writes values with no license check, no modification
	// record and no page notification, so the first refresh of each control is not counted as a
	// user edit.
	protected boolean initializing;

	/**
	 * Identifiers of the entities modified in this window.
	 */
	protected Set<String> modified = new HashSet<>();
	// Identifiers whose requested value License replaced with a different one. trackModifications
	// reports them as denials when the window closes. An identifier stays in the set even if a
	// later value for it is accepted.
	protected Set<String> denied = new HashSet<String>();
	// Device names from the last loadDeviceInfos call. The camera page builds its device combo
	// from this list and rebuilds the combo from it after a detection request.
	protected List<String> cameraDeviceNames;

	// Runnables to run when a tab is displayed, keyed by the panel they belong to. A key can be
	// any panel nested inside a page, because executePageDisplayListeners matches keys through the
	// component hierarchy rather than by identity.
	protected Map<JPanel, List<Runnable>> pageDisplayListenersByPanel = new HashMap<JPanel, List<Runnable>>();

	// Pages whose realize has run and whose dispose has not run since. onFieldValueChangeRequest
	// notifies each of them of accepted edits. Sub-pages realized inside the basic settings page
	// are members too, not only top-level tabs.
	protected List<AbstractPage> activePages = new ArrayList<>();
	// Top-level pages in tab order, filled by addPage. The display listener scans it to find the
	// page of the selected tab, and the search box fills its uncreated members to index them.
	protected List<AbstractPage> pages = new ArrayList<AbstractPage>();

	// Enforces the single-instance rule before any setup work, then registers this instance so
	// that code running during setUp can already reach it through get().
	public ConfigurationWindow(Window owner) {
		super(owner);
		if (INSTANCE != null) {
			throw new StandardError("Only 1 " + ConfigurationWindow.class.getSimpleName() + " instance is allowed");
		}
		INSTANCE = this;
		// On any failure during setUp the half-built dialog is disposed, ignoring errors from
		// that, and the static slot is freed so a new window can be opened later. dispose runs
		// cleanUp, which rolls back because okPressed is still false. The original failure is then
		// rethrown.
		try {
			setUp();
		} catch (Throwable t) {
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
		if (isDisposed()) {
			return;
		}
		INSTANCE = null;
		super.dispose();
		cleanUp();
	}

	// The snapshot and the file transaction start before devices are loaded, because
	// loadDeviceInfos may already change the camera device field. initializing stays true for the
	// whole build so control refreshes are not recorded as user edits, and finally resets it even
	// when building fails.
	protected void setUp() {
		initializing = true;
		try {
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
				// A camera that fails to start does not stop the dialog from opening; the failure
				// goes through the same deferred handler as device loading errors.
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

	// Runs after the window is disposed. Errors from stopping the camera or the audio are only
	// logged, so the commit or rollback below still happens. The image and sound caches are
	// cleared because files may have been replaced while editing. trackModifications runs before
	// rollback so it reports the edited values, not the restored ones.
	protected void cleanUp() {
		// Stop camera.
		try {
			MiscUtils.ensureCameraInactive();
		} catch (Throwable th) {
			Log.error(th);
		}

		// Clear image cache.
		ImageCache.PHOYO_INSTANCE.clear();

		// Clear sound cache.
		SoundCache.PHOYO_INSTANCE.clear();

		trackModifications();

		// Stop default audio track.
		try {
			Audio.stop(SoundTrack.DEFAULT);
		} catch (Throwable th) {
			Log.error(th);
		}

		// Commit/rollback.
		if (okPressed) {
			commit();
			Analytics.track("Configuration committed");
		} else {
			rollback();
			Analytics.track("Configuration rolled back");
		}
	}

	// Refreshes cameraDeviceNames from the camera, passing errorListener on for listing errors. If
	// the configured device is missing from the new list, the device field is set to the no-device
	// name through onFieldValueChangeRequest, and a StandardError naming the missing device is
	// passed to errorListener instead of being thrown. During setUp, initializing is true, so this
	// change is written silently.
	protected void loadDeviceInfos(Listener<Throwable> errorListener) {
		// Save camera device names.
		this.cameraDeviceNames = Camera.get().listAvailableDevices(errorListener);

		// Previous camera device may not exist anymore: check and eventually
		// revert it to no device.
		if (!this.cameraDeviceNames.contains(TheConfiguration.CameraConfiguration.deviceFullName)) {
			String deviceNotFound = TheConfiguration.CameraConfiguration.deviceFullName;
			onFieldValueChangeRequest(TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.class, "deviceFullName"), Camera.formatDeviceFullName(new NOCamDriver(Camera.get()), "No Device"));
			errorListener.handle(new StandardError(MessageFormat.format(xy.phoyo.translation.T.t("The previous camera device was not found: {0}"), deviceNotFound)));
		}
	}

	public static ConfigurationWindow get() {
		return INSTANCE;
	}

	// Builds the whole window. Pages come first, so the tab container exists before the filter box
	// that works on it. Then come the mode radio buttons in the north and, in advanced mode only,
	// the search box beside them; then OK and Cancel in the south; then the window listeners.
	protected void createComponents() {
		// Closing is handled by the window listener.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Modal behavior.
		setModal(true);

		// Title = configuration caption + app name
		setTitle(MessageFormat.format(xy.phoyo.translation.T.t("Configuration - {0}"), TheConstants.applicationName));

		// Icon = app icon
		setIconImage(TheConstants.applicationIcon.getImage());

		// Take as much space as possible.
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());

		// Main layout (north: mode choice and filter box, south: OK/cancel
		// buttons).
		getContentPane().setLayout(new BorderLayout(getSpacing(), getSpacing()));
		// The container must exist and have its transition speed before createPages, because
		// addPage adds tabs to it.
		this.pagesContainer = createMainTabbedPane();
		this.pagesContainer.setTrasitionSpeedPercent(TheConfiguration.SystemConfiguration.transitionEffectSpeedPercent);
		createPages();

		JPanel northGroupPanel = createPanel();
		getContentPane().add(northGroupPanel, BorderLayout.NORTH);
		northGroupPanel.setLayout(new BoxLayout(northGroupPanel, BoxLayout.X_AXIS));

		// The mode radio buttons are bound to the configuration mode field. Each click stores the
		// value through the field listener, then the added listener rebuilds all windows so
		// createPages runs again and picks the other page set.
		ButtonGroup configurationModeRadioGroup = createAdjacentChoicesField(northGroupPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class, "configurationModeBasicOrAdvanced"),
				null, Arrays.asList("Basic", "Advanced"), Arrays.asList(xy.phoyo.translation.T.t("Basic"), xy.phoyo.translation.T.t("Advanced")));
		for (AbstractButton radioButton : Collections.list(configurationModeRadioGroup.getElements())) {
			radioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reload windows later.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							reloadWindows();
						}
					});
				}
			});
		}

		// The search box exists only in advanced mode; basic mode has two pages, so no filtering
		// is offered there.
		if ("Advanced".equals(TheConfiguration.GlobalConfiguration.configurationModeBasicOrAdvanced)) {
			northGroupPanel.add(Box.createHorizontalGlue());

			// The filter box reaches the tab container only through this adapter, which forwards
			// every call by tab index to pagesContainer.
			CategoryFilterBox categoryFilterBox = new CategoryFilterBox(new CategoryFilterBox.ICategoryControl() {
				public void setEnabledAt(int tabIndex, boolean enabled) {
					pagesContainer.setEnabledAt(tabIndex, enabled);
				}

				public boolean isEnabledAt(int tabIndex) {
					return pagesContainer.isEnabledAt(tabIndex);
				}

				public String getTitleAt(int tabIndex) {
					return pagesContainer.getTitleAt(tabIndex);
				}

				public int getCategoryCount() {
					return pagesContainer.getTabCount();
				}

				public Component getComponentAt(int tabIndex) {
					return pagesContainer.getComponentAt(tabIndex);
				}
			}) {
				private static final long serialVersionUID = 1L;

				{
					setBorder(BorderFactory.createEmptyBorder(ConfigurationWindow.this.getSpacing(), ConfigurationWindow.this.getSpacing(),
							ConfigurationWindow.this.getSpacing(), ConfigurationWindow.this.getSpacing()));
				}

				// Returning the preferred size as maximum stops the horizontal BoxLayout of the
				// north panel from stretching the box across the window.
				@Override
				public Dimension getMaximumSize() {
					return super.getPreferredSize();
				}

				@Override
				protected void runFilter(final String searchString) {
					if (searchString.trim().length() > 0) {
						Analytics.track("Configuration search", searchString);
					}
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								super_runFilter(searchString);
							} finally {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
									}
								});
							}
						}
					});
				}

				// Bridge method: super.runFilter cannot be called from inside the anonymous
				// Runnable above, whose own super would be Object.
				private void super_runFilter(final String searchString) {
					super.runFilter(searchString);
				}

				@Override
				protected Map<String, List<String>> loadIndex() {
					boolean wasInitializing = ConfigurationWindow.this.initializing;
					ConfigurationWindow.this.initializing = true;
					try {
						if (!TheConfiguration.SystemConfiguration.configurationPageCached) {
							// Fill the pages that are not created yet.
							for (AbstractPage page : ConfigurationWindow.this.pages) {
								if (!page.isCreated()) {
									page.fill(page.getPanel());
								}
							}
						}
						Map<String, List<String>> result = super.loadIndex();
						if (!TheConfiguration.SystemConfiguration.configurationPageCached) {
							// Empty again the pages that are not created.
							for (AbstractPage page : ConfigurationWindow.this.pages) {
								if (!page.isCreated()) {
									page.empty(page.getPanel());
								}
							}
						}
						return result;
					} finally {
						ConfigurationWindow.this.initializing = wasInitializing;
					}
				}

				@Override
				protected void reloadIndexOnFocus() {
					// Do not reload the index on focus.
				}
			};
			northGroupPanel.add(categoryFilterBox);
		}

		// Right-aligned flow panel holding OK and Cancel at the bottom of the window.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		createBottomButtons(buttonPane);

		// Add window listeners.
		addWindowListener(new WindowAdapter() {
			// Selecting no tab and then the first tab forces a change event, so the display
			// listener from setupPageDisplayListening realizes the first page. The tracking
			// listener is added only afterwards, so this initial selection is not reported as a
			// category visit.
			public void windowOpened(WindowEvent e) {
				// Reset tab pane selected index.
				pagesContainer.setSelectedIndex(-1);
				pagesContainer.setSelectedIndex(0);

				// Add tab change listener.
				pagesContainer.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						if (pagesContainer.getSelectedIndex() == -1) {
							return;
						}
						Analytics.track("Configuration category", pagesContainer.getTitleAt(pagesContainer.getSelectedIndex()));
					}
				});
			}

			public void windowClosing(WindowEvent e) {
				// YES keeps the edits through onOK and NO discards them through onCancel.
				// Cancelling the prompt, or closing it, matches neither branch and leaves the
				// window open with its edits.
				int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Save changes?"));
				if (status == JOptionPane.YES_OPTION) {
					onOK();
				}
				if (status == JOptionPane.NO_OPTION) {
					onCancel();
				}
			}
		});
	}

	// The tabs sit on the left and the first area width ratio is 0.1. Tabs that are not selected
	// are drawn with a button from createButton, so they take the same centred alignment as other
	// buttons.
	protected FadingTabbedPane createMainTabbedPane() {
		return new FadingTabbedPane(JTabbedPane.LEFT) {

			{
				setFirstAreaWidthRatio(0.1);
			}

			@Override
			protected JButton createNonSelectedTabRendererComponent() {
				return ConfigurationWindow.this.createButton(""); //NON-nls
			}
		};
	}

	// Both sides get a 50x50 minimum size so the divider can move either way without collapsing a
	// side. The divider ratio is applied through a helper meant to work before the split pane is
	// shown, and the pane itself is transparent so page backgrounds show through.
	protected JSplitPane createSplitPane(Component firstComponent, Component secondComponent, double dividerLocationRatio) {
		firstComponent.setMinimumSize(new Dimension(50, 50));
		secondComponent.setMinimumSize(new Dimension(50, 50));
		JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, firstComponent, secondComponent);
		result.setAlignmentX(Component.CENTER_ALIGNMENT);
		result.setOpaque(false);
		MiscUtils.setSplitPaneDividerLocationBeforeRealization(result, dividerLocationRatio);
		return result;
	}

	// The two buttons only record the choice and dispose; the work of saving or discarding is done
	// later by cleanUp.
	protected void createBottomButtons(JPanel buttonPane) {
		JButton okButton = new JButton(xy.phoyo.translation.T.t("OK"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onOK();
			}
		});
		buttonPane.add(okButton);
		JButton cancelButton = new JButton(xy.phoyo.translation.T.t("Cancel"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onCancel();
			}
		});
		buttonPane.add(cancelButton);
	}

	// Records the discard choice; cleanUp, reached through dispose, performs the rollback.
	protected void onCancel() {
		okPressed = false;
		dispose();
	}

	// Records the save choice; cleanUp, reached through dispose, saves the file and commits the
	// transaction.
	protected void onOK() {
		okPressed = true;
		dispose();
	}

	// initialize must run before the tab is added, because it builds the tab component and its
	// card layout. The page is not realized here; its content is built on first selection.
	protected void addPage(AbstractPage page) {
		pages.add(page);
		page.initialize();
		pagesContainer.addTab(page.getTitle(), page.getTabComponent());
	}

	// On each tab change, finds the page whose panel lies inside the selected tab and the page
	// that was current before. The old page is told first, so an uncached page posts its teardown,
	// then the new page, so it posts its realization after that teardown. Display listeners of the
	// selected tab run last.
	protected void setupPageDisplayListening() {
		pagesContainer.addChangeListener(new ChangeListener() {
			// Page selected at the previous change event; null before the first selection and
			// after a change that selected no page.
			private AbstractPage currentPage;

			public void stateChanged(ChangeEvent e) {
				AbstractPage deselectedPage = null;
				AbstractPage selectedPage = null;
				for (AbstractPage page : pages) {
					// Each page panel sits inside the scroll pane and card panel of its tab
					// component, so a descent test is used rather than comparing with the selected
					// component directly.
					if (SwingUtilities.isDescendingFrom(page.getPanel(), pagesContainer.getSelectedComponent())) {
						selectedPage = page;
					} else {
						if (page == currentPage) {
							deselectedPage = page;
						}
					}
				}
				if (deselectedPage != null) {
					deselectedPage.onDeselection();
				}
				if (selectedPage != null) {
					selectedPage.onSelection();
				}
				currentPage = selectedPage;
				executePageDisplayListeners(pagesContainer.getSelectedComponent());
			}
		});
	}

	// Registers a runnable for a panel; the panel need not be a page root, as any panel inside the
	// selected tab matches. Runnables for one panel run in the order they were registered.
	protected void onPageDisplay(JPanel anyPagePanel, Runnable runnable) {
		List<Runnable> runnables = pageDisplayListenersByPanel.get(anyPagePanel);
		if (runnables == null) {
			runnables = new ArrayList<>();
			pageDisplayListenersByPanel.put(anyPagePanel, runnables);
		}
		runnables.add(runnable);
	}

	// Copies of the key set and of each list are iterated, so listeners can register more
	// listeners, or clear the map, without breaking the loop. A key matches when it is the root
	// component itself or lies inside it.
	protected void executePageDisplayListeners(Component pageRootComponent) {
		for (JPanel listeningPanel : new ArrayList<JPanel>(pageDisplayListenersByPanel.keySet())) {
			if (listeningPanel == pageRootComponent || SwingUtilities.isDescendingFrom(listeningPanel, pageRootComponent)) {
				for (Runnable listener : new ArrayList<Runnable>(pageDisplayListenersByPanel.get(listeningPanel))) {
					listener.run();
				}
			}
		}
	}

	// Pixel spacing used for layout gaps and empty borders throughout the window; subclasses can
	// override it to change every margin at once.
	protected int getSpacing() {
		return 5;
	}

	protected JTextField createSystemCommandFieldControl(JPanel fieldsPanel, String name, String caption) {
		return createSystemCommandFieldControl(fieldsPanel, name, caption, null);
	}

	// Adds a text field bound to the command field plus a Test button. On test, the command is
	// read back from the configuration field, so what runs is what the field currently holds,
	// optionally passed through commandFilter first. The command runs in a worker thread with
	// standard output and error captured into one buffer, and a report is shown in a large message
	// dialog.
	protected JTextField createSystemCommandFieldControl(JPanel fieldsPanel, final String name, String caption, final Mapper<String, String> commandFilter) {
		JTextField result = createTextFieldControl(fieldsPanel, name, caption);
		JButton testButton = createButton(xy.phoyo.translation.T.t("Test"));
		fieldsPanel.add(testButton);
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fieldValue;
				try {
					fieldValue = (String) TheConfiguration.getFieldFromIdentifier(name).get(null);
					if (commandFilter != null) {
						fieldValue = commandFilter.get(fieldValue);
					}
				} catch (Exception ex) {
					throw new UnexpectedError(ex);
				}
				final String command = fieldValue;

				final ByteArrayOutputStream out = new ByteArrayOutputStream();

				// Helper to report execution thread state.
				final Exception[] error = new Exception[1];
				final Process[] process = new Process[1];

				// Run in a separate thread to enable timeout stop.
				Thread thread = new Thread() {
					public void run() {
						try {
							process[0] = CommandExecutor.run(command, true, out, out);
						} catch (Exception e) {
							error[0] = e;
						}
					};
				};
				thread.start();

				// Wait a while for our thread to die.
				try {
					// Waits at most 10,000 ms for the worker. The wait runs inside the button
					// listener, so it holds the caller until the command ends or the time runs
					// out.
					thread.join(10000);
				} catch (InterruptedException ex) {
					throw new UnexpectedError(ex);
				}

				// Gather result informations.
				String report = "";
				report += "- COMMAND STRING: " + command;
				report += "\n";
				report += "- COMMAND STATUS: ";
				// Three outcomes: a live thread means the wait ran out, and the thread is
				// interrupted; a stored exception is reported through its toString; otherwise the
				// exit code is reported. A report reads for example: command string, then "Exited
				// with code 0", then the captured output.
				if (thread.isAlive()) {
					report = report += "Execution timed out";
					thread.interrupt();

					if (report.length() > 0) {
						report += "\n\n... ";
					}
				} else if (error[0] != null) {
					report += error[0].toString();
				} else {
					// Reached only when the worker ended without an exception, so process[0] holds
					// what CommandExecutor.run returned.
					report += "Exited with code " + process[0].exitValue();
				}
				report += "\n";
				// ByteArrayOutputStream.toString decodes the captured bytes with the platform
				// default charset.
				report += "- COMMAND OUTPUT: " + out.toString();

				// Show result informations.
				int messageType = JOptionPane.INFORMATION_MESSAGE;
				String title = xy.phoyo.translation.T.t("Execution report");
				MiscUtils.showLargeMessageDialog(fieldsPanel, title, report, messageType);
			}
		});
		return result;
	}

	// Label, then a full-width text field bound to fieldId. Every document event sends the whole
	// text to onFieldValueChangeRequest, so each keystroke updates the configuration field. The
	// refresh runnable writes the field value back into the text, which fires document events as
	// well; while initializing is true those writes are not counted as edits.
	protected JTextField createTextFieldControl(JPanel fieldsPanel, final String fieldId, String caption) {
		// Create label.
		addFieldLabel(caption, fieldsPanel);

		// Create text field (with non-empty initial text).
		final JTextField field = new JTextField(" "); //NON-nls
		field.setBorder(getTextComponentBorder());
		field.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Height is locked to the preferred height while the width may grow to fill the BoxLayout
		// column.
		lockSize(field, false, true);
		fieldsPanel.add(field);

		// Create listener.
		DocumentListener listener = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stateChanged();
			}

			protected void stateChanged() {
				onFieldValueChangeRequest(fieldId, field.getText());
			}
		};
		field.getDocument().addDocumentListener(listener);

		// Create refresh runnable and register it.
		Runnable refresh = new Runnable() {
			public void run() {
				field.setText((String) getOnlineConfigurationFieldValue(fieldId));
			}
		};
		// The refresh is registered before its first run, so later refreshFieldControl calls for
		// this identifier include it.
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();

		return field;
	}

	// Same binding as the text field control, but the value is read with getPassword and turned
	// into a String, so the configuration field receives the password as plain text.
	protected JTextField createPasswordFieldControl(JPanel fieldsPanel, final String fieldId, String caption) {
		// Create label.
		addFieldLabel(caption, fieldsPanel);

		// Create password field (with non-empty initial text).
		final JPasswordField field = new JPasswordField(" "); //NON-nls
		field.setBorder(getTextComponentBorder());
		field.setAlignmentX(Component.CENTER_ALIGNMENT);
		lockSize(field, false, true);
		fieldsPanel.add(field);

		// Create listener.
		DocumentListener listener = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stateChanged();
			}

			protected void stateChanged() {
				onFieldValueChangeRequest(fieldId, new String(field.getPassword()));
			}
		};
		field.getDocument().addDocumentListener(listener);

		// Create refresh runnable and register it.
		Runnable refresh = new Runnable() {
			public void run() {
				field.setText((String) getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();

		return field;
	}

	// Unlike the single-line controls, the area's size is not locked, so it can grow in both
	// directions inside the BoxLayout column as lines are added.
	protected JTextArea createMultilineTextFieldControl(JPanel fieldsPanel, final String fieldId, String caption) {
		// Create label.
		addFieldLabel(caption, fieldsPanel);

		// Create text area (with non-empty initial text).
		final JTextArea field = new JTextArea(" "); //NON-nls
		field.setBorder(getTextComponentBorder());
		field.setAlignmentX(Component.CENTER_ALIGNMENT);
		fieldsPanel.add(field);

		// Create listener.
		DocumentListener listener = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				stateChanged();
			}

			protected void stateChanged() {
				onFieldValueChangeRequest(fieldId, field.getText());
			}
		};
		field.getDocument().addDocumentListener(listener);

		// Create refresh runnable and register it.
		Runnable refresh = new Runnable() {
			public void run() {
				field.setText((String) getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();

		return field;
	}

	protected Border getTextComponentBorder() {
		return BorderFactory.createLoweredSoftBevelBorder();
	}

	// Sets the maximum size from the current preferred size, keeping only the locked dimensions;
	// an unlocked one becomes Integer.MAX_VALUE. For example lockSize(c, false, true) on a field
	// preferring 120x24 gives a maximum of MAX_VALUE x 24, so BoxLayout widens it but does not
	// make it taller. Call it after the content that decides the preferred size is set.
	protected void lockSize(Component c, boolean lockWidth, boolean lockHeight) {
		Dimension size = c.getPreferredSize();
		if (!lockWidth) {
			size.width = Integer.MAX_VALUE;
		}
		if (!lockHeight) {
			size.height = Integer.MAX_VALUE;
		}
		c.setMaximumSize(size);
	}

    // Shows the colour as the background of an etched panel, with the caption drawn in the colour
    // ImageUtils.getDistantColor returns for it. Clicking the label opens a colour chooser seeded
    // with the panel's current background; a cancelled chooser returns null and changes nothing.
    // The refresh after the request shows the stored value, which is still the old one if License
    // rejected the new colour.
    protected JLabel createColorPickerFieldControl(JPanel fieldsPanel, String fieldId,
            String caption) {
        JPanel composite = createPanel();
        fieldsPanel.add(composite);
        composite.setOpaque(true);
        composite.setBorder(BorderFactory.createEtchedBorder());
        composite.setLayout(new BorderLayout());
        JLabel label = createLabel(caption + "...");
        composite.add(label, BorderLayout.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                final Color newColor = (Color) getOnlineConfigurationFieldValue(fieldId);
                MiscUtils.setCrossLookAndFeelBackground(composite, newColor);
                label.setForeground(ImageUtils.getDistantColor(newColor));
            }
        };
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Color newColor = JColorChooser.showDialog(fieldsPanel, T.t("Choose a color"),
                        composite.getBackground());
                if (newColor != null) {
                    onFieldValueChangeRequest(fieldId, newColor);
                    refresh.run();
                }
            }
        });
        onFieldControlRefreshRequest(fieldId, refresh);
        refresh.run();
        return label;
    }

    protected JTextField createFileFieldControl(JPanel fieldsPanel, String fieldId, String caption) {
        return createPathFieldControl(fieldsPanel, fieldId, caption, false);
    }

    protected JTextField createDirectoryFieldControl(final JPanel fieldsPanel, String fieldId,
            final String caption) {
        return createPathFieldControl(fieldsPanel, fieldId, caption, true);
    }

    // Groups a text field bound to fieldId with a Browse button. The chooser starts from the
    // current text. A chosen path is put into the text, which already sends it through the text
    // field's document listener, then requested once more explicitly. A cancelled chooser returns
    // null and changes nothing. Two refresh runnables end up registered for the field, the text
    // field's own and this one, both writing the same text.
    protected JTextField createPathFieldControl(final JPanel fieldsPanel, final String fieldId,
            String caption, final boolean directory) {
        JPanel group = createGroupPanel(null);
        fieldsPanel.add(group);
        final JTextField field = createTextFieldControl(group, fieldId, caption);
        final JButton testButton = createButton(T.t("Browse"));
        group.add(testButton);
        testButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String dirPath = FileUtils.askPath(fieldsPanel, directory ? T
                        .t("Select a directory") : T.t("Select a file"), new File(field.getText()),
                        directory, null);
                if (dirPath != null) {
                    field.setText(dirPath);
                    onFieldValueChangeRequest(fieldId, dirPath);
                }
            }
        });
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                field.setText((String) getOnlineConfigurationFieldValue(fieldId));
            }
        };
        onFieldControlRefreshRequest(fieldId, refresh);
        refresh.run();
        return field;
    }

    // Shows the image file as the icon of a 100x100 button; clicking replaces the file's content
    // with a chosen image. filePath is the refresh key, so other code can call refreshFieldControl
    // with the path to reload the icon after changing the file. Each reload sets a new icon,
    // firing an icon property change that format pages listen to.
    protected JButton createImageChooser(JPanel fieldsPanel, final String filePath, final String caption) {
        JPanel composite = new JPanel();
        fieldsPanel.add(composite);
        composite.setLayout(new BoxLayout(composite, BoxLayout.Y_AXIS));
        if (caption != null) {
            composite.add(createLabel(caption + ":"));
        }
        final JButton button = createButton("");
        composite.add(button);
        button.setPreferredSize(new Dimension(100, 100));
        lockSize(button, true, true);
        // Removes the cached entry first so the cache reads the file again. The image is fitted
        // inside a box 20 pixels smaller than the button, 80x80 for the 100x100 button, then a
        // transparent 5-pixel border is added, giving 90x90 at most. Sizes of 10 or less skip
        // scaling. Transparency is flattened onto light gray before setting the icon.
        final Runnable relaodImage = new Runnable() {
            @Override
            public void run() {
                BufferedImage image;
                try {
                    ImageCache.PHOYO_INSTANCE.remove(filePath);
                    image = ImageCache.PHOYO_INSTANCE.get(filePath);
                } catch (Exception e) {
                    throw new StandardError(e.toString(), e);
                }
                Dimension size = button.getPreferredSize();
                if (size.width <= 10 || size.height <= 10) {
                } else {
                    image = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(image,
                            size.width - 20, size.height - 20, false, true));
                    image = ImageUtils.addLineBorder(image, new Color(0, 0, 0, 0), 5);
                }
                image = ImageUtils.removeTransparency(image, Color.LIGHT_GRAY);
                button.setIcon(new ImageIcon(image));
            }
        };
        // checkFileChangeAllowed runs before any dialog and may throw, ending the listener.
        // Cancelling, or choosing the same file as the target when compared canonically, does
        // nothing. Otherwise the target path is recorded as modified and the images or templates
        // directory containing it is included in the file transaction; a target outside both
        // raises UnexpectedError before anything is copied.
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                checkFileChangeAllowed(filePath);
                final File file = new File(filePath);
                String newFilePath = FileUtils.askFilePath(button, T.t("Load"),
                        ImageUtils.IMAGE_EXTENSIONS, null);
                if (newFilePath == null)
                    return;
                final File newFile = new File(newFilePath);
                if (FileUtils.canonicallyEquals(file, newFile))
                    return;
                modified.add(file.getPath());
                if (FileUtils.isAncestor(new File(TheConstants.imagesDirectoryPath), new File(
                        filePath))) {
                    TheConstants.configurationFilesTransactionManager
                            .includePath(TheConstants.imagesDirectoryPath);
                } else if (FileUtils.isAncestor(new File(TheConstants.templatesDirectoryPath),
                        new File(filePath))) {
                    TheConstants.configurationFilesTransactionManager
                            .includePath(TheConstants.templatesDirectoryPath);
                } else {
                    throw new UnexpectedError();
                }
                // The copy and the icon reload run together inside
                // FileUtils.withFileRestoredInCaseOfError with the target file, and a copy failure
                // is wrapped in UnexpectedError before it leaves the Runnable.
                FileUtils.withFileRestoredInCaseOfError(file, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.copy(newFile, file);
                        } catch (Exception e) {
                            throw new UnexpectedError(e);
                        }
                        relaodImage.run();
                    }
                });
                Log.info("Configuration change: Image updated: " + file);
            }
        });
        onFieldControlRefreshRequest(filePath, relaodImage);
        relaodImage.run();
        return button;
    }

    // The attempt is tracked before License checks it, so refused attempts are tracked too;
    // License decides per file path.
    protected void checkFileChangeAllowed(String filePath) {
        Analytics.track("Resource file changed", filePath);
        License.checkConfigurationFileChangeAllowed(filePath);
    }

    // Builds a titled box with the caption, a Listen button and a change button for the audio
    // file. filePath is the refresh key. The reload validates the file through SoundCache.check,
    // failing with a StandardError naming the path, then drops and reloads the cache entry.
    // Replacing follows the same steps as the image chooser but accepts only wav files and always
    // includes the audio directory in the transaction.
    protected JButton createSoundChooser(JPanel fieldsPanel, final String filePath, String caption) {
        JPanel composite = createGroupPanel(null);
        fieldsPanel.add(composite);
        composite.setAlignmentX(0.5f);
        composite.setBorder(BorderFactory.createTitledBorder(""));
        composite.setLayout(new BoxLayout(composite, BoxLayout.Y_AXIS));
        // HTML lets long speech texts wrap inside the label; escaping keeps characters such as <
        // or & in the caption from being read as markup.
        JLabel label = createLabel("<HTML>" + TextUtils.escapeHTML(caption, true) + ":</HTML>");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        composite.add(label);
        final JButton playButton = createButton(T.t("Listen"));
        composite.add(playButton);
        // The button text doubles as state. While it shows the listening text, a click stops the
        // default track; otherwise a click starts the sound and switches the text. Both
        // interruption and completion restore the text captured when the click began.
        playButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final String initialText = playButton.getText();
                String listeningText = T.t("Listening...");
                if (listeningText.equals(playButton.getText())) {
                    Audio.stop(SoundTrack.DEFAULT);
                } else {
                    playButton.setText(listeningText);
                    Audio
                            .play(SoundTrack.DEFAULT, SoundCache.PHOYO_INSTANCE.get(filePath),
                                    new ISoundEndListener() {
                                        @Override
                                        public void handleInterruption() {
                                            handleCompletion(0);
                                        }
                                        @Override
                                        public void handleCompletion(int remainingPlays) {
                                            playButton.setText(initialText);
                                        }
                                    });
                }
            }
        });
        final Runnable relaodSound = new Runnable() {
            @Override
            public void run() {
                Sound sound = Sound.load(new File(filePath));
                try {
                    SoundCache.check(sound);
                } catch (Exception e) {
                    throw new StandardError("Failed to load audio file '" + filePath + "': "
                            + e.toString(), e);
                }
                SoundCache.PHOYO_INSTANCE.remove(filePath);
                SoundCache.PHOYO_INSTANCE.get(filePath);
            }
        };
        final JButton changebutton = createButton(T.t("Change the audio..."));
        composite.add(changebutton);
        changebutton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                checkFileChangeAllowed(filePath);
                final File file = new File(filePath);
                String newFilePath = FileUtils.askFilePath(changebutton, T.t("Load"),
                        new String[] { "wav" }, null);
                if (newFilePath == null)
                    return;
                final File newFile = new File(newFilePath);
                if (FileUtils.canonicallyEquals(file, newFile))
                    return;
                modified.add(file.getPath());
                TheConstants.configurationFilesTransactionManager
                        .includePath(TheConstants.audioDirectoryPath);
                FileUtils.withFileRestoredInCaseOfError(file, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.copy(newFile, file);
                        } catch (Exception e) {
                            throw new UnexpectedError(e);
                        }
                        relaodSound.run();
                    }
                });
                Log.info("Configuration change: Audio clip updated: " + file);
            }
        });
        onFieldControlRefreshRequest(filePath, relaodSound);
        relaodSound.run();
        return changebutton;
    }

    // A 0–255 spinner holds the code, next to a button that captures the next mouse button or key.
    // On click, the input channel field is switched to the kind the accessor returns, an Input is
    // enabled and its AWT method reports the first code into the spinner. A timer thread gives up
    // after 5000 ms. stopCodeFinding restores the channel, the button look and the listener either
    // way.
    protected JSpinner createInputCodeFieldControl(JPanel fieldsPanel, String fieldName,
            String caption, final Accessor<String> inputCodeKindMouseOrKeyboard) {
        final JSpinner codeControl = createSpinnerFieldControl(fieldsPanel, fieldName, caption,
                new SpinnerNumberModel(0, 0, 255, 1));
        final JButton findCodeButton = createButton(T.t("Find the code..."));
        fieldsPanel.add(findCodeButton);
        findCodeButton.addActionListener(new ActionListener() {
            String initialText;
            Color initialBackground;
            Color initialForeground;
            Thread waitThread;
            String initialChannelMouseOrKeyboard;
            Input input;
            AWTInputMethod inputMethod;

            @Override
            public void actionPerformed(ActionEvent e) {
                // A click while the previous capture's timer thread is still alive is ignored, so
                // only one capture runs at a time.
                if (waitThread != null && waitThread.isAlive()) {
                    return;
                }
                initialText = findCodeButton.getText();
                initialBackground = findCodeButton.getBackground();
                initialForeground = findCodeButton.getForeground();
                // The channel field is written directly, not through onFieldValueChangeRequest, so
                // the temporary switch is neither checked by License nor recorded as modified;
                // stopCodeFinding restores the saved value.
                initialChannelMouseOrKeyboard = TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen;
                findCodeButton.setBackground(Color.RED);
                findCodeButton.setForeground(Color.WHITE);
                // Only the two kinds Mouse and Keyboard are accepted; any other value from the
                // accessor, such as TouchScreen, raises UnexpectedError after the button has
                // already turned red.
                if ("Mouse".equals(inputCodeKindMouseOrKeyboard.get())) {
                    findCodeButton.setText(T.t("Press the corresponding mouse button"));
                    TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen = "Mouse";
                } else if ("Keyboard".equals(inputCodeKindMouseOrKeyboard.get())) {
                    findCodeButton.setText(T.t("Press the corresponding key"));
                    TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen = "Keyboard";
                } else {
                    throw new UnexpectedError();
                }
                input = new Input(null);
                input.setEnabled(true);
                inputMethod = (AWTInputMethod) input.getCurrentMethod();
                inputMethod.setMethodListener(new IAWTInputMethodListener() {
                    @Override
                    public void handlePossibleActionActivationAWTEvent(AWTInputMethod method,
                            int code) {
                        // Setting the spinner value fires its change listener, which stores the
                        // code in the configuration field through the normal request path.
                        codeControl.setValue(code);
                        stopCodeFinding();
                    }
                    @Override
                    public void handlePossibleDeactionActivationAWTEvent(AWTInputMethod method,
                            int awtEventCode) {
                    }
                });
                // Gives up waiting for an input after a few seconds
                waitThread = new Thread(MiscUtils.formatThreadName(InputPage.class,
                        "Button Code Finding Timer")) {
                    @Override
                    public void run() {
                        MiscUtils.sleepSafely(5000);
                        stopCodeFinding();
                    }
                };
                waitThread.start();
            }
            // Reached from the input callback or from the timer thread. It drops the method
            // listener, disables input, restores the saved channel and the button's text and
            // colours, and interrupts the timer. The button is then disabled and enabled again one
            // second later on the event thread.
            protected void stopCodeFinding() {
                inputMethod.setMethodListener(null);
                input.setEnabled(false);
                TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen = initialChannelMouseOrKeyboard;
                findCodeButton.setText(initialText);
                findCodeButton.setBackground(initialBackground);
                findCodeButton.setForeground(initialForeground);
                waitThread.interrupt();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        findCodeButton.setEnabled(false);
                        MiscUtils.sleepSafely(1000);
                        findCodeButton.setEnabled(true);
                    }
                });
            }
        });
        return codeControl;
    }

    // Returns a shaded sub-panel whose visibility follows the check box. Calling the listener once
    // with null applies the current state at once, and later item events keep the panel in step.
    // The check box itself stays in the parent, above the panel.
    protected JPanel createOptionalPanel(JPanel fieldsPanel, final JCheckBox optionControl) {
        final JPanel result = createGroupPanel("");
        fieldsPanel.add(result);
        result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(),
                        getSpacing())));
        result.setOpaque(true);
        MiscUtils.setCrossLookAndFeelBackground(result, new Color(178, 207, 230));
        result.setAlignmentX(0.5f);
        ItemListener enabledListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                result.setVisible(optionControl.isSelected());
            }
        };
        optionControl.addItemListener(enabledListener);
        enabledListener.itemStateChanged(null);
        return result;
    }

    // Creates one card per combo item, named by the item's toString, and returns the cards in item
    // order so callers fill card i for choice i. Selecting an item shows its card, and a synthetic
    // SELECTED event shows the current one at once. A current value that
    // createDropDownChoicesFieldControl appended outside the choice list gets an extra, empty card
    // at the end.
    protected List<JPanel> createExclusiveChoicesPanels(JPanel parentPanel,
            final JComboBox<Object> choicesComboBox) {
        final JPanel cardPanel = createPanel();
        parentPanel.add(cardPanel);
        final CardLayout cardLayout = new ResizingCardLayout();
        cardPanel.setLayout(cardLayout);
        cardPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(new Color(242, 249,
                255), new Color(192, 228, 255)), new EmptyBorder(10, 10, 10, 10)));
        List<JPanel> result = new ArrayList<JPanel>();
        for (int i = 0; i < choicesComboBox.getItemCount(); i++) {
            Object comboItem = choicesComboBox.getItemAt(i);
            JPanel subPanel = createGroupPanel("");
            subPanel.setBorder(null);
            cardPanel.add(subPanel, comboItem.toString());
            result.add(subPanel);
        }
        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object item = choicesComboBox.getSelectedItem();
                    cardLayout.show(cardPanel, item.toString());
                }
            }
        };
        choicesComboBox.addItemListener(itemListener);
        itemListener.itemStateChanged(new ItemEvent(choicesComboBox, ItemEvent.ITEM_STATE_CHANGED,
                choicesComboBox.getSelectedItem(), ItemEvent.SELECTED));
        return result;
    }

    // Same idea for a radio group, with cards named by button text, so two buttons with the same
    // text would share one card name. Each switch is posted to the event queue. At build time only
    // the selected button's listener is run, with a null event, to show its card.
    protected List<JPanel> createExclusiveChoicesPanels(JPanel parentPanel,
            final ButtonGroup choicesButtonGroup) {
        final JPanel cardPanel = createPanel();
        parentPanel.add(cardPanel);
        final CardLayout cardLayout = new ResizingCardLayout();
        cardPanel.setLayout(cardLayout);
        cardPanel.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(new Color(242, 249,
                255), new Color(192, 228, 255)), new EmptyBorder(10, 10, 10, 10)));
        List<JPanel> result = new ArrayList<JPanel>();
        for (AbstractButton radioButton : Collections.list(choicesButtonGroup.getElements())) {
            JPanel subPanel = createGroupPanel("");
            subPanel.setBorder(null);
            cardPanel.add(subPanel, radioButton.getText());
            result.add(subPanel);
        }
        for (final AbstractButton radioButton : Collections.list(choicesButtonGroup.getElements())) {
            ActionListener radioButtonListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            cardLayout.show(cardPanel, radioButton.getText());
                        }
                    });
                }
            };
            radioButton.addActionListener(radioButtonListener);
            if (radioButton.isSelected()) {
                radioButtonListener.actionPerformed(null);
            }
        }
        return result;
    }

    // The item listener stores the selection as a Boolean. The refresh unboxes the field value, so
    // the field must hold a non-null Boolean. setSelected fires the item listener when the state
    // changes, which writes the same value back through the request path.
    protected JCheckBox createCheckBoxFieldControl(JPanel fieldsPanel, final String fieldId,
            String caption) {
        final JCheckBox checkBox = createCheckBox();
        checkBox.setText(caption);
        lockSize(checkBox, false, true);
        checkBox.setAlignmentX(0.5f);
        final ItemListener actionListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onFieldValueChangeRequest(fieldId, checkBox.isSelected());
            }
        };
        checkBox.addItemListener(actionListener);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                boolean value = (Boolean) getOnlineConfigurationFieldValue(fieldId);
                checkBox.setSelected(value);
            }
        };
        fieldsPanel.add(checkBox);
        onFieldControlRefreshRequest(fieldId, refresh);
        refresh.run();
        return checkBox;
    }

    protected JCheckBox createCheckBox() {
        JCheckBox result = new BetterJCheckBox();
        result.setOpaque(false);
        return result;
    }

	// Generic binding for controls described by an AbstractCustomFieldDescriptor. The descriptor
	// builds its component, receives a change listener and is given values through
	// setControlValue. When it signals a change, its control value is requested for the field and
	// then each additional listener runs. The returned list is live, so callers add listeners to
	// it after this method returns.
	protected List<ChangeListener> createCustomFieldControl(JPanel fieldsPanel, final String fieldId, final AbstractCustomFieldDescriptor fieldDescriptor) {
		Component component = fieldDescriptor.getComponent();
		fieldsPanel.add(component); 
		final List<ChangeListener> additionalListeners = new ArrayList<ChangeListener>();
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onFieldValueChangeRequest(fieldId, fieldDescriptor.getControlValue());
				for (ChangeListener l : additionalListeners) l.stateChanged(null);
			}
		};
		fieldDescriptor.setChangeListener(actionListener);
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				fieldDescriptor.setControlValue(getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return additionalListeners;
	}

	// Button control for a field holding a filters string. The button text shows the caption and
	// the parsed filter count, for example "Filters (3)...". Clicking opens a filters editor on a
	// sample photo; only an OK result stores the newly formatted string, notifies the change
	// listener and updates the count.
	protected List<ChangeListener> createImageFiltersFieldControl(JPanel fieldsPanel, final String fieldName, final String caption) {
		return createCustomFieldControl(fieldsPanel, fieldName, new AbstractCustomFieldDescriptor() {
			protected List<AbstractFilter> filters = Collections.emptyList();
			protected JButton editButton;
			@Override
			public void setControlValue(Object value) {
				super.setControlValue(value);
				filters = ImageFiltersEditor.parseFiltersString((String) value);
				updateEditButtonText();
			}
			@Override
			public Component getComponent() {
				// getComponent creates editButton, and createCustomFieldControl calls it before
				// the first setControlValue, which needs editButton to set its text.
				editButton = createButton("");
				editButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						BufferedImage inputImage = getFiltersEditorSamplePicture();
						ImageFiltersEditor filtersEditor = createImageFiltersEditor(inputImage, value, caption);
						filtersEditor.setVisible(true);
						if (filtersEditor.hasOkBeenPressed()) {
							// setControlValue parses the new string into filters; filters is then
							// set again from the editor's list before the text is updated.
							setControlValue(ImageFiltersEditor.formatFiltersString(filtersEditor.getFilters()));
							changeListener.stateChanged(null);
							filters = filtersEditor.getFilters();
							updateEditButtonText();
						}
					}
				});
				return editButton;
			}
			protected void updateEditButtonText() {
				editButton.setText(caption + " (" + filters.size() + ")...");
			}
		});
	}

	protected BufferedImage getFiltersEditorSamplePicture() {
		return ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance());
	}

	// Factory method, so subclasses can swap the editor; any Image is converted to a BufferedImage
	// before the editor gets it.
	protected ImageFiltersEditor createImageFiltersEditor(Image inputImage, String filtersString, String caption) {
		ImageFiltersEditor result = new ImageFiltersEditor(this, ImageUtils.getBufferedImage(inputImage), filtersString, caption);
		return result;
	}

	// Label shows the caption and the live value. Minor ticks follow the range: an extent up to 10
	// gives 1, up to 100 gives 10, up to 1000 gives 100, up to 10000 gives 1000; larger extents
	// get none set. Major ticks split the range in two, so -100..100 gives a spacing of 100 with
	// ticks at -100, 0 and 100.
	protected JSlider createSliderFieldControl(JPanel fieldsPanel, final String fieldId, final String caption, int minimum, int maximum) {
		final JLabel label = createLabel(caption);
		label.setAlignmentX(0.5f);
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		MiscUtils.fillBoxLayout(label);
		fieldsPanel.add(label);
		final JSlider slider = new JSlider();
		fieldsPanel.add(slider);
		slider.setBorder(BorderFactory.createTitledBorder(""));
		slider.setAlignmentX(0.5f);
		slider.setMaximum(maximum);
		slider.setMinimum(minimum);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		int extent = maximum - minimum;
		if (extent <= 10) slider.setMinorTickSpacing(1);
		else if (extent <= 100) slider.setMinorTickSpacing(10);
		else if (extent <= 1000) slider.setMinorTickSpacing(100);
		else if (extent <= 10000) slider.setMinorTickSpacing(1000);
		slider.setMajorTickSpacing((maximum - minimum) / 2);
		ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				label.setText(caption + ": " + slider.getValue());
				onFieldValueChangeRequest(fieldId, slider.getValue());
			}
		};
		slider.addChangeListener(actionListener);
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				// The field must hold an Integer; other types fail this cast.
				slider.setValue((Integer) getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		// Run once by hand after the refresh, so the label shows the value even when setValue left
		// the slider unchanged and fired no event.
		actionListener.stateChanged(null);
		return slider;
	}

	protected JComboBox<Object> createDropDownChoicesFieldControl(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues) {
		return createDropDownChoicesFieldControl(fieldsPanel, fieldId, caption, choiceValues, null);
	}

	protected JComboBox<Object> createDropDownChoicesFieldControl(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues, List<String> choiceCaptions) {
		return createDropDownChoicesFieldControl(fieldsPanel, fieldId, caption, choiceValues, choiceCaptions, null);
	}

	@SuppressWarnings("unchecked")
	protected JComboBox<Object> createDropDownChoicesFieldControl(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues, List<String> choiceCaptions, final Mapper<String, Image> iconImageAccessor) {
		final JComboBox<Object> combo  = createComboBox();
		final Map<String, String> choiceCaptionByValue;
		// Captions are paired with values by list position, so choiceCaptions must be at least as
		// long as choiceValues. A null caption entry leaves the value's own text in the rendered
		// cell.
		if (choiceCaptions != null) {
			choiceCaptionByValue = Collections.synchronizedMap(new HashMap<String, String>());
			for (int i = 0; i < choiceValues.size(); i++) choiceCaptionByValue.put(choiceValues.get(i), choiceCaptions.get(i));
		} else choiceCaptionByValue = null;		
		
		if (caption.length() > 0) {
			JLabel label = new JLabel(caption + ":");
			fieldsPanel.add(label);
			lockSize(label, false, true);
			label.setAlignmentX(0.5f);
		}
		
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		for (String choiceValue : choiceValues) model.addElement(choiceValue);
		String currentValue = (String) getOnlineConfigurationFieldValue(fieldId);
		if (!choiceValues.contains(currentValue)) model.addElement(currentValue);
		combo.setModel(model);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (choiceCaptionByValue != null) {
					String caption = choiceCaptionByValue.get(value);
					if (caption != null) {
						// An empty caption becomes one space so the cell keeps a line height;
						// callers pass empty captions when only an icon should show.
						if (caption.length() == 0) caption = " ";
						result.setText(caption);
					}
				}
				// The icon accessor is asked on every render, with the value cast to String, so it
				// should cache its images.
				if (iconImageAccessor != null) {
					Image iconImage = iconImageAccessor.get((String) value);
					result.setIcon(new ImageIcon(iconImage));
				} else {
					result.setIcon(null);
				}
				// Colours are copied from the current look-and-feel keys into plain Color objects;
				// the selected row takes the tree selection colours.
				if (isSelected) {
					result.setBackground(new Color(UIManager.getColor("Tree.selectionBackground").getRGB()));
					result.setForeground(new Color(UIManager.getColor("Tree.selectionForeground").getRGB()));
				} else {
					result.setBackground(new Color(UIManager.getColor("control").getRGB()));
					result.setForeground(new Color(UIManager.getColor("controlText").getRGB()));
				}
				return result;
			}
		});
		fieldsPanel.add(combo);
		lockSize(combo, false, true);
		combo.setAlignmentX(0.5f);
		
		// Only SELECTED events write, so the DESELECTED event for the previous item does not store
		// anything.
		ItemListener actionListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					onFieldValueChangeRequest(fieldId, combo.getSelectedItem());
				}
			}
		};
		combo.addItemListener(actionListener);
		
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				String value = (String) getOnlineConfigurationFieldValue(fieldId);
				combo.setSelectedItem(value);
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return combo;
	}

    /**
     * The radio buttons are built on the first refresh; later refreshes only update the selection.
     */
    protected ButtonGroup createAdjacentChoicesField(JPanel fieldsPanel, final String fieldId, String caption, final List<String> choiceValues, final List<String> choiceCaptions) {					
		final JPanel groupPanel;
		// Create a panel to receive the radio buttons.
		if (caption == null) {
			groupPanel = createPanel();
		} else {
			groupPanel = createGroupPanel(caption);
		}
		fieldsPanel.add(groupPanel);
		groupPanel.setLayout(new WrapLayout(FlowLayout.LEFT));

		// Create radio buttons according to the choice strings and call the change listeners on selection.
		final ButtonGroup group = new ButtonGroup();
		
		final ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JRadioButton radioButton = (JRadioButton) e.getSource();
				// The index in the group stands for the choice index, as the buttons are added
				// once, in choice order.
				int index = Collections.list(group.getElements()).indexOf(radioButton);
				onFieldValueChangeRequest(fieldId, choiceValues.get(index));
			}
		};
		// Refresh the field control on demand.
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				if (group.getButtonCount() == 0) {
				for (int i = 0; i < choiceValues.size(); i++) {
		            JRadioButton radioButton = new JRadioButton(choiceCaptions != null ? choiceCaptions.get(i) : choiceValues.get(i));
		            groupPanel.add(radioButton);
		            group.add(radioButton);
		            radioButton.addActionListener(actionListener);
				}
				}
				// Select the matching choice value for the given onlineConfigurationFieldValue.
				String value = (String) getOnlineConfigurationFieldValue(fieldId);
				int valueIndex = choiceValues.indexOf(value);
				// It's possible that the choices do not include the current value.
				// Thus, do not attempt to select a corresponding radio button.
				if (valueIndex == -1) {
					group.clearSelection();
				} else {
					JRadioButton radioButton = (JRadioButton) Collections.list(group.getElements()).get(valueIndex);
					radioButton.setSelected(true);
				}				
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return group;
   }

	@SuppressWarnings("serial")
	protected JSpinner createSpinnerFieldControl(JPanel fieldsPanel, final String fieldId, String caption, SpinnerModel spinNumberModel) {
    	final JSpinner spinner = createSpinner();
		addFieldLabel(caption, fieldsPanel);
    	fieldsPanel.add(spinner);
    	lockSize(spinner, false, true);

    	ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The model's own Number type is stored as is, for example a Double for a model
				// built with double arguments. Field.set unboxes and widens for primitive fields,
				// so an Integer can go into a double field but a Double cannot go into an int
				// field.
				onFieldValueChangeRequest(fieldId, (Number) spinner.getValue());
			}
    	};
		spinner.addChangeListener(changeListener);
		spinner.setAlignmentX(0.5f);
		spinner.setModel(spinNumberModel); 
		// Refresh the field control on demand.
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				spinner.setValue(getOnlineConfigurationFieldValue(fieldId));
			}
		};
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();
		return spinner;
    }

	// Caption followed by a colon, text placed to the left of any icon, height locked to its
	// preferred size.
	protected void addFieldLabel(String caption, JPanel fieldsPanel) {
		JLabel label = createLabel(caption + ":");
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		fieldsPanel.add(label);
		lockSize(label, false, true);
	}

	protected JSpinner createSpinner() {
		JSpinner result = new BetterJSpinner();
		return result;
	}

	// Central write path for all controls. Outside initialization the identifier is recorded as
	// modified and License may return a different value. When it does, the identifier is recorded
	// as denied, nothing is written, and a posted task restores the control and throws the
	// restriction. Accepted values, and all values during initialization, are written to the
	// static field; only outside initialization are active pages notified.
	protected void onFieldValueChangeRequest(final String fieldId, final Object value) {
		if (!initializing) {
			modified.add(fieldId);
			Object controlledFieldValue = License.controlConfigurationValue(fieldId, value);
			// The configuration field new value may still be null.
			boolean ok = MiscUtils.equalsOrBothNull(value, controlledFieldValue);
			if (!ok) {
				denied.add(fieldId);
				// Posted to the event queue: after a 500 ms pause the controls of the field are
				// refreshed back to the stored value, then the restriction error is thrown there
				// rather than to the caller.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						MiscUtils.sleepSafely(500L);
						refreshFieldControl(fieldId);
						throw License.editionRestriction();
					}
				});
				return;
			}
		}
		setOnlineConfigurationFieldValue(fieldId, value);
		if (initializing) return;
		for (AbstractPage page : activePages) page.onFieldValueChange(fieldId, value);
	}

	// Appends, never replaces: a field shown by several controls gets several actions, and
	// refreshFieldControl runs them all in registration order.
	protected void onFieldControlRefreshRequest(String fieldId, Runnable refreshAction) {
		List<Runnable> actions = refreshActionsByFieldId.get(fieldId);
		if (actions == null) {
			actions = new ArrayList<Runnable>();
			refreshActionsByFieldId.put(fieldId, actions);
		}
		actions.add(refreshAction);
	}

	// Does nothing for an identifier with no registered actions, for example a field whose page is
	// not realized at the moment.
	protected void refreshFieldControl(String fieldId) {
		List<Runnable> actions = refreshActionsByFieldId.get(fieldId);
		if (actions == null) return;
		for (Runnable action : actions) {
			action.run();
		}
	}

	// Reads the static field named by fieldId through TheConfiguration's lookup; a lookup or
	// access failure is wrapped in UnexpectedError.
	protected Object getOnlineConfigurationFieldValue(String fieldId) {
		try {
			return TheConfiguration.getFieldFromIdentifier(fieldId).get(null);
		} catch (Exception e) {
			throw new UnexpectedError(e); // ...should never occur.
		}
	}

	// Writes directly, with no license check, no modification record and no page notification;
	// callers that want those go through onFieldValueChangeRequest.
	protected void setOnlineConfigurationFieldValue(String fieldId, Object value) {
		try {
			TheConfiguration.getFieldFromIdentifier(fieldId).set(null, value);
		} catch (Exception e) {
			throw new UnexpectedError(e); // ...should never occur.
		}
	}

	// Runs the task on a new worker thread with a progress monitor ranged 0..maxProgress that pops
	// up at once. The monitor and the busy cursor are released in finally, even if the task
	// throws. The caller returns immediately, so Swing work in the task has to be moved to the
	// event thread, as onDevicesDetectionRequest does with invokeAndWait.
	protected void showBusyWhile(final int maxProgress, final Listener<ProgressMonitor> task) {
		new Thread(MiscUtils.formatThreadName(ConfigurationWindow.class, "BusyWorker")) {
			@Override public void run() {
				MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
				ProgressMonitor progress = new ProgressMonitor(ConfigurationWindow.this, t("Please wait..."), null, 0, maxProgress);
				progress.setMillisToDecideToPopup(0);
				progress.setMillisToPopup(0);
				try {
					task.handle(progress);
				} finally {
					progress.close();
					MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
				}
			}
		}.start();
	}

	// Components made by these factories are centred on the X axis so they line up in the vertical
	// BoxLayout columns used by every page.
	protected JButton createButton(String text) {
		JButton result = new JButton(text);
		result.setAlignmentX(0.5f);
		return result;
	}

	protected JLabel createLabel(String text) {
		JLabel result = new JLabel(text);
		result.setAlignmentX(0.5f);
		return result;
	}

	protected JLabel createAlertLabel(String text) {
		return createInformationLabel(text, true, Color.RED);
	}

	protected JLabel createInformationLabel(String text) {
		return createInformationLabel(text, true);
	}

	protected JLabel createInformationLabel(String text, boolean convertToHTML) {
		return createInformationLabel(text, convertToHTML, getInformationForegroundfColor());
	}

	// With convertToHTML the text is escaped and wrapped in HTML, so markup characters in it stay
	// literal. The label is opaque, uses the information background and has an empty border of
	// getSpacing pixels on each side.
	protected JLabel createInformationLabel(String text, boolean convertToHTML, Color textColor) {
		if (convertToHTML) text = "<HTML>" + TextUtils.escapeHTML(text, true) + "</HTML>";
		JLabel label = createLabel(text);
		label.setOpaque(true);
		label.setForeground(textColor);
		label.setBackground(getInformationBackgroundColor());
		label.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
		return label;
	}

	protected Color getInformationForegroundfColor() { return new Color(0, 0, 0); }

	protected Color getInformationBackgroundColor() {
		return new Color(0xbe, 0xe2, 0xfd);
	}

	// Square preferred size, size by size pixels.
	protected JSeparator getSeparator(int size) {
		JSeparator separator = new JSeparator();
		separator.setPreferredSize(new Dimension(size, size));
		return separator;
	}

	// Titled border around an empty inner border of getSpacing pixels; a null caption gives an
	// untitled frame.
	protected JPanel createGroupPanel(String caption) {
		JPanel result = createPanel();
		int borderThickness = getSpacing();
		result.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(caption == null ? "" : caption),
			BorderFactory.createEmptyBorder(borderThickness, borderThickness, borderThickness, borderThickness)
		));
		return result;
	}

	// Transparent, centred panel with a vertical BoxLayout, the basic building block for page
	// sections.
	protected JPanel createPanel() {
		JPanel result = new JPanel();
		result.setOpaque(false);
		result.setAlignmentX(0.5f);
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		return result;
	}

	protected HyperlinkLabel createHyperlinkLabel(String text, String address) {
		HyperlinkLabel result = new HyperlinkLabel(text, address);
		result.setAlignmentX(0.5f);
		result.setOpaque(true);
		result.setBackground(getInformationBackgroundColor());
		return result;
	}

	// Uses the text field background, so combos look like editable fields.
	protected JComboBox<Object> createComboBox() {
		@SuppressWarnings("unchecked")
		JComboBox<Object> result = new BetterJComboBox<Object>();
		result.setBackground(UIManager.getColor("TextField.background"));
		return result;
	}

	// Rebuilds the control window and this dialog while keeping unsaved edits. The current
	// configuration is captured and installed as this dialog's snapshot, so the rollback its
	// dispose triggers reloads the edited values rather than the originals. The file transaction
	// stays locked from before that dispose until just before the new dialog is shown.
	protected void reloadWindows() {
		Log.info(">>> Reloading windows");
		Analytics.track("Windows reload");
		final Properties onlineConfigurationToRestore = TheConfiguration.asProperties();
		final Properties initialConfigurationToRestore = initialConfiguration;
		this.initialConfiguration = onlineConfigurationToRestore;
		// The control window's visibility is remembered so it can be restored after its reset.
		final boolean controlWindowWasVisible = ControlWindow.get().isVisible();
		TheConstants.configurationFilesTransactionManager.setLocked(true);
		ControlWindow.get().setVisible(false);
		this.dispose();
		ControlWindow.get().reset();
		// Posted to the event queue so this dialog's disposal finishes first. The rebuild runs
		// inside the control window's busy wrapper, and the busy state is lifted when the new
		// dialog opens.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ControlWindow.get().showBusyWhile(new Runnable() {
					@Override
					public void run() {
						ControlWindow.get().setVisible(controlWindowWasVisible);
						Log.info("Restoring configuration update");
						TheConfiguration.load(onlineConfigurationToRestore);
						// Constructing the new dialog takes a snapshot of the restored edits; it
						// is replaced here by the original snapshot, so cancelling the new dialog
						// returns to the state before the first dialog opened.
						final ConfigurationWindow newConfigurationWindow = new ConfigurationWindow(ControlWindow.get());
						newConfigurationWindow.initialConfiguration = initialConfigurationToRestore;
						newConfigurationWindow.addWindowListener(new WindowAdapter() {
							@Override
							public void windowOpened(WindowEvent e) {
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

	// When the application uses its own look and feel, the theme stored in the snapshot is
	// activated again if it differs from the live field, before all fields are restored. The file
	// transaction is rolled back last.
	protected void rollback() {
		Log.info("Rolling back configuration update");
		if (!WindowsLookAndFeelConfiguration.USE_SYSTEM_LOOK_AND_FEEL) {
			final String initialWindowsTheme = (String) this.initialConfiguration.get(TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class, "windowsTheme"));
			if (!new WindowsLookAndFeelConfiguration(initialWindowsTheme).equals(new WindowsLookAndFeelConfiguration(TheConfiguration.SystemConfiguration.windowsTheme))) {
				new WindowsLookAndFeelConfiguration(initialWindowsTheme).createTheme().activate();
			}
		}
		TheConfiguration.load(this.initialConfiguration);
		TheConstants.configurationFilesTransactionManager.rollback();
	}

	// Saves the live configuration to the configuration file first, then commits the file
	// transaction.
	protected void commit() {
		Log.info("Comitting configuration update");
		TheConfiguration.save(TheConstants.configurationFilePath);
		TheConstants.configurationFilesTransactionManager.commit();
	}

	// Reports each entry of modified. Entries that are configuration field identifiers are
	// reported with their current value, null shown as <null>; other entries, such as file paths
	// or template names, are reported by name only. Denied identifiers follow as separate events.
	protected void trackModifications() {
		for (final String name : this.modified) {
			if (TheConfiguration.getFieldIdentifiers().contains(name)) {
				final Object value = this.getOnlineConfigurationFieldValue(name);
				final String fieldValueString;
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
		for (final String fieldId : this.denied) {
			Analytics.track("Configuration Change Denial", fieldId);
		}
	}

	// Square live view panel whose side is one third of the usable window height. Camera.get() is
	// one shared camera, so the page's display filter is set, and the panel activated, each time
	// the enclosing page is displayed.
	protected CameraPanel createCameraVideoPanel(JPanel fieldsPanel, final AbstractFilter videoFilter) {
		final CameraPanel cameraPanel = new CameraPanel();
		MiscUtils.fillBoxLayout(cameraPanel);
		cameraPanel.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().height / 3, MiscUtils.getWindowBoundsWithoutMargins().height / 3));
		cameraPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		cameraPanel.setOpaque(true);
		MiscUtils.setCrossLookAndFeelBackground(cameraPanel, this.getImageBackgroundColor());
		fieldsPanel.add(cameraPanel);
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

	// Same square size as the camera panel, with the image ratio preserved and the image
	// background colour behind it.
	protected ImagePanel createImagePanel() {
		final ImagePanel result = new ImagePanel();
		result.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().height / 3, MiscUtils.getWindowBoundsWithoutMargins().height / 3));
		result.setPreservingRatio(true);
		result.setOpaque(true);
		MiscUtils.setCrossLookAndFeelBackground(result, this.getImageBackgroundColor());
		return result;
	}

	// The page set depends on the mode field: two pages in basic mode, 26 in advanced mode; any
	// other value is rejected. The container is added to the centre only after its tabs exist,
	// then display listening is set up.
	protected void createPages() {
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
		this.getContentPane().add(this.pagesContainer, "Center");
		this.setupPageDisplayListening();
	}

	// Uses the asynchronous stop and start calls, so the caller does not wait for the camera.
	protected void scheduleCameraRestart() {
		Camera.get().stopAsynchronously();
		Camera.get().startAsynchronously();
	}

	// Standalone start: initializes the application and opens a window with no owner; exceptions
	// are only printed.
	public static void main(String[] args) {
		try {
			Main.initializeApplication();
			final ConfigurationWindow camDialog = new ConfigurationWindow(null);
			camDialog.setVisible(true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// Collage format page. It adds the layout choice with icon previews, an edit button per
	// layout, the background image, the collage text and a live view template height slider. Most
	// edits recompute actualDynamicVideoFilter and the print preview.
	protected class CollageFormatPage extends AbstractFormatPage {

		@Override
		protected Class<?> getConfigurationClass() {
			return TheConfiguration.CollageFormatConfiguration.class;
		}

		@Override
		protected CollageFormat getCurrentFormatInstance() {
			// A new format is built from the template name on every call, so each preview reflects
			// the fields as they are now.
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
			createSliderFieldControl(// 
					panel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
							"liveViewTemplateHeight"),//
					t("Preview quality vs performance"), //
					200, 800//
					).addChangeListener(new ChangeListener() {

						// Slider changes go through an UpdateProcess schedule rather than
						// recomputing the filter directly inside the listener.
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
				// Text edits schedule a filter and preview update through an UpdateProcess rather
				// than recomputing on each document event.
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
			// Reacts only to the icon property, which the chooser resets after each reload, so a
			// replaced background shows in the live view and the preview.
			imageChooser.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("icon".equals(evt.getPropertyName())) {
						actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
						updatePrintPreview();
					}
				}
			});
		}

		protected void createTemplateNameFieldControls(JPanel fieldsPanel) {
			// Caches icons by template name for the renderer, which asks on every cell paint.
			// Known templates get a preview scaled into 64 pixels from the format's icon image;
			// other names, such as a stale value appended to the combo, get a blank 64x64 image.
			Mapper<String, Image> templateIconAccessor = new Mapper<String, Image>() {
				Map<String, Image> cache = new HashMap<>();

				@Override
				public Image get(String templateName) {
					Image result = cache.get(templateName);
					if (result == null) {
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
			// Every caption is empty so cells show only the icon; the renderer turns each into a
			// single space.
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
					if (e.getStateChange() == ItemEvent.SELECTED) {
						onLayoutChange();
					}
				}
			});
			createLayoutEditionControls(fieldsPanel, templateChoiceControl, templateNames);
			if (TheConfiguration.CollageFormatConfiguration.allowCurrentCellDisplayConfiguration) {
				createCheckBoxFieldControl(//
						fieldsPanel,//
						TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
								"displayCameraFramesInCurrentCellDuringCountDown"),//
						t("Display the live view in the current cell")//
						);
			}
		}

		/**
		 * Writes the best page orientation for the current layout directly, then refreshes the
		 * orientation combo. If the orientation changed, that refresh also fires the combo's own
		 * listeners; the filter and preview are recomputed here either way.
		 */
		protected void onLayoutChange() {
			TheConfiguration.CollageFormatConfiguration.pageOrientationPortraitOrLandscape = CollageFormat
					.getBestPageOrientation(getCurrentFormatInstance());
			refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.CollageFormatConfiguration.class,
					"pageOrientationPortraitOrLandscape"));
			actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
			updatePrintPreview();
		}

		/**
		 * Card i gets the edit button of template i. This relies on createExclusiveChoicesPanels
		 * returning cards in combo order, which begins with templateNames.
		 */
		protected void createLayoutEditionControls(JPanel fieldsPanel, JComboBox<Object> templateChoiceControl,
				List<String> templateNames) {
			List<JPanel> templatePanels = createExclusiveChoicesPanels(fieldsPanel, templateChoiceControl);
			for (int i = 0; i < templateNames.size(); i++) {
				String templateName = templateNames.get(i);
				JPanel templatePanel = templatePanels.get(i);
				createTemplateEditionControls(templatePanel, templateName);
			}
		}

		/**
		 * Edit opens the filters editor on the template image and its stored filters. On OK, the
		 * template is recorded as modified, for example CollageFormat.Grid.layout for a template
		 * named Grid, the templates directory joins the file transaction, and the image from the
		 * editor's initial filtering context and the new filters string are written.
		 * onLayoutChange runs in finally even when writing fails.
		 */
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
						modified.add(new StringBuilder(CollageFormat.class.getSimpleName()).append(".").append(templateName).append(".layout").toString());
						TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
						templateImage = filtersEditor.getInitialFilteringContext().getImage();
						filtersString = ImageFiltersEditor.formatFiltersString(filtersEditor.getFilters());
						try {
							ImageUtils.saveInExtensionFormat(templateImage,
									CollageFormat.getTemplateImageFile(templateName));
							FileUtils.write(CollageFormat.getTemplateFiltersFile(templateName), filtersString,
									false);
						} catch (Exception e) {
							throw new UnexpectedError(e);
						} finally {
							onLayoutChange();
						}
					}
				}
			});
		}

	}

	// Decor page: builds on the raw format page and adds the background detection mode,
	// per-category template editors and key colour settings. currentDecor follows the selected
	// template of the displayed category, and the previous instance is disposed when it is
	// replaced.
	protected class DecorFormatPage extends RawFormatPage {

		/**
		 * Creates MyDecorCrudItem items so the editor panel can cast its selection to that type.
		 */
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

		/**
		 * Editor for one decor category. Every list, selection or item change rebuilds
		 * currentDecor. Edits made while the window is visible are recorded as modified and
		 * include the templates directory in the file transaction.
		 */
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
			 * True when this panel lies inside the tab currently selected in the category tabs.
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
				// Changes made while the window is hidden, such as during its construction, are
				// not recorded.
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
			 * Loads the selected entry's format, or sets currentDecor to null when nothing is
			 * selected. The filter and preview are refreshed only when this category's tab is
			 * displayed. The decor held before the call is disposed in finally.
			 */
			protected void updateCurrentFormat() {
				DecorFormat oldDecor = currentDecor;
				try {
					MyDecorCategoryCrudModel.MyDecorCrudItem selected = (MyDecorCategoryCrudModel.MyDecorCrudItem) getSelected();
					if (selected == null) {
						currentDecor = null;
					}
					else {
						currentDecor = category.loadFormat(selected.getWrapped());
					}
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

		/**
		 * One editor panel per category; cleared by empty together with currentDecor.
		 */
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

		/**
		 * One tab per category, each panel loading its index at once; all tabs share the same
		 * instructional title. Each panel adds its own tab listener, which clears that panel's
		 * selection when its tab becomes displayed.
		 */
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

		/**
		 * Builds top to bottom: mode buttons, category editors, the inherited cropping and preview
		 * controls, then one card per mode. Only the last card gets controls, and key colour is
		 * always the last choice.
		 */
		@Override
		protected void createPreviewControls(JPanel fieldsPanel) {
			ButtonGroup backgroundSubstractionModeControl = createBackgroundSubstractionModeControl(fieldsPanel);
			createTemplatesControl(fieldsPanel);
			super.createPreviewControls(fieldsPanel);
			List<JPanel> subPanels = createExclusiveChoicesPanels(fieldsPanel, backgroundSubstractionModeControl);
			createKeyColorModeControls(subPanels.get(subPanels.size() - 1));
		}

		/**
		 * The automatic choice is offered only when not disabled in the configuration, so the list
		 * has one or two entries with key colour last. After a mode click, a posted task rebuilds
		 * the current decor of the selected category and refreshes filter and preview.
		 */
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
			for (AbstractButton radioButton : Collections.list(result.getElements())) {
				radioButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The selected tab component is cast to a category panel, so the
								// category tabs must hold only such panels.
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

		/**
		 * Colour value and shadow option sit in a group; the tolerance slider runs 8..128 and the
		 * noise reduction slider -10..10.
		 */
		protected void createKeyColorModeControls(JPanel fieldsPanel) {
			JPanel keyColorGroup = createGroupPanel(T.t("Background color"));
			fieldsPanel.add(keyColorGroup);
			createColorPickerFieldControl(keyColorGroup, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "keyColor"), T.t("Value"));
			createCheckBoxFieldControl(keyColorGroup, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "brightnessIgnored"), T.t("Detect shadows"));
			createSliderFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.KeyColorConfiguration.class, "backgroundColorRadius"), T.t("Brightness change tolerance"), 8, 128);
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
		
		/**
		 * Writes default values straight into the key colour fields, bypassing License and
		 * modification tracking, then refreshes the control of every public field of that class.
		 * Refreshes that change a control fire its listener, which sends the same value through
		 * the request path.
		 */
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
		
		/**
		 * Adds a group with four fixed advice lines shown as one information label.
		 */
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

  // ID photo page with mosaic shape, standard photo size and face proportions, plus a label
  // comparing the predicted printed photo size with the standard.
  protected class IdentityFormatPage extends AbstractFormatPage {
    protected IdentityFormatPage() {
    }

    @Override
    public String getTitle() {
      return IdentityFormat.getKind();
    }

    @Override
    protected Class<?> getConfigurationClass() {
      return TheConfiguration.IdentityFormatConfiguration.class;
    }

    @Override
    protected IdentityFormat getCurrentFormatInstance() {
      return new IdentityFormat(ProductExecutionFeature.NULL);
    }

    @Override
    protected void createPreviewControls(final JPanel configurationParent) {
      createStandardsPanel(configurationParent);
      createMosaicPanel(configurationParent);
      super.createPreviewControls(configurationParent);
    }

    /**
     * Mosaic spinners in one column and conformity information in the other. Each spinner
     * refreshes the filter and preview. photoSizeLabel is assigned just before the first
     * updatePrintedPhotoSizeLabel call, which needs it.
     */
    protected void createMosaicPanel(final JPanel configurationParent) {
      JPanel mosaicPanel = createPanel();
      configurationParent.add(mosaicPanel, BorderLayout.CENTER);
      mosaicPanel.setLayout(new GridLayout(1, 0));
      {
        // mosaic creation parameters:
        final JPanel mosaicShapePanel = createGroupPanel(T.t("Mosaic"));
        mosaicPanel.add(mosaicShapePanel);
        final JSpinner photoMosaicColumnCountSpinner = createSpinnerFieldControl(mosaicShapePanel,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "photoMosaicColumnCount"), // internal
            T.t("Number of columns"), new SpinnerNumberModel(1, // value
                1, // min
                10, // max
                1 // step
            ));
        photoMosaicColumnCountSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner photoMosaicRowCountSpinner = createSpinnerFieldControl(mosaicShapePanel,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "photoMosaicRowCount"), // internal
            T.t("Number of rows"), new SpinnerNumberModel(1, // value
                1, // min
                10, // max
                1 // step
            ));
        photoMosaicRowCountSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner photoMosaicCellSpacingRatioSpinner = createSpinnerFieldControl(mosaicShapePanel,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "photoMosaicCellSpacingRatio"), // internal
            T.t("Cells spacing (ratio)"), new SpinnerNumberModel(0d, // value
                0d, // min
                1d, // max
                0.01d // step
            ));
        photoMosaicCellSpacingRatioSpinner.addChangeListener(getPreviewUpdater());
      }
      {
        // ID photo standards informations:
        final JPanel conformityPanel = createGroupPanel(T.t("Conformity"));
        mosaicPanel.add(conformityPanel);
        conformityPanel.add(createInformationLabel(T.t("Modify the settings to conform as \nmuch as possible to the standards")));

        conformityPanel.add(createHyperlinkLabel(T.t("ID photo standards by country"), "http://www.idphoto-vendor.example/id-photo-standards/"));
        conformityPanel.add(Box.createVerticalStrut(20)); // gap

        conformityPanel.add(photoSizeLabel = createLabel(""));
        updatePrintedPhotoSizeLabel();
      }
    }

    private JLabel photoSizeLabel;

    protected void createStandardsPanel(final JPanel configurationParent) {
      final JPanel standardProportionsGroup = createGroupPanel(T.t("Standards"));
      standardProportionsGroup.setLayout(new GridLayout(1, 0));
      configurationParent.add(standardProportionsGroup);
      {
        // standard ID photo format:
        final JPanel photoSizeGroup = createGroupPanel(T.t("Photograph size"));
        standardProportionsGroup.add(photoSizeGroup);
        final JSpinner standardCellWidthMillimetersSpinner = createSpinnerFieldControl(photoSizeGroup,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "standardCellWidthMillimeters"), // internal
            T.t("Width (millimeters)"), new SpinnerNumberModel(35, // value
                10, // min
                100, // max
                1 // step
            ));
        standardCellWidthMillimetersSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner standardCellHeightMillimetersSpinner = createSpinnerFieldControl(photoSizeGroup,
            TheConfiguration.getFieldIdentifier(getConfigurationClass(), "standardCellHeightMillimeters"), // internal
            T.t("Height (millimeters)"), new SpinnerNumberModel(45, // value
                10, // min
                100, // max
                1 // step
            ));
        standardCellHeightMillimetersSpinner.addChangeListener(getPreviewUpdater());
      }
      {
        // expected proportions of the face frame on photograph:
        final JPanel faceProportionsGroup = createGroupPanel(T.t("Face proportions"));
        standardProportionsGroup.add(faceProportionsGroup);
        final JSpinner positioningOverlayWidthRatioSpinner = createSpinnerFieldControl(faceProportionsGroup,
            TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayWidthRatio"), // internal
            T.t("Width (ratio)"), new SpinnerNumberModel(0.1d, // value
                0.1d, // min
                1d, // max
                0.05d // step
            ));
        positioningOverlayWidthRatioSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner positioningOverlayHeightRatioSpinner = createSpinnerFieldControl(faceProportionsGroup,
            TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayHeightRatio"), // internal
            T.t("Height (ratio)"), new SpinnerNumberModel(0.1d, // value
                0.1d, // min
                1d, // max
                0.05d // step
            ));
        positioningOverlayHeightRatioSpinner.addChangeListener(getPreviewUpdater());
        final JSpinner positioningOverlayVerticalOffsetRatioSpinner = createSpinnerFieldControl(faceProportionsGroup,
            TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayVerticalOffsetRatio"), // internal
            T.t("Vertical offset (ratio)"), new SpinnerNumberModel(0d, // value
                -0.5d, // min
                0.5d, // max
                0.05d // step
            ));
        positioningOverlayVerticalOffsetRatioSpinner.addChangeListener(getPreviewUpdater());
      }
    }

    /**
     * Returns a new listener on each call; it recomputes the live view filter and then the print
     * preview.
     */
    protected ChangeListener getPreviewUpdater() {
      return new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent paramChangeEvent) {
          actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
          updatePrintPreview();
        }
      };
    }

    @Override
    protected void createVideoPreviewPanelControls(final JPanel configurationParent) {
      createDropDownChoicesFieldControl(configurationParent, TheConfiguration.getFieldIdentifier(
          getConfigurationClass(), "videoModeDrawnRectangleOrCroppedRectangleOrPrintPreview"), T.t("Live view mode"),
          Arrays.asList(new String[] { "DrawnRectangle", "CroppedRectangle", "PrintPreview" }), Arrays.asList(new String[] { T.t("Entire image"),
              T.t("Face only"), T.t("Print preview") }));
      super.createVideoPreviewPanelControls(configurationParent);
    }

    @Override
    protected void updatePrintPreview() {
      super.updatePrintPreview();
      updatePrintedPhotoSizeLabel();
    }

    /**
     * Predicts the printed size of one photo. A blank image the size of the face frame on the
     * photo goes into a mosaic; the scale of that mosaic into the printable area gives a
     * pixel-to-dot factor; the photo's dots are then converted to millimetres. Example: a factor
     * of 0.5 on a 300x400 frame gives 150x200 dots.
     */
    protected void updatePrintedPhotoSizeLabel() {
      final Dimension photoFaceFrameSize = getCurrentFormatInstance().getFaceFrame().getSizeOnPhoto();
      final IdentityFormat.MosaicDescriptor mosaicDescriptor = getCurrentFormatInstance().new MosaicDescriptor(new BufferedImage(photoFaceFrameSize.width,
          photoFaceFrameSize.height, ImageUtils.getAdaptedBufferedImageType()));
      final Dimension mosaicSize = Mosaic.getMosaicSize(mosaicDescriptor);
      final int dpi = 72; // nominal: we want the dots printed on output vector, not pixels on source hence any DPI will do
      final double pixelsToDotsScaleChange = predictPixelsToDotsScaleChange(mosaicSize, dpi);
      final int photoWidthDots = MathUtils.round(photoFaceFrameSize.width * pixelsToDotsScaleChange);
      final int photoHeightDots = MathUtils.round(photoFaceFrameSize.height * pixelsToDotsScaleChange);
      final double photoWidthMillimeters = MathUtils.dotsToMillimeters(photoWidthDots, dpi);
      final double photoHeightMillimeters = MathUtils.dotsToMillimeters(photoHeightDots, dpi);
      DecimalFormat decimalFormat = new DecimalFormat("###.##");
      // format for display and highlight NON-conform informations:
      boolean conform = true;
      String widthString = decimalFormat.format(photoWidthMillimeters);
      // A difference above 1 mm marks non-conformity: 35.8 against a standard of 35 passes, 36.2
      // does not, and the value is shown in red.
      if (Math.abs(photoWidthMillimeters - (Integer)MiscUtils.getFieldValue(getConfigurationClass(), "standardCellWidthMillimeters", null)) > 1) {
        widthString = "<FONT color=\"red\">" + widthString + "</FONT>";
        conform = false;
      }
      String heightString = decimalFormat.format(photoHeightMillimeters);
      if (Math.abs(photoHeightMillimeters - (Integer)MiscUtils.getFieldValue(getConfigurationClass(), "standardCellHeightMillimeters", null)) > 1) {
        heightString = "<FONT color=\"red\">" + heightString + "</FONT>";
        conform = false;
      }
      // display with standards side by side:
      String labelString = "";
      labelString += "<HTML>";
      labelString += T.t("Current photograph size (mm):");
      labelString += "<BR>";
      labelString += MessageFormat.format(T.t("- width={0}"), widthString);
      labelString += "<FONT color=\"green\">";
      labelString += MessageFormat.format(T.t(" (standard={0})"), (Integer)MiscUtils.getFieldValue(getConfigurationClass(),
          "standardCellWidthMillimeters", null));
      labelString += "</FONT>";
      labelString += "<BR>";
      labelString += MessageFormat.format(T.t("- height={0}"), heightString);
      labelString += "<FONT color=\"green\">";
      labelString += MessageFormat.format(T.t("(standard={0})"), MiscUtils.getFieldValue(getConfigurationClass(),
          "standardCellHeightMillimeters", null));
      labelString += "</FONT>";
      if (!conform) {
        labelString += "<BR>";
        labelString += "<FONT color=\"red\">";
        labelString += T.t("WARNING: not standard size");
        labelString += "</FONT>";
      }
      labelString += "</HTML>";
      photoSizeLabel.setText(labelString);
    }

    /**
     * Rotates a blank image of the given size to the configured page orientation, asks the
     * printing manager for its scaled bounds inside the printable area at paramDpi, and returns
     * the width ratio. Example: a rotated image 1000 pixels wide fitted to 500 dots gives 0.5.
     */
    protected double predictPixelsToDotsScaleChange(final Dimension paramImageSize, final int paramDpi) {
      final BufferedImage sampleImage = new BufferedImage(paramImageSize.width, paramImageSize.height, ImageUtils.getAdaptedBufferedImageType());
      final BufferedImage rotatedSampleImage = ImageUtils.changeOrientationFromPortraitTo(sampleImage, (String)MiscUtils.getFieldValue(
          getConfigurationClass(), "pageOrientationPortraitOrLandscape", null));
      final Dimension rotatedSampleImageSize = new Dimension(rotatedSampleImage.getWidth(), rotatedSampleImage.getHeight());
      final Rectangle2D.Double scaledBoundsDots = FormattedPicturePrintingManager.get().getImageScaledBoundsInsidePrintableArea(
          rotatedSampleImageSize.width, rotatedSampleImageSize.height, paramDpi);
      return scaledBoundsDots.width / rotatedSampleImageSize.width;
    }
  }

	// Pages
	//

	protected class MontageFormatPage extends AbstractFormatPage {

		/**
		 * Editor for one montage category, like the decor one. List, selection and item changes
		 * reload currentMontage, and visible-window edits are recorded and include the templates
		 * directory in the file transaction.
		 */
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
				if (ConfigurationWindow.this.isVisible()) {
					modified.add(item.toString());
					TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
				}
			}

			@Override
			protected void beforeListStateChangeAction() {
				super.beforeListStateChangeAction();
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

			/**
			 * Sets currentMontage from the selected entry, or to null, then refreshes filter and
			 * preview when this category's tab is displayed.
			 */
			protected void updateCurrentFormat() {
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

			/**
			 * Items take their page orientation from the page's current montage.
			 */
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
		/**
		 * Montage of the selected template in the displayed category; null while nothing is
		 * selected and after empty.
		 */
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
			categoriesTabbedPane.setPreferredSize(new Dimension(MiscUtils.getWindowBoundsWithoutMargins().width / 2,
					MiscUtils.getWindowBoundsWithoutMargins().height / 3));
			for (MontageFormatCategory category : MontageFormatCategory.list(ProductExecutionFeature.NULL)) {
				final MontageCategoryEditorPanel categoryPanel = new MontageCategoryEditorPanel(category,
						categoriesTabbedPane);
				categoryPanel.setBorder(BorderFactory.createLoweredSoftBevelBorder());
				categoryPanels.add(categoryPanel);
				categoryPanel.getModel().loadIndex();
				categoriesTabbedPane.addTab(T.t("Select an item to view and edit the template"), null, categoryPanel);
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
			MontageCategoryEditorPanel currentCategoryPanel = (MontageCategoryEditorPanel) categoriesTabbedPane
					.getSelectedComponent();
			currentCategoryPanel.onSelectionChange();
		}

		@Override
		protected Image getPrintPreviewImage() {
			if (getCurrentFormatInstance() == null) {
				return null;
			}
			return super.getPrintPreviewImage();
		}

		/**
		 * Rebuilds each entry's pre-built icon on a worker thread with progress 0..100, dropping
		 * its cached image and notifying the model. Cancel is checked before each entry; the break
		 * leaves the current category, and each later category breaks at its first entry.
		 */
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
									if (progress.isCanceled()) {
										break;
									}
									File preBuiltIconImageFile = entry.getPreBuiltIconImageFile();
									progress.setNote("Building '" + preBuiltIconImageFile.getName() + "'...");
									entry.preBuildIconImage();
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

	// Raw format page; adds the cropping choice in front of the inherited preview controls.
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
			// A new RawFormat is built on every call, so the preview follows the current fields.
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
									if (e.getStateChange() == ItemEvent.SELECTED) {
										actualDynamicVideoFilter = getCurrentDynamicVideoFilter();
										updatePrintPreview();
									}
								}
							});
		}
	}

	// Simple video page: raw format controls plus filters, recording duration and replay speed.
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
			// The sample result is a one-picture video sequence made from the sample photo after
			// the live view filter.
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
			// The filters control's extra listener refreshes the preview; duration runs 1000..5000
			// ms and the speed factor 0.1..10.
			createImageFiltersFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class, "filters"),
					T.t("Filters")).add(new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent e) {
							updatePrintPreview();
						}
					});
			createSliderFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class,
							"recordingDurationMilliseconds"),
					T.t("Recording duration (milliseconds)"), 1000, 5000);
			createSpinnerFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.SimpleVideoFormatConfiguration.class,
							"replaySpeedFactor"),
					T.t("Replay speed factor"), new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));
		}
	}

	// Video loop page, built the same way as the simple video page but bound to the loop
	// configuration.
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

	/**
	 * Custom field controls descriptor.
	 * This allow to create more complex or additional controls.
	 */
	protected static abstract class AbstractCustomFieldDescriptor {
		
		/**
		 * Field value as a String; subclasses change it on user action and then call
		 * changeListener. setControlValue casts, so only String fields fit unless it is
		 * overridden.
		 */
		protected String value;
		/**
		 * Set by createCustomFieldControl before the first setControlValue; calling it sends
		 * getControlValue to the field.
		 */
		protected ChangeListener changeListener;
		
		protected abstract Component getComponent();
		
		public void setControlValue(Object onlineConfigurationFieldValue) {
			this.value = (String) onlineConfigurationFieldValue;
		}
		
		public void setChangeListener(ChangeListener changeListener) {
			this.changeListener = changeListener;
		}
		
		public Object getControlValue() {
			return this.value;
		}
	}

	// Media page skeleton: an enabled check box bound to the media configuration class, with the
	// other controls in an optional panel shown only while enabled.
	protected abstract class AbstractMediaPage extends AbstractPage {
		protected AbstractMediaPage() {
			super();
		}

		protected abstract Class<?> getMediaConfigurationClass();

		protected abstract void createOtherFieldControls(JPanel fieldsPanel);

		@Override
		public void fill(JPanel fieldsPanel) {
			final JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(this.getMediaConfigurationClass(), "enabled"), MessageFormat.format(T.t("Enable {0}"), this.getTitle()));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
		}

		protected void createOtherFieldsPanel(JPanel fieldsPanel, final JCheckBox enabledControl) {
			final JPanel otherFieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			fieldsPanel = otherFieldsPanel;
			this.createOtherFieldControls(fieldsPanel);
		}

		/**
		 * A save-copy check box with a directory field shown only while it is checked.
		 */
		protected void createCopySettingsControls(JPanel fieldsPanel) {
			final JCheckBox saveCopyControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(this.getMediaConfigurationClass(), "saveCopy"), T.t("Save a copy of each picture"));
			final JPanel saveCopyPanel = createOptionalPanel(fieldsPanel, saveCopyControl);
			createDirectoryFieldControl(saveCopyPanel, TheConfiguration.getFieldIdentifier(this.getMediaConfigurationClass(), "copyDirectory"), T.t("Directory"));
		}
	}

	// Paper size and margins with a preview of a sample print.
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
			this.printedPaperPreview = null;
		}

		protected void createPreviewControls(JPanel fieldsPanel) {
			// createSplitPane's arguments are evaluated left to right, so the preview exists
			// before the field listeners can call updatePrintPreview.
			fieldsPanel.add(createSplitPane(this.createPrintedPaperPreview(), this.createPrintedPaperFieldsPanel(), 0.5));
		}

		/**
		 * The preview is refreshed now and on each display of the page, so settings changed
		 * elsewhere show when the tab returns.
		 */
		protected Component createPrintedPaperPreview() {
			this.printedPaperPreview = createImagePanel();
			this.printedPaperPreview.setPreservingRatio(true);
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
			this.printedPaperPreview.setImage(this.getPrintedPaperPreview(72));
		}

		protected void createPaperFieldControls(JPanel fieldsPanel) {
			final JPanel paperPanel = createGroupPanel(T.t("Size"));
			fieldsPanel.add(paperPanel);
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

		/**
		 * Lets the user pick one of the printer's supported paper specifications; the six size and
		 * margin fields are written directly and each control refreshed. Refreshes that change a
		 * spinner fire its listeners, which send the same value through the request path and
		 * update the preview.
		 */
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
					if (supportedPaperSize == null) {
						return;
					}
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

		/**
		 * Scales the stored preview image to the printable area at dpi and prints it to memory, so
		 * the margins appear around it in the result.
		 */
		protected Image getPrintedPaperPreview(int dpi) {
			final Image image = ImageCache.PHOYO_INSTANCE.get(TheConstants.printPreviewImageFilePath);
			final PrintingManager printingManager = new PrintingManager();
			final Dimension printable = printingManager.getPrintableAreaDots(dpi).getSize();
			final Image scaledImage = image.getScaledInstance(printable.width, printable.height, Image.SCALE_SMOOTH);
			final BufferedImage result = printingManager.printToMemory(scaledImage, dpi);
			return result;
		}
	}

	/** The 'E-mail'page of the configuration frame. */
	protected class EmailPage extends AbstractMediaPage {
		/**
		 * Email page controls kept as fields so updateSendingQueueControls can update them after
		 * queue actions.
		 */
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
			JCheckBox sendingQueueEnabledControl = ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.EmailMediaConfiguration.class, "sendingQueueUsed"), xy.phoyo.translation.T.t("Send later"));
			JPanel sendingQueuePanel = ConfigurationWindow.this.createOptionalPanel(fieldsPanel, sendingQueueEnabledControl);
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
						updateSendingQueueControls();
					}
				}
			});
			popQueueButton = ConfigurationWindow.this.createButton(xy.phoyo.translation.T.t("Remove the next email from the queue"));
			sendingQueuePanel.add(popQueueButton);
			popQueueButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (JOptionPane.showConfirmDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Are you sure that you want to remove the next email from the queue ?\nThis change cannot be undone."), xy.phoyo.translation.T.t("Email sending queue modification"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
						return;
					}
					// Removes the first queued item after confirmation; the button is enabled only
					// while the queue is not empty.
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
					// Removes items one by one until the database reports an empty queue.
					while (TheDatabase.getEmailQueueSize() > 0) {
						TheDatabase.removeEmailQueueItem(TheDatabase.getFirstEmailQueueItem());
					}
					updateSendingQueueControls();
				}
			});
			updateSendingQueueControls();
		}
		
		/**
		 * Refresh the controls for the sending of emails.
		 */
		protected void updateSendingQueueControls() {
			// The size is read from the database on each call; all three queue buttons are enabled
			// only when it is above zero.
			int sendingQueueSize = TheDatabase.getEmailQueueSize();
			queueSizeControl.setText(MessageFormat.format(xy.phoyo.translation.T.t("Current queue size: {0}"), sendingQueueSize));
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
					// Runs on a new thread so the listener returns at once. The button text serves
					// as a busy flag: if it already shows the sending text, this run stops.
					new Thread() {
						@Override
						public void run () {
							String destEmailAdress = JOptionPane.showInputDialog(xy.phoyo.translation.T.t("Destination electronic address:"));
							if (destEmailAdress == null) {
								return;
							}
							// display a 'sending' message in the button
							String initialText = button.getText();
							String sendingText = xy.phoyo.translation.T.t("Sending the email...");
							if (sendingText.equals(button.getText())) {
								return;
							}
							button.setText(sendingText);
							MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
							try {
								// Sends a sample cropped face photo to the entered address; with
								// the sending queue on, the message reports it as queued instead
								// of sent.
								EmailMedia.sendTheEmail(new PhotoShootingResult(ImageUtils.getSampleFaceCroppedPhotoPicture(FaceFrame.getInstance())), null, destEmailAdress);
								JOptionPane.showMessageDialog(ConfigurationWindow.this, TheConfiguration.EmailMediaConfiguration.sendingQueueUsed ? xy.phoyo.translation.T.t("Email successfully queued") : xy.phoyo.translation.T.t("Email successfully sent"));
							} finally {
								button.setText(initialText);
								MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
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
		/**
		 * File transfer page: target directory and the command run after each transfer.
		 */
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
			fieldsPanel.add(ConfigurationWindow.this.createInformationLabel(MessageFormat.format(xy.phoyo.translation.T.t("Specify a system command to be executed right after the file transfer.\nThe {0} marker will be replaced by the file path.\n\nExample on Windows: cmd /c start {0}\nExample on Linux: start {0}\nExample on MacOSX: open {0}"), "<FILE>")));
			// For the Test button the command is expanded against a real file: a sample photo goes
			// through a raw format, is saved in the work directory as sample plus the result's
			// extension after being turned back to portrait, and FileTransferMedia expands the
			// configured command for that file.
			Mapper<String, String> commandFilter = new Mapper<String, String>() {
				@Override
				public String get(String command) {
					IShootingResult sampleShootingResult = new PhotoShootingResult(ImageUtils.getSampleFaceFullPhotoPicture(FaceFrame.getInstance()));
					RawFormat sampleFormat = new RawFormat(ProductExecutionFeature.NULL);
					sampleShootingResult = sampleFormat.apply(sampleShootingResult, null, true);
					File sampleFile = new File(new File(TheConstants.workDirectoryPath), "sample." + sampleShootingResult.getFileExtension());
					sampleShootingResult.save(sampleFile, new AbstractHeadlessFilter() {
						@Override
						protected FilteringContext doExecute(FilteringContext context) {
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
		/**
		 * Printing page: printer, print settings, a test print and copy settings.
		 */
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
			ConfigurationWindow.this.createDropDownChoicesFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "printerName"), xy.phoyo.translation.T.t("Printer"), FormattedPicturePrintingManager.get().getAvailablePrinterNames(), null);
		}
		
		/**
		 * Create the part of the input panel used to enter the advanced settings which control printing.
		 * @param fieldsPanel the panel on which these controls are created
		 */
		protected void createAdvancedSettingsControls(JPanel fieldsPanel) {
			// DPI choices are stored as strings; the combo accepts only 300, 600 or 1200 plus any
			// current value outside them.
			ConfigurationWindow.this.createDropDownChoicesFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintMediaConfiguration.class, "dpiOption"), xy.phoyo.translation.T.t("DPI (dots per inch)"), Arrays.asList("300", "600", "1200"));
			ConfigurationWindow.this.createSpinnerFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.PrintingConfiguration.class, "copyCount"), xy.phoyo.translation.T.t("Number of copies"), new SpinnerNumberModel(1,1,10,1));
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
						// Prints the paper preview at 150 dpi through a fresh PaperPage used only
						// as a helper.
						FormattedPicturePrintingManager.get().print(new PaperPage().getPrintedPaperPreview(150));
						JOptionPane.showMessageDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Printing completed"));
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
					}
				}
			});
			return button;
		}
	}

	// QR code page: hosting service choice with its settings, a test upload and copy settings.
	protected class QRCodePage extends AbstractMediaPage {

		protected QRCodePage() {
			super();
		}

		@Override
		protected Class<?> getMediaConfigurationClass() {
			return TheConfiguration.QrcodeMediaConfiguration.class;
		}

		@Override
		public String getTitle() {
			return QRCodeMedia.getKind();
		}

		@Override
		protected void createOtherFieldControls(JPanel fieldsPanel) {
			// Hosting services choice
			createHostingServicesControls(fieldsPanel);

			// Test
			JButton testButton = createButton(xy.phoyo.translation.T.t("Test"));
			fieldsPanel.add(testButton);
			testButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Uploads on its own thread; the button is disabled during the upload and
					// restored in finally. The QR code dialog opens only if the upload returned a
					// URL without throwing.
					new Thread(QRCodeMedia.class.getSimpleName() + " Hosting Service Tester") {
						@Override
						public void run() {
							String initialButtonText = testButton.getText();
							testButton.setText(xy.phoyo.translation.T.t("Uploading the picture..."));
							testButton.setEnabled(false);
							String publishedImageURL;
							try {
								PhotoShootingResult shootingResult = new PhotoShootingResult(ImageUtils.getSampleFaceCroppedPhotoPicture(FaceFrame.getInstance()));
								publishedImageURL = QRCodeMedia.uploadAndGetDownloadURL(shootingResult, null);
							} finally {
								testButton.setText(initialButtonText);
								testButton.setEnabled(true);
							}
							JOptionPane.showMessageDialog(null, 
									new ImagePanel(QRCodeMedia.getQRCodeImage(publishedImageURL)), 
									xy.phoyo.translation.T.t("Scan me"), JOptionPane.INFORMATION_MESSAGE);
						}
					}.start();
				}
			});

			// Copy settings
			createCopySettingsControls(fieldsPanel);
		}
		
		/**
		 * Cards are filled by position: 0 Google Drive, 1 Wordpress, 2 Tumblr, so the service
		 * identifiers must come in that order.
		 */
		protected void createHostingServicesControls(JPanel fieldsPanel) {
			JComboBox<Object> hostingServiceChoiceControl = createDropDownChoicesFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.class, "hostingService"), 
					xy.phoyo.translation.T.t("Hosting service"),
					QRCodeMedia.getHostingServiceIds(), 
					QRCodeMedia.getHostingServiceNames());
			List<JPanel> hostingServicePanels = createExclusiveChoicesPanels(fieldsPanel, hostingServiceChoiceControl);
			
			// Google Drive
			{
				JPanel googleDriveHostingServicePanel = hostingServicePanels.get(0);
				createGoogleDriveHostingServiceControls(googleDriveHostingServicePanel);
			}
			
			// Wordpress web site
			{
				JPanel wordpressWebsiteHostingServicePanel = hostingServicePanels.get(1);
				createWordpressWebsiteHostingServiceControls(wordpressWebsiteHostingServicePanel);
			}
			
			// Tumblr
			{
				JPanel tumblrHostingServicePanel = hostingServicePanels.get(2);
				createTumblrHostingServiceControls(tumblrHostingServicePanel);
			}
		}

		/**
		 * The blog name field is display only. The dialog connects with a request token and a
		 * pasted authorization code, then offers the blog list. The chosen name is written
		 * directly, and the field control is refreshed once the dialog closes.
		 */
		protected void createTumblrHostingServiceControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("This service is intended for owners of Tumblr accounts.")));
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("The photos/videos will be uploaded to the blog indicated below.")));
			createTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.class, "selectedBlogName"), xy.phoyo.translation.T.t("Active blog")).setEnabled(false);
			JButton configureButton = createButton(xy.phoyo.translation.T.t("Configure account access..."));
			fieldsPanel.add(configureButton);
			configureButton.addActionListener(new ActionListener() {
				class TumblrHostingServiceConfigurationPanel extends JPanel {
					JLabel authorizationStatusControl;
					JButton authorizationChangeControl;
					
					public TumblrHostingServiceConfigurationPanel() {
						setBorder(BorderFactory.createTitledBorder(xy.phoyo.translation.T.t("Account status")));
						setLayout(new BorderLayout());
						authorizationStatusControl = new JLabel();
						add(authorizationStatusControl, BorderLayout.NORTH);
						authorizationChangeControl = new JButton();
						add(authorizationChangeControl, BorderLayout.CENTER);
						
						authorizationChangeControl.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								if (!TumblrHelper.isClientConfigured()) {
									OAuth1RequestToken requestToken = TumblrHelper.initializeClientConfiguration();
									String oauthCode = JOptionPane.showInputDialog(TumblrHostingServiceConfigurationPanel.this, 
											xy.phoyo.translation.T.t("Authorize the application in the browser.\nOnce done, copy and paste the authorization code here and click on OK."), xy.phoyo.translation.T.t("Tumblr Configuration"), JOptionPane.QUESTION_MESSAGE);
									if (oauthCode != null) {
										TumblrHelper.finalizeClientConfiguration(requestToken, oauthCode);
										List<String> blogNames = TumblrHelper.getBlogNames();
										// With exactly one blog no choice is shown and the field
										// keeps its current value.
										if (blogNames.size() != 1) {
											String blogName = (String) JOptionPane.showInputDialog(TumblrHostingServiceConfigurationPanel.this, 
													xy.phoyo.translation.T.t("Select the active blog:"), xy.phoyo.translation.T.t("Tumblr Configuration"), JOptionPane.QUESTION_MESSAGE, null, 
													blogNames.toArray(new Object[blogNames.size()]), 
													TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName);
											if (blogName != null) {
												TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName = blogName;
											}
										}
									}
								} else {
									TumblrHelper.unconfigureClient();
								}
								updateControls();
							}
						});
						updateControls();
					}
					
					void updateControls() {
						authorizationStatusControl.setText(TumblrHelper.isClientConfigured() ? xy.phoyo.translation.T.t("Connected") : xy.phoyo.translation.T.t("Disconnected"));
						authorizationStatusControl.setForeground(TumblrHelper.isClientConfigured() ? Color.GREEN : Color.RED);
						authorizationChangeControl.setText(TumblrHelper.isClientConfigured() ? xy.phoyo.translation.T.t("Disconnect") : xy.phoyo.translation.T.t("Connect..."));
					}
				}
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(null, new TumblrHostingServiceConfigurationPanel(), 
							xy.phoyo.translation.T.t("Tumblr Configuration"), JOptionPane.INFORMATION_MESSAGE);
					refreshFieldControl(TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.class, "selectedBlogName"));
				}
			});
		}

		/**
		 * Folder identifier field and an account dialog that authorizes or disconnects the Google
		 * Drive client.
		 */
		protected void createGoogleDriveHostingServiceControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("This service is intended for owners of Google Drive accounts.")));
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("The photos/videos will be uploaded to the folder specified below by its identifier.\nIf the identifier is not specified then the files will be uploaded to the root folder.\nIn order to get the folder identifier:\n- connect to the web interface of Google Drive\n- navigate to the target folder\n- extract the folder identifier from the current browser URL (https://drive.google.com/drive/folders/<FOLDER_IDENTIFIER>)")));
			createTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.GoogleDriveHostingServiceConfiguration.class, "folderIdentifier"), xy.phoyo.translation.T.t("Remote folder identifier"));
			JButton configureButton = createButton(xy.phoyo.translation.T.t("Configure account access..."));
			fieldsPanel.add(configureButton);
			configureButton.addActionListener(new ActionListener() {
				class GoogleDriveHostingServiceConfigurationPanel extends JPanel {
					JLabel authorizationStatusControl;
					JButton authorizationChangeControl;
					
					public GoogleDriveHostingServiceConfigurationPanel() {
						setBorder(BorderFactory.createTitledBorder(xy.phoyo.translation.T.t("Account status")));
						setLayout(new BorderLayout());
						authorizationStatusControl = new JLabel();
						add(authorizationStatusControl, BorderLayout.NORTH);
						authorizationChangeControl = new JButton();
						add(authorizationChangeControl, BorderLayout.CENTER);
						
						authorizationChangeControl.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ev) {
								if (!GoogleDriveHelper.isClientAuthorized()) {
									AuthorizationCodeInstalledApp authorizer = GoogleDriveHelper.buildClientAuthorizer();
									Callable<Credential> authorizationFinalizer = GoogleDriveHelper.initializeClientAuthorizationAndGetFinalizer(authorizer);
									JOptionPane.showMessageDialog(GoogleDriveHostingServiceConfigurationPanel.this, 
											xy.phoyo.translation.T.t("Authorize the application in the browser.\nOnce done, close this window."), xy.phoyo.translation.T.t("Google Drive Configuration"), JOptionPane.INFORMATION_MESSAGE);
									try {
										// Called after the information dialog is closed; its
										// failure is wrapped in UnexpectedError.
										authorizationFinalizer.call();
									} catch (Exception e) {
										throw new UnexpectedError(e);
									}
								} else {
									GoogleDriveHelper.unauthorizeClient();
								}
								updateControls();
							}
						});
						updateControls();
					}
					
					void updateControls() {
						authorizationStatusControl.setText(GoogleDriveHelper.isClientAuthorized() ? xy.phoyo.translation.T.t("Connected") : xy.phoyo.translation.T.t("Disconnected"));
						authorizationStatusControl.setForeground(GoogleDriveHelper.isClientAuthorized() ? Color.GREEN : Color.RED);
						authorizationChangeControl.setText(GoogleDriveHelper.isClientAuthorized() ? xy.phoyo.translation.T.t("Disconnect") : xy.phoyo.translation.T.t("Connect..."));
					}
				}
				
				@Override
				public void actionPerformed(ActionEvent e) {
					JOptionPane.showMessageDialog(null, new GoogleDriveHostingServiceConfigurationPanel(), 
							xy.phoyo.translation.T.t("Google Drive Configuration"), JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		
		/**
		 * Website address and the login of a Wordpress account used for uploads.
		 */
		protected void createWordpressWebsiteHostingServiceControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("This service is intended for owners of Wordpress websites.\nThe photos/videos will be uploaded to the media library accessible from the website administration interface.")));
			createTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.class, "websiteURL"), xy.phoyo.translation.T.t("Website URL (starting with http:// or https://)"));
			fieldsPanel.add(createInformationLabel(xy.phoyo.translation.T.t("The user specified below must have at least the role of author.")));
			JPanel sharingAccountPanel = createGroupPanel(xy.phoyo.translation.T.t("Account"));
			fieldsPanel.add(sharingAccountPanel);
			createTextFieldControl(sharingAccountPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.class, "login"), xy.phoyo.translation.T.t("User name"));
			createPasswordFieldControl(sharingAccountPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.QrcodeMediaConfiguration.WordpressWebsiteHostingServiceConfiguration.class, "password"), xy.phoyo.translation.T.t("Password"));
		}
	}

	// Face frame size and vertical offset with a live view through the face frame filter.
	protected class FaceFramePage extends AbstractPage {
		
		protected FaceFramePage() {
			super();
		}

		@Override
		public String getTitle() {
			return xy.phoyo.translation.T.t("Face framing");
		}

		@Override
		public boolean usesCamera() {
			return true;
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			// Shared by both spinners. After a change, if the face frame no longer fits the video
			// resolution, both ratios are reset to the last accepted values, their controls
			// refreshed and an error thrown; otherwise the new values become the last accepted
			// ones.
			ChangeListener checkFaceFrameNotOutOfBounds = new ChangeListener() {
				private final String heightRatioFieldId = TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "heightRatio");
				private final String verticalOffsetRatioFieldId = TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "verticalOffsetRatio");
				private Object lastHeightRatio = getOnlineConfigurationFieldValue(heightRatioFieldId);
				private Object lastVerticalOffsetRatio = getOnlineConfigurationFieldValue(verticalOffsetRatioFieldId);

				@Override
				public void stateChanged(ChangeEvent e) {
					if (FaceFrame.getInstance().isOutOfbounds(TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth, TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight)) {
						setOnlineConfigurationFieldValue(heightRatioFieldId, lastHeightRatio);
						setOnlineConfigurationFieldValue(verticalOffsetRatioFieldId, lastVerticalOffsetRatio);
						refreshFieldControl(heightRatioFieldId);
						refreshFieldControl(verticalOffsetRatioFieldId);
						throw new StandardError("The face frame is out of bounds");
					}
					lastHeightRatio = getOnlineConfigurationFieldValue(heightRatioFieldId);
					lastVerticalOffsetRatio = getOnlineConfigurationFieldValue(verticalOffsetRatioFieldId);
				}
			};
			
			// Size
			createSpinnerFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "heightRatio"), xy.phoyo.translation.T.t("Size (ratio)"), new SpinnerNumberModel(0.5d, 0.1d, 1.0d, 0.01d))
				.addChangeListener(checkFaceFrameNotOutOfBounds);

			// Vertical offset
			createSpinnerFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "verticalOffsetRatio"), xy.phoyo.translation.T.t("Vertical offset (ratio)"), new SpinnerNumberModel(-0.5d, -0.5d, 0.5d, 0.01d))
				.addChangeListener(checkFaceFrameNotOutOfBounds);
			
			// Positioning coordinates
			fieldsPanel.add(Box.createVerticalStrut(20));
			// The positioning overlay spinners appear only when allowed by configuration.
			if (TheConfiguration.CameraConfiguration.FaceFrameConfiguration.allowPositioningOverlayCoordinatesConfiguration) {
				JPanel positioningPanel = createGroupPanel("");
				fieldsPanel.add(positioningPanel);
				
				// Size and vertical offset
				createSpinnerFieldControl(positioningPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayWidthRatio"), "Largeur (ratio)", new SpinnerNumberModel(0d, 0d, 1d, 0.001d));
				createSpinnerFieldControl(positioningPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayHeightRatio"), "Hauteur (ratio)", new SpinnerNumberModel(0d, 0d, 1d, 0.001d));
				createSpinnerFieldControl(positioningPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.FaceFrameConfiguration.class, "positioningOverlayVerticalOffsetRatio"), xy.phoyo.translation.T.t("Vertical offset (ratio)"), new SpinnerNumberModel(-0.5d, -0.5d, 0.5d, 0.001d));
			}
			
			createCameraVideoPanel(fieldsPanel, FaceFrame.getInstance().getFilter());
		}
		
	}

	// Base for format pages: an enabled check box, then an optional panel with top controls, live
	// view and print preview side by side, and a directions section. The camera panel uses
	// pageStaticVideoFilter, a fixed wrapper forwarding to actualDynamicVideoFilter, so pages swap
	// filters by assigning that field.
	protected abstract class AbstractFormatPage extends AbstractPage {

		protected JPanel otherFieldsPanel;
		protected CameraPanel cameraPanel;

		@Override
		public boolean usesCamera() {
			return true;
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(
					getConfigurationClass(), "enabled"), MessageFormat.format(

							T.t("Enable {0}"), getTitle()));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
			// prepareForDisplay runs each time the page is displayed.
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
			// Resets the live filter when the page's controls are removed.
			actualDynamicVideoFilter = AbstractFilter.NULL_FILTER;
		}

		protected abstract Class<?> getConfigurationClass();

		protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
			otherFieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			fieldsPanel = otherFieldsPanel;
			createOtherFieldControls(fieldsPanel);
		}

		protected abstract AbstractFormat getCurrentFormatInstance();

		/**
		 * Filter applied to live frames through the wrapper; assigned from the event thread and
		 * from the refresher thread, and read each time the wrapper executes.
		 */
		protected AbstractFilter actualDynamicVideoFilter = AbstractFilter.NULL_FILTER;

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

		/**
		 * Directions text, a minimum duration of 1..60 seconds, and speech and image choosers,
		 * shown only while the directions screen is enabled.
		 */
		protected void createDirectionsControls(JPanel fieldsPanel) {
			JCheckBox enabledControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(
					getConfigurationClass(), "directionsScreenEnabled"), T.t("Enable the directions screen"));
			otherFieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			fieldsPanel = otherFieldsPanel;
			createMultilineTextFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(getConfigurationClass(),
					"directionsText"), T.t("Text"));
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

		/**
		 * Applies the preview format to a sample shooting result, prints the printable image to
		 * memory at 150 dpi and turns it back to portrait.
		 */
		protected Image getPrintPreviewImage() {
			IShootingResult sampleShootingResult = getSampleShootingResult();
			AbstractFormat format = getPrintPreviewFormatInstance();
			sampleShootingResult = format.apply(sampleShootingResult, null, true);
			BufferedImage result = FormattedPicturePrintingManager.get().printToMemory(
					sampleShootingResult.getPrintableImage(), 150);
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

		/**
		 * A new orientation recomputes the filter and the preview.
		 */
		protected void createPageOrientationControl(JPanel panel) {
			JComboBox<Object> comboBox = createDropDownChoicesFieldControl(panel, TheConfiguration
					.getFieldIdentifier(getConfigurationClass(), "pageOrientationPortraitOrLandscape"),
					T.t("Orientation"), Arrays.asList(new String[] { "Portrait", "Landscape" }), Arrays.asList(new String[] {
							T.t("Portrait"), T.t("Landscape") }));
			comboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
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
		 * Computes the filter on a worker thread, then updates the preview and activates the
		 * camera panel on the event thread.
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
							cameraPanel.setActive(true);
						}
					});
				}
			}.start();
		}
	}

	protected class PaymentPage extends AbstractPage {

		/**
		 * Upper bound of every price and channel amount spinner.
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
			fieldsPanel = createOptionalPanel(fieldsPanel, enabledControl);
			createOtherFieldControls(fieldsPanel);
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createCoinAcceptorPanel(fieldsPanel);
			createPricesPanel(fieldsPanel);
			createPaymentChronologyFiledControl(fieldsPanel);
		}

		protected void createPaymentChronologyFiledControl(JPanel fieldsPanel) {
			createDropDownChoicesFieldControl(
					fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.PaymentConfiguration.class,
							"paymentChronologyBeforeShootingOrAfterShooting"), T.t("Payment Chronology"),
					Arrays.asList(new String[] { "BeforeShooting", "AfterShooting" }), Arrays.asList(new String[] {
							T.t("Before the shot"), T.t("After the shot") }));
		}

		/**
		 * Driver choices are built conditionally, and panelIndex walks the cards in the same
		 * order, so each card gets its driver's controls. The six amount spinners are added to the
		 * coin acceptor panel outside the cards, so they show for any driver.
		 */
		protected void createCoinAcceptorPanel(JPanel fieldsPanel) {
			JPanel coinAcceptorPanel = createGroupPanel(T.t("Coin selector configuration"));
			fieldsPanel.add(coinAcceptorPanel);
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
			// Channel numbers run 1..6, giving fields channel1KeyCode to channel6KeyCode, each
			// captured as a keyboard code.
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
			for (int i = 1; i <= 6; ++i) {
				createSpinnerFieldControl(
						coinAcceptorPanel,
						TheConfiguration.getFieldIdentifier(
								TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.class, "channel" + i + "Value"),
						MessageFormat.format(T.t("Amount associated with the channel n°{0}"), i), new SpinnerNumberModel(
								0.0, 0.0, MAX_PRICE, 0.1d));
			}
		}

		/**
		 * Currency text and a price spinner for each format and media.
		 */
		protected void createPricesPanel(JPanel fieldsPanel) {
			JPanel pricesPanel = createGroupPanel(T.t("Price of the products"));
			fieldsPanel.add(pricesPanel);
			createTextFieldControl(pricesPanel, TheConfiguration.getFieldIdentifier(
					TheConfiguration.PaymentConfiguration.class, "priceUnit"), T.t("Currency"));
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

	// Idle screen settings, then shooting countdown, attempts and preview settings.
	protected class ScenarioPage extends AbstractPage {
		protected ScenarioPage() {
			super();
		}

		public String getTitle() {
			return T.t("Scenario");
		}
		
		public void fill(JPanel fieldsPanel) {
			createIdleScreenFieldControls(fieldsPanel);
			createShootingFieldControls(fieldsPanel);
		}

		protected void createShootingFieldControls(JPanel fieldsPanel) {
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(PhotoConfiguration.class, "shotCountDownSeconds"), T.t("Shot countdown (seconds)"), new SpinnerNumberModel(0, 0, 10, 1));
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(PhotoConfiguration.class, "maximumAttempts"), T.t("Maximum number of attempts"), new SpinnerNumberModel(1, 1, 10, 1));
			createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "flashPicturePreviewEnabled"), T.t("Enable the print preview screen"));
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(PhotoConfiguration.class, "flashPreviewDurationSeconds"), T.t("Shot preview duration (seconds)"), new SpinnerNumberModel(1, 1, 20, 1));
		}

		/**
		 * Nested optional panels: the slideshow directory shows only when both the idle screen and
		 * the slideshow are enabled.
		 */
		protected void createIdleScreenFieldControls(JPanel fieldsPanel) {
			JCheckBox idleScreenControl = createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "idleStateEnabled"), T.t("Enable the idle screen"));
			JPanel idleScreenPanel = createOptionalPanel(fieldsPanel, idleScreenControl);
				createCheckBoxFieldControl(idleScreenPanel, getFieldIdentifier(ScreensConfiguration.class, "startWithIdleScreenIfEnabled"), T.t("Always start a session from the idle screen"));
				JCheckBox slideshowControl = createCheckBoxFieldControl(idleScreenPanel, getFieldIdentifier(ScreensConfiguration.class, "slideshowOnIdle"), T.t("Show a slideshow when idle"));
				JPanel slideshowPanel = createOptionalPanel(idleScreenPanel, slideshowControl);
					createDirectoryFieldControl(slideshowPanel, getFieldIdentifier(ScreensConfiguration.class, "slideshowSourceDirectory"), T.t("Slideshow source Directory"));
				createCheckBoxFieldControl(idleScreenPanel, getFieldIdentifier(CameraConfiguration.class, "keepAwakeOnIdle"), T.t("Keep the video stream of the camera active during idle time"));
			idleScreenPanel.add(createInformationLabel(T.t("(Prevents the camera from going to sleep. WARNING: may overheat the camera.)")));
			createSpinnerFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "defaultInactivityTimeOutSeconds"), T.t("Inactivity delay before cancelling a session (seconds)"), new SpinnerNumberModel(10, 10, 1000, 1));
		}
	}

	// Appearance page: preview, themes, session window, images, screens, fonts and colours, and
	// optionally the windows theme.
	protected class AppearancePage extends AbstractPage {
		protected ExecutionWindow testExecutionWindow;

		protected AppearancePage() {
			super();
		}

		public String getTitle() {
			return T.t("Appearance");
		}

		@Override
		public void fill(JPanel fieldsPanel) {
			addPreviewButton(fieldsPanel);
			addThemesButtons(fieldsPanel);
			addExecutionWindowPanel(fieldsPanel);
			addImagesPanel(fieldsPanel);
			addScreensPanel(fieldsPanel);
			addColorAndFontsPanel(fieldsPanel);
			if (TheConfiguration.SystemConfiguration.windowsThemeConfigurationAllowed) {
				addWindowsThemeField(fieldsPanel);
			}
		}

		@Override
		public void empty(JPanel fieldsPanel) {
			super.empty(fieldsPanel);
			testExecutionWindow = null;
		}

		/**
		 * Load lists the theme directory's entries sorted by name. After loading, even on failure,
		 * every theme field control and every theme image chooser is refreshed; chooser keys are
		 * the images directory path plus a slash and file name, which must match the path strings
		 * the choosers were registered with.
		 */
		protected void addThemesButtons(JPanel fieldsPanel) {
			JPanel group = createGroupPanel("");
			fieldsPanel.add(group);
			group.setLayout(new BoxLayout(group, BoxLayout.X_AXIS));
			JButton loadButton = createButton(T.t("Load theme..."));
			group.add(loadButton);
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					File themesDirectory = new File(TheConstants.themesDirectoryPath);
					List<String> themeNames = new ArrayList<String>(Arrays.asList(themesDirectory.list()));
					Collections.sort(themeNames);
					String selectedThemeName = (String) JOptionPane.showInputDialog(ConfigurationWindow.this, T.t("Select the theme:"), ConfigurationWindow.this.getTitle(), JOptionPane.QUESTION_MESSAGE, null, themeNames.toArray(), null);
					if (selectedThemeName == null) return;
					File selectedThemeDirectory = new File(themesDirectory, selectedThemeName);
	
					// The images directory joins the file transaction before the theme is loaded.
					TheConstants.configurationFilesTransactionManager.includePath(TheConstants.imagesDirectoryPath);
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					try {
						SessionTheme.load(selectedThemeDirectory);
						Analytics.track("Theme loaded", selectedThemeDirectory.getPath());
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
						for (Field field: SessionTheme.getConfigurationFields()) {
							refreshFieldControl(getFieldIdentifier(field));
						}
						for(String fileName: SessionTheme.getImagesFileNames()) {
							refreshFieldControl(TheConstants.imagesDirectoryPath + '/' + fileName);
						}
					}
				}	
			});
			JButton saveButton = createButton(T.t("Save theme..."));
			group.add(saveButton);
			// Save asks for a name, confirms overwriting an existing directory or creates it, then
			// saves the theme there.
			saveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					File themesDirectory = new File(TheConstants.themesDirectoryPath);
					String selectedThemeName = JOptionPane.showInputDialog(ConfigurationWindow.this, T.t("Save theme as:"), ConfigurationWindow.this.getTitle(), JOptionPane.QUESTION_MESSAGE);
					if (selectedThemeName == null) return;
					File selectedThemeDirectory = new File(themesDirectory, selectedThemeName);
	
					if (selectedThemeDirectory.exists()) {
						if (JOptionPane.showConfirmDialog(ConfigurationWindow.this, T.t("Theme already existing. Overwrite?"), ConfigurationWindow.this.getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
							return;
						}
					} else {
						try {
							FileUtils.createDirectory(selectedThemeDirectory);
						} catch (Exception ex) {
							throw new UnexpectedError(ex);
						}
					}
					MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
					try {
						SessionTheme.save(selectedThemeDirectory);
					} finally {
						MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
					}
					Analytics.track("Theme saved");
				}
			});
		}

		protected void addExecutionWindowPanel(JPanel fieldsPanel) {
			JPanel executionWindowPanel = createGroupPanel(T.t("Session window"));
			fieldsPanel.add(executionWindowPanel);
			fieldsPanel = executionWindowPanel;
	
			addFullScrennControls(fieldsPanel);
			addMouseCursorVisibilityControl(fieldsPanel);
		}

		protected void addMouseCursorVisibilityControl(JPanel fieldsPanel) {
			createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ExecutionWindowConfiguration.class, "mouseCursorHidden"), T.t("Hide the mouse cursor"));
		}

		/**
		 * The administration message option shows only when full screen is on.
		 */
		protected void addFullScrennControls(JPanel fieldsPanel) {
			JCheckBox fullScreenControl = createCheckBoxFieldControl(fieldsPanel, getFieldIdentifier(ExecutionWindowConfiguration.class, "fullScreen"), T.t("Full screen"));
			JPanel fullScreenPanel = createOptionalPanel(fieldsPanel, fullScreenControl);
				createCheckBoxFieldControl(fullScreenPanel, getFieldIdentifier(ExecutionWindowConfiguration.class, "displayAdministrationWindowAccessMessage"), T.t("Display the message: ") + ExecutionWindow.getQuitMessage());
		}

		protected void addColorAndFontsPanel(JPanel fieldsPanel) {
			JPanel colorsAndFontSizesColumns = new JPanel();
			fieldsPanel.add(colorsAndFontSizesColumns);
			colorsAndFontSizesColumns.setLayout(new GridLayout(0, 2));
			JPanel fontSizePanel = createGroupPanel(T.t("Font sizes"));
			colorsAndFontSizesColumns.add(fontSizePanel);
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfTitle"), T.t("Title"), new SpinnerNumberModel(5, 5, 100, 1));
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfLabel"), T.t("Information"), new SpinnerNumberModel(5, 5, 100, 1));
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfSmallLabel"), T.t("Details"), new SpinnerNumberModel(5, 5, 100, 1));
			createSpinnerFieldControl(fontSizePanel, getFieldIdentifier(ScreensConfiguration.class, "fontSizeOfButton"), T.t("Button"), new SpinnerNumberModel(5, 5, 100, 1));
			JPanel colorspanel = createGroupPanel(T.t("Font colors"));
			colorsAndFontSizesColumns.add(colorspanel);
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfTitleText"), T.t("Title foreground"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfTitleFrame"), T.t("Title background"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfText"), T.t("Standard text"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfAlert"), T.t("Alert text"));
			createColorPickerFieldControl(colorspanel, getFieldIdentifier(ScreensConfiguration.class, "colorOfButtonText"), T.t("Button foreground"));
		}

		/**
		 * Margins 0..1000 pixels each; rotation only when allowed. Transition cards are taken by
		 * position, 0 for Fading and 1 for None.
		 */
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

		/**
		 * The wallpaper has its own chooser and stretch option; every other theme image gets a
		 * chooser with its caption as tooltip.
		 */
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
			otherImagesPanel.setLayout(new GridLayout(0, 4, getSpacing(), getSpacing()));
			Map<String, String> imageMap = ImageCache.getSessionThemeImageCaptionByFilePath();
			for (String filePath : imageMap.keySet()) {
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

		/**
		 * Test window with a blank screen and one sample screen: a title, labels in the configured
		 * sizes and colours, three options and two buttons that close the window.
		 */
		protected ExecutionWindow createTestExecutionWindow() {
			return new TestExecutionWindow() {
				protected final static long serialVersionUID = 1L;
				TestExecutionWindow thisTestExecutionWindow = this;
				AbstractScreen testScreen;
				@Override
				protected List<AbstractScreen> createScreens() {
					List<AbstractScreen> result = new ArrayList<AbstractScreen>();
					result.add(new BlankScreen(this));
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
								// Only the middle option, index 1, shows at full opacity; the
								// others use the deactivated opacity.
								boolean selected = (i % 2 == 1);
								choiceBox.setOpacity(selected ? 1 : TheConfiguration.ScreensConfiguration.deactivatedOptionImageOpacity);
							}
							ActionListener quit = new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									thisTestExecutionWindow.dispose();
								}
							};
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

		/**
		 * Keeps the test window in a field so empty can drop it.
		 */
		protected void startPreview() {
			this.testExecutionWindow = createTestExecutionWindow();
			this.testExecutionWindow.setVisible(true);
		}

		/**
		 * The theme is stored as a string. The button opens an equalizer seeded from it; on
		 * acceptance, hue, saturation and brightness are scaled from 0..1 to 0..255, so 0.5 gives
		 * 128, saved back and reported.
		 */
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
									config.load(value);
									ThemeEqualizerDialog dialog = new ThemeEqualizerDialog(ConfigurationWindow.this, config.createTheme()) {
										protected static final long serialVersionUID = 1L;
										@SuppressWarnings("synthetic-access")
										@Override
										protected String translate(String originalText) {
											// Translates the equalizer's own labels; any other
											// text goes to the superclass.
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
									dialog.setDefaultEqualization(new WindowsLookAndFeelConfiguration().createTheme().getEqualization());
									dialog.setVisible(true);
									if (!dialog.isThemeAccepted()) {
										return;
									}
									IEqualizedTheme theme = dialog.getEqualizedTheme();
									config.hue = Math.round(theme.getEqualization().getHue() * 255.0f);
									config.saturation = Math.round(theme.getEqualization().getSaturation() * 255.0f);
									config.brightness = Math.round(theme.getEqualization().getBrightness() * 255.0f);
									value = config.save();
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

	// Mouse and keyboard cards get two code fields each, B1 and B2; the touch screen card stays
	// empty. The accessor reads the channel at click time.
	protected class InputPage extends AbstractPage {
		protected InputPage() {
			super();
		}

		public String getTitle() {
			return T.t("Input Device");
		}
		
		public void fill(JPanel fieldsPanel) {
			createInputControls(fieldsPanel);
		}

		protected void createInputControls(JPanel fieldsPanel) {
			final JComboBox<Object> channelChoiceControl = createDropDownChoicesFieldControl(fieldsPanel, getFieldIdentifier(InputConfiguration.class, "channelMouseOrKeyboardOrTouchScreen"), T.t("Input channel"), Arrays.asList("Mouse", "Keyboard", "TouchScreen"), Arrays.asList(T.t("Mouse buttons"), T.t("Keyboard"), T.t("Touch screen/Mouse cursor")));	
			java.util.List<JPanel> channelPanels = createExclusiveChoicesPanels(fieldsPanel, channelChoiceControl);
			JPanel mousePanel   =  channelPanels.get(0);
			JPanel keyboardPanel = channelPanels.get(1);
				String[] signalNames = new String[] {"B1", "B2"};
				int[] signalNumbers = new int[] {1, 2};
				Accessor<String> inputCodeKindMouseOrKeyboard =  new Accessor<String>() { public String get() {return InputConfiguration.channelMouseOrKeyboardOrTouchScreen;}};
				for(int i = 0; i < signalNumbers.length; i++) {
					createInputCodeFieldControl(
							mousePanel, getFieldIdentifier(InputConfiguration.MouseAndKeybordChannelsConfiguration.class, "mouseButtonCode" + signalNumbers[i]),
							MessageFormat.format(T.t("Code of the {0} mouse button"), signalNames[i]),
							inputCodeKindMouseOrKeyboard); 
					createInputCodeFieldControl(
							keyboardPanel, getFieldIdentifier(InputConfiguration.MouseAndKeybordChannelsConfiguration.class, "keyCode" + signalNumbers[i]),
							MessageFormat.format(T.t("Code of the {0} key "), signalNames[i]),
							inputCodeKindMouseOrKeyboard); 
				}
		}
	}

	// Banner page: enable option, banner image, position, size and a preview.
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
			// Prints a blank 1000x1000 sample to memory at 72 dpi and shows the result; it reruns
			// on each banner setting change.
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

	// Basic mode page built from reduced versions of advanced pages. Each is realized into a
	// shared panel and kept in subPages so empty can dispose them; realize adds each to
	// activePages.
	protected class BasicSettingsPage extends AbstractPage {
		protected BasicSettingsPage() {
			super();
		}

		protected List<AbstractPage> subPages = new ArrayList<ConfigurationWindow.AbstractPage>();

		public String getTitle() {
			return T.t("Options");
		}

		protected AbstractPage asSubPage(AbstractPage page) {
			subPages.add(page);
			return page;
		}

		public void fill(final JPanel fieldsPanel) {
			asSubPage(new GeneralSettingsPage() {
				public void fill(final JPanel fieldsPanel) {
					super.createLanguageField(fieldsPanel);
				}
			}).realize(fieldsPanel);

			JPanel cameraGroupPanel = ConfigurationWindow.this.createGroupPanel(T.t("Camera"));
			fieldsPanel.add(cameraGroupPanel);
			asSubPage(new CameraPage() {
				public void fill(final JPanel fieldsPanel) {
					super.createCameraDeviceControls(fieldsPanel).setBorder(null);
					super.createFormatControls(fieldsPanel);
				}

				// Checks the new device and resets both formats to their defaults, without the
				// camera stop and start of the full camera page.
				protected void onDeviceChange() {
					Camera.get().getDriver().checkNewDevice();
					updateFormatControl(videoFormatControl, getAllVideoFormatsAccessor(),
							getCurrentVideoFormatAccessor(), getDefaultVideoFormatAccessor(), true);
					updateFormatControl(photoFormatControl, getAllPhotoFormatsAccessor(),
							getCurrentPhotoFormatAccessor(), getDefaultPhotoFormatAccessor(), true);
				}

				protected void afterVideoFormatControlUpdate() {
					// nothing to do after the video format update
				}
			}).realize(cameraGroupPanel);

			JPanel formatGroupPanel = ConfigurationWindow.this.createGroupPanel(T.t("Types of photographs"));
			fieldsPanel.add(formatGroupPanel);
			// Format sub-pages keep only their enabled check box.
			asSubPage(new RawFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new CollageFormatPage() {
				public void createOtherFieldControls(JPanel fieldsPanel) {
					super.createTemplateNameFieldControls(fieldsPanel);
					super.createTemplateTextFieldControl(fieldsPanel);
				}

				protected void createLayoutEditionControls(JPanel fieldsPanel, JComboBox<Object> templateChoiceControl,
						List<String> templateNames) {
					// no layout edition controls
				}

				protected void updatePrintPreview() {
					// no print preview
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new MontageFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new DecorFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new SimpleVideoFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new VideoLoopFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);
			asSubPage(new IdentityFormatPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}

				protected void prepareForDisplay() {
					// nothing to prepare
				}
			}).realize(formatGroupPanel);

			JPanel mediaGroupPanel = ConfigurationWindow.this.createGroupPanel(T.t("How to retrieve the pictures"));
			fieldsPanel.add(mediaGroupPanel);
			asSubPage(new FileTransferPage() {
				public void createOtherFieldControls(JPanel fieldsPanel) {
					super.createTargetDirectoryControl(fieldsPanel);
				}
			}).realize(mediaGroupPanel);
			asSubPage(new PrintingPage() {
				public void createOtherFieldControls(JPanel fieldsPanel) {
					super.createDeviceNameControl(fieldsPanel);
				}
			}).realize(mediaGroupPanel);
			asSubPage(new EmailPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}
			}).realize(mediaGroupPanel);
			asSubPage(new QRCodePage() {
				protected void createOtherFieldControls(JPanel fieldsPanel) {
					super.createHostingServicesControls(fieldsPanel);
				}
			}).realize(mediaGroupPanel);

			asSubPage(new EffectsPage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}
			}).realize(fieldsPanel);

			asSubPage(new AppearancePage() {
				public void fill(JPanel fieldsPanel) {
					super.addFullScrennControls(fieldsPanel);
				}
			}).realize(fieldsPanel);

			asSubPage(new VocalAssistancePage() {
				protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
					// no other field
				}
			}).realize(fieldsPanel);

			asSubPage(new GeneralSettingsPage() {
				public void fill(JPanel fieldsPanel) {
					super.createUsageTrackingField(fieldsPanel);
					super.createSuggestionButton(fieldsPanel);
				}
			}).realize(fieldsPanel);
		}

		@Override
		public void empty(JPanel fieldsPanel) {
			// Each sub-page is disposed, which empties the shared panel and removes it from
			// activePages, before the list is cleared.
			for (AbstractPage subPage : subPages) {
				subPage.dispose(fieldsPanel);
			}
			subPages.clear();
			super.empty(fieldsPanel);
		}
	}

	// General page: language, usage tracking, update notifications when available, and a
	// suggestion button.
	protected class GeneralSettingsPage extends AbstractPage {
		protected GeneralSettingsPage() {
			super();
		}

		public String getTitle() {
			return T.t("General");
		}

		public void fill(JPanel fieldsPanel) {
			createLanguageField(fieldsPanel);
			createUsageTrackingField(fieldsPanel);
			if (!UpdateManager.DISABLED) {
				createUpdateNotificationField(fieldsPanel);
			}
			createSuggestionButton(fieldsPanel);
		}

		protected void createUsageTrackingField(JPanel fieldsPanel) {
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class,
					"usageTrackingEnabled"), T.t("Enable usage tracking"));
		}

		protected void createUpdateNotificationField(JPanel fieldsPanel) {
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class,
					"updateNotificationsEnabled"), T.t("Enable update notifications"));
		}

		protected void createSuggestionButton(JPanel fieldsPanel) {
			final JButton sendSuggestionButton = ConfigurationWindow.this.createButton(T.t("Send a Suggestion"));
			fieldsPanel.add(sendSuggestionButton);
			sendSuggestionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					UserSuggestionDialog.show(sendSuggestionButton);
				}
			});
		}

		/**
		 * Captions use each language's own name, first letter capitalized, for example français
		 * becomes Français.
		 */
		protected void createLanguageField(JPanel fieldsPanel) {
			List<String> languages = new ArrayList<String>();
			List<String> languageCaptions = new ArrayList<String>();
			for (Locale locale : T.SUPPORTED_LOCALES) {
				languages.add(locale.toString());
				String caption = locale.getDisplayLanguage(locale);
				// capitalize the language name
				caption = caption.substring(0, 1).toUpperCase() + caption.substring(1);
				languageCaptions.add(caption);
			}
			ConfigurationWindow.this.createDropDownChoicesFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.GlobalConfiguration.class, "language"),
					T.t("Language"), languages, languageCaptions).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Main.applyConfigurationLocale();
					int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this,
							T.t("Reload the windows with the selected translation?"),
							ConfigurationWindow.this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
					if (status != JOptionPane.OK_OPTION) {
						return;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ConfigurationWindow.this.reloadWindows();
						}
					});
				}
			});
		}
	}

	// System page: startup session, optional standby settings, verbose logs, image cache clearing
	// and a status report button.
	protected class SystemPage extends AbstractPage {
		protected SystemPage() {
			super();
		}

		public String getTitle() {
			return T.t("System");
		}

		public void fill(JPanel fieldsPanel) {
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ExecutionWindowConfiguration.class,
					"beginExecutionOnStartup"), T.t("Begin a session on the program startup"));
			if (TheConfiguration.SystemConfiguration.allowActivePowerManagement) {
				JPanel standbyGroup = ConfigurationWindow.this.createGroupPanel(T.t("Standby when idle"));
				fieldsPanel.add(standbyGroup);
				JCheckBox enableStanbyField = ConfigurationWindow.this.createCheckBoxFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class, "stanbyOnIdle"),
						T.t("Enable"));
				standbyGroup = ConfigurationWindow.this.createOptionalPanel(standbyGroup, enableStanbyField);
				ConfigurationWindow.this.createSpinnerFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class,
						"stanbyOnIdleDelaySeconds"), T.t("Stand-by when inactive for (seconds)"),
						new SpinnerNumberModel(10, 10, 1000, 1));
				ConfigurationWindow.this.createSystemCommandFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class,
						"standByCommand"), T.t("System standby command"));
				ConfigurationWindow.this.createCheckBoxFieldControl(standbyGroup,
						TheConfiguration.getFieldIdentifier(TheConfiguration.SystemConfiguration.class,
						"startSessionAfterStandby"), T.t("Start a session on wakeup"));
			}
			ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.LoggingConfiguration.class, "verbose"),
					T.t("Verbose logs"));
			final JButton clearImagecacheButton = ConfigurationWindow.this.createButton(T.t("Clear the image cache"));
			fieldsPanel.add(clearImagecacheButton);
			clearImagecacheButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ImageCache.PHOYO_INSTANCE.clear();
					clearImagecacheButton.setEnabled(false);
				}
			});
			// On each display the clear button is enabled only when the image cache holds entries.
			ConfigurationWindow.this.onPageDisplay(fieldsPanel, new Runnable() {
				public void run() {
					clearImagecacheButton.setEnabled(ImageCache.PHOYO_INSTANCE.getSize() > 0);
				}
			});
			createStatusReportButton(fieldsPanel);
		}

		protected void createStatusReportButton(JPanel fieldsPanel) {
			final JButton sendStatusReportButton = ConfigurationWindow.this
					.createButton(T.t("Send the system status report"));
			fieldsPanel.add(sendStatusReportButton);
			sendStatusReportButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SystemStatusReportDialog.show(sendStatusReportButton);
				}
			});
		}
	}

	// Effects page: enable option and the list editor of post-processing effects.
	protected class EffectsPage extends AbstractPage {
		protected EffectsPage() {
			super();
		}

		public String getTitle() {
			return T.t("Effects");
		}

		public void fill(JPanel fieldsPanel) {
			JCheckBox enabledControl = ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ImageProcessingConfiguration.class,
					"postProcessingEffectsEnabled"), T.t("Enable post-processing effects"));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
		}

		protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
			fieldsPanel = ConfigurationWindow.this.createOptionalPanel(fieldsPanel, enabledControl);
			createOtherFieldControls(fieldsPanel);
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createEffectListControl(fieldsPanel);
		}

		protected void createEffectListControl(JPanel fieldsPanel) {
			PostImageProcessing effectsFeature = new PostImageProcessing(ProductExecutionFeature.NULL);
			EffectCategoryEditorPanel effectsPanel = new EffectCategoryEditorPanel(effectsFeature.getCrudModel(),
					T.t("List")) {
				public void beforeItemUpdate(AbstractCrudItem item) {
					super.beforeItemUpdate(item);
					if (ConfigurationWindow.this.isVisible()) {
						ConfigurationWindow.this.modified.add(item.toString());
						TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
					}
				}

				protected void beforeListStateChangeAction() {
					super.beforeListStateChangeAction();
					if (ConfigurationWindow.this.isVisible()) {
						ConfigurationWindow.this.modified.add(EffectsPage.this.getTitle());
						TheConstants.configurationFilesTransactionManager.includePath(TheConstants.templatesDirectoryPath);
					}
				}
			};
			effectsPanel.setBorder(BorderFactory.createLoweredSoftBevelBorder());
			fieldsPanel.add(effectsPanel);
			effectsPanel.connectToModel();
		}
	}

	// Voice page: repetition limit and a chooser for every vocal message.
	protected class VocalAssistancePage extends AbstractPage {
		protected VocalAssistancePage() {
			super();
		}

		public String getTitle() {
			return T.t("Voice");
		}

		public void fill(JPanel fieldsPanel) {
			JCheckBox enabledControl = ConfigurationWindow.this.createCheckBoxFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.AudioConfiguration.class,
					"vocalAssistanceEnabled"), T.t("Enable vocal assistance"));
			createOtherFieldsPanel(fieldsPanel, enabledControl);
		}

		protected void createOtherFieldsPanel(JPanel fieldsPanel, JCheckBox enabledControl) {
			fieldsPanel = ConfigurationWindow.this.createOptionalPanel(fieldsPanel, enabledControl);
			createOtherFieldControls(fieldsPanel);
		}

		protected void createOtherFieldControls(JPanel fieldsPanel) {
			createMaximumRepetitionsFieldControl(fieldsPanel);
			createSoundModificationFieldControls(fieldsPanel);
		}

		protected void createSoundModificationFieldControls(JPanel fieldsPanel) {
			fieldsPanel.add(ConfigurationWindow.this.createInformationLabel(T.t("Modify/translate the vocal messages")));
			for (Map.Entry<String, String> entry : SoundCache.getLocalizedSpeechTextByNonLocalizedFilePath()
					.entrySet()) {
				String filePath = entry.getKey();
				filePath = SoundCache.getLocalizedFilePath(filePath);
				String speechText = entry.getValue();
				fieldsPanel.add(ConfigurationWindow.this.createLabel(" "));
				ConfigurationWindow.this.createSoundChooser(fieldsPanel, filePath, speechText);
			}
		}

		protected void createMaximumRepetitionsFieldControl(JPanel fieldsPanel) {
			ConfigurationWindow.this.createSpinnerFieldControl(fieldsPanel,
					TheConfiguration.getFieldIdentifier(TheConfiguration.ScreensConfiguration.class,
					"speechDefaultLoopIterationCount"),
					T.t("Maximum number of vocal repetitions before cancelling a session"),
					new SpinnerNumberModel(1, 1, 10, 1));
		}
	}

  // Text page: global font choice and overrides for messages shown during a session.
  protected class TextualMessagesPage extends AbstractPage {

    @Override
    public String getTitle() {
      return T.t("Text");
    }
    
    @Override
    public void fill(JPanel fieldsPanel) {
      fieldsPanel.add(createInformationLabel(T.t("Change the following font settings if some characters are not correctly displayed by the default fonts")));
      List<String> fontNames = new ArrayList<String>();
      List<String> fontCaptions = new ArrayList<String>();
      // An empty font name stands for the default fonts.
      fontNames.add("");
      fontCaptions.add(T.t("<Use default fonts>"));
      for (String fontName: TextUtils.getFontNames()) {
        fontNames.add(fontName);
        fontCaptions.add(MessageFormat.format(T.t("Use this font family: {0}"), fontName));
      }
      final JComboBox<Object> fieldControl = createDropDownChoicesFieldControl(fieldsPanel, getFieldIdentifier(SystemConfiguration.class, "globalFontName"), T.t("Font settings"), fontNames, fontCaptions);
      fieldControl.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
          Main.applyLookAndFeelConfiguration();
          int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this, T.t("Reload the windows with the selected font settings?"), ConfigurationWindow.this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
          // JOptionPane.YES_OPTION and OK_OPTION are both 0, so this test matches the OK button of
          // the OK_CANCEL dialog.
          if (status != JOptionPane.YES_OPTION) {
            return;
          }
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              reloadWindows();
            }
          });
        }
      });
      fieldsPanel.add(createInformationLabel(T.t("Modify/translate the textual messages displayed during a session")));
      // The value is Properties text mapping default to alternative message. setControlValue
      // rebuilds the whole grid. An edit equal to the default removes its entry, otherwise it is
      // stored; the map is then serialized again and the listener notified.
      createCustomFieldControl(fieldsPanel, getFieldIdentifier(ScreensConfiguration.class, "overridenMessages"), new AbstractCustomFieldDescriptor() {
        protected JPanel panel = createPanel();
        
        @Override
        public Component getComponent() {
          return panel;
        }

        @Override
        public void setControlValue(Object onlineConfigurationFieldValue) {
          super.setControlValue(onlineConfigurationFieldValue);
          final Properties overriddenMessages = new Properties();
          try {
            overriddenMessages.load(new StringReader(this.value));
          } catch (IOException e) {
            throw new AssertionError(e);
          }
          panel.removeAll();
          panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
          JPanel header = createPanel();
          panel.add(header);
          header.setLayout(new GridLayout(1, 2));
          header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
          header.setBorder(BorderFactory.createRaisedBevelBorder());
          header.add(createLabel(T.t("Default messages")));
          header.add(createLabel(T.t("Alternative messages")));
          List<String> translatedMessages = new ArrayList<String>();
          for (String msg: getOverridableMessages()) {
            translatedMessages.add(T.t(msg));
          }
          // Messages are sorted ignoring case.
          Collections.sort(translatedMessages, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
              return s1.toLowerCase().compareTo(s2.toLowerCase());
            }
          });
          for (final String translatedMsg: translatedMessages) {
            JPanel row = createPanel();
            panel.add(row);
            row.setLayout(new GridLayout(1, 2));
            row.setPreferredSize(new Dimension(-1, 100));
            JTextArea defaultMsgControl = new JTextArea();
            defaultMsgControl.setText(translatedMsg);
            defaultMsgControl.setEnabled(false);
            defaultMsgControl.setLineWrap(false);
            row.add(new JScrollPane(defaultMsgControl));
            final JTextArea overrideControl = new JTextArea();
            String override = overriddenMessages.getProperty(translatedMsg);
            if (override == null) {
              override = translatedMsg;
            }
            overrideControl.setText(override);
            overrideControl.getDocument().addDocumentListener(new DocumentListener() {
              @Override
              public void removeUpdate(DocumentEvent e) {
                stateChanged();
              }
              @Override
              public void insertUpdate(DocumentEvent e) {
                stateChanged();
              }
              @Override
              public void changedUpdate(DocumentEvent e) {
                stateChanged();
              }
              protected void stateChanged() {
                if (translatedMsg.equals(overrideControl.getText())) {
                  overriddenMessages.remove(translatedMsg);
                } else {
                  overriddenMessages.put(translatedMsg, overrideControl.getText());
                }
                StringWriter stringWriter = new StringWriter();
                try {
                  overriddenMessages.store(stringWriter, null);
                } catch (IOException e) {
                  throw new AssertionError(e);
                }
                value = stringWriter.toString();
                changeListener.stateChanged(null);
              }
              
            });
            overrideControl.setLineWrap(false);
            row.add(new JScrollPane(overrideControl));
          }
        }
      });
    }
    
    protected List<String> getOverridableMessages() {
      List<String> result = new ArrayList<String>(T.OVERRIDABLE_TRANSLATIONS);
      return result;
    }
    
  }

    /**
     * Camera settings page
     */
    protected class CameraPage extends AbstractPage {
        /**
         * A -1x-1 format standing for automatic photo resolution; its toString gives the caption
         * shown in the combo.
         */
        protected final xy.phoyo.device.camera.FrameFormat FRAME_FORMAT_AUTO = new xy.phoyo.device.camera.FrameFormat(-1, -1) {

            @Override
            public String toString() {
                return xy.phoyo.translation.T.t("<auto>");
            }

        };
    protected JComboBox<Object> deviceListControl;
    /**
     * Turned off by updateDeviceListControl while the model is rebuilt, so onDeviceChange does not
     * run for that.
     */
    protected boolean deviceListControlHandlerEnabled = true;
    protected ImagePanel photoPanel;
    protected BufferedImage uncorrectedPhoto;
    protected JComboBox<Object> photoFormatControl;
    protected JComboBox<Object> videoFormatControl;

        /**
         * Restart the camera when the user video format choice changes
         */
        protected boolean restartCameraOnFormatControlStateChange = true;

    /**
     * Redraws the photo preview. Without a captured photo it shows the not-found image scaled to
     * the camera's photo format; otherwise a copy of the raw photo, corrected by the camera and
     * passed through the display filter. A NullPointerException is logged and abandons the redraw.
     * The image is set on the event thread, skipped if the page was emptied.
     */
    protected UpdateProcess photoImageUpdate = new UpdateProcess() {
      @Override
      protected void run() {
        MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
        try {
          BufferedImage toDraw;
          try {
            if (uncorrectedPhoto == null) {
              toDraw = ImageUtils.getBufferedImage(TheConstants.notFoundImage);
              FrameFormat photoFormat = Camera.get().getPhotoFormat();
              toDraw = ImageUtils.getBufferedImage(toDraw.getScaledInstance(photoFormat.getWidth(), photoFormat.getHeight(), Image.SCALE_FAST));
            } else {
              toDraw = ImageUtils.copy(uncorrectedPhoto);
              toDraw = Camera.get().correctPhoto(toDraw);
              AbstractFilter videoFilter = Camera.get().getDisplayFilter();
              if (videoFilter != null) {
                toDraw = ImageUtils.filter(toDraw, videoFilter);
              }
            }
          } catch (NullPointerException e) {
            Log.error(e);
            return;
          }
          final BufferedImage finalImageToDraw = toDraw;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              if (photoPanel == null) { // the page may have been emptied in the meantime
                return;
              }
              photoPanel.setImage(finalImageToDraw);              
            }
          });
        } finally {
          MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
        }
      }
    };
    /**
     * Set while the detection prompt is open.
     */
    protected boolean deviceDetectionConfirmDialogShown = false;

    @Override
    public String getTitle() {
      return T.t("Camera");
    }

    @Override
    public boolean usesCamera() {
      return true;
    }

    @Override
    public void fill(JPanel fieldsPanel) {
      createCameraDeviceControls(fieldsPanel);
      createFormatControls(fieldsPanel);
      createLightingControls(fieldsPanel);
      createVideoControls(fieldsPanel);
      createPhotoControls(fieldsPanel);
    }

    @Override
    public void empty(JPanel fieldsPanel) {
      super.empty(fieldsPanel);
      deviceListControl = null;
      photoFormatControl = null;
      videoFormatControl = null;
      photoPanel = null;
      uncorrectedPhoto = null;
    }

    /**
     * Both sliders run -100..100 and tell the camera driver on each change.
     */
    protected void createLightingControls(JPanel parentPanel) {
      JPanel lightingCorrectionGroupPanel = createGroupPanel("");
      parentPanel.add(lightingCorrectionGroupPanel);
      lightingCorrectionGroupPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      ChangeListener driverRefresher = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          Camera.get().driverSettingsUpdated();
        }
      };
      createSliderFieldControl(lightingCorrectionGroupPanel, getFieldIdentifier(CameraConfiguration.class, "brightnessCompensation"), T.t("Brightness"), -100, 100).addChangeListener(driverRefresher);
      createSliderFieldControl(lightingCorrectionGroupPanel, getFieldIdentifier(CameraConfiguration.class, "contrastCompensation"), T.t("Contrast"), -100, 100).addChangeListener(driverRefresher);
    }

    protected void createFormatControls(JPanel parentPanel) {
      JPanel formatGroupPanel = createPanel();
      parentPanel.add(formatGroupPanel);
      formatGroupPanel.setLayout(new BoxLayout(formatGroupPanel, BoxLayout.X_AXIS));
      
      JPanel videoFormatGroupPanel = createPanel();
      videoFormatGroupPanel.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
      formatGroupPanel.add(videoFormatGroupPanel);
      createVideoFormatControl(videoFormatGroupPanel);
      
      JPanel photoFormatGroupPanel = createPanel();
      photoFormatGroupPanel.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
      formatGroupPanel.add(photoFormatGroupPanel);
      createPhotoFormatControl(photoFormatGroupPanel);
    }

    /**
     * Every photo option schedules a preview redraw.
     */
    protected void createPhotoControls(JPanel fieldsPanel) {
      JPanel photoGroupPanel = createGroupPanel(T.t("Photograph"));
      fieldsPanel.add(photoGroupPanel);
      final JCheckBox specificInputCorrectionEnabledControl = createCheckBoxFieldControl(photoGroupPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "specificInputCorrection"), T.t("Custom correction filters"));
      specificInputCorrectionEnabledControl.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          photoImageUpdate.schedule();
        }
      });
      JPanel specificInputCorrectionPanel = createOptionalPanel(photoGroupPanel, specificInputCorrectionEnabledControl);
      createImageFiltersFieldControl(specificInputCorrectionPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "inputCorrectionFilters"), T.t("Correction filters")).add(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          photoImageUpdate.schedule();
        }
      });
      createCheckBoxFieldControl(photoGroupPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "autoMatchVideoAspectRatio"), T.t("Auto-match with video format ratio")).addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          photoImageUpdate.schedule();
        }
      });
      createSliderFieldControl(photoGroupPanel, getFieldIdentifier(CameraConfiguration.PhotoConfiguration.class, "smoothingLevel"), T.t("Smoothing level"), 0, 10).addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          photoImageUpdate.schedule();
        }
      });
      createCameraPhotoPanel(photoGroupPanel);
    }

    protected void createVideoControls(JPanel fieldsPanel) {
      JPanel videoGroupPanel = createGroupPanel(T.t("Video"));
      fieldsPanel.add(videoGroupPanel);
      createImageFiltersFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.VideoConfiguration.class, "inputCorrectionFilters"), T.t("Correction filters"));
      createCheckBoxFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.class, "horizontalFlip"), T.t("Flip horizontally"));
      createCheckBoxFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.class, "verticalFlip"), T.t("Flip vertically"));
      createCheckBoxFieldControl(videoGroupPanel, getFieldIdentifier(CameraConfiguration.VideoConfiguration.class, "imageSmoothnessImproved"), T.t("Smooth the image (slower)"));
      createCameraVideoPanel(videoGroupPanel, AbstractFilter.NULL_FILTER);
    }

    /**
     * Clears the display filter and schedules a first redraw.
     */
    protected void createCameraPhotoPanel(JPanel parentPanel) {
      photoPanel = createImagePanel();
      parentPanel.add(photoPanel);
      MiscUtils.fillBoxLayout(photoPanel);
      photoPanel.setPreservingRatio(true);
      JButton shootButton = createButton(T.t("Take picture"));
      shootButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          takePicture();
        }
      }
      );
      parentPanel.add(shootButton);
      Camera.get().setDisplayFilter(null);
      photoImageUpdate.schedule();
    }

    /**
     * The photo is taken with input correction off, so the preview applies correction itself.
     */
    protected void takePicture() {
      Camera.get().withoutInputCorrection(new Runnable() {
        @Override
        public void run() {
          uncorrectedPhoto = ImageUtils.takePicture(ConfigurationWindow.this);
        }
      });
      photoImageUpdate.schedule();
    }

    /**
     * Fills the combo without applying defaults; on selection the format is written through the
     * accessor and the updater runs.
     */
    protected JComboBox<Object> createFormatControl(JPanel previewPanel, final Accessor<List<FrameFormat>> allFormatsAccesor, final Accessor<FrameFormat> currentFormatAccessor, final Runnable updater, String caption) {
      final JComboBox<Object> formatControl = createComboBox();
      addFieldLabel(caption, previewPanel);
      updateFormatControl(formatControl, allFormatsAccesor, currentFormatAccessor, null, false);
      formatControl.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            FrameFormat selectedFormat =(FrameFormat) formatControl.getSelectedItem();
            currentFormatAccessor.set(selectedFormat);
            updater.run();
          }
        }
      });
      previewPanel.add(formatControl);
      return formatControl;
    }

        /**
         * Update control content using given accessors
         */
        protected void updateFormatControl(JComboBox<Object> formatControl,
                xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>> allFormatsAccessor,
                xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> currentFormatAccessor, xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> defaultFormatAccessor, boolean forceDefault) {
            // Update supported formats list
            final List<xy.phoyo.device.camera.FrameFormat> allFormats = allFormatsAccessor.get();
            // Create resolution selector
            formatControl.setModel(new DefaultComboBoxModel<>(allFormats.toArray()));
            // Set current resolution into control
            int currentIndex = allFormats.indexOf(currentFormatAccessor.get());
            // Example: formats [640x480, 1280x720], current 800x600 missing, default 1280x720
            // gives index 1; a missing default gives 0; an empty list keeps -1 and writes nothing.
            // setSelectedIndex fires the item listener when the selection changes.
            if ((currentIndex == -1) || forceDefault) {
                // Current format not found or default forced: use the default format
                if (defaultFormatAccessor != null) {
                    currentIndex = allFormats.indexOf(defaultFormatAccessor.get());
                    if ((currentIndex == -1) && (allFormats.size() > 0)) {
                        // Default format not available, use the first one
                        currentIndex = 0;
                    }
                }
            }
            formatControl.setSelectedIndex(currentIndex);
            if (currentIndex != -1) {
                currentFormatAccessor.set(allFormats.get(currentIndex));
            }
        }

        /**
         * Schedule a camera restart after a video format change, if enabled
         */
        protected void afterVideoFormatControlUpdate() {
            if (!restartCameraOnFormatControlStateChange) {
                return;
            }
            // Restart needed to apply new resolution
            scheduleCameraRestart();
        }

        protected void createPhotoFormatControl(JPanel previewPanel) {
            final Runnable updater = new Runnable() {

                @Override
                public void run() {
                    xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                }

            };
            photoFormatControl = createFormatControl(previewPanel, getAllPhotoFormatsAccessor(),
                    getCurrentPhotoFormatAccessor(), updater,
                    xy.phoyo.translation.T.t("Photo resolution"));
        }

        protected void createVideoFormatControl(JPanel previewPanel) {
            final Runnable updater = new Runnable() {

                @Override
                public void run() {
                    xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                    afterVideoFormatControlUpdate();
                }

            };
            videoFormatControl = createFormatControl(previewPanel, getAllVideoFormatsAccessor(),
                    getCurrentVideoFormatAccessor(), updater,
                    xy.phoyo.translation.T.t("Video resolution"));
        }

        protected xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>> getAllVideoFormatsAccessor() {
            return new xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>>() {

                @Override
                public List<xy.phoyo.device.camera.FrameFormat> get() {
                    return xy.phoyo.util.ImageUtils.getSortedVideoFormats();
                }

            };
        }

        /**
         * Reads and writes the video width and height fields through the request path.
         */
        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getCurrentVideoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {
                String widthFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.VideoConfiguration.class, "resolutionWidth");
                String heightFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.VideoConfiguration.class, "resolutionHeight");

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    return new xy.phoyo.device.camera.FrameFormat((Integer) getOnlineConfigurationFieldValue(widthFieldId),
                            (Integer) getOnlineConfigurationFieldValue(heightFieldId));
                }

                @Override
                public void set(xy.phoyo.device.camera.FrameFormat f) {
                    onFieldValueChangeRequest(widthFieldId, f.getWidth());
                    onFieldValueChangeRequest(heightFieldId, f.getHeight());
                }

            };
        }

        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getDefaultVideoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    return xy.phoyo.util.ImageUtils.getBestAvailableVideoFormat();
                }
            };
        }

        protected xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>> getAllPhotoFormatsAccessor() {
            return new xy.phoyo.util.Accessor<List<xy.phoyo.device.camera.FrameFormat>>() {

                @Override
                public List<xy.phoyo.device.camera.FrameFormat> get() {
                    final List<xy.phoyo.device.camera.FrameFormat> result = new java.util.ArrayList<xy.phoyo.device.camera.FrameFormat>(xy.phoyo.util.ImageUtils.getSortedPhotoFormats());
                    result.add(FRAME_FORMAT_AUTO);
                    return result;
                }

            };
        }

        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getDefaultPhotoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    return FRAME_FORMAT_AUTO;
                }

            };
        }

        /**
         * Automatic maps to specificResolution false with width and height -1 written as well.
         */
        protected xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat> getCurrentPhotoFormatAccessor() {
            return new xy.phoyo.util.Accessor<xy.phoyo.device.camera.FrameFormat>() {
                String specificResolutionFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration.class, "specificResolution");
                String widthFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration.class, "resolutionWidth");
                String heightFieldId = xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.PhotoConfiguration.class, "resolutionHeight");

                @Override
                public xy.phoyo.device.camera.FrameFormat get() {
                    if ((Boolean) getOnlineConfigurationFieldValue(specificResolutionFieldId)) {
                        return new xy.phoyo.device.camera.FrameFormat((Integer) getOnlineConfigurationFieldValue(widthFieldId),
                                (Integer) getOnlineConfigurationFieldValue(heightFieldId));
                    } else {
                        return FRAME_FORMAT_AUTO;
                    }
                }

                @Override
                public void set(xy.phoyo.device.camera.FrameFormat f) {
                    onFieldValueChangeRequest(specificResolutionFieldId, !FRAME_FORMAT_AUTO.equals(f));
                    onFieldValueChangeRequest(widthFieldId, f.getWidth());
                    onFieldValueChangeRequest(heightFieldId, f.getHeight());
                }

            };
        }

        /**
         * Returns the group so the basic page can remove its border.
         */
        protected JPanel createCameraDeviceControls(JPanel parentPanel) {
            JPanel deviceGroupPanel = createGroupPanel(xy.phoyo.translation.T.t("Device"));
            parentPanel.add(deviceGroupPanel);
            deviceGroupPanel.setLayout(new GridLayout(1, 2));
            final JPanel leftPanel = createPanel();
            deviceGroupPanel.add(leftPanel);
            leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
            final JPanel deviceSelectionPanel = createPanel();
            leftPanel.add(deviceSelectionPanel);
            deviceSelectionPanel.setLayout(new BoxLayout(deviceSelectionPanel, BoxLayout.X_AXIS));
            createDeviceListControl(deviceSelectionPanel);
            createDeviceDetectionControl(deviceSelectionPanel);
            final JPanel rightPanel = createPanel();
            deviceGroupPanel.add(rightPanel);
            createDigitalCameraDriverSupportControl(rightPanel);
            return deviceGroupPanel;
        }

        protected void createDeviceDetectionControl(JPanel deviceGroupPanel) {
            final JButton detectButton = new JButton(xy.phoyo.translation.T.t("Detect"));
            deviceGroupPanel.add(detectButton);
            detectButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            detectButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    onDevicesDetectionRequest();
                }

            });
        }

        /**
         * Stops the camera, then runs device loading, the list update and onDeviceChange, each
         * with invokeAndWait, and restarts the camera. Progress moves 10, 20, 60, 80, 90, 100.
         */
        protected void onDevicesDetectionRequest() {
            showBusyWhile(100, new xy.phoyo.util.Listener<ProgressMonitor>() {

                @Override
                public void handle(ProgressMonitor progress) {
                    progress.setProgress(10);

                    xy.phoyo.device.camera.Camera.get().stop();
                    progress.setProgress(20);

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                loadDeviceInfos(new xy.phoyo.util.Listener<Throwable>() {

                                    @Override
                                    public void handle(Throwable t) {
                                        xy.phoyo.error.ErrorManager.handleUncaughtException(t);
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        throw new xy.phoyo.error.UnexpectedError(e);
                    }
                    progress.setProgress(60);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                updateDeviceListControl();
                            }

                        });
                    } catch (Exception e) {
                        throw new xy.phoyo.error.UnexpectedError(e);
                    }

                    progress.setProgress(80);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                onDeviceChange();
                            }

                        });
                    } catch (Exception e) {
                        throw new xy.phoyo.error.UnexpectedError(e);
                    }

                    progress.setProgress(90);
                    xy.phoyo.device.camera.Camera.get().start();
                    progress.setProgress(100);
                }

            });
        }

        /**
         * The no-device entry gets an empty caption, shown as a space; other devices keep their
         * names through null captions.
         */
        protected void createDeviceListControl(JPanel deviceGroupPanel) {
            final List<String> deviceCaptions = new java.util.ArrayList<String>();
            for (String name : cameraDeviceNames) {
                if (name.equals(xy.phoyo.device.camera.Camera.formatDeviceFullName(new xy.phoyo.device.camera.NOCamDriver(xy.phoyo.device.camera.Camera.get()), "No Device"))) {
                    // Empty for NOCam
                    deviceCaptions.add("");
                } else {
                    deviceCaptions.add(null);
                }
            }
            deviceListControl = createDropDownChoicesFieldControl(deviceGroupPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.class, "deviceFullName"),
                    "",
                    cameraDeviceNames,
                    deviceCaptions);
            // Driver settings update on every selection, even during a list rebuild;
            // onDeviceChange only while the flag allows.
            deviceListControl.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        try {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                        } catch (Throwable t) {
                            Log.error(t);
                        }
                        if (!deviceListControlHandlerEnabled) {
                            return;
                        }
                        onDeviceChange();
                    }
                }

            });
        }

        /**
         * Does nothing when the page is emptied. The model is rebuilt with onDeviceChange
         * suppressed, restored in finally.
         */
        protected void updateDeviceListControl() {
            if (deviceListControl == null) {
                return;
            }
            deviceListControlHandlerEnabled = false;
            try {
                DefaultComboBoxModel<Object> model = (DefaultComboBoxModel<Object>) deviceListControl.getModel();
                model.removeAllElements();
                for (int i = 0; i < cameraDeviceNames.size(); i++) {
                    model.addElement(cameraDeviceNames.get(i));
                }
            } finally {
                deviceListControlHandlerEnabled = true;
            }
        }

        /**
         * Cards are built for all five drivers in list order, before unsupported items are
         * removed, so indices 0..4 stay valid. The flag stops the removals from running driver
         * updates.
         */
        protected void createDigitalCameraDriverSupportControl(JPanel parentPanel) {
            JPanel group = createGroupPanel(xy.phoyo.translation.T.t("Digital cameras support (DSLR from Canon, Nikon, Sony, ...)"));
            parentPanel.add(group);
            final List<String> driverNames = new java.util.ArrayList<>();
            final List<String> driverCaptions = new java.util.ArrayList<>();
            driverNames.add("None");
            driverCaptions.add(xy.phoyo.translation.T.t("Disabled"));
            driverNames.add("WindowsExclusive");
            driverCaptions.add(xy.phoyo.translation.T.t("Enable exclusive mode (better performance)"));
            driverNames.add("WindowsUniversal");
            driverCaptions.add(xy.phoyo.translation.T.t("Enable universal mode (better compatibility)"));
            driverNames.add("Linux");
            driverCaptions.add(xy.phoyo.translation.T.t("Enabled"));
            driverNames.add("Macosx");
            driverCaptions.add(xy.phoyo.translation.T.t("Enabled"));
            // Handle ItemEvents on digitalCameraDriverControl only if this is set to true. The goal is to be able to disable
            // the handler while updating the digitalCameraDriverControl model.
            final boolean[] digitalCameraDriverControlEventsEnabled = new boolean[]{true};
            final JComboBox<Object> digitalCameraDriverControl = createDropDownChoicesFieldControl(group,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.class, "dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone"),
                    "",
                    driverNames,
                    driverCaptions
            );
            digitalCameraDriverControl.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (!digitalCameraDriverControlEventsEnabled[0]) {
                        return;
                    }
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                        onDeviceSupportChange();
                    }
                }

            });
            List<JPanel> subPanels = createExclusiveChoicesPanels(group, digitalCameraDriverControl);

            JPanel disabledDriverPanel = subPanels.get(0);
            final JLabel dslrInfoLabel;
            disabledDriverPanel.add(dslrInfoLabel = createInformationLabel(xy.phoyo.translation.T.t("Select a mode")));
            dslrInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);

            JPanel winExclusiveDriverPanel = subPanels.get(1);
            winExclusiveDriverPanel.setLayout(new WrapLayout());
            final JButton libUsbInstallButton;
            libUsbInstallButton = createButton(xy.phoyo.translation.T.t("Install a bridge..."));
            winExclusiveDriverPanel.add(libUsbInstallButton);
            libUsbInstallButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    final xy.phoyo.device.camera.WindowsExclusiveDSLRDriver libUsbBasedDriver = new xy.phoyo.device.camera.WindowsExclusiveDSLRDriver(xy.phoyo.device.camera.Camera.get());
                    if (libUsbBasedDriver.openLibUSBInstaller() && libUsbBasedDriver.getName().equals(xy.phoyo.device.camera.Camera.extractDriverName(xy.phoyo.TheConfiguration.CameraConfiguration.deviceFullName))) {
                        xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                        scheduleCameraRestart();
                    }
                }

            });
            final HyperlinkLabel libUsbUninstallInfoLabel;
            winExclusiveDriverPanel.add(libUsbUninstallInfoLabel = createHyperlinkLabel(xy.phoyo.translation.T.t("How to uninstall a bridge?"),
                    "http://www.camera-app.example/how-to-uninstall-lib-usb-driver"));
            libUsbUninstallInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            createCheckBoxFieldControl(winExclusiveDriverPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.WindowsExclusiveDSLRDriverConfiguration.class, "simulatedCaptureForced"),
                    xy.phoyo.translation.T.t("Optimize photo capture")).
                    addItemListener(new ItemListener() {

                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                            scheduleCameraRestart();
                        }

                    });

            JPanel winUniversalDriverPanel = subPanels.get(2);
            winUniversalDriverPanel.setLayout(new WrapLayout());
            final HyperlinkLabel dotnetRequirementlabel;
            winUniversalDriverPanel.add(dotnetRequirementlabel = createHyperlinkLabel(xy.phoyo.translation.T.t("Install The .NET Framework 4"),
                    "http://www.camera-app.example/dotnet-download"));
            dotnetRequirementlabel.setHorizontalAlignment(SwingConstants.CENTER);

            JPanel linuxDriverPanel = subPanels.get(3);
            final JLabel dslrInfoLabel1 = createInformationLabel(xy.phoyo.translation.T.t("The device must not be locked by another software"));
            linuxDriverPanel.add(dslrInfoLabel1);
            dslrInfoLabel1.setHorizontalAlignment(SwingConstants.CENTER);
            createCheckBoxFieldControl(linuxDriverPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.LinuxDSLRDriverConfiguration.class, "simulatedCaptureForced"),
                    xy.phoyo.translation.T.t("Optimize photo capture")).
                    addItemListener(new ItemListener() {

                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                            scheduleCameraRestart();
                        }

                    });

            JPanel macosDriverPanel = subPanels.get(4);
            createCheckBoxFieldControl(macosDriverPanel,
                    xy.phoyo.TheConfiguration.getFieldIdentifier(xy.phoyo.TheConfiguration.CameraConfiguration.MacosxDSLRDriverConfiguration.class, "simulatedCaptureForced"),
                    xy.phoyo.translation.T.t("Optimize photo capture")).
                    addItemListener(new ItemListener() {

                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            xy.phoyo.device.camera.Camera.get().driverSettingsUpdated();
                            scheduleCameraRestart();
                        }

                    });

            // Remove unsupported choices
            digitalCameraDriverControlEventsEnabled[0] = false;
            if (xy.phoyo.device.camera.WindowsUniversalDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("WindowsUniversal");
            }
            if (xy.phoyo.device.camera.WindowsExclusiveDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("WindowsExclusive");
            }
            if (xy.phoyo.device.camera.LinuxDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("Linux");
            }
            if (xy.phoyo.device.camera.MacosxDSLRDriver.DISABLED) {
                digitalCameraDriverControl.removeItem("Macosx");
            }
            digitalCameraDriverControlEventsEnabled[0] = true;
        }

		/**
		 * Stops the camera, lets the driver check the new device, resets both format combos to
		 * defaults with restarts suppressed, then starts the camera.
		 */
		protected void onDeviceChange() {
			// Stop camera
			Camera.get().stop();
			
			// Check device
			Camera.get().getDriver().checkNewDevice();
			
			// Prepare controls
			restartCameraOnFormatControlStateChange = false;
			try {
				// Video format
				if (videoFormatControl != null)
					updateFormatControl(videoFormatControl, getAllVideoFormatsAccessor(), getCurrentVideoFormatAccessor(), getDefaultVideoFormatAccessor(), true);
				
				// Photo format
				if (photoFormatControl != null)
					updateFormatControl(photoFormatControl, getAllPhotoFormatsAccessor(), getCurrentPhotoFormatAccessor(), getDefaultPhotoFormatAccessor(), true);
			} finally {
				restartCameraOnFormatControlStateChange = true;
			}
			
			// Start camera
			Camera.get().start();
		}

		/**
		 * Asks whether the devices should be detected again.
		 */
		protected void onDeviceSupportChange() {
			// Ask for devices detection
			SwingUtilities.invokeLater(new Runnable() {
	
				@Override
				public void run() {
					// Check if confirm dialog is already shown
					if (deviceDetectionConfirmDialogShown)
						return;
					
					// Show devices detection confirm dialog
					deviceDetectionConfirmDialogShown = true;
						int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this, T.t("Detect devices?"), ConfigurationWindow.this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
					deviceDetectionConfirmDialogShown = false;
					
					// On confirm
					if (status != JOptionPane.OK_OPTION)
						return;
					
					onDevicesDetectionRequest();
				}
			});
		}	
    }

	/**
	 * Administration controls page.
	 * Its fields values will be stored in the {@link TheConfiguration.AdministrationConfiguration} configuration section.
	 */
	protected class AdministrationPage extends AbstractPage {
		
		/**
		 * Passwords, online administration with its access code and tools, and a session limit.
		 */
		protected AdministrationPage() {
			super();
		}
		
		/*************
		 * Overrides *
		 *************/
		
		@Override
		public String getTitle() {
			return T.t("Administration");
		}
		
		@Override
		public void fill(final JPanel fieldsPanel) {
			// Password field
			createPasswordFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "password"), T.t("Execution end password (required in order to quit the execution window)"));
			createPasswordFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "configurationAccessPassword"), T.t("Configuration access password (required in order to open the configuration window)"));
			
			// Create administration group panel
			JPanel onlineAdministrationPanel = createGroupPanel(T.t("Online Administration"));
			fieldsPanel.add(onlineAdministrationPanel);
			
			// Create online administration group controls
			onlineAdministrationPanel.add(createInformationLabel(T.t("Here you control the administration screen that can be accessed during a session")), BorderLayout.NORTH);
			JCheckBox onlineAdministrationEnabledControl = createCheckBoxFieldControl(onlineAdministrationPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "onlineAdministrationEnabled"), T.t("Enable"));
			
			// Create administration group panel (optionally)
			onlineAdministrationPanel = createOptionalPanel(onlineAdministrationPanel, onlineAdministrationEnabledControl);
			
			// Create online administration group controls
			createOnlineAdministrationCheatCodeControls(onlineAdministrationPanel);
			createCommandLineToolsControls(onlineAdministrationPanel);
			
			// Create sessions limitation controls
			JCheckBox sessionsLimitationStatusControl = createCheckBoxFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "sessionsLimited"), T.t("Limit the number of sessions"));
			
			// Create sessions limitation panel
			JPanel sessionsLimitationPanel = createOptionalPanel(fieldsPanel, sessionsLimitationStatusControl);
			
			// Create sessions limitation controls
			createSpinnerFieldControl(sessionsLimitationPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "remainingSessions"), T.t("Remaining session(s)"), new SpinnerNumberModel(0, 0, 10000, 1));
		}
		
		/**************
		 * Components *
		 **************/
		
		protected void createCommandLineToolsControls(JPanel fieldsPanel) {
			fieldsPanel.add(createInformationLabel(T.t("The following tools are system commands intended to perform custom maintenance tasks.\nThey will be available as options during a session in the administration screen.")));
			// The value comes from the tools editor: read on opening, written back only after OK.
			createCustomFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "commandLineTools"), new AbstractCustomFieldDescriptor() {
				
				@Override
				public Component getComponent() {
					JButton button = createButton(T.t("Custom online administration tools..."));
					button.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent ev) {
						// Create tools editor window
						AdministrationToolsEditor editor = new AdministrationToolsEditor(ConfigurationWindow.this);
						
						// Initialize editor content
						try {
							editor.read(value);
						} catch (Exception e) {
							throw new UnexpectedError(e);
						}
						// Show tools editor
						editor.setVisible(true);
						
						// Check OK button press
						if (!editor.hasOkButtonBeenPressed())
							return;
						
						// Fetch tools editor content
						value = editor.write();
						
						// Notify change listener
						changeListener.stateChanged(null);
						}
					});
					return button;
				}
			});
		}
		
		protected void createOnlineAdministrationCheatCodeControls(JPanel fieldsPanel) {
			// The code is a string of 1 and 2 characters built with two key buttons and shown as
			// action icons; any other character throws. updateCodeControl notifies the listener
			// first, so each key press stores the code.
			createCustomFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "administrationScreenAccessCheatCode"), new AbstractCustomFieldDescriptor() {
				
				protected JPanel codeControl;
				protected JPanel component;
				
				/*************
				 * Overrides *
				 *************/
				
				@Override
				public Component getComponent() {
					// Create content panel
					this.component = createPanel();
					this.component.setLayout(new BorderLayout());
					MiscUtils.fillBoxLayout(this.component);
					this.component.setBorder(BorderFactory.createTitledBorder(T.t("Access code")));
					
					// Create input panel
					codeControl = createPanel();
					this.component.add(new JScrollPane(codeControl), BorderLayout.CENTER);
					codeControl.setBackground(UIManager.getColor("TextField.background"));
					codeControl.setOpaque(true);
					codeControl.setLayout(new WrapLayout());
					
					// Create keys panel
					JPanel keysPanel = createPanel();
					this.component.add(keysPanel, BorderLayout.SOUTH);
					keysPanel.setLayout(new WrapLayout());
					
					// Change code label
					keysPanel.add(new JLabel(T.t("Change the code: ")));
					
					// Code key 1
					JButton key1 = new JButton();
					keysPanel.add(key1);
					key1.setIcon(AWTInputMethod.getActionIcon(1));
					key1.addActionListener(new ActionListener() {
					
						@Override
						public void actionPerformed(ActionEvent e) {
						// Update value
						value += "1";
						
						// Update control
						updateCodeControl();
						}
					});
					
					// Code key 2
					JButton key2 = new JButton();
					keysPanel.add(key2);
					key2.setIcon(AWTInputMethod.getActionIcon(2));
					key2.addActionListener(new ActionListener() {
					
						@Override
						public void actionPerformed(ActionEvent e) {
						// Update value
						value += "2";
						
						// Update control
						updateCodeControl();
						}
					});
					
					// Clear key
					JButton keyClear = new JButton(T.t("Clear"));
					keysPanel.add(keyClear);
					keyClear.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
						// Reset code
						value = "";
						
						//Update control
						updateCodeControl();
						}
					});
					
					return this.component;
				}
				
				@Override
				public void setControlValue(Object onlineConfigurationFieldValue) {
					super.setControlValue(onlineConfigurationFieldValue);
					
					updateCodeControl();
				}
				
				/**
				 * Update the code control.
				 * This can involve code image width change, so tell for panel repainting and revalidation.
				 */
				protected void updateCodeControl() {
					// Trigger change listener
					if (changeListener != null)
						changeListener.stateChanged(null);
					
					// Empty code control
					this.codeControl.removeAll();
					
					// Add icon for each character
					for (char c : this.value.toCharArray()) {
						// Create icon
						JLabel label = new JLabel();
						
						// Initialize icon
						if (c == '1')
							label.setIcon(AWTInputMethod.getActionIcon(1));
						else
							if (c == '2')
								label.setIcon(AWTInputMethod.getActionIcon(2));
							else
								throw new UnexpectedError();
						
						// Add icon
						this.codeControl.add(label);
					}
					
					// Repaint component
					MiscUtils.repaintImmediately(this.component);
					
					// Layout needs update as well
					this.component.revalidate();
				}
			});
		}
	}

	/**
	 * About controls page.
	 */
	protected class AboutPage extends AbstractPage {
		
		/**
		 * Activation controls, created only when key validation is enabled.
		 */
		private JLabel activationStatusLabel;
		private JButton activationButton;
		private JPanel activationPanel;
		private boolean activated;
		
		protected AboutPage() {
			super();
		}
		
		/*************
		 * Overrides *
		 *************/
		
		@Override
		public String getTitle() {
			return T.t("About");
		}
		
		@Override
		public void fill(JPanel fieldsPanel) {
			// Create activation group
			addActivationPanel(fieldsPanel);
			
			// Create system infos panel
			addSystemInfosPanel(fieldsPanel);
		}
		
		/**************
		 * Components *
		 **************/
		
		protected void addActivationPanel(JPanel fieldsPanel) {
			// Check if feature enabled
			if (!License.isKeyValidationEnabled())
				return;
			
			// Create activation group panel
			fieldsPanel.add(this.activationPanel = createGroupPanel(T.t("Activation")));
			fieldsPanel = this.activationPanel;
			
			// Create activation status label
			fieldsPanel.add(activationStatusLabel = createLabel(""));
			
			// Create activate button
			fieldsPanel.add(this.activationButton = createButton(""));
			this.activationButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
				try {
					// Launch activation window
					License.showActivationStatusChangeWindow(!AboutPage.this.activated);
					
				} finally {
					// Update controls
					updateActivationControls();
				}
				}
			});
			
			// Create online notice
			fieldsPanel.add(createLabel(T.t("(Internet connection required)")));
			
			// Update controls
			updateActivationControls();
		}
		
		/**
		 * The key file's existence decides the status, colours and button text.
		 */
		protected void updateActivationControls() {
			// Determine status
			this.activated = License.getKeyFile().exists();
			
			// Initialize controls
			if (this.activated) {
				this.activationStatusLabel.setText(T.t("Status: activated"));
				this.activationStatusLabel.setForeground(Color.GREEN);
				this.activationButton.setText(T.t("Deactivate"));
			} else {
				this.activationStatusLabel.setText(T.t("Status: deactivated"));
				this.activationStatusLabel.setForeground(Color.RED);
				this.activationButton.setText(T.t("Activate"));
			}
		}
		
		/**
		 * Two-column table of application information.
		 */
		protected void addSystemInfosPanel(final JPanel fieldsPanel) {
			// Create system infos panel
			final JPanel tablePanel = createPanel();
			fieldsPanel.add(MiscUtils.flowInLayout(tablePanel, 11));
			tablePanel.setLayout(new GridLayout(0, 2, 1, 1));
			
			// Add application name
			tablePanel.add(createInformationLabel(TheConstants.applicationName));
			tablePanel.add(createInformationLabel(T.t("Photo booth software.")));
			
			// Add copyright notice
			tablePanel.add(createInformationLabel(T.t("Copyright 2014-2017 Phoyo Team.")));
			tablePanel.add(createInformationLabel(T.t("All rights reserved.")));
			
			// Add version number
			tablePanel.add(createInformationLabel(MessageFormat.format(T.t("Version number: {0}"), BuildProperties.get().getVersion())));
			
			// Add build number
			tablePanel.add(createInformationLabel(MessageFormat.format(T.t("Build: {0}"), BuildProperties.get().getBuildNumber())));
			
			// Add address indication
			tablePanel.add(createInformationLabel(T.t("More information at ")));
			tablePanel.add(createHyperlinkLabel(TheConstants.informationURL, TheConstants.informationURL));
		}
	}

	/**
	 * Page.
	 */
	protected abstract class AbstractPage {
		
		/**
		 * Card names inside the tab component: the updating label and the scroll pane holding the
		 * page panel.
		 */
		protected final String INITIALIZATION_CARD_NAME = "initialization";
		protected final String PAGE_PANEL_CARD_NAME = "pagePanel";
		
		/**********
		 * Fields *
		 **********/
		
		protected JScrollPane scrollPane;
		
		protected TransparentPanel tabComponent = new TransparentPanel();
		protected JPanel panel = new JPanel();
		protected boolean created = false;
		protected FadingTransitionCardLayout tabComponentCardLayout;
		
		/*****************
		 * Abstract part *
		 *****************/
		
		public abstract String getTitle();
		
		public abstract void fill(JPanel fieldsPanel);
		
		/******************
		 * Initializables *
		 ******************/
		
		public void initialize() {
			// Create frame tabs panel
			tabComponentCardLayout = new FadingTransitionCardLayout(TheConfiguration.SystemConfiguration.transitionEffectSpeedPercent);
			tabComponent.setLayout(tabComponentCardLayout);
			JLabel initializationLabel = createLabel(T.t("Updating..."));
			initializationLabel.setHorizontalAlignment(SwingConstants.CENTER);
			initializationLabel.setVerticalAlignment(SwingConstants.CENTER);
			// The updating card is added first, so it shows until onSelection switches cards.
			tabComponent.add(initializationLabel, INITIALIZATION_CARD_NAME);
			
			// Create frame tab panel
			scrollPane = new JScrollPane(panel);
			tabComponent.add(scrollPane, PAGE_PANEL_CARD_NAME);
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(getSpacing(), getSpacing(), getSpacing(), getSpacing()));
		}
		
		/**
		 * On tab change listener.
		 */
		public void onDeselection() {
			// Check cache option
			if (!TheConfiguration.SystemConfiguration.configurationPageCached) {
				// Detach page panel and initialize tab with wait message
				SwingUtilities.invokeLater(new Runnable() {
					
					/***************
					 * Overrides *
					 ***************/
					
					@Override
					public void run() {
					// Log page disposing
					if (TheConfiguration.LoggingConfiguration.verbose)
						Log.info("Disposing page: " + AbstractPage.this);
					
					// Dispose page panel
					dispose(panel);
					
					// Force page layout and repainting
					panel.doLayout();
					panel.validate();
					
					// Show initialization screen
					tabComponentCardLayout.show(tabComponent, INITIALIZATION_CARD_NAME);
					
					// Reset temporary data
					refreshActionsByFieldId.clear();
					// Posted before the newly selected page's realization, so the maps are cleared
					// before that page registers its actions.
					pageDisplayListenersByPanel.clear();
					
					// Reset creation state
					created = false;
					}
				});
			}
		}
		
		/**
		 * created is set before the realization is posted, so repeated selection events do not
		 * queue a second fill.
		 */
		public void onSelection() {
			// Check page creation state
			if (!created) {
				// Flag page as created
				created = true;
				
				// Attach page panel and remove initialization tab
				SwingUtilities.invokeLater(new Runnable() {
					
					/**************
					 * Overrides *
					 **************/
					
					@Override
					public void run() {
					// Log page creation
					if (TheConfiguration.LoggingConfiguration.verbose)
						Log.info("Creating page: " + AbstractPage.this);
					
					// Realize page panel
					initializing = true;
					// initializing is true during realize, so first refreshes are not edits.
					try {
						realize(panel);
					} finally {
						initializing = false;
					}
					
					// Force page layout and repainting
					panel.doLayout();
					panel.validate();
					
					// Notify listeners that page is being displayed
					executePageDisplayListeners(panel);
					
					// Execute this action later to make sure that all page components are actually rendered before showing it
					SwingUtilities.invokeLater(new Runnable() {
						
						/**************
						 * Overrides *
						 **************/
						
						@Override
						public void run() {
						// Scroll top
						JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
						// Runs after layout, then the page card replaces the updating card.
						verticalScrollBar.setValue(verticalScrollBar.getMinimum());
						
						// Show remove initialization screen
						tabComponentCardLayout.show(tabComponent, PAGE_PANEL_CARD_NAME);
						}
					});
					}
				});
			}
		}
		
		public boolean isCreated() {
			return created;
		}
		
		/************
		 * Getters *
		 ************/
		
		public JPanel getPanel() {
			return this.panel;
		}
		
		public TransparentPanel getTabComponent() {
			return this.tabComponent;
		}
		
		/*********
		 * Realize *
		 *********/
		
		public final void realize(JPanel fieldsPanel) {
			// Add page
			activePages.add(this);
			
			// Fill page
			this.fill(fieldsPanel);
		}
		
		/**********
		 * Empty *
		 **********/
		
		/**
		 * @return Indicate if the page uses the camera power.
		 */
		public boolean usesCamera() {
			return false;
		}
		
		/**
		 * Removes every component of the panel.
		 */
		public void empty(JPanel fieldsPanel) {
			fieldsPanel.removeAll();
		}
		
		/***********
		 * Actions *
		 ***********/
		
		/**
		 * Notifies the page that the value associated to his control field id has been changed.
		 */
		protected void onFieldValueChange(String fieldId, Object newValue) {
			
		}
		
		/**
		 * Empties the panel, leaves activePages and clears the camera display filter.
		 */
		public void dispose(JPanel pagePanel) {
			// Remove all components
			empty(pagePanel);
			
			// Remove page
			activePages.remove(this);
			
			// Remove display filter
			Camera.get().setDisplayFilter(null);
		}	
	}

	/**
	 * Test execution window.
	 * Hides the configuration window while running and shows it again when cleaning up.
	 */
	protected abstract class TestExecutionWindow extends ExecutionWindow {
		
		/**
		 * Sets the busy cursor until the test window opens.
		 */
		protected static final long serialVersionUID = 1L;
		
		/***************
		 * Constructor *
		 ***************/
		
		protected TestExecutionWindow() {
			// Set busy cursor
			MiscUtils.showBusyCursor(ConfigurationWindow.this, true);
			addWindowListener(new WindowAdapter() {
				
				/*************
				 * Overrides *
				 *************/
				
				@Override
				public void windowOpened(WindowEvent e) {
					MiscUtils.showBusyCursor(ConfigurationWindow.this, false);
				}
			});
		}
		
		/*************
		 * Main part *
		 *************/
		
		/**
		 * Main feature reference.
		 */
		@Override
		public abstract AbstractFeature getMainFeature();
		
		/***********
		 * Actions *
		 ***********/
		
		/**
		 * Set-up.
		 */
		@Override
		protected void setUp() {
			// Set up executor
			super.setUp();
			
			// Hide configuration window
			ConfigurationWindow.this.setVisible(false);
		}
		
		/**
		 * Clean-up.
		 */
		@Override
		protected void cleanUp() {
			// Show parent window
			SwingUtilities.invokeLater(new Runnable() {
				
				/*************
				 * Overrides *
				 *************/
				
				@Override
				public void run() {
					// Shown again on the event queue, after the executor's cleanup below.
					ConfigurationWindow.this.setVisible(true);
				}
			});
			
			// Clean-up executor
			super.cleanUp();
		}
		
		@Override
		public void prepareEnvironment() {
			// Nothing to do
		}
		
		@Override
		public void cleanUpEnvironment() {
			// Nothing to do
		}
		
		@Override
		protected void setControlWindowVisible(boolean visible) {
			// Always invisible
		}
		
		@Override
		protected void ensureCameraActive() {
			// The camera is under the control of the configuration window
		}
		
		@Override
		protected void ensureCameraInactive() {
			// The camera is under the control of the configuration window
		}
		
		/**
		 * Request closing.
		 */
		@Override
		public void requestClosing() {
			// Dispose window
			SwingUtilities.invokeLater(new Runnable() {
				
				/*************
				 * Overrides *
				 *************/
				
				@Override
				public void run() {
					// Disposal is posted so it runs on the event thread.
					dispose();
				}
			});
		}	
	}	

}
