package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.NOCamDriver;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.Listener;
import xy.phoyo.util.Mapper;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.window.component.CategoryFilterBox;
import xy.phoyo.window.component.FadingTabbedPane;

@SuppressWarnings("serial")
public class ConfigurationWindow extends AbstractDialog {

	private static ConfigurationWindow INSTANCE;
	/**
	 * Starts false, so any way of closing without pressing OK ends in a rollback in cleanUp().
	 */
	protected boolean okPressed = false;
	protected boolean initializing;

	protected FadingTabbedPane pagesContainer;

	protected List<String> cameraDeviceNames;
	protected Map<JPanel, List<Runnable>> pageDisplayListenersByPanel = new HashMap<>();
	protected List<AbstractPage> pages = new ArrayList<>();

	/**
	 * Failures while stopping the camera or the audio track are only logged, so commit or rollback
	 * below still runs. Caches are cleared before the configuration is committed or rolled back.
	 */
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

	protected void loadDeviceInfos(Listener<Throwable> errorListener) {
		// Save camera device names.
		this.cameraDeviceNames = Camera.get().listAvailableDevices(errorListener);

		// Previous camera device may not exist anymore: check and eventually
		// revert it to no device.
		if (!this.cameraDeviceNames.contains(TheConfiguration.CameraConfiguration.deviceFullName)) {
			// Kept before the change request replaces the configured value, so the message names
			// the missing device.
			String deviceNotFound = TheConfiguration.CameraConfiguration.deviceFullName;
			onFieldValueChangeRequest(TheConfiguration.getFieldIdentifier(TheConfiguration.CameraConfiguration.class, "deviceFullName"), Camera.formatDeviceFullName(new NOCamDriver(Camera.get()), "No Device"));
			errorListener.handle(new StandardError(MessageFormat.format(xy.phoyo.translation.T.t("The previous camera device was not found: {0}"), deviceNotFound)));
		}
	}

	public static ConfigurationWindow get() {
		return INSTANCE;
	}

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
		this.pagesContainer = createMainTabbedPane();
		this.pagesContainer.setTrasitionSpeedPercent(TheConfiguration.SystemConfiguration.transitionEffectSpeedPercent);
		createPages();

		JPanel northGroupPanel = createPanel();
		getContentPane().add(northGroupPanel, BorderLayout.NORTH);
		northGroupPanel.setLayout(new BoxLayout(northGroupPanel, BoxLayout.X_AXIS));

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

		if ("Advanced".equals(TheConfiguration.GlobalConfiguration.configurationModeBasicOrAdvanced)) {
			northGroupPanel.add(Box.createHorizontalGlue());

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

				@Override
				public Dimension getMaximumSize() {
					// The maximum is the preferred size, so the BoxLayout does not stretch the
					// box. The glue added before it pushes it to the right edge.
					return super.getPreferredSize();
				}

				@Override
				protected void runFilter(final String searchString) {
					if (searchString.trim().length() > 0) {
						Analytics.track("Configuration search", searchString);
					}
					// The busy cursor is set first and the filter is deferred, so the cursor can
					// be painted before the filter occupies the event thread. Hiding it is
					// deferred too, and sits in finally so a failing filter cannot leave the busy
					// cursor showing.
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

				// Inside the anonymous Runnable, super would refer to the Runnable's superclass,
				// so the box's own runFilter is reached through this helper.
				private void super_runFilter(final String searchString) {
					super.runFilter(searchString);
				}

				@Override
				protected Map<String, List<String>> loadIndex() {
					// Raised while uncreated pages are temporarily filled and emptied, and
					// restored in finally to its earlier value, even if loading the index throws.
					boolean wasInitializing = ConfigurationWindow.this.initializing;
					ConfigurationWindow.this.initializing = true;
					try {
						// Without page caching, uncreated pages have empty panels. They are filled
						// only long enough for the index to be built from their controls, then
						// emptied again so they stay uncreated. Pages already created are never
						// touched.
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

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		createBottomButtons(buttonPane);

		// Add window listeners.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Reset tab pane selected index.
				pagesContainer.setSelectedIndex(-1);
				pagesContainer.setSelectedIndex(0);

				// Add tab change listener.
				pagesContainer.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						// No tab is selected, and getTitleAt(-1) would throw.
						if (pagesContainer.getSelectedIndex() == -1) {
							return;
						}
						Analytics.track("Configuration category", pagesContainer.getTitleAt(pagesContainer.getSelectedIndex()));
					}
				});
			}

			public void windowClosing(WindowEvent e) {
				int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this, xy.phoyo.translation.T.t("Save changes?"));
				// Cancelling or closing the confirmation is neither YES nor NO, so the window
				// stays open; DO_NOTHING_ON_CLOSE leaves closing to this method.
				if (status == JOptionPane.YES_OPTION) {
					onOK();
				}
				if (status == JOptionPane.NO_OPTION) {
					onCancel();
				}
			}
		});
	}

	protected FadingTabbedPane createMainTabbedPane() {
		return new FadingTabbedPane(JTabbedPane.LEFT) {

			{
				// The tab list takes 10% of the width.
				setFirstAreaWidthRatio(0.1);
			}

			@Override
			protected JButton createNonSelectedTabRendererComponent() {
				return ConfigurationWindow.this.createButton(""); //NON-nls
			}
		};
	}

	protected JSplitPane createSplitPane(Component firstComponent, Component secondComponent, double dividerLocationRatio) {
		// Minimum sizes of 50x50 keep the divider from collapsing either side below that.
		firstComponent.setMinimumSize(new Dimension(50, 50));
		secondComponent.setMinimumSize(new Dimension(50, 50));
		JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, firstComponent, secondComponent);
		result.setAlignmentX(Component.CENTER_ALIGNMENT);
		result.setOpaque(false);
		// The divider is placed as a ratio of the width before the split pane is shown; 0.5 puts
		// it at the middle.
		MiscUtils.setSplitPaneDividerLocationBeforeRealization(result, dividerLocationRatio);
		return result;
	}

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

	protected void onCancel() {
		okPressed = false;
		dispose();
	}

	/**
	 * Only records the choice; cleanUp() commits or rolls back according to this flag.
	 */
	protected void onOK() {
		okPressed = true;
		dispose();
	}

	/**
	 * Tabs are appended in call order, and that order is the tab index the category filter box
	 * works with.
	 */
	protected void addPage(AbstractPage page) {
		pages.add(page);
		page.initialize();
		pagesContainer.addTab(page.getTitle(), page.getTabComponent());
	}

	protected void setupPageDisplayListening() {
		pagesContainer.addChangeListener(new ChangeListener() {
			private AbstractPage currentPage;

			public void stateChanged(ChangeEvent e) {
				AbstractPage deselectedPage = null;
				AbstractPage selectedPage = null;
				for (AbstractPage page : pages) {
					// The tab component may wrap the page panel, so the selected page is found by
					// descent. If the same page stays selected, it is not deselected, yet
					// onSelection runs again.
					if (SwingUtilities.isDescendingFrom(page.getPanel(), pagesContainer.getSelectedComponent())) {
						selectedPage = page;
					} else {
						if (page == currentPage) {
							deselectedPage = page;
						}
					}
				}
				// The previous page is always deselected before the new one is selected.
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

	/**
	 * Keyed by panel; the same runnable may be added twice and then runs twice, in insertion
	 * order.
	 */
	protected void onPageDisplay(JPanel anyPagePanel, Runnable runnable) {
		List<Runnable> runnables = pageDisplayListenersByPanel.get(anyPagePanel);
		if (runnables == null) {
			runnables = new ArrayList<>();
			pageDisplayListenersByPanel.put(anyPagePanel, runnables);
		}
		runnables.add(runnable);
	}

	protected void executePageDisplayListeners(Component pageRootComponent) {
		// Iterates over copies, so a listener may register further listeners without a
		// ConcurrentModificationException. A panel matches when it is the tab root or lies inside
		// it.
		for (JPanel listeningPanel : new ArrayList<JPanel>(pageDisplayListenersByPanel.keySet())) {
			if (listeningPanel == pageRootComponent || SwingUtilities.isDescendingFrom(listeningPanel, pageRootComponent)) {
				for (Runnable listener : new ArrayList<Runnable>(pageDisplayListenersByPanel.get(listeningPanel))) {
					listener.run();
				}
			}
		}
	}

	/**
	 * Gap in pixels used by the main layout and the filter box border.
	 */
	protected int getSpacing() {
		return 5;
	}

	protected JTextField createSystemCommandFieldControl(JPanel fieldsPanel, String name, String caption) {
		return createSystemCommandFieldControl(fieldsPanel, name, caption, null);
	}

	protected JTextField createSystemCommandFieldControl(JPanel fieldsPanel, final String name, String caption, final Mapper<String, String> commandFilter) {
		JTextField result = createTextFieldControl(fieldsPanel, name, caption);
		JButton testButton = createButton(xy.phoyo.translation.T.t("Test"));
		fieldsPanel.add(testButton);
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fieldValue;
				try {
					// The command is read from the configuration at click time, not from the text
					// field, then passed through the optional filter.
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
					thread.join(10000);
				} catch (InterruptedException ex) {
					throw new UnexpectedError(ex);
				}

				// Gather result informations.
				String report = "";
				report += "- COMMAND STRING: " + command;
				report += "\n";
				report += "- COMMAND STATUS: ";
				// Exactly one status is reported: timeout, the exception thrown by the runner, or
				// the exit code.
				if (thread.isAlive()) {
					report = report += "Execution timed out";
					thread.interrupt();

					if (report.length() > 0) {
						report += "\n\n... ";
					}
				} else if (error[0] != null) {
					report += error[0].toString();
				} else {
					report += "Exited with code " + process[0].exitValue();
				}
				report += "\n";
				report += "- COMMAND OUTPUT: " + out.toString();

				// Show result informations.
				int messageType = JOptionPane.INFORMATION_MESSAGE;
				String title = xy.phoyo.translation.T.t("Execution report");
				MiscUtils.showLargeMessageDialog(fieldsPanel, title, report, messageType);
			}
		});
		return result;
	}

	protected JTextField createTextFieldControl(JPanel fieldsPanel, final String fieldId, String caption) {
		// Create label.
		addFieldLabel(caption, fieldsPanel);

		// Create text field (with non-empty initial text).
		final JTextField field = new JTextField(" "); //NON-nls
		field.setBorder(getTextComponentBorder());
		field.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Height is fixed to the preferred height and width is unbounded, so box layouts widen the
		// field but never make it taller.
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
		// Run once so the field shows the current value. setText fires a removal and then an
		// insertion, so each refresh reports an intermediate empty string before the real value.
		onFieldControlRefreshRequest(fieldId, refresh);
		refresh.run();

		return field;
	}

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
				// The password is handed on as a String built from the field's characters.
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

	/**
	 * A false flag means that dimension is not locked. Example: preferred 120x24 with lockWidth
	 * false and lockHeight true gives a maximum of (Integer.MAX_VALUE, 24).
	 */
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
}
