package xy.phoyo.window;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import xy.phoyo.Analytics;
import xy.phoyo.License;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.coin.CoinAcceptor;
import xy.phoyo.device.coin.ICoinEventListener;
import xy.phoyo.device.input.Input;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.AsynchronousErrorQueue;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.feature.ErrorFeature;
import xy.phoyo.feature.FeatureEngine;
import xy.phoyo.feature.MainFeature;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.screen.BlankScreen;
import xy.phoyo.screen.BusyScreen;
import xy.phoyo.screen.ConfirmationScreen;
import xy.phoyo.screen.ErrorDisplayScreen;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.JobScreen;
import xy.phoyo.screen.KeyboardScreen;
import xy.phoyo.screen.PasswordScreen;
import xy.phoyo.screen.PaymentScreen;
import xy.phoyo.screen.PrintingScreen;
import xy.phoyo.screen.SelectionScreen;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.screen.ShotReviewScreen;
import xy.phoyo.screen.StandByScreen;
import xy.phoyo.screen.TextualInformationScreen;
import xy.phoyo.screen.VideoShootingScreen;
import xy.phoyo.screen.VisualInformationScreen;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.component.FadingTransitionCardLayout;
import xy.phoyo.window.component.NoTransitionCardLayout;
import xy.phoyo.window.component.SlidingTransitionCardLayout;
import xy.phoyo.window.component.TranslucentGlassPane;
import xy.phoyo.window.component.TransparentPanel;

/**
 * The execution environment window for the photo booth.
 */
public class ExecutionWindow extends AbstractFrame {

    /**
     * Returns the currently online <code>ExecutionWindow</code> instance, if any.
     * @return the currently online <code>ExecutionWindow</code> instance, or <code>null</code> if the execution window
     * is offline.
     */
    public static ExecutionWindow getCurrentlyOnline() {
        // The static field is read once into a local. An instance that exists but is not visible
        // counts as offline.
        ExecutionWindow result = CURRENT_INSTANCE;
        if(result != null && result.isVisible())
            return result;
        return null;
    }// getCurrentlyOnline()

    public static void main(String[] args) {
        Main.initializeApplication();
        new ExecutionWindow().setVisible(true);
    }// main(String[])

    public ExecutionWindow() {
        super();
        // Only one window may exist at a time. The static reference is set before setUp() so that
        // a failure there can be undone below.
        if(CURRENT_INSTANCE != null)
            throw new StandardError("Only 1 " + ExecutionWindow.class.getSimpleName() + " instance is allowed");
        CURRENT_INSTANCE = this;
        // If setUp() fails, disposal is attempted and its own failure is ignored. This way the
        // original throwable is the one rethrown, and the static slot is freed for a later
        // instance.
        try {
            setUp();
        } catch(Throwable t) {
            try {
                dispose();
            } catch(Throwable e) {
            }
            CURRENT_INSTANCE = null;
            ErrorManager.rethrow(t);
        }
    }// ExecutionWindow()

    /**
     * Repeated calls do nothing. The static reference is cleared before the frame is disposed, so
     * a pending always-on-top reactivation sees null and does not bring the window back to front.
     */
    public void dispose() {
        if(isDisposed())
            return;
        CURRENT_INSTANCE = null;
        super.dispose();
        cleanUp();
    }// dispose()

    /**
     * Order matters. Rotation support is installed before any component exists. The credit label
     * must exist before manageCoinEvents() updates it. The glass pane must exist before bright()
     * uses it. setWindowState() calls setUndecorated(), which AWT accepts only while the frame is
     * not yet displayable.
     */
    protected void setUp() {
        input = new Input(this);
        input.setEnabled(true);
        featureEngine = new FeatureEngine(this);
        setTitle(TheConstants.applicationName);
        setIconImage(TheConstants.applicationIcon.getImage());
        manageMousePointerState();
        if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees != 0) {
            setupRotatableRepaintManager();
            setupRotatableEventQueue();
        }
        createComponents();
        addScreens();
        manageLifeCycleAndFocus();
        manageCoinEvents();
        setupGlassPane();
        setWindowState();
        AsynchronousErrorQueue.get().clear();
        // The white glass pane is made fully opaque at once, so the content stays hidden until
        // launchFeatures() fades it out.
        bright(true, false);
        ensureCameraActive();
    }// setUp()

    /**
     * The coin listener is removed before the environment cleanup stops the acceptor. Coins
     * reported after this point no longer change the credit.
     */
    protected void cleanUp() {
        ensureCameraInactive();
        input.setEnabled(false);

        // we give back the focus to the Control Window to which the execution window had probably stolen it
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setControlWindowVisible(true);
            }// run()
        });

        cleanUpRotation();
        CoinAcceptor.get().getListeners().remove(coinAcceptorListener);
        cleanUpEnvironment();
        // Credit left at closing is reported as an aborted session. It is not reset here.
        if(getCurrentCredit() > 0)
            Analytics.sessionAborted(getCurrentCredit());

        // removeNotify() is called on every screen except the one on display.
        for(AbstractScreen screen : screens) {
            if(screen == currentScreen) {
                // we do not call removeNotify() on the last displayed screen prior to the moment of closing the window,
                // as this removal process is likely to render the screen unusable
                continue;
            }
            screen.removeNotify();
        }// for
    }// cleanUp()

    protected void ensureCameraActive() {
        MiscUtils.ensureCameraActive();
    }// ensureCameraActive()

    protected void ensureCameraInactive() {
        MiscUtils.ensureCameraInactive();
    }// ensureCameraInactive()

    public Input getInput() {
        return input;
    }// getInput()

    public FeatureEngine getFeatureEngine() {
        return featureEngine;
    }// getFeatureEngine()

    protected void setControlWindowVisible(boolean visible) {
        ControlWindow.get().setVisible(visible);
    }// setControlWindowVisible(boolean)

    /**
     * Returns the <code>Screen</code> instance of the indicated type held by this window.
     * @param <C>
     * the screen class
     * @param screenClass
     * the screen class
     * @return the <code>Screen</code> instance of the indicated type held by this window
     */
    public <C extends AbstractScreen> C getScreen(Class<C> screenClass) {
        // Only an exact class match counts, so a subclass instance is not returned for its
        // superclass. The cast holds because the classes are compared for identity. Returns null
        // when no screen of that class was created.
        for(AbstractScreen candidate : screens) {
            if(candidate.getClass() == screenClass)
                return (C) candidate;
        }// for
        return null;
    }// getScreen(Class)

    public List<CreditListener> getCreditListeners() {
        return creditListeners;
    }// getCreditListeners()

    protected void manageCoinEvents() {
        coinAcceptorListener = new ICoinEventListener() {

            @Override
            public void handleError(Exception e) {
                Log.error(e);
            }// handleError(Exception)

            // Channels 1 to 6 map to their configured coin values. Any other channel throws
            // StandardError from inside the listener callback.
            @Override
            public void handleCoinReceived(int channel) {
                double coinValue;
                if(channel == 1) {
                    coinValue = TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.channel1Value;
                } else if(channel == 2) {
                    coinValue = TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.channel2Value;
                } else if(channel == 3) {
                    coinValue = TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.channel3Value;
                } else if(channel == 4) {
                    coinValue = TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.channel4Value;
                } else if(channel == 5) {
                    coinValue = TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.channel5Value;
                } else if(channel == 6) {
                    coinValue = TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.channel6Value;
                } else {
                    throw new StandardError("Invalid coin acceptor channel value: " + channel);
                }
                coinReceived(coinValue);
            }// handleCoinReceived(int)
        };
        CoinAcceptor.get().getListeners().add(coinAcceptorListener);
        updateCreditLabel();
    }// manageCoinEvents()

    protected void coinReceived(double coinValue) {
        Log.info("Coin inserted: " + TextUtils.formatMoney(coinValue));
        Audio.play(SoundTrack.DEFAULT, TheConstants.coinInsertedSoundData, true);
        setCurrentCredit(currentCredit + coinValue);
        updateCreditLabel();
    }// coinReceived(double)

    protected void updateCreditLabel() {
        // The label's setText override upper-cases the whole translated text, including the
        // formatted amount.
        creditLabel.setText(MessageFormat.format(T.to("Credit: {0}"), TextUtils.formatMoney(currentCredit)));
    }// updateCreditLabel()

    /**
     * Performs GUI and life cycle managements.
     */
    protected void manageLifeCycleAndFocus() {
        // closing is only performed through requestClosing(), which asks for the administration password
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // this closes the front window on ESC key press
        closeOnEscapeKey();

        // In standard full screen mode the features are launched from a queued event rather than
        // from windowOpened, which skips this mode below. Either way they are launched once. The
        // disposal check covers a window disposed before the queued event runs.
        if(isInStandardFullScreenMode()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if(isDisposed()) {
                        return;
                    }
                    launchFeatures();
                }// run()
            });
        }
        // This listener is separate from the ones added by manageMousePointerState() and
        // setFullScreenAlwaysOnTop(). All of them receive windowOpened.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent event) {
                Log.info(ExecutionWindow.class.getSimpleName() + " open");
                if(isInStandardFullScreenMode()) {
                    return;
                }
                launchFeatures();
            }// windowOpened(WindowEvent)

            @Override
            public void windowClosing(WindowEvent e) {
                Log.info(ExecutionWindow.class.getSimpleName() + " closing");
                // ESC also ends up here, because closeOnEscapeKey() posts a WINDOW_CLOSING event.
                // Closing therefore always requires the password.
                requestClosing();
            }// windowClosing(WindowEvent)

            @Override
            public void windowClosed(WindowEvent e) {
                Log.info(ExecutionWindow.class.getSimpleName() + " closed");
                featureEngine.cleanUpFeaturesExecution();
            }// windowClosed(WindowEvent)

            @Override
            public void windowActivated(WindowEvent e) {
                Log.info(ExecutionWindow.class.getSimpleName() + " activated");
            }// windowActivated(WindowEvent)

            @Override
            public void windowDeactivated(WindowEvent e) {
                Log.info(ExecutionWindow.class.getSimpleName() + " deactivated");
            }// windowDeactivated(WindowEvent)

        });
    }// manageLifeCycleAndFocus()

    protected void launchFeatures() {
        setControlWindowVisible(false);
        // The content under the opaque glass pane is repainted before the control window loses the
        // screen.
        repaintAllImmediately();

        // the main feature is started on a later UI event, and the window is brightened on the event after that
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Queued before execute() is called, but it runs only after this task returns. The
                // fade-out therefore follows the main feature's start. A full fade takes three 50
                // ms steps.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        bright(false);
                    }// run()
                });
                featureEngine.execute(getMainFeature());
            }// run()
        });
    }// launchFeatures()

    protected void requestClosing() {
        if(MiscUtils.userknowsPassword(
                TheConfiguration.getFieldIdentifier(TheConfiguration.AdministrationConfiguration.class, "password"),
                T.t("Suspend the system"), this)) {
            Log.info("Closing process validated");
            dispose();
        } else {
            Log.info("Closing process rejected");
        }
    }// requestClosing()

    public AbstractFeature getMainFeature() {
        // A new feature instance is created on every call.
        return new MainFeature(this);
    }// getMainFeature()

    public AbstractFeature getErrorFeature(Throwable t) {
        return new ErrorFeature(this, t, null);
    }// getErrorFeature(Throwable)

    /**
     * Sets up the window bounds and decoration according to the full screen configuration.
     */
    protected void setWindowState() {
        if(isInStandardFullScreenMode()) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice device = env.getDefaultScreenDevice();
            setUndecorated(true);
            setResizable(false);
            // The window is undecorated and made non-resizable before it becomes the device's full
            // screen window. Always-on-top is skipped in development mode.
            device.setFullScreenWindow(this);
            if(!TheConfiguration.GlobalConfiguration.inDevelopmentMode) {
                setFullScreenAlwaysOnTop();
            }
        } else if(isInSyntheticFullScreenMode()) {
            GraphicsConfiguration gc = getGraphicsConfiguration();
            Rectangle screenBounds = gc.getBounds();
            // The window is larger than the monitor by the overflow on every side. Example: a
            // 1920x1080 monitor at (0,0) with a 10 px overflow gives a 1940x1100 window at
            // (-10,-10). The margins add the same overflow back.
            setSize(
                    screenBounds.width
                            + 2
                            * TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels,
                    screenBounds.height
                            + 2
                            * TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels);
            setLocationRelativeTo(null);
            setLocation(screenBounds.x
                    - TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels,
                    screenBounds.y
                            - TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels);
            setUndecorated(true);
            if(!TheConfiguration.GlobalConfiguration.inDevelopmentMode) {
                setFullScreenAlwaysOnTop();
            }
        } else {
            setBounds(MiscUtils.getWindowMaximumBounds());
        }
    }// setWindowState()

    /**
     * Hides the mouse cursor in this window by using a blank custom cursor.
     */
    protected void hideMouseCursor() {
        // A new ARGB image has all pixels at zero alpha, so this 3x3 cursor is invisible. "null"
        // is the cursor's name, not a null value.
        setCursor(getToolkit().createCustomCursor(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB),
                new Point(0, 0), "null"));
    }// hideMouseCursor()

    public void setFullScreenAlwaysOnTop() {
        super.setAlwaysOnTop(true);
        // Each call adds another listener. Reactivation is deferred to a later UI event and is
        // skipped once the window is hidden or the static instance is cleared.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowDeactivated(WindowEvent e) {
                if(PowerManager.get().isInStandByMode()) {
                    // no reactivation when the system is in standby
                    return;
                }
                scheduleReactivation();
            }// windowDeactivated(WindowEvent)

            @Override
            public void windowOpened(WindowEvent e) {
                scheduleReactivation();
            }// windowOpened(WindowEvent)

            protected void scheduleReactivation() {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // This code enables to reactivate the Execution Window if it has lost focus somehow, "somehow"
                        // being an uncontrollable context
                        if(!isVisible()) {
                            return;
                        }
                        if(CURRENT_INSTANCE == null) {
                            return;
                        }
                        Log.info(ExecutionWindow.class.getSimpleName()
                                + " automatic activation to keep always on top");
                        toFront();
                        requestFocus();
                    }// run()
                });
            }// scheduleReactivation()
        });
    }// setFullScreenAlwaysOnTop()

    /**
     * Sets the glass pane up.
     */
    protected void setupGlassPane() {
        // The glass pane is visible but at zero opacity, so it covers the content without showing.
        // bright() raises its opacity to hide the content behind white.
        translucentGlassPane = new TranslucentGlassPane();
        translucentGlassPane.setBackground(Color.WHITE);
        translucentGlassPane.setOpacity(0f);
        setGlassPane(translucentGlassPane);
        translucentGlassPane.setVisible(true);
    }// setupGlassPane()

    protected void createComponents() {
        getContentPane().setLayout(new BorderLayout());
        backgroundPanel = createBackgroundPanel();
        getContentPane().add(backgroundPanel, BorderLayout.CENTER);
        backgroundPanel.setLayout(new BorderLayout());
        componentsPanel = createComponentsPanel();
        backgroundPanel.add(componentsPanel, BorderLayout.CENTER);
        componentsPanel.setLayout(new BorderLayout());
        // The gaps between the credit label, the quit message and the screen container equal the
        // small label font size, both horizontally and vertically.
        JPanel insideBordersContainer = new JPanel();
        componentsPanel.add(insideBordersContainer, BorderLayout.CENTER);
        insideBordersContainer.setLayout(new BorderLayout(
                TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel,
                TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel));
        insideBordersContainer.setOpaque(false);
        // The credit label is created even when payment is disabled, so updateCreditLabel() always
        // has a target. It is only added to the layout when payment is enabled.
        creditLabel = new JLabel() {

            @Override
            public void setText(String text) {
                if(text != null) {
                    // we want the money upper cased
                    text = text.toUpperCase();
                }
                super.setText(text);
            }// setText(String)
        };
        if(TheConfiguration.PaymentConfiguration.enabled) {
            insideBordersContainer.add(creditLabel, BorderLayout.SOUTH);
        }
        creditLabel.setHorizontalAlignment(JLabel.RIGHT);
        creditLabel.setForeground(TheConfiguration.ScreensConfiguration.colorOfText);
        creditLabel.setFont(TextUtils.getNiceFont(TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel));
        TextUtils.adjustNiceLabelSize(creditLabel);
        if(TheConfiguration.ExecutionWindowConfiguration.fullScreen
                && TheConfiguration.ExecutionWindowConfiguration.displayAdministrationWindowAccessMessage) {
            JLabel quitMessageLabel = new JLabel(getQuitMessage());
            insideBordersContainer.add(quitMessageLabel, BorderLayout.NORTH);
            quitMessageLabel.setHorizontalAlignment(JLabel.CENTER);
            quitMessageLabel.setForeground(TheConfiguration.ScreensConfiguration.colorOfText);
            quitMessageLabel.setFont(TextUtils
                    .getReadableFont(TheConfiguration.ScreensConfiguration.fontSizeOfSmallLabel));
        }

        // the screen container is not opaque, to reveal the possible background panel picture
        // for the screens which do not specify a background
        screenContainer = new TransparentPanel();
        screenContainer.setOpaque(false);
        screenContainer.setOpacity(1.0f);
        insideBordersContainer.add(screenContainer, BorderLayout.CENTER);
        // The transition name must match "Fading", "Sliding" or "None" exactly, case included. Any
        // other value stops window creation.
        if("Fading".equals(TheConfiguration.ScreensConfiguration.transitionEffectFadingOrSlidingOrNone)) {
            screenContainerLayout = new FadingTransitionCardLayout(
                    TheConfiguration.ScreensConfiguration.fadingAnimationSpeedPercentage) {

                protected static final long serialVersionUID = 1L;

                @Override
                protected void repaintImmediately(JComponent container) {
                    // When the display is rotated, the components panel paints everything as a
                    // single rotated image, so a partial repaint of the container is replaced by a
                    // full window repaint.
                    if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees != 0) {
                        repaintAllImmediately();
                    } else {
                        super.repaintImmediately(container);
                    }
                }// repaintImmediately(JComponent)
            };
        } else if("Sliding".equals(TheConfiguration.ScreensConfiguration.transitionEffectFadingOrSlidingOrNone)) {
            screenContainerLayout = new SlidingTransitionCardLayout(
                    TheConfiguration.ScreensConfiguration.slidingAnimationSpeedPercentage) {

                protected static final long serialVersionUID = 1L;

                @Override
                protected void repaintImmediately(JComponent container) {
                    if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees != 0) {
                        repaintAllImmediately();
                    } else {
                        super.repaintImmediately(container);
                    }
                }// repaintImmediately(JComponent)
            };
        } else if("None".equals(TheConfiguration.ScreensConfiguration.transitionEffectFadingOrSlidingOrNone)) {
            screenContainerLayout = new NoTransitionCardLayout(
                    TheConfiguration.ScreensConfiguration.noTransitionEffectDurationSeconds);
        } else {
            throw new StandardError("Illegal screen transition type: '"
                    + TheConfiguration.ScreensConfiguration.transitionEffectFadingOrSlidingOrNone + "'");
        }

        screenContainer.setLayout(screenContainerLayout);
        // Empty labels form the margins. BorderLayout uses only the height of the north and south
        // labels and only the width of the west and east ones, so the -1 extents are never used.
        final JLabel topBorder = new JLabel();
        componentsPanel.add(topBorder, BorderLayout.NORTH);
        topBorder.setPreferredSize(new Dimension(-1, getTopMargin()));
        final JLabel bottomBorder = new JLabel();
        componentsPanel.add(bottomBorder, BorderLayout.SOUTH);
        bottomBorder.setPreferredSize(new Dimension(-1, getBottomMargin()));
        final JLabel leftBorder = new JLabel();
        componentsPanel.add(leftBorder, BorderLayout.WEST);
        leftBorder.setPreferredSize(new Dimension(getLeftMargin(), -1));
        final JLabel rightBorder = new JLabel();
        componentsPanel.add(rightBorder, BorderLayout.EAST);
        rightBorder.setPreferredSize(new Dimension(getRightMargin(), -1));
    }// createComponents()

    public static String getQuitMessage() {
        return T.to("Press <ESCAPE> to exit");
    }// getQuitMessage()

    /**
     * Returns <code>true</code> if the execution window is in a standard full screen state.
     *
     * @return <code>true</code> if the execution window is in a standard full screen state
     */
    private boolean isInStandardFullScreenMode() {
        // Standard and synthetic full screen modes exclude each other. Both are false when full
        // screen is off.
        if(TheConfiguration.ExecutionWindowConfiguration.fullScreen
                && TheConfiguration.ExecutionWindowConfiguration.standardFullScreenImplementationUsed) {
            return true;
        }
        return false;
    }// isInStandardFullScreenMode()

    /**
     * Returns <code>true</code> if the execution window is in a synthetic full screen state.
     * @return <code>true</code> if the execution window is in a synthetic full screen state
     */
    private boolean isInSyntheticFullScreenMode() {
        if(TheConfiguration.ExecutionWindowConfiguration.fullScreen
                && !TheConfiguration.ExecutionWindowConfiguration.standardFullScreenImplementationUsed) {
            return true;
        }
        return false;
    }// isInSyntheticFullScreenMode()

    protected int getTopMargin() {
        // Example: a 20 px top margin with a 10 px overflow gives 30 px, so the content starts 20
        // px below the visible top of the monitor.
        if(isInSyntheticFullScreenMode()) {
            // the window overflows the monitor bounds, so the overflow is added to the margin
            return TheConfiguration.ScreensConfiguration.topMarginExtentPixels
                    + TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels;
        }
        return TheConfiguration.ScreensConfiguration.topMarginExtentPixels;
    }// getTopMargin()

    protected int getLeftMargin() {
        if(isInSyntheticFullScreenMode()) {
            // the window overflows the monitor bounds, so the overflow is added to the margin
            return TheConfiguration.ScreensConfiguration.leftMarginExtentPixels
                    + TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels;
        }
        return TheConfiguration.ScreensConfiguration.leftMarginExtentPixels;
    }// getLeftMargin()

    protected int getBottomMargin() {
        if(isInSyntheticFullScreenMode()) {
            // the window overflows the monitor bounds, so the overflow is added to the margin
            return TheConfiguration.ScreensConfiguration.bottomMarginExtentPixels
                    + TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels;
        }
        return TheConfiguration.ScreensConfiguration.bottomMarginExtentPixels;
    }// getBottomMargin()

    protected int getRightMargin() {
        if(isInSyntheticFullScreenMode()) {
            // the window overflows the monitor bounds, so the overflow is added to the margin
            return TheConfiguration.ScreensConfiguration.rightMarginExtentPixels
                    + TheConfiguration.ExecutionWindowConfiguration.syntheticFullScreenOverflowPixels;
        }
        return TheConfiguration.ScreensConfiguration.rightMarginExtentPixels;
    }// getRightMargin()

    /**
     * Creates and returns the components panel, which lays out the screen container within the margins.
     * @return the components panel
     */
    protected JPanel createComponentsPanel() {
        return new JPanel() {

            protected static final long serialVersionUID = 1L;

            {
                setOpaque(false);
            }

            @Override
            public void paint(Graphics g) {
                if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees == 0) {
                    super.paint(g);
                } else {
                    rotateAndPaint(g);
                }
            }// paint(Graphics)

            protected void rotateAndPaint(Graphics g) {
                // The panel must have a positive width and height here, because BufferedImage
                // rejects zero dimensions.
                BufferedImage image = new BufferedImage(getWidth(), getHeight(), ImageUtils
                        .getAdaptedBufferedImageType());
                super.paint(image.getGraphics());
                // Painting uses the reverse rotation, while mouse events use the forward one, so a
                // click maps back to the point that was drawn there. The pivot is the window's
                // centre. Corners rotated outside the image are cut off.
                AffineTransformOp rotationOp = new AffineTransformOp(getRotationSpec(true),
                        AffineTransformOp.TYPE_BILINEAR);
                image = rotationOp.filter(image, null);
                g.drawImage(image, 0, 0, null);
            }// rotateAndPaint(Graphics)
        };
    }// createComponentsPanel()

    public float getComponentsOpacity() {
        return screenContainer.getOpacity();
    }// getComponentsOpacity()

    public void setComponentsOpacity(float componentsOpacity) {
        screenContainer.setOpacity(componentsOpacity);
        // The repaint is immediate, so each opacity step of a fade shows before the next one is
        // set.
        repaintScreenAreaImmediately();
    }// setComponentsOpacity(float)

    /**
     * Create and returns the background panel, which is the panel showing the wallpaper picture if any.
     * @return the background panel, which is the panel showing the wallpaper picture if any
     */
    protected JPanel createBackgroundPanel() {
        JPanel result = new JPanel() {

            protected static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                // Until a scaled image exists, for example before the first resize, the default
                // panel painting is used.
                if(scaledBackgroundImage == null) {
                    super.paintComponent(g);
                    return;
                }
                g.drawImage(scaledBackgroundImage, 0, 0, null);
            }// paintComponent(Graphics)
        };

        // on resizing, we recompute the scaled background image
        result.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                updateScaledBackgroundImage();
                repaintAllImmediately();
            }// componentResized(ComponentEvent)

        });
        return result;
    }// createBackgroundPanel()

    /**
     * Updates the scaled background image according to the current size of the background panel.
     */
    protected void updateScaledBackgroundImage() {
        BufferedImage backgroundImage = ImageCache.PHOYO_INSTANCE.get(TheConstants.wallPaperImageFilePath);
        // A zero-sized panel gives no scaled image. The next resize event computes it again.
        if(ImageUtils.isNullImage(backgroundImage) || backgroundPanel.getWidth() == 0
                || backgroundPanel.getHeight() == 0) {
            scaledBackgroundImage = null;
        } else {
            if(TheConfiguration.ExecutionWindowConfiguration.backgroundImageStrecthed) {
                scaledBackgroundImage = ImageUtils.getBufferedImage(backgroundImage.getScaledInstance(
                        backgroundPanel.getWidth(), backgroundPanel.getHeight(), BufferedImage.SCALE_SMOOTH));
            } else {
                // default strategy: scale by preserving ratio, with margins instead of stretching
                scaledBackgroundImage = ImageUtils.scalePreservingRatio(backgroundImage, backgroundPanel.getWidth(),
                        backgroundPanel.getHeight(), false, true, true, true);
            }
        }
    }// updateScaledBackgroundImage()

    /**
     * Handles the various aspects of mouse pointer state management.
     **/
    protected void manageMousePointerState() {

        // hide mouse cursor if necessary
        if(TheConfiguration.ExecutionWindowConfiguration.mouseCursorHidden) {
            hideMouseCursor();
        }

        // mouse pointer position management
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent ev) {
                if(TheConfiguration.ExecutionWindowConfiguration.mouseCursorHidden) {
                    // move the mouse pointer to the corner of the screen, out of the way
                    try {
                        // Robot construction can fail with AWTException, which is rethrown
                        // unchecked from the window listener.
                        new Robot().mouseMove(0, 0);
                    } catch(AWTException e) {
                        throw new UnexpectedError(e);
                    }
                }
            }// windowOpened(WindowEvent)

            @Override
            public void windowClosed(WindowEvent ev) {
                if(TheConfiguration.ExecutionWindowConfiguration.mouseCursorHidden) {

                    // move the mouse pointer to the center of the window bounds
                    Rectangle bounds = MiscUtils.getWindowBoundsWithoutMargins();
                    try {
                        // Example: bounds at (0,0) sized 1920x1080 place the pointer at (960,540).
                        new Robot().mouseMove(MathUtils.round(bounds.x + bounds.width / 2.0), MathUtils.round(bounds.y
                                + bounds.height / 2.0));
                    } catch(AWTException e) {
                        throw new UnexpectedError(e);
                    }
                }
            }// windowClosed(WindowEvent)
        });
    }// manageMousePointerState()

    protected void cleanUpRotation() {

        // when rotation is on, we reinstall a default Swing repaint manager and push a plain event queue
        // over the rotated one
        if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees != 0) {
            // A fresh default RepaintManager replaces the rotating one. A plain EventQueue is
            // pushed on top, so it takes over dispatching from the rotating queue below it.
            RepaintManager.setCurrentManager(new RepaintManager());
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue());
        }
    }// cleanUpRotation()

    protected AffineTransform getRotationSpec(final boolean reverse) {
        // Only valid while rotation is configured.
        Assertion.check(new Assertion.Predicate() {

            @Override
            protected boolean isTrue() {
                if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees != 0) {
                    return true;
                } else {
                    return false;
                }
            }// isTrue()
        });
        double centerX = getWidth() / 2.0;
        double centerY = getHeight() / 2.0;
        // Example: 90 degrees gives pi/2 radians. With reverse set, the angle is -pi/2.
        double angleRadians = TheConfiguration.ScreensConfiguration.rotationAngleDegrees * Math.PI / 180;
        return AffineTransform.getRotateInstance((reverse ? -1 : 1) * angleRadians, centerX, centerY);
    }// getRotationSpec(boolean)

    /**
     * If rotation is needed, sets up and installs the rotated event queue.
     */
    protected void setupRotatableEventQueue() {
        EventQueue rotatedEventQueue = new EventQueue() {

            @Override
            protected void dispatchEvent(AWTEvent awtEvent) {
                if(awtEvent instanceof MouseEvent) {
                    // Mouse events reach the queue with the heavyweight window as their source,
                    // before Swing retargets them to lightweight components, so every mouse event
                    // inside the window is mapped. Events from other windows pass through
                    // unchanged.
                    if(awtEvent.getSource() == ExecutionWindow.this) {
                        MouseEvent mouseEvent = ((MouseEvent) awtEvent);
                        // the event coordinates are in the rotated space, so they need to be brought back into the
                        // "standard" (non-rotated) space
                        double[] point = new double[] { mouseEvent.getX(), mouseEvent.getY() };
                        getRotationSpec(false).transform(point, 0, point, 0, 1);
                        int newX = MathUtils.round(point[0]);
                        int newY = MathUtils.round(point[1]);
                        // The copy keeps the component, id, time, modifiers, click count and
                        // button. The popup trigger flag is always false.
                        MouseEvent rotatedMouseEvent = new MouseEvent(mouseEvent.getComponent(), mouseEvent.getID(),
                                mouseEvent.getWhen(), mouseEvent.getModifiers(), newX, newY, mouseEvent.getClickCount(),
                                false, mouseEvent.getButton());
                        awtEvent = rotatedMouseEvent;
                    }
                }// if
                try {
                    super.dispatchEvent(awtEvent);
                } catch(Throwable e) {
                    // dispatching failures are passed on to the standard error handling
                    ErrorManager.rethrow(e);
                }
            }// dispatchEvent(AWTEvent)
        };
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(rotatedEventQueue);
    }// setupRotatableEventQueue()

    /**
     * If rotation is needed, sets up and enables the rotated repaint manager.
     */
    protected void setupRotatableRepaintManager() {
        RepaintManager repaintManager = new RepaintManager() {

            // Set while a full repaint is queued, so any number of dirty regions before it runs
            // lead to one paint. It is cleared before painting, so a repaint requested during that
            // paint queues another one.
            protected boolean isWaitingToRepaint = false;

            @Override
            public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
                // we only override the repaint process if the component belongs to the execution window
                if(SwingUtilities.getWindowAncestor(component) == ExecutionWindow.this) {
                    schedulePaint();
                } else {
                    super.addDirtyRegion(component, x, y, w, h);
                }
            }// addDirtyRegion(JComponent, int, int, int, int)

            @Override
            public void addDirtyRegion(Window window, int x, int y, int w, int h) {
                // we only override the repaint process if the component belongs to the execution window
                if(window == ExecutionWindow.this) {
                    schedulePaint();
                } else {
                    super.addDirtyRegion(window, x, y, w, h);
                }
            }// addDirtyRegion(Window, int, int, int, int)

            @Override
            public void paintDirtyRegions() {
                schedulePaint();
            }// paintDirtyRegions()

            protected void schedulePaint() {
                if(isWaitingToRepaint) {
                    return;
                }
                isWaitingToRepaint = true;

                // we schedule the rotated repaint to occur ASAP after the current Swing EDT event triggered the
                // standard repaint
                // process that we reroute to this rotated execution window repaint process
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        isWaitingToRepaint = false;
                        paint(getGraphics());
                    }// run()
                });
            }// schedulePaint()
        };
        RepaintManager.setCurrentManager(repaintManager);
    }// setupRotatableRepaintManager()

    protected void closeOnEscapeKey() {
        ActionListener escListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Log.info("ESC key pressed - Application suspension requested");
                // Posting the event rather than calling requestClosing() directly runs the same
                // path as the window's close button. WHEN_IN_FOCUSED_WINDOW makes ESC work
                // wherever focus sits inside the window.
                WindowEvent closeEvent = new WindowEvent(ExecutionWindow.this, WindowEvent.WINDOW_CLOSING);
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closeEvent);
            }// actionPerformed(ActionEvent)
        };
        getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }// closeOnEscapeKey()

    public double getCurrentCredit() {
        return currentCredit;
    }// getCurrentCredit()

    /**
     * Listeners are called in registration order on the caller's thread. The list must not be
     * changed during notification, or the ArrayList iteration throws
     * ConcurrentModificationException.
     */
    public void setCurrentCredit(double currentCredit) {
        this.currentCredit = currentCredit;
        updateCreditLabel();
        notifyCreditChange();
    }// setCurrentCredit(double)

    protected void notifyCreditChange() {
        for(CreditListener listener : creditListeners) {
            listener.handleCreditChange();
        }// for
    }// notifyCreditChange()

    /**
     * Returns a new array, so changes to it do not affect the window's screens.
     */
    public AbstractScreen[] getScreens() {
        return screens.toArray(new AbstractScreen[screens.size()]);
    }// getScreens()

    protected void addScreens() {
        Log.info("Adding screens");
        screens = createScreens();
        // Each screen class must appear only once, since both the card name and getScreen() go by
        // class.
        for(AbstractScreen screen : screens) {
            screenContainer.add(screen, screen.getClass().getName());
        }// for
    }// addScreens()

    protected List<AbstractScreen> createScreens() {
        List<AbstractScreen> result = new ArrayList<AbstractScreen>();
        result.add(new BlankScreen(this));
        result.add(new BusyScreen(this));
        result.add(new IdleScreen(this));
        result.add(new StandByScreen(this));
        result.add(new PasswordScreen(this));
        result.add(new JobScreen(this));
        result.add(new ErrorDisplayScreen(this));
        result.add(new TextualInformationScreen(this));
        result.add(new ConfirmationScreen(this));
        result.add(new KeyboardScreen(this));
        result.add(new ShotReviewScreen(this));
        result.add(new ShootingScreen(this));
        result.add(new VideoShootingScreen(this));
        result.add(new PrintingScreen(this));
        result.add(new FlashInformationScreen(this));
        result.add(new PaymentScreen(this));
        result.add(new SelectionScreen(this));
        result.add(new VisualInformationScreen(this));
        return result;
    }// createScreens()

    public AbstractScreen getCurrentScreen() {
        return currentScreen;
    }// getCurrentScreen()

    /**
     * Progressively fades the glass pane in (brighten) or out.
     */
    public void bright(boolean brighten) {
        bright(brighten, true);
    }// bright(boolean)

    /**
     * Fades the glass pane in (brighten) or out, progressively or at once.
     */
    public void bright(boolean brighten, boolean progressively) {
        // Progressive steps of 0.34 go 0, 0.34, 0.68, then 1 after clamping, and 1, 0.66, 0.32,
        // then 0 after clamping. That makes three steps of 50 ms each. With progressively false, a
        // single step is taken. The sleeps happen on the calling thread.
        final float OPACITY_INCREMENT = progressively ? 0.34f : 1f;
        final long INCREMENT_DELAY_MISSLISECONDS = 50;
        if(brighten) {
            while(translucentGlassPane.getOpacity() < 1f) {
                translucentGlassPane.setOpacity(Math.min(1f, translucentGlassPane.getOpacity() + OPACITY_INCREMENT));
                repaintAllImmediately();
                MiscUtils.sleepSafely(INCREMENT_DELAY_MISSLISECONDS);
            }
        } else {
            while(translucentGlassPane.getOpacity() > 0f) {
                translucentGlassPane.setOpacity(Math.max(0f, translucentGlassPane.getOpacity() - OPACITY_INCREMENT));
                repaintAllImmediately();
                MiscUtils.sleepSafely(INCREMENT_DELAY_MISSLISECONDS);
            }
        }
    }// bright(boolean, boolean)

    /**
     * Resets the credit value to 0.
     */
    public void resetCredit() {
        double lostCredit = getCurrentCredit();
        // A zero credit returns early. Listeners are not notified and no aborted session is
        // reported.
        if(lostCredit == 0d)
            return;

        // The credit is cleared, and listeners notified, before the lost amount is reported.
        setCurrentCredit(0d);
        Analytics.sessionAborted(lostCredit);
    }// resetCredit()

    /**
     * Does whatever is needed to set up the operation of the underlying subsystems.
     */
    public void prepareEnvironment() {
        Log.info("Preparing execution environment");
        License.validateKey();
        TheDatabase.initialize();
        // These interrupt checks let the caller cancel preparation by interrupting this thread.
        // The method then returns quietly, and the interrupt flag stays set.
        if(Thread.currentThread().isInterrupted())
            return;
        if(TheConfiguration.SystemConfiguration.allowActivePowerManagement) {
            PowerManager.get().start();
        }
        if(TheConfiguration.PaymentConfiguration.enabled) {
            CoinAcceptor.get().start();
        }
        if(TheConfiguration.PrintMediaConfiguration.enabled) {
            FormattedPicturePrintingManager.get().getPrintingStrategy().handleEnvironmentSetupEvent();
        }
        if(Thread.currentThread().isInterrupted())
            return;

        Log.info("Checking camera device");
        if(TheConfiguration.CameraConfiguration.deviceFullName.length() == 0)
            throw new StandardError(T.t("The camera device was not specified in the configuration"));
        if(Thread.currentThread().isInterrupted())
            return;
        Log.info("Checking audio device");
        // A 1 ms silent clip forces the audio output to initialize, so an audio failure shows up
        // during preparation.
        Audio.play(SoundTrack.DEFAULT, TheConstants.silence1msSoundData, true); // force initialization of audio output
        Log.info("Environment successfully prepared");
        if(Thread.currentThread().isInterrupted())
            return;
        MiscUtils.alertForCompletion();
    }// prepareEnvironment()

    /**
     * Frees the subsystems used by the application.
     */
    public void cleanUpEnvironment() {
        Log.info("Cleaning execution environment");
        Audio.stop(SoundTrack.DEFAULT);
        Camera.get().setVideoComponentImageFrozen(false);
        Camera.get().setDisplayFilter(null);
        // The same configuration flags as in prepareEnvironment() decide which subsystems are
        // stopped.
        if(TheConfiguration.PaymentConfiguration.enabled) {
            CoinAcceptor.get().stop();
        }
        if(TheConfiguration.PrintMediaConfiguration.enabled) {
            FormattedPicturePrintingManager.get().getPrintingStrategy().handleEnvironmentCleanupEvent();
        }
        if(TheConfiguration.SystemConfiguration.allowActivePowerManagement) {
            PowerManager.get().stop();
        }
    }// cleanUpEnvironment()

    /**
     * Repaints the screen area, with immediate painting.
     */
    public void repaintScreenAreaImmediately() {
        if(TheConfiguration.ScreensConfiguration.rotationAngleDegrees == 0) {
            MiscUtils.repaintImmediately(screenContainer);
        } else {
            // when rotated, the whole window is repainted
            repaintAllImmediately();
        }
    }// repaintScreenAreaImmediately()

    /**
     * Repaints the whole window, with immediate painting.
     */
    public void repaintAllImmediately() {
        // The background panel is the content pane's only child, so repainting it repaints the
        // whole window content.
        MiscUtils.repaintImmediately(backgroundPanel);
    }// repaintAllImmediately()

    /**
     * Displays the Busy screen while the specified runnable executes.
     * @param runnable
     * the runnable to execute
     */
    public void showBusyWhile(final Runnable runnable) {
        // Must be called on the event dispatch thread, because display() asserts it. The blank
        // screen is shown first, so a task that ends before the threshold never brings up the busy
        // screen.
        BlankScreen blankScreen = getScreen(BlankScreen.class);
        display(blankScreen);

        final Throwable[] error = new Throwable[1];
        // The worker's throwable is kept in a one-element array so it can be rethrown on the
        // calling thread once the worker has ended.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    runnable.run();
                } catch(Throwable t) {
                    error[0] = t;
                }
            }// run()
        }, MiscUtils.formatThreadName(ExecutionWindow.class, "Busy Worker"));
        thread.start();
        try {
            // Waits at most the configured threshold. With a 500 ms threshold, a 300 ms task
            // leaves only the blank screen on view, while a 2000 ms task switches to the busy
            // screen at 500 ms.
            thread.join(TheConfiguration.ScreensConfiguration.waitScreenActivationThresholdMilliseconds);
        } catch(InterruptedException e) {
            // An interrupt of the calling thread during the wait surfaces as an UnexpectedError,
            // and the worker keeps running.
            throw new UnexpectedError(e);
        }
        if(thread.isAlive()) {
            BusyScreen busyScreen = getScreen(BusyScreen.class);
            display(busyScreen);
            // Once shown, the busy screen stays for at least the configured minimum duration, even
            // if the worker finishes sooner.
            MiscUtils.sleepSafely(TheConfiguration.ScreensConfiguration.waitScreenMinimumDurationMilliseconds);
            while(thread.isAlive()) {
                MiscUtils.relieveCPU();
            }// while
        }
        // This read sees the worker's write, because a completed join() or a false isAlive() makes
        // all of the worker's actions visible to this thread.
        if(error[0] != null) {
            ErrorManager.rethrow(error[0]);
        }
    }// showBusyWhile(Runnable)

    /**
     * Requests display of the specified screen.
     * @param screen
     * the screen to display
     */
    public void display(final AbstractScreen screen) {
        // Preconditions: the call is on the event dispatch thread, and the screen is already a
        // child of the screen container, which addScreens() ensures. Displaying the current screen
        // again fails the next assertion.
        Assertion.check(new Assertion.Predicate() {

            @Override
            protected boolean isTrue() {
                boolean isInUIThread = SwingUtilities.isEventDispatchThread();
                boolean isScreenRegistered = Arrays.asList(screenContainer.getComponents()).contains(screen);
                if(isInUIThread && isScreenRegistered) {
                    return true;
                }
                return false;
            }// isTrue()
        });
        if(currentScreen != null) {
            Assertion.check(new Assertion.Predicate() {

                @Override
                protected boolean isTrue() {
                    if(currentScreen != screen) {
                        return true;
                    }
                    return false;
                }// isTrue()
            });
            // The previous screen is marked as ended before the new one is prepared, but it is
            // only told it is hidden after the card switch and the immediate repaint.
            currentScreen.markScreenAsEnded(true);
        }
        screen.prepareToDisplay();
        // The card name is the screen's fully qualified class name, the same key addScreens()
        // registers it under.
        screenContainerLayout.show(screenContainer, screen.getClass().getName());

        // the following call ensures that:
        // 1. the previous screen gets updated before the animation starts, so that the last screen immediate state
        // is cleanly transitioned to the current one
        // 2. the first screen displayed at the application start is painted by the time the execution window becomes
        // visible
        repaintAllImmediately();
        if(currentScreen != null) {
            currentScreen.onceHidden();
        }
        // currentScreen changes only after the previous screen's onceHidden(), so
        // getCurrentScreen() still returns the old screen during the switch and its hide callback.
        currentScreen = screen;
        screen.screenBegins();
        screen.onceDisplayed();
    }// display(AbstractScreen)

    protected static ExecutionWindow CURRENT_INSTANCE;

    protected static final long serialVersionUID = 1L;

    /**
     * The panel holding the screens.
     */
    protected TransparentPanel screenContainer;

    /**
     * The card layout where all the screens are framed.
     */
    protected CardLayout screenContainerLayout;

    /**
     * The screen currently displayed.
     */
    protected AbstractScreen currentScreen;

    /**
     * The credit label.
     */
    protected JLabel creditLabel;

    /**
     * The current credit.
     */
    protected double currentCredit = 0;

    /**
     * The listeners interested in credit changes.
     */
    protected List<CreditListener> creditListeners = new ArrayList<CreditListener>();

    /**
     * The glass pane used to fade out the content.
     */
    protected TranslucentGlassPane translucentGlassPane;
    /**
     * Kept so that cleanUp() can remove this exact listener instance from the coin acceptor.
     */
    protected ICoinEventListener coinAcceptorListener;

    /**
     * The screens where all the operation takes place.
     */
    protected java.util.List<AbstractScreen> screens;

    /**
     * The panel in which all the possible components are laid.
     */
    protected JPanel componentsPanel;

    /**
     * The panel drawing the background image, if any.
     */
    protected JPanel backgroundPanel;

    /**
     * The possible image filling the background panel.
     */
    protected BufferedImage scaledBackgroundImage;

    /**
     * The input method handler.
     */
    protected Input input;

    /**
     * The feature engine.
     */
    protected FeatureEngine featureEngine;

    /**
     * A credit listener.
     */
    public interface CreditListener {

        /**
         * Handles the fact that the session credit value changed.
         */
        public void handleCreditChange();
    }// CreditListener
}
