/*
 * Shows a modal dialog that collects a free-text suggestion and, optionally, the sender's email
 * address, then emails it when Send is pressed. The constructor builds the layout, and the
 * checkbox enables the email field through feedbackEnabledChanged. onSend builds the body with
 * getMailMessage and passes it to ContactUtils.sendEmail with preset server settings, then
 * disposes. Cancel just disposes. A sending failure is rethrown as a StandardError naming the
 * contact address and the cause, and because dispose is then skipped, the dialog stays open with
 * the typed text intact.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.translation.T;
import xy.phoyo.util.ContactUtils;
import xy.phoyo.util.MiscUtils;

public class UserSuggestionDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Manual launcher that initializes the application and blocks on the modal dialog until it is
	 * closed.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();

		UserSuggestionDialog dialog = new UserSuggestionDialog(null);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	public static void show(final Component parent) {
		UserSuggestionDialog dialog = new UserSuggestionDialog(parent);
		dialog.setVisible(true);
	}

	private final JPanel contentPanel = new JPanel();

	private JTextArea messageControl;
	private JTextField emailAddressControl;
	private JCheckBox feedbackEnabledControl;
	private JPanel feedbackPanel;

	public UserSuggestionDialog(Component parent) {
		// A null parent gives an ownerless dialog; otherwise the owner is the parent's enclosing
		// window.
		super(parent != null ? MiscUtils.getWindowAncestorOrSelf(parent) : null);
		setIconImage(TheConstants.applicationIcon.getImage());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setModal(true);
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		BorderLayout borderLayout = new BorderLayout();
		getContentPane().setLayout(borderLayout);
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(10, 10));

		JLabel subTitleControl = new JLabel(T.t("Provide feedback"));
		subTitleControl.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
		subTitleControl.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(subTitleControl, BorderLayout.NORTH);

		JPanel messagesPanel = new JPanel();
		contentPanel.add(messagesPanel, BorderLayout.CENTER);
		messagesPanel.setLayout(new BorderLayout(10, 10));

		messageControl = new JTextArea();
		messageControl.setLineWrap(true);
		messageControl.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(messageControl);
		// The null border argument lets TitledBorder use the look-and-feel default border, with
		// the title centered on top.
		scrollPane.setBorder(new TitledBorder(null, T.t("Review, New feature, Enhancement or Bug fix"), TitledBorder.CENTER, TitledBorder.TOP, null, null));
		messagesPanel.add(scrollPane, BorderLayout.CENTER);

		feedbackPanel = new JPanel();
		contentPanel.add(feedbackPanel, BorderLayout.SOUTH);
		feedbackEnabledControl = new JCheckBox(T.t("Keep me informed. My email address is :"));
		feedbackEnabledControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				feedbackEnabledChanged();
			}
		});

		feedbackPanel.setLayout(new BoxLayout(feedbackPanel, BoxLayout.X_AXIS));
		feedbackPanel.add(feedbackEnabledControl);
		emailAddressControl = new JTextField();
		feedbackPanel.add(emailAddressControl);
		emailAddressControl.setColumns(10);
		// The checkbox starts unselected, so this first call leaves the email field disabled.
		feedbackEnabledChanged();

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton sendButton = new JButton(T.t("Send"));
				sendButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						onSend();
					}
				});
				buttonPane.add(sendButton);
				// Pressing Enter anywhere in the dialog triggers Send.
				getRootPane().setDefaultButton(sendButton);
			}
			{
				JButton dontSendButton = new JButton(T.t("Cancel"));
				dontSendButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						onDoNotSend();
					}
				});
				buttonPane.add(dontSendButton);
			}
		}
	}

	protected void feedbackEnabledChanged() {
		emailAddressControl.setEnabled(feedbackEnabledControl.isSelected());
		feedbackPanel.validate();
	}

	/**
	 * If sendTheEmail throws, dispose is not reached and the dialog remains open.
	 */
	protected void onSend() {
		sendTheEmail();
		dispose();
	}

	private void sendTheEmail() {
		try {
			// The body comes from getMailMessage; the remaining arguments are passed exactly as
			// written.
			ContactUtils.sendEmail(null, "contact@mailhost.example", Collections.singletonList("contact@mailhost.example"), "Suggestion", getMailMessage(), Collections.emptyList(), "ssl0.ovh.net", 465, "contact@mailhost.example", "SMTP_PASSWORD_PLACEHOLDER", true, false);
		} catch (Throwable t) {
			// Any Throwable is wrapped; %1$s receives the contact address and %2$s the cause's
			// toString text.
			throw new StandardError(String.format(T.t("Failed to send the message.\nSend manually an email to : %1$s\nReason : %2$s"), "contact@mailhost.example", t));
		}
	}

	private String getMailMessage() {
		String result = messageControl.getText();
		// The address line is added whenever the checkbox is selected, even if the field is empty.
		// For example, a typed address X and text "Hi" give "Sender address: X\n\nHi".
		if (feedbackEnabledControl.isSelected()) {
			result = "Sender address: " + emailAddressControl.getText() + "\n\n" + result;
		}
		return result;
	}

	/**
	 * Closes without sending; the typed text is discarded with the dialog.
	 */
	protected void onDoNotSend() {
		dispose();
	}
}
