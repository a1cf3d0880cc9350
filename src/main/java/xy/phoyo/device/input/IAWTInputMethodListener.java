/*
 * Callback notified by AWTInputMethod of each possible activation and deactivation code it sees.
 */
package xy.phoyo.device.input;

public interface IAWTInputMethodListener {

	public void handlePossibleActionActivationAWTEvent(AWTInputMethod awtInputMethod, int awtEventCode);

	public void handlePossibleDeactionActivationAWTEvent(AWTInputMethod awtInputMethod, int awtEventCode);

}
