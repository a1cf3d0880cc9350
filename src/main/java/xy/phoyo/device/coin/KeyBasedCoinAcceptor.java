/*
 * Turns key presses from the application's AWT event stream into coin events. A global listener is
 * registered in setUp and removed in cleanUp. It compares each key-pressed code against six
 * configured key codes and reports channel 1 to 6. Activation and interruption need no work,
 * because the listener checks isActive() on every event.
 */
package xy.phoyo.device.coin;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import xy.phoyo.TheConfiguration;
import xy.phoyo.util.MiscUtils;

public class KeyBasedCoinAcceptor extends CoinAcceptor {
	private AWTEventListener listener;
	
	public KeyBasedCoinAcceptor() {
		listener = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				// Events that arrive while the acceptor is inactive are dropped, so keys pressed
				// before activation or after interruption produce no coins.
				if(!isActive()) return;
				if (!(event instanceof KeyEvent)) return;
		        KeyEvent keyEvt = (KeyEvent) event;
		        // KEY_EVENT_MASK also delivers released and typed events for the same keystroke,
		        // so only KEY_PRESSED counts, which gives one coin per keystroke.
		        if (keyEvt.getID() != KeyEvent.KEY_PRESSED) return;
		        // Codes are checked in order, so if two configured codes are equal the lower
		        // channel wins, and an unmapped key fires nothing.
		        if (keyEvt.getKeyCode() == TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.channel1KeyCode) {
		        	fireCoinReceived(1);
		        } else if (keyEvt.getKeyCode() == TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.channel2KeyCode) {
		        	fireCoinReceived(2);
		        } else if (keyEvt.getKeyCode() == TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.channel3KeyCode) {
		        	fireCoinReceived(3);
		        } else if (keyEvt.getKeyCode() == TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.channel4KeyCode) {
		        	fireCoinReceived(4);
		        } else if (keyEvt.getKeyCode() == TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.channel5KeyCode) {
		        	fireCoinReceived(5);
		        } else if (keyEvt.getKeyCode() == TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.KeyBasedConfiguration.channel6KeyCode) {
		        	fireCoinReceived(6);
		        }
			}
		};
	}
	
	@Override
	protected void setUp() throws Exception {
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);		
	}

	@Override
	protected void triggerActivation() throws Exception {
		// no implementation
	}

	@Override
	protected void triggerInterruption() throws Exception {
		// no implementation
	}

	@Override
	protected void waitForCompleteInterruption() {
		// no implementation
	}
	
	@Override
	protected void cleanUp() throws Exception {
		MiscUtils.removeAWTEventListener(listener);
	}
}
