package xy.phoyo.device.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;

import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.util.MiscUtils;

/**
 * Somehow related to a {@link AbstractInputMethod input method}, an action code (usually
 * the integer associated with a physical button or key on the device), and a displayed Java handler
 * for the physicl button (identified by its button object). Configure the actions code to
 * execute the given Java action listener (when clicked) and apply to the given Java buon
 * the following:
 * <ul>
 * <li>keep trace of each configured buttons</li>
 * <li>ignore the given listener while the given button is disabled</li>
 * <li>play the pushed button sound (if enabled) before executing the given listener</li>
 * </ul>
 * 
 */
public class InputActionScreenBinding {

    /** The associated input method. */
    private AbstractInputMethod method;
    /** The associated action activation code. */
    private int inputActionNumber;
    /** Indicates whether sound should be played when activating the bound action. */
    private boolean soundEnabled = true;
    /** Refrence to the button-related data kept by the parent Input. */
    private Map<AbstractScreen, Map<Integer, JButton>> buttonByInputNumberByScreen;

    /**
     * @param method
     *            the associated input method
     * @param inputActionNumber
     *            the associated button code
     */
    public InputActionScreenBinding(AbstractInputMethod method, int inputActionNumber) {
        this.method = method;
        this.inputActionNumber = inputActionNumber;
        buttonByInputNumberByScreen = method.getInput().getButtonByInputNumberByScreen();
    }

    /**
     * Configure an action controlled by an event generated from the associated locical button.
     * 
     * @param control
     *            the logical button to configure
     * @param actionListener
     *            the listener to execute when the button is pushed
     */
    public void configure(JButton control, ActionListener actionListener) {
        // wrap the action listener into the sound-playing wrapper
        actionListener = new SoundEnabledActionListener(actionListener);
        // wrap the action listener into the button-enabled wrapper
        actionListener = new EnabledButtonOnlyActionListener(control, actionListener);
        // configure the logical button click handling via the method
        method.configureActionControl(control, inputActionNumber, actionListener);
        // keep trace of the following configuration:
        // (screen, physicalButton, logicalButton)
        traceButtonLocation(control, inputActionNumber);
    }

    /**
     * Unconfigure an action controlled by an event generated from the associated locical
     * button.
     * 
     * @param control
     *            the logical button to configure
     */
    public void unconfigure(JButton control) {
        // unconfigure the logical button from the method
        // (quit activation code on button primary event)
        method.unconfigureActionControl(control);
        // unkeep trace of the previous following configuration:
        // (screen, physicalButton, logicalButton)
        untraceButtonLocation(control);
    }

    /**
     * Enable or disable the sound every execution of the action.
     * 
     * @param b
     *            true to enable, false ti disable
     * @return this binding
    */
    public InputActionScreenBinding soundEnabled(boolean b) {
        // The flag is read on each click, not at configure time, so changing it also affects
        // buttons that are already configured.
        soundEnabled = b;
        return this;
    }

    /**
     * Trigger manually the action with the associated input method.
     */
    public void trigger() {
        method.trigger(inputActionNumber);
    }

    /**
     * Memorize the fact that a button binding position was established between the physical button
     * associated with the given action activation code and the given logical button, on the
     * screen that contains this buton.
     * 
     * @param button
     *            the logical button to trace
     * @param inputActionNumber
     *            the physical button associated with this logical button (will be used as
     *            the associated action code for the associated input method)
     */
    private void traceButtonLocation(JButton button, int inputActionNumber) {
        // get the screen that contains this button
        AbstractScreen screen = MiscUtils.getScreenAncestor(button);

        // check to make sure a screen was found
        if (screen == null) {
            // By the time this runs, configure has already handed the wrapped listener to the
            // method. The exception does not undo that. A button must be added to a screen before
            // it is configured.
            throw new UnexpectedError("Cannot configure event handling on button that is not in a screen");
        }

        // get physical button configurations for the screen that contains this button
        // (if the screen was not registered yet, insert an empty map and get it)
        Map<Integer, JButton> buttonByInputNumber = buttonByInputNumberByScreen.get(screen);
        // The per-screen map is created on first use. It is dropped again in untraceButtonLocation
        // once its last binding is removed.
        if (buttonByInputNumber == null) {
            buttonByInputNumber = new HashMap<Integer, JButton>();
            buttonByInputNumberByScreen.put(screen, buttonByInputNumber);
        }

        // test to see if an action is not already configured for that button
        if (buttonByInputNumber.values().contains(button)) {
            // Each logical button may hold at most one action number per screen. This test scans
            // the values, so it is linear in the number of bindings on the screen.
            throw new UnexpectedError("Conflicting button configuration: 1 logical button "
                + "connected more than once to a physical button: " + "screen=" + screen + ", logicalButton=" + button);
        }

        // test to see if that physical button is not already configured
        if (buttonByInputNumber.keySet().contains(inputActionNumber)) {
            // Each action number may drive at most one button per screen. Together with the check
            // above, this keeps the per-screen map one-to-one, which the reverse lookup in
            // untraceButtonLocation relies on.
            throw new UnexpectedError("Conflicting button configuration: 1 physical button "
                + "connected to many logical buttons: " + "screen=" + screen + ", inputActionNumber="
                + inputActionNumber + ", logicalButton=" + button);
        }

        // everything is ok => memorize the complete button location on the screen
        buttonByInputNumber.put(inputActionNumber, button);
    }

    /**
     * Memorize the fact that a button binding position was disestablished between the physical button
     * associated with the given action activation code and the given logical button, on the
     * screen that contains this buton.
     * 
     * @param button
     *            the logical button previousely traced
     */
    private void untraceButtonLocation(JButton button) {
        // get the screen that contains this button
        AbstractScreen screen = MiscUtils.getScreenAncestor(button);

        // check to make sure a screen was found
        if (screen == null) {
            // A button with no screen is an error here. A screen with no bindings, below, is
            // silently accepted.
            throw new UnexpectedError("Error while trying to disconnect a logical "
                + "button that is not contained in a screen: logicalButton=" + button);
        }

        // get physical button configurations for the screen that contains this button
        Map<Integer, JButton> buttonByInputNumber = buttonByInputNumberByScreen.get(screen);

        // Untracing a button on a screen that was never traced, or was already emptied, does
        // nothing.
        if (buttonByInputNumber == null) {
            // no binding for this screen => return
            return;
        }

        // find the physical button associated with the given logical button (quit if not found)
        int inputActionNumber = -1;
        // The reverse lookup matches by identity (==), not equals. It is linear in the number of
        // bindings on the screen.
        for (Map.Entry<Integer, JButton> entry : buttonByInputNumber.entrySet()) {
            if (entry.getValue() == button) {
                inputActionNumber = entry.getKey().intValue();
                break;
            }
        }
        // -1 marks "not found", so an action number of -1 can never be untraced.
        if (inputActionNumber == -1) {
            return;
        }

        // remove the ceonfiguration for the given logical button
        buttonByInputNumber.remove(inputActionNumber);

        // remove the screen data if there are no more buttons configured for this screen
        if (buttonByInputNumber.size() == 0) {
            // An empty screen entry is removed so that the shared map only holds screens that
            // still have bindings.
            buttonByInputNumberByScreen.remove(screen);
        }
    }

    /**
     * Clear all button bindings that have been traced thus far. You should consider using this only
     * when all buttons have been safely removed from their respective screen. For now, the
     * fumplementation is as of:
     * 
     * <pre>
     * buttonByInputNumberByScreen.clear();
     * </pre>
     */
    public void untraceAllButtonLocations() {
        // This empties the map for every screen. It does not remove any listener from the buttons
        // or from the method.
        buttonByInputNumberByScreen.clear();
    }

    /**
     * Decores an action listener by a play-sound function when the action is executed.
     * 
     */
    private class SoundEnabledActionListener implements ActionListener {

        /** The decorated action listener. */
        private ActionListener actionListener;

        /**
         * @param actionListener
         *            the action listener to execute when the configures button is clicked
         */
        public SoundEnabledActionListener(ActionListener actionListener) {
            this.actionListener = actionListener;
        }

        /** The action that executes the listener. */
        @Override
        public void actionPerformed(ActionEvent e) {
            // The sound plays before the wrapped listener runs. This wrapper sits inside the
            // enabled check, so a disabled button plays no sound.
            if (soundEnabled)
                Audio.play(SoundTrack.DEFAULT, TheConstants.pushedButtonSoundData, true);
            actionListener.actionPerformed(e);
        }
    }

    /**
     * Decores an action listener by a condition to execute the listener only if the given button
     * is enabled.
     * 
     */
    private class EnabledButtonOnlyActionListener implements ActionListener {

        private ActionListener actionListener;
        private JButton button;

        /**
         * @param button
         *            the button to check for enabling condition
         * @param actionListener
         *            the action listener to execute when the button is enabled and clicked
         */
        public EnabledButtonOnlyActionListener(JButton button, ActionListener actionListener) {
            this.button = button;
            this.actionListener = actionListener;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The enabled state is read at event time. This is the outermost wrapper, so a
            // disabled button neither plays the sound nor runs the listener.
            if (!button.isEnabled()) {
                return;
            }
            actionListener.actionPerformed(e);
        }
    }

}
