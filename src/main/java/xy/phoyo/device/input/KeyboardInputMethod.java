/*
 * Routes keyboard presses and releases to action numbers 1 and 2 through the AWT base class, while
 * a private touch-screen method receives each enable, disable, configure and unconfigure call too,
 * so the same buttons also respond to direct clicks. The base class relies on getAWTEventCode to
 * map an action number to a configured key code and on the listener to pull key codes out of
 * events. Configuration goes to the base first and the touch helper second; unconfiguration undoes
 * them in reverse order.
 */
package xy.phoyo.device.input;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

import xy.phoyo.TheConfiguration;
import xy.phoyo.error.UnexpectedError;

/**
 * An input method that acccepts a keyboard-generated event:
 * <ul>
 * <li>the configured keys are identified with an AWT KeyEvent event code
 * <li>the monitored events are KeyEvent.KEY_PRESSED for activation and KeyEvent.KEY_RELEASED for deactivation
 * <li>the controls are also configured for touch screen clicks
 * </ul>
 * 
 */
public class KeyboardInputMethod extends AWTInputMethod {

    /**
     * Touch screen util
     */
    private TouchScreenInputMethod touchScreenUtil;

    /**
     * @param input
     *            the parent input
     */
    public KeyboardInputMethod(Input input) {
        super(input);
        // A separate touch method on the same parent input, reachable only through this object, so
        // its enabled flag follows this method's enable and disable calls.
        touchScreenUtil = new TouchScreenInputMethod(input);
    }

    /**
     * @see xy.phoyo.device.input.TouchScreenInputMethod#enable()
     */
    @Override
    public void enable() {
        touchScreenUtil.enable();
        super.enable();
    }

    /**
     * @see xy.phoyo.device.input.TouchScreenInputMethod#disable()
     */
    @Override
    public void disable() {
        touchScreenUtil.disable();
        super.disable();
    }

    /**
     * @see xy.phoyo.device.input.TouchScreenInputMethod#configureActionControl(javax.swing.JButton,
     *      int, java.awt.event.ActionListener)
     */
    @Override
    public void configureActionControl(JButton control, int inputActionNumber, ActionListener actionListener) {
        super.configureActionControl(control, inputActionNumber, actionListener);
        touchScreenUtil.configureActionControl(control, inputActionNumber, actionListener);
    }

    /**
     * @see xy.phoyo.device.input.TouchScreenInputMethod#unconfigureActionControl(javax.swing.JButton)
     */
    @Override
    public void unconfigureActionControl(JButton control) {
        // Reverse of the configure order: the touch listener stored on the button is removed
        // before the base class drops its key binding.
        touchScreenUtil.unconfigureActionControl(control);
        super.unconfigureActionControl(control);
    }

    /**
     * @see xy.phoyo.device.input.TouchScreenInputMethod#configureSelectableControl(java.awt.Component,
     *      java.awt.event.ActionListener)
     */
    @Override
    public void configureSelectableControl(Component control, ActionListener actionListener) {
        super.configureSelectableControl(control, actionListener);
        touchScreenUtil.configureSelectableControl(control, actionListener);
    }

    /**
     * @see xy.phoyo.device.input.TouchScreenInputMethod#configureOrientedSelectionChangeControl(javax.swing.JButton, java.awt.event.ActionListener, boolean)
     */
    @Override
    public void configureOrientedSelectionChangeControl(JButton control, ActionListener actionListener, boolean repetionEnabled) {
        super.configureOrientedSelectionChangeControl(control, actionListener, repetionEnabled);
        // The repetition flag reaches only the base class; the touch helper is called with just
        // the control and listener.
        touchScreenUtil.configureOrientedSelectionChangeControl(control, actionListener);
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#getAWTEventCode(int)
     */
    @Override
    protected int getAWTEventCode(int inputActionNumber) {
        if (inputActionNumber == 1) {
            return TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.keyCode1;
        } else if (inputActionNumber == 2) {
            return TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.keyCode2;
        } else {
            // Only actions 1 and 2 have keys; for example trigger(3) ends here with an
            // UnexpectedError.
            throw new UnexpectedError();
        }
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#getAWTEventType()
     */
    @Override
    public long getAWTEventType() {
        // Mouse events pass this mask too, so the touch helper's click handling can work, but the
        // listener below returns -1 for them because they are not KeyEvents.
        return AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK;
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#createAWTEventListener()
     */
    @Override
    public AWTInputMethod.AbstractAWTEventListener createAWTEventListener() {
        return new MyKeyboardEventListener();
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#generateAWTEvent(int)
     */
    @Override
    public AWTEvent generateAWTEvent(int inputActionNumber) {
        // Synthesises a key press with the execution window as source, no modifiers and no
        // character; for action 2 the key code is keyCode2, so the listener sees it as a real
        // press.
        return new KeyEvent(getInput().getExecutionWindow(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, getAWTEventCode(inputActionNumber),
            KeyEvent.CHAR_UNDEFINED);
    }

    /**
     * The Hardware Input listener for keyboard-type devices.
     * 
     */
    private class MyKeyboardEventListener extends AbstractAWTEventListener {

        /**
         * @see xy.phoyo.device.input.AWTInputMethod.AbstractAWTEventListener#getActionActivationAWTEventCode(java.awt.event.InputEvent)
         */
        @Override
        protected int getActionActivationAWTEventCode(InputEvent ev) {
            // -1 means "no action code" for any event that is not a key event, such as the mouse
            // events the mask also admits.
            if (!(ev instanceof KeyEvent))
                return -1;
            KeyEvent keyEvt = (KeyEvent) ev;
            // Only KEY_PRESSED activates; typed and released events yield -1 here.
            if (keyEvt.getID() != KeyEvent.KEY_PRESSED)
                return -1;
            return keyEvt.getKeyCode();
        }

        /**
         * @see xy.phoyo.device.input.AWTInputMethod.AbstractAWTEventListener#getActionDeactivationAWTEventCode(java.awt.event.InputEvent)
         */
        @Override
        protected int getActionDeactivationAWTEventCode(InputEvent ev) {
            if (!(ev instanceof KeyEvent))
                return -1;
            KeyEvent keyEvt = (KeyEvent) ev;
            // Only KEY_RELEASED deactivates, pairing with the press handled above.
            if (keyEvt.getID() != KeyEvent.KEY_RELEASED)
                return -1;
            return keyEvt.getKeyCode();
        }

    }

}
