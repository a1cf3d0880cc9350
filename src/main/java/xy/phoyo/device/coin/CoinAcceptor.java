/*
 * Keeps one process-wide coin acceptor, chosen by a configured driver name, and passes coin events
 * to its listeners. get() lazily builds a driver manager whose callbacks create, discard, start
 * and stop INSTANCE. It calls manage() on every access, so the instance follows configuration
 * changes before it is returned. Listeners live on each instance, so when the driver is replaced
 * the new instance starts with an empty list.
 */
package xy.phoyo.device.coin;

import java.util.ArrayList;
import java.util.List;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.device.AbstractDeviceService;
import xy.phoyo.device.AbstractHotDeviceDriverConfigurationManagement;
import xy.phoyo.error.StandardError;

public abstract class CoinAcceptor extends AbstractDeviceService {

	/**
	 * Assigned or cleared only by the driver manager's callbacks in get().
	 */
	private static CoinAcceptor INSTANCE;
	private static AbstractHotDeviceDriverConfigurationManagement<String> driverManager;

	private List<ICoinEventListener> listeners = new ArrayList<ICoinEventListener>();

	/**
	 * The method is synchronized so that concurrent first calls build just one manager.
	 */
	public static synchronized CoinAcceptor get() {
		if (driverManager == null) {
			driverManager = new AbstractHotDeviceDriverConfigurationManagement<String>() {
				@Override
				protected String getExpectedDriverName() {
					return TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.deviceDriverWaferEU1OrKeyBasedOrProcessBased;
				}

				@Override
				protected boolean sameDriver(String driver1, String driver2) {
					// Driver names are compared with case-sensitive equality.
					return driver1.equals(driver2);
				}

				@Override
				protected void installExpectedDriver() {
					// "WaferEU1" is accepted only when the EU1 driver is enabled. Otherwise no
					// other branch matches, so the final branch throws.
					if (TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.deviceDriverWaferEU1OrKeyBasedOrProcessBased.equals("WaferEU1")
								&& !EU1CoinAcceptor.DISABLED) {
						INSTANCE = new EU1CoinAcceptor();
					} else if (TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.deviceDriverWaferEU1OrKeyBasedOrProcessBased.equals("KeyBased")) {
						INSTANCE = new KeyBasedCoinAcceptor();
					} else if (TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.deviceDriverWaferEU1OrKeyBasedOrProcessBased.equals("ProcessBased")) {
						INSTANCE = new ProcessBasedCoinAcceptor();
					} else {
						throw new StandardError("Invalid coin acceptor device driver name: '" + TheConfiguration.PaymentConfiguration.CoinAcceptorConfiguration.deviceDriverWaferEU1OrKeyBasedOrProcessBased + "'");
					}
				}

				@Override
				protected void uninstallCurrentDriver() {
					INSTANCE = null;
				}

				@Override
				protected boolean isDeviceActive() {
					return INSTANCE.isActive();
				}

				@Override
				protected void activateDevice() {
					INSTANCE.start();
				}

				@Override
				protected void deactivateDevice() {
					INSTANCE.stop();
				}

			};
		}
		driverManager.manage();
		return INSTANCE;
	}

	/**
	 * Returns the live list, so adding to it registers a listener on this instance.
	 */
	public List<ICoinEventListener> getListeners() {
		return this.listeners;
	}

	/**
	 * Listeners are notified synchronously in the order they were added, and an exception from one
	 * stops the rest.
	 */
	public void fireCoinReceived(int channel) {
		for (ICoinEventListener l : this.getListeners()) {
			l.handleCoinReceived(channel);
		}
	}

	/**
	 * This is a manual run that initializes the application and prints each received coin channel.
	 */
	public static void main(String[] args) throws Throwable {
		Main.initializeApplication();
		EU1CoinAcceptor.get().getListeners().add(new ICoinEventListener() {

			@Override
			public void handleCoinReceived(int channel) {
				System.out.println("coin received on channel " + channel);
			}

			@Override
			public void handleError(Exception e) {
				e.printStackTrace(System.out);
			}
		});
		EU1CoinAcceptor.get().start();
	}
}
