/*
 * Full-screen home dashboard of the application, kept as a lazily created singleton. Its content
 * pane is a CardLayout that switches between a grid of icon buttons and a busy panel. Every button
 * click goes through showBusyWhile, which runs the action on a new worker thread. Meanwhile
 * showBusy sets a busy cursor and, on the event thread, becomeBusyWindow swaps to the busy card
 * and relays INFO log messages into its label. The busy flag, checked under BUSY_MUTEX, drops
 * clicks made while an action runs. Closing the window leads to the shutdown confirmation.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.Log.Level;
import xy.phoyo.Log.LogEvent;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConfiguration.AdministrationConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.help.PhoyoHelp;
import xy.phoyo.translation.T;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.component.ImagePanel;

/** Control dashboard for the application. */
public class ControlWindow extends AbstractFrame {

	protected static final long serialVersionUID = 1L;

	/** A card panel key. */
	protected static final String MAIN_PANEL_KEY = "MAIN_PANEL_KEY";
	
	/** A card panel key. */
	protected static final String BUSY_PANEL_KEY = "BUSY_PANEL_KEY";
	
	/** Default value of the text label in the busy window. */
	private static final String DEFAULT_BUSY_LABEL_VALUE = " ";
	
	/** A panel displaying iconized application functions. */
	protected JPanel mainPanel;
	
	/** Window content pane, basically a panel that can contain an image and changes layout depending on application state. */
	protected ImagePanel contentPane;
	
	/** A label located below the busy icon in the busy window. */
	protected JLabel busyLabel;

    /** Main layout of the window. */
    protected CardLayout cardLayout;

    /** Listens to log events to be able to display some data to the user while doing lengthy processes. */
    protected Listener<LogEvent> logListener;
    
    /** A convenience indicator flag, basically representing cardLayout inner state. */
    protected boolean isBusyWindow = false;

    /**
     * True while a worker started by showBusyWhile is running an action; it is checked and set
     * under BUSY_MUTEX.
     */
    protected boolean busy = false;

    /**
     * Lock guarding the check-and-set of busy, so two quick clicks cannot both start an action.
     */
    protected Object BUSY_MUTEX = new Object();

    private JPanel busyPanel;

    private JLabel busyIconControl;

	/** Builds a new control dashboard. */
	protected ControlWindow() {
		this.setTitle(TheConstants.applicationName);
		this.setIconImage(TheConstants.applicationIcon.getImage());
		// Closing the frame does nothing by itself; the listener below turns it into the shutdown
		// confirmation, so answering No keeps the window open.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					shutdownSystem(); 
				}
			}
		);
        this.setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		// In desktop-replacement mode the frame loses its title bar and never takes focus, so
		// other windows stay above it.
		if (TheConfiguration.SystemConfiguration.desktopRelacementMode) {
			this.setUndecorated(true);
			setAlwaysOnBottom();
		}
		contentPane = new ImagePanel(TheConstants.welcomeImage);
		this.setContentPane(contentPane);
		contentPane.setPreservingRatio(true);
		contentPane.setFillingAreaWhenPreservingRatio(true);
		contentPane.setScalingQualitHigh(true);
		contentPane.setOpaque(true);
		// CardLayout shows the first card added, which is the busy card, until the explicit show
		// at the end of the constructor.
		contentPane.setLayout(cardLayout = new CardLayout());
		
		busyPanel= new JPanel();
        contentPane.add(MiscUtils.flowInLayout(busyPanel, 10), BUSY_PANEL_KEY);
		busyPanel.setOpaque(false);
		busyPanel.setLayout(new BorderLayout());
		busyIconControl = new JLabel();
		busyPanel.add(busyIconControl, BorderLayout.CENTER);
		busyIconControl.setIcon(TheConstants.loadingIcon);
		busyIconControl.setHorizontalAlignment(JLabel.CENTER);
		// Pinning the minimum and maximum to the preferred size keeps the loading icon at its
		// natural size.
		busyIconControl.setMinimumSize(busyIconControl.getPreferredSize());
		busyIconControl.setMaximumSize(busyIconControl.getPreferredSize());
		busyLabel = new JLabel(DEFAULT_BUSY_LABEL_VALUE);
		busyPanel.add(busyLabel, BorderLayout.SOUTH);
		busyLabel.setHorizontalAlignment(JLabel.CENTER);
		// Leaves room for about 100 standard characters on two text lines. That fits the "Please
		// wait..." prefix plus a message cut to 50 characters.
		busyLabel.setPreferredSize(new Dimension(100*MiscUtils.getStandardCharacterWidth(busyLabel), busyLabel.getPreferredSize().height*2));
		busyLabel.setMinimumSize(busyLabel.getPreferredSize());
		busyLabel.setMaximumSize(busyLabel.getPreferredSize());
		busyPanel.setMaximumSize(new Dimension(-1, busyIconControl.getPreferredSize().height+busyLabel.getPreferredSize().width));

		mainPanel = new JPanel();
		contentPane.add(MiscUtils.flowInLayout(mainPanel, 10), MAIN_PANEL_KEY);
		mainPanel.setOpaque(false);
		// GridLayout keeps the 2 rows and adds columns as needed. The 6 to 8 buttons therefore
		// become 2 rows of 3 or 4, with 50-pixel horizontal and 25-pixel vertical gaps.
		mainPanel.setLayout(new GridLayout(2, 3, 50, 25));
		addButton(
			T.t("Start"), 
			T.t("Begin a session"), 
			TheConstants.startImage, 
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					startExecution();
				}
			}
		);
		addButton(
			T.t("Settings"), 
			T.t("Adjust the various parameters"), 
			TheConstants.settingsImage, 
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
				    // The settings window opens only after the configured access password is
				    // entered. Like every button action, this runs on the worker thread from
				    // showBusyWhile.
				    if (MiscUtils.userknowsPassword(TheConfiguration.getFieldIdentifier(AdministrationConfiguration.class, "configurationAccessPassword"), T.t("Open the configuration window"), ControlWindow.this)) {
	                    Log.info("Configuration window access validated");
						showConfiguration();
					} else {
						Log.info("Configuration window access rejected");
					}
				}
			}
		);
		addButton(
			T.t("Statistics"), 
			T.t("Evaluate the system activity"), 
			TheConstants.statisticsImage, 
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					showStatistics();
				}
			}
		);
		addButton(
			T.t("Logs"), 
			T.t("View detailed event records"), 
			TheConstants.logsImage, 
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					showLogs();
				}
			}
		);
		addButton(
			T.t("Help"),
			T.t("Find out more about this system"),
			TheConstants.helpImage,
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					showHelp();
				}
			}
		);
		// The maintenance button appears only when a maintenance command is configured, and
		// clicking it runs that command through CommandExecutor.
		if (TheConfiguration.SystemConfiguration.openMaintenanceCommand.length() > 0) {
			addButton(
				T.t("Maintenance"), 
				T.t("Use additional utilities"), 
				TheConstants.maintenanceImage,
				new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						CommandExecutor.run(TheConfiguration.SystemConfiguration.openMaintenanceCommand, false, null, null);
					}
				}
			);
		}
		addButton(
			T.t("Shutdown"), 
			T.t("Turn off this system"), 
			TheConstants.shutdownImage,
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					shutdownSystem();
				}
			}
		);
		// Reboot is offered only where the power manager reports that it can restart.
		if (PowerManager.get().canRestart()) {
    		addButton(
    			T.t("Reboot"), 
    			T.t("Restart this system"), 
    			TheConstants.rebootImage,
    			new ActionListener() {
    				@Override
    				public void actionPerformed(final ActionEvent e) {
    					restartSystem();
    				}
    			}
    		);
		}
		// Switches from the initially shown busy card to the dashboard.
		cardLayout.show(this.contentPane, MAIN_PANEL_KEY);
	}
	
	/** Fully manages the busyness of the current window. Never use it directly: Go through {@link ControlWindow#showBusy(boolean)} instead. */
	protected void becomeBusyWindow(final boolean busyWindow) {
	    // Does nothing when already in the requested state, so repeated calls never register a
	    // second log listener.
	    if (busyWindow==isBusyWindow) return;
	    if (busyWindow) {
	        logListener = new Listener<LogEvent>() {
                @Override
                public void handle(final LogEvent event) {
                    // Only INFO events are relayed. Label updates are queued on the event thread
                    // because log events may arrive from any thread.
                    if (event.getLevel()==Level.INFO) {    
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                @Override
                                public void run() {
                                    String msg = event.getMessage();
                                    // For example, "Copying\nfiles" becomes "Copying files", which
                                    // is then passed to truncateNicely with a limit of 50.
                                    msg = msg.replaceAll(TextUtils.getNewLineRegex(), " ");
                                    msg = TextUtils.truncateNicely(msg, 50);
                                    busyLabel.setText(T.t("Please wait...")+" ("+msg+")");
                                }
                            }
                        );
                    }
                }
            };
	        Log.getListeners().add(logListener);
	        cardLayout.show(contentPane, BUSY_PANEL_KEY);
	        this.isBusyWindow = true;
	    } else {
	        // Removes the same listener instance added on entry, then restores the dashboard and
	        // the blank label.
	        Log.getListeners().remove(logListener);
	        cardLayout.show(contentPane, MAIN_PANEL_KEY);
	        isBusyWindow = false;
	        busyLabel.setText(DEFAULT_BUSY_LABEL_VALUE);
	    }
	    this.validate();
	}

	/** Prevents this window from taking the focus, so that it stays below other windows. */
	protected void setAlwaysOnBottom() {
		this.setFocusableWindowState(false);
	}
	
	/** Adds a button to the windows dashboard. */
	protected void addButton(final String title, final String description, final Image image, final ActionListener actionListener) {
		final JPanel panel = new JPanel();
		mainPanel.add(panel);
		panel.setOpaque(false);
		panel.setLayout(new GridBagLayout());
		
		// Button
		JButton button = new JButton();
		GridBagConstraints contraints = new GridBagConstraints();
		contraints.gridy = 0;
		contraints.weighty = 1.0;
		panel.add(button, contraints);
		button.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
				    // The click handler returns at once. The real action runs later on the worker
				    // thread created by showBusyWhile, not on the event thread.
				    showBusyWhile(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.actionPerformed(e);
                        }
                    });
				}
			}
		);
		// Icons are square and one sixth of the window width: a 1200-pixel-wide window gives
		// 200x200. The width comes from the bounds set earlier in the constructor.
		int imageWidth = ControlWindow.this.getBounds().width/6;
		int imageHeight = imageWidth;
		final Image scaledImage = image.getScaledInstance(imageWidth, imageHeight, java.awt.Image.SCALE_SMOOTH);
		button.setIcon(new ImageIcon(scaledImage));
		button.setHorizontalTextPosition(JButton.CENTER);
		button.setVerticalTextPosition(JButton.BOTTOM);
		button.setFocusable(false); // Prevents the button from showing a focus frame
		button.setContentAreaFilled(false); // Prevents buttons from showing any frame at all
		button.setBorderPainted(false);
		
		// Title
		JLabel titleLabel = new JLabel(title.toUpperCase());
		contraints = new GridBagConstraints();
		contraints.gridy = 1;
		contraints.weighty = 0.0;
		panel.add(titleLabel, contraints);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);
		titleLabel.setFont(TextUtils.getReadableFont(17));
		TextUtils.adjustNiceLabelSize(titleLabel);

		// Description
		JLabel descriptionLabel = new JLabel(description);
		contraints = new GridBagConstraints();
		contraints.gridy = 2;
		contraints.weighty = 0.0;
		panel.add(descriptionLabel, contraints);
		descriptionLabel.setHorizontalAlignment(JLabel.CENTER);
		descriptionLabel.setFont(TextUtils.getReadableFont(14));
	}

	/**
	 * The shared window that get() returns and reset() replaces.
	 */
	protected static ControlWindow INSTANCE;

	/** Returns a unique instance of window. */
    public static ControlWindow get() {
        // Created on the first call; later calls return the same window until reset replaces it.
        if (INSTANCE==null) {
	        INSTANCE = new ControlWindow();
        }
		return INSTANCE;
    }
    
    /** Closes the window and recreates a fresh new instance of it. */
    public void reset() {
        // Visibility is read before disposal, so the replacement is shown only if the old window
        // was showing.
        final boolean wasVisible = get().isVisible();
        // This resolves to AbstractFrame.dispose, so the disposal hook logs and tracks this window
        // before it is released.
        super.dispose();
        INSTANCE = new ControlWindow();
        if (wasVisible) INSTANCE.setVisible(true);
    }
    
    /** Executes the given action in background while showing a busy window to the user.
     * This method may be called safely from the event dispatch thread. If a busy action is already running, the given action is ignored.
     */
    public void showBusyWhile(final Runnable runnable) {
        final Thread controlWindowBusyManager = new Thread(MiscUtils.formatThreadName(ControlWindow.class, "WhileBusyWorker")) {
            @Override
            public void run() {
                synchronized (BUSY_MUTEX) {
                    // A call made while another action runs returns here, so its action is
                    // silently skipped.
                    if (busy) return;
                    busy = true;
                }
                try {
                    // The nested finally blocks restore the dashboard even if the action throws.
                    // The outer one clears busy even if showBusy fails.
                    showBusy(true);
                    try {
                        runnable.run();
                    }
                    finally {
                        showBusy(false);
                    }
                }
                finally {
                    busy = false;
                }
            }
        };
        controlWindowBusyManager.start();
    }
    
    /** Shows or hides a busy cursor during some long background action.
     * This method may be called safely from the event dispatch thread.
     */
    public void showBusy(final boolean busy) {
        // The cursor changes on the calling thread. The card switch is queued on the event thread
        // because becomeBusyWindow touches Swing components.
        MiscUtils.showBusyCursor(this, busy);
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    becomeBusyWindow(busy);
                }
            }
        );
    }

	/** Begins an execution. */
	public void startExecution() {
		// Only one execution window may be online; a second request is logged and ignored.
		if (ExecutionWindow.getCurrentlyOnline() != null) { // Only one execution window at a time
			Log.info(" Skipping execution start request: Execution window already open");
			return;
		}
		Log.info("Starting screens execution");
	    if (TheConfiguration.LoggingConfiguration.verbose) TheConfiguration.log();
		// Cleans the configuration transaction manager before the new ExecutionWindow is created.
		TheConstants.configurationFilesTransactionManager.clean();
		final ExecutionWindow window = new ExecutionWindow(); 
		// The window is constructed on the caller's thread, usually the busy worker, but shown on
		// the event thread.
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					window.setVisible(true);
				}
			}
		);
	}
	
	/** Opens the configuration editor. */
	public void showConfiguration() {
		// A non-null ConfigurationWindow.get() means one is already open, so a second one is never
		// created.
		if (ConfigurationWindow.get() != null) { 
			Log.info(" Skipping configuration editing request: Configuration window already open");
			return;
		}
		Log.info("Opening configuration window");		
		final ConfigurationWindow dialog = new ConfigurationWindow(this); 
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					dialog.setVisible(true);
				}
			}
		);
	}
	
	/** Opens the statistics viewer. */
	public void showStatistics() {
		Log.info("Opening statistics window");		
		// Statistics and logs have no such guard, so each call creates another window.
		final StatisticsWindow dialog = new StatisticsWindow(this); 
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					dialog.setVisible(true);
				}
			}
		);
	}
	
	/** Opens the log viewer. */
	public void showLogs() {
		Log.info("Opening logs window");		
		final LogsWindow dialog = new LogsWindow(this); 
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					dialog.setVisible(true);
				}
			}
		);
	}
	
	/** Shows the help window displaying documentation about this system. */
	public void showHelp() {
        Log.info("Opening help window");
        Analytics.track("Help");
		PhoyoHelp.openwHelpWindow(false);
	}
	
	/** Restarts the current operating system. */
	public void restartSystem() {
		// Nothing happens unless the user answers Yes.
		int status = JOptionPane.showConfirmDialog(ControlWindow.this, T.t("Do you really want to reset the system?"), getTitle(), JOptionPane.YES_NO_OPTION);
		if (status==JOptionPane.YES_OPTION) {
			Log.info("Restarting the system");
			Analytics.track("Restart");
			PowerManager.restart();
		}
	}
	
	/** Shuts down the current operating system. */
	public void shutdownSystem() {
		// The translated pattern is formatted with the application name, so a translation may
		// include it as {0}.
		int status = JOptionPane.showConfirmDialog(ControlWindow.this, MessageFormat.format(T.t("Quit?"), TheConstants.applicationName), getTitle(), JOptionPane.YES_NO_OPTION);
		if (status==JOptionPane.YES_OPTION) {
			Log.info("Shutting down the system");
			Analytics.track("Shutdown");
			// The window is hidden first. Camera deactivation and power-off each have their own
			// catch, so a failure in the first still lets shutdown be attempted, and errors are
			// only logged.
			this.setVisible(false);
			try {
				MiscUtils.ensureCameraInactive();
			} catch (Throwable t) {
				Log.error(t);
			}
			try {
				PowerManager.shutDown();
			} catch (Throwable t) {
			    Log.error(t);
			}
		}
	}
	
	/** Convenience main launcher. */
	public static void main(final String[] args) {
		Main.initializeApplication();
		// Standalone entry point: initializes the application, then shows the singleton dashboard.
		ControlWindow.get().setVisible(true); 
	}
	
}
