/*
 * Waiting screen with a "begin" button on input B1 and an image. It also ends when the credit
 * changes, or just before stand-by, but only while it is the current screen. The constructor
 * registers it as a credit listener on the window and as a power listener on PowerManager.
 * removeNotify unregisters the power listener. hasDetectedStandBy lets the caller tell a stand-by
 * ending from the other ways the screen can end.
 */
package xy.phoyo.screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import xy.phoyo.device.power.PowerManager;
import xy.phoyo.device.power.StandByListener;
import xy.phoyo.translation.T;
import xy.phoyo.window.ExecutionWindow;
import xy.phoyo.window.component.ImagePanel;

public class IdleScreen extends AbstractScreen implements ExecutionWindow.CreditListener, StandByListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Cleared in each prepareToDisplay and set only by justBeforeStandBy, so it describes the
	 * current display only.
	 */
	private boolean standByDetected;

	private ImagePanel imagePanel;
	
	public IdleScreen(ExecutionWindow executionWindow) {
		super(executionWindow);
		addScreenButton(T.to("begin"), getExecutionWindow().getInput().B1(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				endScreen();
			}
		});
		imagePanel = addScreenImage(true);
		executionWindow.getCreditListeners().add(this);
		PowerManager.get().getPowerListeners().add(this);
	}

	public void setScreenImage(BufferedImage image) {
		imagePanel.setImage(image);
	}
	
	@Override
	public void removeNotify() {
		PowerManager.get().getPowerListeners().remove(this);
		super.removeNotify();
	}
	
	@Override
	public void handleCreditChange() {
		// The listeners stay registered while other screens are shown, so notifications are
		// ignored unless this screen is current.
		if (getExecutionWindow().getCurrentScreen() == this) {
			invokeLaterFromUIThreadIfStillAtSameStep(new Runnable() {
				public void run() {
					endScreen();
				}
			});
		}
	}
	
	@Override
	public void prepareToDisplay() {
		standByDetected = false;
	}
	
	@Override
	public void onceDisplayed() {
		// nothing to do
	}
	
	/**
	 * Made public.
	 */
	@Override
	public boolean hasScreenTimedOut() {
		return super.hasScreenTimedOut();
	}
	
	/**
	 * Made public.
	 */
	@Override
	public void scheduleSessionEndOnInactivityTimeOut(int seconds) {
		super.scheduleSessionEndOnInactivityTimeOut(seconds);
	}
	
	@Override
	public boolean isScreenInterruptible() {
		return true;
	}
	
	public boolean hasDetectedStandBy() {
		return standByDetected;
	}

	@Override
	public void justAfterStandBy() {
		// nothing to do
	}

	@Override
	public void justBeforeStandBy() {
		if (getExecutionWindow().getCurrentScreen() == this) {
			// The flag is set immediately, ahead of the deferred endScreen, so it is already true
			// when the screen ends.
			standByDetected = true;
			invokeLaterFromUIThreadIfStillAtSameStep(new Runnable() {
				public void run() {
					endScreen();
				}
			});
		}
	}
	
}
