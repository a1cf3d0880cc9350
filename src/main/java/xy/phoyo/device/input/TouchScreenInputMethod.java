package xy.phoyo.device.input;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.Assertion;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;

/**
 * An input method that accepts user clicks on the touched button:
 * <ul>
 * <li>the configured action is executed when the button is clicked while this method is enabled
 * <li>selectable controls are activated when the press and release locations are close enough
 * <li>triggering an action clicks the matching button of the current screen
 * </ul>
 * 
 */
public class TouchScreenInputMethod extends AbstractInputMethod {

    /**
     * @param input
     *            the parent input
     */
    public TouchScreenInputMethod(Input input) {
        super(input);
    }

    /**
     * This flag only guards the listeners added by configureActionControl. Selectable and oriented
     * controls respond regardless of it.
     */
    private boolean enabled = false;

    @Override
    public void enable() {
        this.enabled = true;
    };

    @Override
    public void disable() {
        this.enabled = false;
    };

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public static String getTouchButtonMessage() {
        return T.t("Touch me");
    }

    /**
     * @see xy.phoyo.device.input.AbstractInputMethod#configureActionControl(javax.swing.JButton,
     *      int, java.awt.event.ActionListener)
     */
    @Override
    public void configureActionControl(final JButton control, final int inputActionNumber, final ActionListener actionListener) {
        super.configureActionControl(control, inputActionNumber, actionListener);
        ActionListener preActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is read at click time, so clicks made while disabled are dropped rather
                // than queued.
                if (!enabled)
                    return;
                Log.info(TouchScreenInputMethod.this + " button " + inputActionNumber + " activated");
                // The wrapped listener always receives a null event and must not depend on it.
                actionListener.actionPerformed(null);
            }
        };

        control.removeActionListener((ActionListener) control.getClientProperty(ActionListener.class));
        control.addActionListener(preActionListener);
        control.putClientProperty(ActionListener.class, preActionListener);
        Assertion.check(new Assertion.Predicate() {
            @Override
            protected boolean isTrue() {
                return Arrays.asList(control.getActionListeners()).contains(preActionListener);
            }
        });
    }

    /**
     * @see xy.phoyo.device.input.AbstractInputMethod#unconfigureActionControl(javax.swing.JButton)
     */
    @Override
    public void unconfigureActionControl(final JButton control) {
        // un-overide the background click image
        control.putClientProperty("BACKGROUND_IMAGE", null);

        // remove the listener stored on the control and check that it is gone
        final ActionListener listener = (ActionListener) control.getClientProperty(ActionListener.class);
        control.removeActionListener(listener);
        Assertion.check(new Assertion.Predicate() {
            @Override
            protected boolean isTrue() {
                return !Arrays.asList(control.getActionListeners()).contains(listener);
            }
        });
    }

    /**
     * @see xy.phoyo.device.input.AbstractInputMethod#configureSelectableControl(java.awt.Component,
     *      java.awt.event.ActionListener)
     */
    @Override
    public void configureSelectableControl(final Component control, final ActionListener actionListener) {
        control.addMouseListener(new MouseAdapter() {

            /**
             * The last event generated on the mouse pressed event.
             */
            private MouseEvent lastPressedEvent;

            /**
             * Memorize the last mouse pressed event and behave normally.
             * 
             * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
             */
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the latest press is kept. It is never cleared, so a later release is
                // compared with whatever press came last.
                lastPressedEvent = e;
                super.mousePressed(e);
            }

            /**
             * Execute the action if the release matches the last press and did not slip too far.
             * 
             * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                // nothing to do if no press was recorded
                if (lastPressedEvent == null) {
                    return;
                }
                // the press and the release must come from the same source and button
                if (lastPressedEvent.getSource() != e.getSource()) {
                    return;
                }
                if (lastPressedEvent.getButton() != e.getButton()) {
                    return;
                }
                // The allowed slip is half an inch in pixels, using integer division. At 96 dpi
                // that gives 48, so a release 47.9 pixels away still acts and one 48 pixels away
                // does not.
                int MAX_SLIP = Toolkit.getDefaultToolkit().getScreenResolution() / 2;
                if (e.getLocationOnScreen().distance(lastPressedEvent.getLocationOnScreen()) < MAX_SLIP) {
                    actionListener.actionPerformed(null);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     * @see xy.phoyo.device.input.AbstractInputMethod#configureOrientedSelectionChangeControl(JButton,
     *      java.awt.event.ActionListener, boolean)
     */
    @Override
    public void configureOrientedSelectionChangeControl(final JButton control, final ActionListener actionListener,
        boolean repetionEnabled) {
        // With repetition, the action fires on press, without waiting for release, and repeats
        // while the button stays armed.
        if (repetionEnabled) {
            control.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    repeatAction();
                }

                /**
                 * Execute the repetitive action.
                 */
                private void repeatAction() {
                    actionListener.actionPerformed(null);
                    // The pause runs before the next step is queued, so repetitions are at least
                    // the configured delay apart.
                    MiscUtils.sleepSafely(TheConfiguration.ScreensConfiguration.actionRepetitionDelayMilliseconds);
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // The model is no longer armed once the press ends or the pointer
                            // leaves the button, and that stops the chain.
                            if (!control.getModel().isArmed())
                                return;
                            repeatAction();
                        }
                    });
                }
            });
        } else {
            // Without repetition, the action fires on a normal completed click.
            control.addActionListener(actionListener);
        }
    }

    /**
     * @see xy.phoyo.device.input.AbstractInputMethod#trigger(int)
     */
    @Override
    public void trigger(final int inputActionNumber) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The button is looked up when the queued task runs, so it belongs to whichever
                // screen is current at that moment.
                JButton button = getInput().getCurrentScreenButton(inputActionNumber);
                if (button == null)
                    return;
                // doClick goes through the button's own action listeners, so the enabled check in
                // the configured listener still applies.
                button.doClick();
            }
        });
    }

}
