/*
 * Shows the amount still to insert for a price set by the caller and lets the user continue once
 * the inserted credit covers it. The window reports credit changes through the CreditListener
 * interface. Those reports and prepareToDisplay both go through updateScreen, which recomputes the
 * remaining amount and switches between the payment-required and payment-done layouts. The begin
 * button and its B1 input binding are active only while payment is done; beginButtonConfigured
 * tracks this so each switch happens once per transition. Pressing the button ends the screen.
 */
package xy.phoyo.screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.coin.CoinAcceptor;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SoundCache;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.ImagePanel;

public class PaymentScreen extends AbstractScreen implements ExecutionWindow.CreditListener {

	private static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private JLabel titleLabel = addScreenTitle(T.to("Payment"));
	private JLabel messageLabel = addScreenLabel("");
	private JLabel creditInsertLabel;
	private JLabel remainingCreditToInsertLabel;
	private ImagePanel imageControl;

	private JButton beginButton;
	private boolean beginButtonConfigured;

	private double price;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PaymentScreen(ExecutionWindow executionWindow) {
		super(executionWindow);

		creditInsertLabel = addScreenTitle(T.to("Please insert"));
		remainingCreditToInsertLabel = addScreenLabel("");
		imageControl = addScreenImage(true);
		imageControl.setImage(ImageCache.PHOYO_INSTANCE.get(TheConstants.paymentImageFilePath));

		beginButton = addScreenButton(T.to("Continue"), getExecutionWindow().getInput().B1(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBeginPressed();
			}
		});
		// The button starts hidden and unbound from B1, so neither a click nor the input can skip
		// payment before onPaymentDone binds it.
		beginButtonConfigured = false;
		getExecutionWindow().getInput().B1().unconfigure(beginButton);
		beginButton.setVisible(false);

		// Registers for every credit change for the lifetime of this screen; handleCreditChange
		// ignores changes that arrive while another screen is current.
		executionWindow.getCreditListeners().add(this);
	}

	public void setScreenMessage(String message) {
		messageLabel.setText(message);
	}

	@Override
	public void handleCreditChange() {
		if (getExecutionWindow().getCurrentScreen() == this) {
			updateScreen();
			// Passes whether credit is still missing, so the inactivity timeout is restarted with
			// that state after each change.
			resetScreenInactivityTimeOut(getRemainingCreditToInsert() > 0);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onBeginPressed() {
		Log.info("Payment validated");
		endScreen();
	}

	private void updateScreen() {
		double remainingCreditToInsert = getRemainingCreditToInsert();
		Log.info("Remaining credit to insert: " + remainingCreditToInsert);
		remainingCreditToInsertLabel.setText(TextUtils.formatMoney(remainingCreditToInsert));

		validate();
		getExecutionWindow().repaintAllImmediately();

		// The remaining amount is clamped at zero, so overpaying also counts as done.
		if (remainingCreditToInsert == 0)
			onPaymentDone();
		else
			onPaymentRequired();
	}

	private void onPaymentRequired() {
		messageLabel.setVisible(true);
		creditInsertLabel.setVisible(true);
		imageControl.setVisible(true);
		remainingCreditToInsertLabel.setVisible(true);

		// Undoes the binding only if it was made, so repeated calls while payment is still
		// required leave B1 untouched.
		if (beginButtonConfigured) {
			titleLabel.setText(T.to("Payment"));
			beginButton.setVisible(false);
			getExecutionWindow().getInput().B1().unconfigure(beginButton);
			beginButtonConfigured = false;
		}

		setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.paymentSpeechFilePath));
	}

	private void onPaymentDone() {
		messageLabel.setVisible(false);
		creditInsertLabel.setVisible(false);
		imageControl.setVisible(false);
		remainingCreditToInsertLabel.setVisible(false);

		// This guard makes the binding, title change and completion alert run once, when payment
		// first becomes sufficient; later credit changes only reapply the speech.
		if (!beginButtonConfigured) {
			beginButtonConfigured = true;

			Log.info("Allowing to start session");
			getExecutionWindow().getInput().B1().configure(beginButton, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onBeginPressed();
				}
			});
			beginButton.setVisible(true);

			titleLabel.setText(T.to("Payment done"));
			MiscUtils.alertForCompletion();

			validate();
			getExecutionWindow().repaintScreenAreaImmediately();
		}

		setScreenAssistanceSpeech(SoundCache.PHOYO_INSTANCE.get(TheConstants.paymentSpeech2FilePath));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setScreenPrice(double price) {
		// Must be set before display, because prepareToDisplay computes the remaining amount from
		// it.
		this.price = price;
	}

	/**
	 * Price minus current credit, never negative: a price of 5.0 with credit 2.0 leaves 3.0, and
	 * with credit 7.0 leaves 0.
	 */
	private double getRemainingCreditToInsert() {
		double result = price - getExecutionWindow().getCurrentCredit();
		if (result < 0)
			result = 0;
		return result;
	}

	@Override
	public void prepareToDisplay() {
		updateScreen();
	}

	@Override
	public boolean isScreenInterruptible() {
		return true;
	}

	/**
	 * Starts the coin acceptor, then shows this screen on its own with the configured
	 * identity-format price.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();
		CoinAcceptor.get().start();

		ExecutionWindow window = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				PaymentScreen screen = getScreen(PaymentScreen.class);
				screen.setScreenPrice(TheConfiguration.IdentityFormatConfiguration.price);
				screen.setScreenMessage("Chosen product\nOutput format");
				return getFeatureEngine().generateFeature(screen);
			}
		};

		window.setVisible(true);
	}

}
