/*
 * Collects an administration code entered key by key through ScreenCheatCodeManager and shows
 * progress as a row of masked characters. Each change goes from the manager's listener to
 * cheatCodeChanged, which restarts the screen countdown and redraws the mask. Once the entry
 * reaches the configured code's length, it compares the two and ends the screen whether or not
 * they match. The outcome stays in passwordOK for callers to read through wasScreenPasswordOK
 * after the screen ends, and prepareToDisplay clears it along with the entry before every display.
 */
package xy.phoyo.screen;

import javax.swing.JLabel;

import xy.phoyo.Main;
import xy.phoyo.TheConfiguration.AdministrationConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.Assertion.Predicate;
import xy.phoyo.error.StandardError;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.ScreenCheatCodeManager;

public class PasswordScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private JLabel passwordLabel;

	/**
	 * Source of the entered code; its listener feeds each change back into this screen, and it is
	 * reset on every display.
	 */
	private ScreenCheatCodeManager cheatCodeManager;

	private boolean passwordOK = false;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PasswordScreen(ExecutionWindow executionWindow) {
		super(executionWindow);

		addScreenTitle(T.to("Enter the code"));
		passwordLabel = addScreenLabel("");

		cheatCodeManager = new ScreenCheatCodeManager(this, -1, new ScreenCheatCodeManager.Listener() {
			@Override
			public void cheatCodeChanged(String newCheatCode) {
				PasswordScreen.this.cheatCodeChanged(newCheatCode);
			}
		});
	}

	private void cheatCodeChanged(String currentCheatCode) {
		setScreenCountDownStartTime(MiscUtils.now());

		// The configured code must be a non-empty run of the characters 1 and 2, so a code such as
		// "2112" is accepted, while "" or "123" raises a StandardError on the first keypress.
		final String CHEAT_CODE_PATTERN = "[12]+";
		if (!AdministrationConfiguration.administrationScreenAccessCheatCode.matches(CHEAT_CODE_PATTERN))
			throw new StandardError("Invalid administration screen access cheat code: '" +
					AdministrationConfiguration.administrationScreenAccessCheatCode +
					"'. Must match this pattern '" + CHEAT_CODE_PATTERN + "'");

		updatePasswordLabel();

		Assertion.check(new Predicate() {
			@Override
			protected boolean isTrue() {
				if (AdministrationConfiguration.administrationScreenAccessCheatCode.length() > 0)
					return true;
				return false;
			}
		});

		// Completion is decided by length alone: with code "2112", the fourth entry triggers the
		// comparison whether or not it matches, so a wrong code ends the screen instead of waiting
		// for more input.
		if (currentCheatCode.length() == AdministrationConfiguration.administrationScreenAccessCheatCode.length())
			cheatCodeCompleted(currentCheatCode);
	}

	private void cheatCodeCompleted(String currentCheatCode) {
		// Lays out and repaints the updated mask at once so the last star is visible before the
		// screen ends.
		validate();
		getExecutionWindow().repaintScreenAreaImmediately();

		if (currentCheatCode.equals(AdministrationConfiguration.administrationScreenAccessCheatCode))
			administrationCheatCodeOK();
		else
			administrationCheatCodeKO();
	}

	/**
	 * Builds one dash per character of the configured code, then turns the leading ones into
	 * stars, one per entered character; for code "2112" and entry "21" the label reads "**--".
	 * Entered characters beyond the code length are ignored.
	 */
	private void updatePasswordLabel() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < AdministrationConfiguration.administrationScreenAccessCheatCode.length(); ++i)
			text.append("-");

		for (int i = 0; i < cheatCodeManager.getCurrentCheatCode().length(); ++i)
			if (i < text.length())
				text.setCharAt(i, '*');

		passwordLabel.setText(text.toString());
	}

	private void administrationCheatCodeOK() {
		passwordOK = true;
		MiscUtils.alertForCompletion();
		endScreen();
	}

	private void administrationCheatCodeKO() {
		passwordOK = false;
		// Plays the error sound before leaving so a wrong code is signalled; passwordOK stays
		// false.
		Audio.play(SoundTrack.DEFAULT, TheConstants.errorSoundData, true);
		endScreen();
	}

	/**
	 * Holds the result of the entry made during the last display; false if none was completed.
	 */
	public boolean wasScreenPasswordOK() {
		return passwordOK;
	}

	@Override
	public void prepareToDisplay() {
		// Clears the previous result and entry so every display starts blank.
		passwordOK = false;
		cheatCodeManager.reset();
		updatePasswordLabel();
	}

	@Override
	public boolean isScreenInterruptible() {
		return true;
	}

	/**
	 * Starts the application with this screen as the only feature, so it can be run on its own.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();

		ExecutionWindow window = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;

			@Override
			public AbstractFeature getMainFeature() {
				PasswordScreen screen = getScreen(PasswordScreen.class);
				return getFeatureEngine().generateFeature(screen);
			}
		};

		window.setVisible(true);
	}

}
