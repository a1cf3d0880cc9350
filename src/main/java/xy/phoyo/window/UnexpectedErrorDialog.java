/*
 * Shows a modal dialog for an unexpected Throwable with its formatted message, a report preview
 * that includes a stack trace cut to 1000 characters, and red advice text, and can email that
 * report when OK is pressed. The constructor stores the error and builds the whole layout.
 * previewReport reads that error both for the details area and again in sendReport, so the user
 * sees what will be mailed. The send checkbox starts from a persisted metadata entry, and each
 * click writes the new choice back, so the choice carries over to later dialogs. onOK sends only
 * while the checkbox is selected, then disposes.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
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

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.translation.T;
import xy.phoyo.util.ContactUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;

public class UnexpectedErrorDialog extends AbstractDialog {

	/**
	 * Metadata key that holds the send preference; prefixing the class name keeps it apart from
	 * keys built the same way by other classes.
	 */
	private static final String REPORT_SENT_BY_DEFAULT_KEY = UnexpectedErrorDialog.class.getName() + ".REPORT_SENT_BY_DEFAULT_KEY";

	private static final long serialVersionUID = 1L;

	/**
	 * Manual launcher: because the dialog is modal, setVisible blocks until the dialog closes, and
	 * only then is the application finalized.
	 */
	public static void main(String[] args) {
		Main.initializeApplication();

		UnexpectedErrorDialog dialog = new UnexpectedErrorDialog(null, new Exception("bla bla bla\nbla bla bla"));
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);

		Main.finalizeApplication();
	}

	/**
	 * Returns only after the modal dialog has been closed, either by OK or by the window's close
	 * button.
	 */
	public static void show(final Component parent, final Throwable error) {
		UnexpectedErrorDialog dialog = new UnexpectedErrorDialog(parent, error);
		dialog.setVisible(true);
	}

	private final JPanel contentPanel;

	private Throwable error;
	private JTextField emailAddressControl;
	private JCheckBox sendEnabledControl;
	private JPanel sendPanel;

	private JButton okButton;

	public UnexpectedErrorDialog(final Component parent, final Throwable error) {
		// A null parent gives an ownerless dialog; otherwise the dialog is owned by the parent's
		// enclosing window.
		super(parent != null ? MiscUtils.getWindowAncestorOrSelf(parent) : null);
		setIconImage(TheConstants.applicationIcon.getImage());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Must be assigned before previewReport is called below, since that method reads this
		// field.
		this.error = error;

		setModal(true);
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		BorderLayout borderLayout = new BorderLayout();
		getContentPane().setLayout(borderLayout);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(10, 10));

		JLabel subTitleControl = new JLabel(T.t("An Error Occurred"));
		subTitleControl.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		subTitleControl.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(subTitleControl, BorderLayout.NORTH);

		JPanel messagesPanel = new JPanel();
		contentPanel.add(messagesPanel, BorderLayout.CENTER);
		messagesPanel.setLayout(new BoxLayout(messagesPanel, BoxLayout.Y_AXIS));

		JTextArea messageControl = new JTextArea(ErrorManager.formatError(error));
		messageControl.setWrapStyleWord(true);
		messageControl.setLineWrap(true);
		messageControl.setOpaque(false);
		messageControl.setEditable(false);
		// Add scroll pane
		JScrollPane scrollPane = new JScrollPane(messageControl);
		scrollPane.setBorder(BorderFactory.createTitledBorder(T.t("Message")));
		// Compute minimum size
		Dimension minimumSize = messageControl.getPreferredSize();
		// Padding of 50 pixels around the text, capped at half the window bounds; for example, a
		// preferred height of 40 becomes 90, and with 800-pixel bounds the cap is 400.
		minimumSize.height += 50;
		minimumSize.height = Math.min(minimumSize.height, MiscUtils.getWindowBoundsWithoutMargins().height / 2);
		scrollPane.setMinimumSize(minimumSize);
		// Add it to the panel
		messagesPanel.add(scrollPane);

		// Same text that sendReport mails, minus the optional sender line it adds at the front.
		JTextArea detailsControl = new JTextArea(previewReport());
		detailsControl.setLineWrap(true);
		detailsControl.setWrapStyleWord(true);
		detailsControl.setEditable(false);
		// Add scroll pane
		scrollPane = new JScrollPane(detailsControl);
		scrollPane.setBorder(BorderFactory.createTitledBorder(T.t("Details")));
		// Add it to the panel
		messagesPanel.add(scrollPane);

		// The two translated sentences are joined first, then {0} is replaced with the application
		// name.
		JTextArea adviseControl = new JTextArea(MessageFormat.format(T.t("Make sure that you have installed the latest version of {0}.") + "\n" + T.t("Contact the support if the problem persists."), TheConstants.applicationName));
		messagesPanel.add(adviseControl);
		adviseControl.setWrapStyleWord(true);
		adviseControl.setLineWrap(true);
		adviseControl.setEditable(false);
		MiscUtils.setCrossLookAndFeelBackground(adviseControl, Color.RED);
		adviseControl.setForeground(Color.WHITE);
		TextUtils.changeFont(adviseControl, TextUtils.getReadableFont(-1));

		sendPanel = new JPanel();
		contentPanel.add(sendPanel, BorderLayout.SOUTH);
		sendEnabledControl = new JCheckBox(T.t("Send this report. Enter your email address (to get feedback) :"));
		// Order matters: the email field is enabled or disabled first, then the new choice is
		// stored for the next dialog.
		sendEnabledControl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				feedbackEnabledChanged();
				setReportSendingEnabledByDefault(sendEnabledControl.isSelected());
			}
		});
		// setSelected does not fire ActionListeners, so loading the stored value neither rewrites
		// it nor updates the email field; the explicit feedbackEnabledChanged call below does
		// that.
		sendEnabledControl.setSelected(isReportSendingEnabledByDefault());
		sendPanel.setLayout(new BoxLayout(sendPanel, BoxLayout.X_AXIS));
		sendPanel.add(sendEnabledControl);
		emailAddressControl = new JTextField();
		sendPanel.add(emailAddressControl);
		emailAddressControl.setColumns(10);
		feedbackEnabledChanged();

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		// The buttons go in the content pane's south slot, while sendPanel occupies the south slot
		// of the inner contentPanel.
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			okButton = new JButton(T.t("OK"));
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onOK();
				}
			});
			buttonPane.add(okButton);
		}
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Any Throwable from the superclass is printed instead of propagated, so setting up this error
	 * dialog cannot raise a further error.
	 */
	@Override
	protected void onInitialization() {
		try {
			super.onInitialization();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void onDisposal() {
		try {
			super.onDisposal();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A missing entry or any failure defaults to true; a stored value other than "true" (ignoring
	 * case) gives false under Boolean.valueOf.
	 */
	private boolean isReportSendingEnabledByDefault() {
		try {
			TheDatabase.MetaData data = TheDatabase.getUniqueMetaData(REPORT_SENT_BY_DEFAULT_KEY);
			if (data == null) {
				return true;
			}
			return Boolean.valueOf(data.getValue());
		} catch (Throwable t) {
			t.printStackTrace();
			return true;
		}
	}

	/**
	 * Failures are printed and swallowed, so the choice is simply not remembered.
	 */
	private void setReportSendingEnabledByDefault(final boolean b) {
		try {
			TheDatabase.setUniqueMetaData(new TheDatabase.MetaData(REPORT_SENT_BY_DEFAULT_KEY, Boolean.toString(b)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected void feedbackEnabledChanged() {
		emailAddressControl.setEnabled(sendEnabledControl.isSelected());
		sendPanel.validate();
	}

	/**
	 * sendReport runs on the calling thread, so the label is forced to repaint to show before
	 * sending blocks. The finally block restores the label even if sending throws; in that case
	 * dispose is skipped and the dialog stays open.
	 */
	protected void onOK() {
		if (sendEnabledControl.isSelected()) {
			okButton.setText(T.t("Sending The Report..."));
			validate();
			MiscUtils.repaintImmediately(okButton);
			try {
				sendReport();
			} finally {
				okButton.setText(T.t("OK"));
			}
		}
		dispose();
	}

	private String previewReport() {
		return ContactUtils.previewReport("- Stack Trace:\n" + TextUtils.truncateNicely(MiscUtils.getPrintedStackTrace(error), 1000));
	}

	private void sendReport() {
		String subject = T.t("Error Report");
		String mailBody = previewReport();
		String replyTo = emailAddressControl.getText();
		// A blank or whitespace-only address leaves the body unchanged; otherwise the address is
		// prepended untrimmed, followed by a blank line.
		if (replyTo != null && replyTo.trim().length() > 0) {
			mailBody = "- Sender address: " + replyTo + "\n\n" + mailBody;
		}
		ContactUtils.sendReport(subject, mailBody);
	}
}
