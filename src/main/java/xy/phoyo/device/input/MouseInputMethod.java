package xy.phoyo.device.input;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import xy.phoyo.TheConfiguration;
import xy.phoyo.error.UnexpectedError;

/**
 * An input method that acccepts a mouse-generated event:
 * <ul>
 * <li>the configured buttons are identified with an AWT MouseEvent button code
 * <li>the monitored events are MouseEvent.MOUSE_PRESSED for activation and
 * MouseEvent.MOUSE_RELEASED for deactivation
 * </ul>
 * 
 */
public class MouseInputMethod extends AWTInputMethod {

    /**
     * @param input
     *            the parent input
     */
    public MouseInputMethod(Input input) {
        super(input);
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#getAWTEventCode(int)
     */
    @Override
    protected int getAWTEventCode(int inputActionNumber) {
        // Only action numbers 1 and 2 have a mouse button. Any other number throws.
        if (inputActionNumber == 1) {
            return TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.mouseButtonCode1;
        } else if (inputActionNumber == 2) {
            return TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.mouseButtonCode2;
        } else {
            throw new UnexpectedError();
        }
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#getAWTEventType()
     */
    @Override
    public long getAWTEventType() {
        return AWTEvent.MOUSE_EVENT_MASK;
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#createAWTEventListener()
     */
    @Override
    public AWTInputMethod.AbstractAWTEventListener createAWTEventListener() {
        return new MyMouseEventListener();
    }

    /**
     * @see xy.phoyo.device.input.AWTInputMethod#generateAWTEvent(int)
     */
    @Override
    public AWTEvent generateAWTEvent(int inputActionNumber) {
        // The synthetic press sits at (0, 0) with no modifiers, a click count of 0 and no popup
        // trigger. Only the button id matters to the listener.
        return new MouseEvent(getInput().getExecutionWindow(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 0, false,
            getMouseButtonId(inputActionNumber));
    }

    /**
     * Resolves the MouseEvent BUTTONn constant matching the configured mouse button code.
     * 
     * @param inputActionNumber
     *            the action code
     * @return the mouse button id
     */
    private int getMouseButtonId(int inputActionNumber) {
        try {
            // The configured code selects a MouseEvent field by name. For example, a code of 3
            // reads BUTTON3. A code with no such field, such as 4, throws and is reported as a
            // configuration error.
            return MouseEvent.class.getField("BUTTON" + getAWTEventCode(inputActionNumber)).getInt(null);
        } catch (Exception e) {
            throw new UnexpectedError("Invalid push button configuration: Invalid mouse button id: " + getAWTEventCode(inputActionNumber), e);
        }
    }

    /**
     * The Hardware Input listener for mouse-type devices.
     * 
     */
    private class MyMouseEventListener extends AbstractAWTEventListener {

        /**
         * @see xy.phoyo.device.input.AWTInputMethod.AbstractAWTEventListener#getActionActivationAWTEventCode(java.awt.event.InputEvent)
         */
        @Override
        protected int getActionActivationAWTEventCode(InputEvent ev) {
            if (!(ev instanceof MouseEvent))
                return -1;
            MouseEvent moueseEvt = (MouseEvent) ev;
            if (moueseEvt.getID() != MouseEvent.MOUSE_PRESSED)
                return -1;
            // getButton returns the BUTTONn constant, whose value equals n, so it compares
            // directly with the configured code.
            return moueseEvt.getButton();
        }

        /**
         * @see xy.phoyo.device.input.AWTInputMethod.AbstractAWTEventListener#getActionDeactivationAWTEventCode(java.awt.event.InputEvent)
         */
        @Override
        protected int getActionDeactivationAWTEventCode(InputEvent ev) {
            if (!(ev instanceof MouseEvent))
                return -1;
            MouseEvent moueseEvt = (MouseEvent) ev;
            if (moueseEvt.getID() != MouseEvent.MOUSE_RELEASED)
                return -1;
            return moueseEvt.getButton();
        }
    }

}
