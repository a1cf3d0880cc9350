/*
 * Full-screen undecorated modal countdown that shuts down or restarts the machine through
 * PowerManager unless Cancel is pressed first. A Swing Timer calls onTimer once a second, and each
 * call shows the remaining seconds, then decrements them or triggers shutDown at zero. The
 * constructor calls onTimer once so the label shows the starting count before the first tick.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.power.PowerManager;
import xy.phoyo.translation.T;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;

public class ShutdownWindow extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	/**
	 * A Swing Timer, so onTimer runs on the event dispatch thread.
	 */
	private Timer timer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			onTimer();
		}
	});
	private int remainingSeconds = TheConfiguration.SystemConfiguration.shutdownCountdownSeconds;
	private JLabel lblTimer;
	private boolean restart;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();
		ShutdownWindow dialog = new ShutdownWindow(null, "The test", "test\ntest\ntest\n...", true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	/**
	 * The label is updated before the zero test, so 0 is on screen when shutdown starts. With a
	 * count of 3, the constructor shows 3, ticks show 2, 1 and 0, and the 0 tick about three
	 * seconds later runs shutDown.
	 */
	private void onTimer() {
		lblTimer.setText("<html><center>"
				+ MessageFormat.format(T.t("SHutdown in <br> {0} <br> seconds"), Integer.valueOf(remainingSeconds))
				+ " </center></html>");
		if (remainingSeconds == 0) {
			timer.stop();
			shutDown();
		} else {
			remainingSeconds--;
		}
	}

	private void shutDown() {
		// The restart flag from the constructor chooses between restart and shutdown.
		if (restart) {
			PowerManager.restart();
		} else {
			PowerManager.shutDown();
		}
	}

	/**
	 * Create the dialog.
	 */
	public ShutdownWindow(Window parent, String message, String details, boolean restart) {
		super(parent);
		Log.info("Initializing " + this);
		this.restart = restart;
		setIconImage(TheConstants.applicationIcon.getImage());
		setModal(true);
		setUndecorated(true);
		setResizable(false);
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		// The message is HTML-escaped so its text appears literally inside the centering wrapper.
		JLabel lblMessage = new JLabel("<html><center> " + TextUtils.escapeHTML(message) + " </center></html>");
		lblMessage.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
		lblMessage.setFont(TextUtils.getNiceFont(TheConfiguration.ScreensConfiguration.fontSizeOfLabel));
		TextUtils.adjustNiceLabelSize(lblMessage);
		contentPanel.add(lblMessage);
		{
			// Placeholder text that the constructor's call to onTimer replaces at once.
			lblTimer = new JLabel(T.t("timer"));
			lblTimer.setFont(TextUtils.getNiceFont(TheConfiguration.ScreensConfiguration.fontSizeOfTitle));
			lblTimer.setAlignmentX(Component.CENTER_ALIGNMENT);
			lblTimer.setHorizontalAlignment(SwingConstants.CENTER);
			contentPanel.add(lblTimer);
		}
		{
			JTextArea textArea = new JTextArea(details);
			textArea.setEditable(false);
			textArea.setMargin(new Insets(5, 5, 5, 5));
			JScrollPane scrollPane = new JScrollPane(textArea);
			contentPanel.add(scrollPane);
		}
		{
			JButton btnCancel = new JButton(T.t("Cancel"));
			btnCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancel();
				}
			});
			contentPanel.add(btnCancel);
		}
		// The first tick comes one second after the direct onTimer call below, keeping the
		// one-second spacing.
		timer.setInitialDelay(1000);
		onTimer();
		timer.start();
	}

	@Override
	public void dispose() {
		Log.info("Destroying " + this);
		super.dispose();
	}

	private void cancel() {
		// The timer is stopped before disposing so no later tick can still reach shutDown.
		timer.stop();
		this.dispose();
	}

}
