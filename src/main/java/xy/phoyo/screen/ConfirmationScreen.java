/*
 * Yes/No prompt: the caller sets the question text, displays the screen, then reads the answer.
 * The two buttons, bound to inputs B1 and B2, store the answer in a flag and end the screen.
 * wasScreenConfirmed reports that flag afterwards. The flag is not reset on display, so it always
 * holds the answer from the latest press, or false before any press.
 */
package xy.phoyo.screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import xy.phoyo.Main;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.feature.AbstractFeature;
import xy.phoyo.translation.T;
import xy.phoyo.window.ExecutionWindow;

public class ConfirmationScreen extends AbstractScreen {

	private static final long serialVersionUID = 1L;
	
	private JLabel questionControl;

	private boolean confirmed;

	public ConfirmationScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
		addScreenTitle(T.to("Confirm"));
		// Created empty; setScreenQuestion fills it before display.
		questionControl = addScreenLabel("");
		addScreenButton(T.to("Yes"), getExecutionWindow().getInput().B1(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The flag is written before endScreen, so it is already set by the time anything
				// reacts to the screen ending.
				confirmed = true;
				endScreen();
			}
		});
		addScreenButton(T.to("No"), getExecutionWindow().getInput().B2(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				confirmed = false;
				endScreen();
			}
		});
	}
	
	public boolean wasScreenConfirmed() {
		return confirmed;
	}
	
	public void setScreenQuestion(String s) {
		questionControl.setText(s);
	}
	
	@Override
	public void setScreenAssistanceSpeech(Sound vocalAssistance) {
		super.setScreenAssistanceSpeech(vocalAssistance);
	}

	@Override
	public void prepareToDisplay() {
		// nothing to do
	}
	
	@Override
	public boolean isScreenInterruptible() {
		return true;
	}
	
	// TEST
	public static void main(String[] args) {
		Main.initializeApplication();
		ExecutionWindow w = new ExecutionWindow() {
			private static final long serialVersionUID = 1L;
			@Override
			public AbstractFeature getMainFeature() {
				ConfirmationScreen screen = getScreen(ConfirmationScreen.class);
				// The test shows the question "Test" with no assistance speech.
				screen.setScreenQuestion("Test");
				screen.setScreenAssistanceSpeech(null);
				return getFeatureEngine().generateFeature(screen);
			}
		};
		w.setVisible(true);
	}
	
}
