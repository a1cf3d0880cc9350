/*
 * Turns AWT input events into presses of on-screen buttons for one physical input channel. enable
 * registers a listener, created by the subclass, with the toolkit for the subclass's event mask.
 * eventDispatched maps an activation code to action number 1 or 2, looks up that number's button
 * on the current screen and calls the ActionListener that configureActionControl stored on it.
 * Buttons flagged for repetition keep firing through invokeLater calls that reschedule themselves.
 * A matching deactivation, a timeout, leaving the keyboard screen or disabling Input stops them.
 * trigger emulates a press by posting a generated event to the system queue.
 */
package xy.phoyo.device.input;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.screen.KeyboardScreen;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;

public abstract class AWTInputMethod extends AbstractInputMethod {

	/**
	 * Client-property key under which configureOrientedSelectionChangeControl stores a button's
	 * repetition flag; eventDispatched reads it after performing the button.
	 */
	private static final String REPETITION_ENEBLED_KEY = new StringBuilder( //
			AbstractInputMethod.class.getName()).append(".REPETITION_ENEBLED_KEY").toString();

	/**
	 * Called on the first enable only; the same instance is reused, so disable removes the
	 * listener that was added.
	 */
	public abstract AbstractAWTEventListener createAWTEventListener();

	public abstract AWTEvent generateAWTEvent(int inputActionNumber);

	public abstract long getAWTEventType();

	/**
	 * Maps action number 1 or 2 to the channel-specific code; getInputActionNumberFromAWTEventCode
	 * inverts it by comparison.
	 */
	protected abstract int getAWTEventCode(int inputActionNumber);

	protected AWTInputMethod(Input output) {
		super(output);
	}

	private IAWTInputMethodListener methodListener;

	/**
	 * Checked first in eventDispatched, so events still delivered after disable are ignored.
	 */
	private boolean enabled = false;

	private AbstractAWTEventListener awtEventlistener;

	public IAWTInputMethodListener geMethodtListener() {
		return this.methodListener;
	}

	public void setMethodListener(IAWTInputMethodListener listener) {
		this.methodListener = listener;
	}

	public void enable() {
		if (this.awtEventlistener == null)
			this.awtEventlistener = createAWTEventListener();
		Toolkit.getDefaultToolkit().addAWTEventListener(this.awtEventlistener, getAWTEventType());
		this.enabled = true;
	}

	public void disable() {
		// Expects exactly one registration of the listener to be removed, matching the single add
		// in enable.
		final int removedCount = MiscUtils.removeAWTEventListener(this.awtEventlistener);
		Assertion.check(new Assertion.Predicate() {
			@Override
			protected boolean isTrue() {
				if (removedCount == 1) {
					return true;
				} else {
					return false;
				}
			}
		});
		this.enabled = false;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public void configureActionControl(JButton control, int inputActionNumber, ActionListener actionListener) {
		super.configureActionControl(control, inputActionNumber, actionListener);
		// The button keeps its own listener so perform can run it when a physical event arrives,
		// without a real click.
		control.putClientProperty(ActionListener.class, actionListener);
	}

	@Override
	public void unconfigureActionControl(JButton control) {
		control.putClientProperty(ActionListener.class, null);
		control.setIcon(null);
	}

	public void configureSelectableControl(Component control, ActionListener actionListener) {
		// do nothing
	}

	@Override
	public void configureOrientedSelectionChangeControl(JButton control, ActionListener actionListener, boolean repetionEnabled) {
		// The button is disabled so it is driven only through the physical channel; the stored
		// flag decides whether a held activation repeats.
		control.setEnabled(false);
		control.putClientProperty(REPETITION_ENEBLED_KEY, repetionEnabled);
	}

	protected void perform(JButton control) {
		ActionListener l = (ActionListener) control.getClientProperty(ActionListener.class);
		// Passes a null event, so listeners used here must not read the ActionEvent.
		l.actionPerformed(null);
	}

	@Override
	public void trigger(int inputActionNumber) {
		Log.info(new StringBuilder("Emulating ").append(this).append(" button ").append(inputActionNumber).append(" activation").toString());
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		EventQueue queue = toolkit.getSystemEventQueue();
		// The generated event is dispatched through the normal queue, so it reaches the global
		// listener the way real input does.
		queue.postEvent(generateAWTEvent(inputActionNumber));
	}

	/**
	 * Example: if the received code equals getAWTEventCode(2), the result is 2; a code matching
	 * neither action gives -1, which callers treat as ignore.
	 */
	protected int getInputActionNumberFromAWTEventCode(int buttonCode) {
		if (buttonCode == getAWTEventCode(1))
			return 1;
		else if (buttonCode == getAWTEventCode(2))
			return 2;
		else
			return -1;
	}

	/**
	 * Holds the repetition state of one listener, shared between eventDispatched and the
	 * repeatEvent loop it schedules.
	 */
	protected abstract class AbstractAWTEventListener implements AWTEventListener {

		/**
		 * Time of the last fire; the next repeat waits until repetitionIntervalTime has passed
		 * since then.
		 */
		private long lastRepetitionEndTime;

		private int repetitionIntervalTime;

		private int lastRepetitioninputActionNumber;

		/**
		 * repeatingEvent is set while a held button repeats; stopRepeatingEvent is a request that
		 * repeatEvent acts on and clears on its next run.
		 */
		private boolean repeatingEvent = false;

		private boolean stopRepeatingEvent = false;

		private long repetitionStartTime;

		/**
		 * Both return -1 when the event is not an activation, or not a deactivation.
		 */
		protected abstract int getActionActivationAWTEventCode(InputEvent inputEvent);

		protected abstract int getActionDeactivationAWTEventCode(InputEvent inputEvent);

		@Override
		public void eventDispatched(AWTEvent ev) {

			if (!AWTInputMethod.this.enabled)
				return;

			if (!(ev instanceof InputEvent))
				return;

			InputEvent inputEvent = (InputEvent) ev;
			// The method listener sees every activation and deactivation code before the consumed,
			// window and repetition filters below, so it is notified even for events that are then
			// ignored.
			IAWTInputMethodListener inputListener = AWTInputMethod.this.methodListener;
			if (inputListener != null) {
				{
					int awtEventCode = getActionActivationAWTEventCode(inputEvent);
					if (awtEventCode != -1)
						inputListener.handlePossibleActionActivationAWTEvent(AWTInputMethod.this, awtEventCode);
				}
				{
					int awtEventCode = getActionDeactivationAWTEventCode(inputEvent);
					if (awtEventCode != -1)
						inputListener.handlePossibleDeactionActivationAWTEvent(AWTInputMethod.this, awtEventCode);
				}
			}

			if (inputEvent.isConsumed())
				return;

			// Only events whose component sits in the execution window's hierarchy drive screen
			// buttons.
			if (SwingUtilities.getRoot(inputEvent.getComponent()) != getInput().getExecutionWindow())
				return;

			// While repeating, new activations are ignored; only a deactivation of the repeating
			// action number sets the stop request.
			if (this.repeatingEvent) {
				// Looks for an event stopping the current repeated button activation.
				int buttonCode = getActionDeactivationAWTEventCode(inputEvent);
				if (buttonCode == -1)
					return;
				if (TheConfiguration.LoggingConfiguration.verbose)
					Log.info(AWTInputMethod.this + " opposite message received: code=" + buttonCode);
				int inputActionNumber = AWTInputMethod.this.getInputActionNumberFromAWTEventCode(buttonCode);
				if (inputActionNumber == -1)
					return;
				if (inputActionNumber == this.lastRepetitioninputActionNumber) {
					this.stopRepeatingEvent = true;
					Log.info(AWTInputMethod.this + " physical button " + inputActionNumber + " deactivated");
					return;
				} else
					return;
			}

			int awtEventCode = getActionActivationAWTEventCode(inputEvent);
			if (awtEventCode == -1)
				return;
			if (TheConfiguration.LoggingConfiguration.verbose)
				Log.info(AWTInputMethod.this + " message received: awtEventCode=" + awtEventCode);

			int inputActionNumber = AWTInputMethod.this.getInputActionNumberFromAWTEventCode(awtEventCode);
			if (inputActionNumber == -1)
				return;

			JButton button = getInput().getCurrentScreenButton(inputActionNumber);
			if (button == null)
				return;

			// Consumed before performing, so later listeners and the consumed check above skip
			// this event.
			inputEvent.consume();

			Log.info(AWTInputMethod.this + " physical button " + inputActionNumber + " activated");
			perform(button);

			if (Boolean.TRUE.equals(button.getClientProperty(REPETITION_ENEBLED_KEY)))
				startEventRepetition(inputActionNumber);
		}

		/**
		 * The first delay uses the first-interval setting and later delays use the regular
		 * interval set in repeatEvent, so a longer pause can come before auto-repeat.
		 */
		private void startEventRepetition(int inputActionNumber) {
			this.repeatingEvent = true;
			this.lastRepetitionEndTime = System.currentTimeMillis();
			this.lastRepetitioninputActionNumber = inputActionNumber;
			this.repetitionIntervalTime = TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.firstRepetitionIntervalTimeMilliseconds;
			this.repetitionStartTime = System.currentTimeMillis();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					repeatEvent(inputActionNumber);
				}
			});
		}

		/**
		 * Reschedules itself on every pass instead of sleeping: each run checks the stop
		 * conditions, then fires only if the interval has elapsed.
		 */
		private void repeatEvent(int inputActionNumber) {

			{
				// Example: 2600 ms since the start rounds to 3 seconds, which stops the loop only
				// if the maximum is below 3.
				int repetitionDurationSeconds = MathUtils
						.round((System.currentTimeMillis() - this.repetitionStartTime) / 1000.0);
				if (repetitionDurationSeconds > TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.maximumRepetitionDurationSeconds) {
					Log.info(AWTInputMethod.this + " physical button " + inputActionNumber
							+ ": maximum repetion duration reached: Stooping repetition");
					this.stopRepeatingEvent = true;
				}
			}
			{
				ExecutionWindow w = AWTInputMethod.this.getInput().getExecutionWindow();
				if (w != null && !(w.getCurrentScreen() instanceof KeyboardScreen))
					this.stopRepeatingEvent = true;
			}
			if (!AWTInputMethod.this.getInput().isEnabled())
				this.stopRepeatingEvent = true;
			// Clearing both flags lets the next activation start a fresh repetition.
			if (this.stopRepeatingEvent) {
				this.repeatingEvent = false;
				this.stopRepeatingEvent = false;
				return;
			}
			if (System.currentTimeMillis() - this.lastRepetitionEndTime >= this.repetitionIntervalTime) {
				Log.info(AWTInputMethod.this + " physical button " + inputActionNumber + " activation repeated");
				JButton button = getInput().getCurrentScreenButton(inputActionNumber);
				// A missing button only sets the stop request; the loop is still rescheduled once,
				// and the next pass ends it.
				if (button == null)
					this.stopRepeatingEvent = true;
				else
					try {
						AWTInputMethod.this.perform(button);
					} catch (Exception e) {
						// Clears the repeating state first so that later activations are not
						// ignored as part of a failed repetition.
						this.repeatingEvent = false;
						ErrorManager.rethrow(e);
					}

				this.lastRepetitionEndTime = System.currentTimeMillis();
				this.repetitionIntervalTime = TheConfiguration.InputConfiguration.MouseAndKeybordChannelsConfiguration.repetitionIntervalTimeMilliseconds;
			}

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					repeatEvent(inputActionNumber);
				}
			});
		}
	}
}
