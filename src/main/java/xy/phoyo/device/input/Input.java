/*
 * Owns the input channel of one execution window. getCurrentMethod lazily creates a hot-driver
 * manager whose installer builds a mouse, keyboard or touch-screen method from the configured
 * channel name; setEnabled, isEnabled, B1 and B2 all go through it. Screens register their buttons
 * per action number in a map keyed by screen. getCurrentScreenButton resolves presses against the
 * window's current screen. main opens a test window with two buttons.
 */
package xy.phoyo.device.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JButton;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.device.AbstractHotDeviceDriverConfigurationManagement;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.screen.AbstractScreen;
import xy.phoyo.window.ExecutionWindow;

public class Input {

	private ExecutionWindow executionWindow;

	private AbstractInputMethod currentMethod;

	private AbstractHotDeviceDriverConfigurationManagement<String> methodManager;

	/**
	 * Weak keys: an entry does not by itself keep its screen reachable.
	 */
	private Map<AbstractScreen, Map<Integer, JButton>> buttonByInputNumberByScreen = new WeakHashMap<AbstractScreen, Map<Integer, JButton>>();

	public Input(ExecutionWindow output) {
		super();
		this.executionWindow = output;
	}

	@Override
	protected void finalize() throws Throwable {
		// Disables the current method when the object is collected, which removes its global AWT
		// listener.
		setEnabled(false);
		super.finalize();
	}

	public ExecutionWindow getExecutionWindow() {
		return this.executionWindow;
	}

	public void setEnabled(boolean b) {
		AbstractInputMethod method = getCurrentMethod();
		// Already in the requested state: nothing is logged or toggled.
		if (b == method.isEnabled())
			return;
		Log.info(new StringBuilder(b ? "Enabling" : "Disabling").append(" input devices").toString());
		if (b)
			method.enable();
		else
			method.disable();
	}

	public boolean isEnabled() {
		return getCurrentMethod().isEnabled();
	}

	public Map<AbstractScreen, Map<Integer, JButton>> getButtonByInputNumberByScreen() {
		return this.buttonByInputNumberByScreen;
	}

	public InputActionScreenBinding B1() {
		return getCurrentMethod().getScreenBinding(1);
	}

	public InputActionScreenBinding B2() {
		return getCurrentMethod().getScreenBinding(2);
	}

	public AbstractInputMethod getCurrentMethod() {

		// Created once; the anonymous manager writes currentMethod through install and uninstall,
		// so the field is read only after manage has run.
		if (this.methodManager == null)
			this.methodManager = new AbstractHotDeviceDriverConfigurationManagement<String>() {

				@Override
				protected String getExpectedDriverName() {
					return TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen;
				}

				@Override
				protected boolean sameDriver(String driver1, String driver2) {
					return driver1.equals(driver2);
				}

				@Override
				protected void installExpectedDriver() {
					// Channel names are compared exactly and case-sensitively; any other value
					// throws StandardError.
					if (TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen
							.equals("Mouse")) {
						currentMethod = new MouseInputMethod(Input.this);
					} else if (TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen
							.equals("Keyboard")) {
						currentMethod = new KeyboardInputMethod(Input.this);
					} else if (TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen
							.equals("TouchScreen")) {
						currentMethod = new TouchScreenInputMethod(Input.this);
					} else
						throw new StandardError(new StringBuilder(
								"Illegal push button mode: '").append(
								TheConfiguration.InputConfiguration.channelMouseOrKeyboardOrTouchScreen)
								.append("'").toString());
				}

				@Override
				protected void uninstallCurrentDriver() {
					currentMethod = null;
				}

				@Override
				protected boolean isDeviceActive() {
					return currentMethod.isEnabled();
				}

				@Override
				protected void activateDevice() {
					currentMethod.enable();
				}

				@Override
				protected void deactivateDevice() {
					currentMethod.disable();
				}
			};
		// Runs on every call, so the returned method is whatever the manager has installed for the
		// current configuration.
		this.methodManager.manage();
		return this.currentMethod;
	}

	public JButton getCurrentScreenButton(int inputActionNumber) {

		// Returns null when the current screen registered no buttons, or none for that number;
		// AWTInputMethod then ignores the event.
		Map<Integer, JButton> buttonByInputNumber = this.buttonByInputNumberByScreen
				.get(this.executionWindow.getCurrentScreen());
		if (buttonByInputNumber == null)
			return null;
		return buttonByInputNumber.get(inputActionNumber);
	}

	public static void main(String[] args) {

		Main.initializeApplication();

		ExecutionWindow w = new ExecutionWindow() {

			private static final long serialVersionUID = 1L;

			AbstractScreen testScreen = new AbstractScreen(this) {

				private static final long serialVersionUID = 1L;

				// Buttons bound to B1 and B2 with sound off; each listener counts presses and
				// shows the count in its label.
				JButton okButton = addScreenButton("OK", getExecutionWindow()
						.getInput().B1().soundEnabled(false),
						new ActionListener() {
							int clickCount = 0;

							@Override
							public void actionPerformed(ActionEvent e) {
								clickCount++;
								okButton.setText(new StringBuilder("OK x ")
										.append(clickCount).toString());
							}
						});
				JButton cancelButton = addScreenButton("CANCEL",
						getExecutionWindow().getInput().B2()
								.soundEnabled(false), new ActionListener() {
							int clickCount = 0;

							@Override
							public void actionPerformed(ActionEvent e) {
								clickCount++;
								cancelButton.setText(new StringBuilder(
										"CANCEL x ").append(clickCount)
										.toString());
							}
						});

				@Override
				public void prepareToDisplay() {
				}

				@Override
				public boolean isScreenInterruptible() {
					return false;
				};
			};

			@Override
			protected List<AbstractScreen> createScreens() {
				return Collections.singletonList(testScreen);
			}

			@Override
			public AbstractFeature getMainFeature() {
				return getFeatureEngine().generateFeature(testScreen);
			}

			@Override
			public void requestClosing() {
				// Closing the test window ends the JVM.
				System.exit(0);
			}
		};
		w.setVisible(true);
	}
}
