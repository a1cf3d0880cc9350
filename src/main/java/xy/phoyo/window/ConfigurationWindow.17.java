package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import xy.phoyo.BuildProperties;
import xy.phoyo.License;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.input.AWTInputMethod;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.FadingTransitionCardLayout;
import xy.phoyo.window.component.TransparentPanel;
import xy.phoyo.window.component.WrapLayout;

/**
 * Dialog box that allows the user to modify the configuration.<br>
 * <br>
 * The configuration is defined in the {@link TheConfiguration} class.<br>
 * The different sections of the configuration are represented by pages containing a set of fields, each one defined in the {@link TheConfiguration} class.
 */
public class ConfigurationWindow extends AbstractDialog {
	
	/**
	 * These are shared by all pages. Field refresh actions are keyed by the field identifier.
	 */
	protected Map<String, List<Runnable>> refreshActionsByFieldId = new HashMap<>();
	protected boolean initializing;
	protected Map<JPanel, List<Runnable>> pageDisplayListenersByPanel = new HashMap<>();
	/**
	 * Pages are added on realize and removed on dispose. A page realized twice without a dispose
	 * appears twice.
	 */
	protected List<AbstractPage> activePages = new ArrayList<>();
	
	protected class CameraPage extends AbstractPage {
		
		protected JComboBox<Object> photoFormatControl;
		protected JComboBox<Object> videoFormatControl;
		
		protected boolean restartCameraOnFormatControlStateChange = true;
		protected boolean deviceDetectionConfirmDialogShown = false;
		
		/**
		 * The order matters. The camera is stopped before the driver checks the new device, the
		 * format lists are refilled for that device, and only then is the camera started again.
		 */
		protected void onDeviceChange() {
			// Stop camera
			Camera.get().stop();
			
			// Check device
			Camera.get().getDriver().checkNewDevice();
			
			// Prepare controls
			restartCameraOnFormatControlStateChange = false;
			// The flag stays false only while both format controls are refilled, and the finally
			// block restores it even if an update throws. Otherwise the format controls would be
			// left with camera restarts on their state changes turned off.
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
						// The modal dialog keeps processing events while it is open, so another
						// queued request can run here. The flag makes that request return instead
						// of stacking a second dialog.
						int status = JOptionPane.showConfirmDialog(ConfigurationWindow.this, T.t("Detect devices?"), ConfigurationWindow.this.getTitle(), JOptionPane.OK_CANCEL_OPTION);
					deviceDetectionConfirmDialogShown = false;
					
					// On confirm
					if (status != JOptionPane.OK_OPTION)
						return;
					
					// Cancelling or closing the dialog skips detection. Only the OK option
					// triggers it.
					onDevicesDetectionRequest();
				}
			});
		}	
		
	};
	
	/**
	 * Administration controls page.
	 * Its fields values will be stored in the {@link TheConfiguration.AdministrationConfiguration} configuration section.
	 */
	protected class AdministrationPage extends AbstractPage {
		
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
			// The checkbox goes into the group panel itself. The variable is then replaced by the
			// optional panel bound to that checkbox, so the cheat-code and tools controls below
			// are placed in it.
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
			createCustomFieldControl(fieldsPanel, TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "commandLineTools"), new AbstractCustomFieldDescriptor() {
				
				@Override
				public Component getComponent() {
					JButton button = createButton(T.t("Custom online administration tools..."));
					button.addActionListener(new ActionListener() {
						
						// A cancelled edit leaves value untouched and sends no change
						// notification. On OK the listener receives a null event.
						@Override
						public void actionPerformed(ActionEvent ev) {
						// Create tools editor window
						AdministrationToolsEditor editor = new AdministrationToolsEditor(ConfigurationWindow.this);
						
						// Initialize editor content
						try {
							editor.read(value);
						} catch (Exception e) {
							// Any failure while reading the current value into the editor is
							// rethrown as UnexpectedError.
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
			// The code is a string made only of the characters 1 and 2, one per key press. Clear
			// resets it to empty, which shows no icons.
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
					// The code panel gets the text-field background and is made opaque so it reads
					// as an input field. It scrolls when the code grows long.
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
					
						// Each key press appends its digit and rebuilds every icon from the whole
						// string.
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
					// This needs getComponent to have run first, because updating uses codeControl
					// and component. Setting a value this way also notifies the change listener
					// when one is set.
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
		 * These controls exist only when key validation is enabled. updateActivationControls is
		 * only called after addActivationPanel has created them.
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
			// From here fieldsPanel is the activation group, so the label, button and notice below
			// go inside it.
			fieldsPanel = this.activationPanel;
			
			// Create activation status label
			fieldsPanel.add(activationStatusLabel = createLabel(""));
			
			// Create activate button
			fieldsPanel.add(this.activationButton = createButton(""));
			this.activationButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
				// The finally block refreshes the label and button even if the activation window
				// throws. The button passes the negated status, so it toggles between activating
				// and deactivating.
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
		 * Activation status is taken solely from whether the key file exists.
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
		
		protected void addSystemInfosPanel(final JPanel fieldsPanel) {
			// Create system infos panel
			final JPanel tablePanel = createPanel();
			fieldsPanel.add(MiscUtils.flowInLayout(tablePanel, 11));
			// Zero rows means as many rows as needed, with two columns and 1-pixel gaps. The eight
			// labels below therefore fill four rows, pairing version with build on one row.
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
	 * Custom field controls descriptor.
	 * This allow to create more complex or additional controls.
	 */
	protected static abstract class AbstractCustomFieldDescriptor {
		
		protected String value;
		protected ChangeListener changeListener;
		
		protected abstract Component getComponent();
		
		/**
		 * The stored value must be a String or null. Any other type fails on the cast.
		 */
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
	
	/**
	 * Page.
	 */
	protected abstract class AbstractPage {
		
		/**
		 * These names select the two cards of the tab: the waiting label and the scrollable page.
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
					// Both maps are cleared after the panel is disposed, so no refresh action or
					// display listener keeps referring to removed controls.
					pageDisplayListenersByPanel.clear();
					
					// Reset creation state
					created = false;
					}
				});
			}
		}
		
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
					// The window-wide initializing flag is true only while this page is being
					// filled. The finally block clears it even if fill throws.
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
						// This scrolls back to the top so a rebuilt page never opens at the old
						// scroll position.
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
		 * The camera display filter is reset to null whichever page set it.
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
		
		/**
		 * The control window is never shown during a test run.
		 */
		@Override
		protected void setControlWindowVisible(boolean visible) {
			// Always invisible
		}
		
		/**
		 * This is a no-op. Starting and stopping the camera is left to the configuration window.
		 */
		@Override
		protected void ensureCameraActive() {
			// The camera is under the control of the configuration window
		}
		
		/**
		 * This is a no-op for the same reason, so the configuration window keeps the camera
		 * running.
		 */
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
					// Disposal is queued on the event thread, so requestClosing returns before the
					// window is closed.
					dispose();
				}
			});
		}	
	}	
}
