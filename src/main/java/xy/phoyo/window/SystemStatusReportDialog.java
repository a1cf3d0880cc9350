/*
 * Shows a modal dialog that previews a system status report, lets the user add an email address,
 * and sends the report on confirmation. The constructor fills a read-only text area from
 * ContactUtils.previewReport. The Send button, which is also the default button, runs onOK: it
 * shows progress on the button, builds a fresh report with the optional sender address prepended,
 * passes it to ContactUtils.sendReport and then closes the dialog. Cancel only disposes the
 * dialog.
 */
package xy.phoyo.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import xy.phoyo.Main;
import xy.phoyo.TheConstants;
import xy.phoyo.translation.T;
import xy.phoyo.util.ContactUtils;
import xy.phoyo.util.MiscUtils;

public class SystemStatusReportDialog extends AbstractDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel;
	private JTextField emailAddressControl;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel sendPanel;
	private JPanel buttonPanel;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Because the dialog is modal, setVisible blocks until it is closed, so
		// finalizeApplication runs only after the user sends or cancels.
		Main.initializeApplication();
		final SystemStatusReportDialog dialog =
				new SystemStatusReportDialog(null);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
		Main.finalizeApplication();
	}

	public static void show(Component parent) {
		final SystemStatusReportDialog dialog =
				new SystemStatusReportDialog(parent);
		dialog.setVisible(true);
	}

	/**
	 * Create the dialog.
	 */
	public SystemStatusReportDialog(Component parent) {
		// The owner is the window containing the given component, or none when parent is null.
		super(parent != null ? MiscUtils.getWindowAncestorOrSelf(parent) : null);
		setIconImage(TheConstants.applicationIcon.getImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setBounds(MiscUtils.getWindowBoundsWithoutMargins());
		BorderLayout borderLayout = new BorderLayout();
		getContentPane().setLayout(borderLayout);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(10, 10));
		{
			JLabel subTitleControl = new JLabel(
					T.t("System Status Report"));
			subTitleControl.setIcon(
					UIManager.getIcon("OptionPane.informationIcon"));
			subTitleControl.setHorizontalAlignment(SwingConstants.CENTER);
			contentPanel.add(subTitleControl, BorderLayout.NORTH);
		}
		{
			JPanel messagesPanel = new JPanel();
			contentPanel.add(messagesPanel, BorderLayout.CENTER);
			messagesPanel.setLayout(new BoxLayout(messagesPanel, BoxLayout.Y_AXIS));
			{
				// The preview is generated once, when the dialog opens; the text shown here is not
				// updated afterwards.
				final JTextArea detailsControl = new JTextArea(
						previewReport());
				detailsControl.setLineWrap(true);
				detailsControl.setWrapStyleWord(true);
				detailsControl.setEditable(false);
				final JScrollPane scrollPane = new JScrollPane(detailsControl);
				scrollPane.setBorder(BorderFactory.createTitledBorder(
						T.t("Summary")));
				messagesPanel.add(scrollPane);
			}
		}
		{
			sendPanel = new JPanel();
			contentPanel.add(sendPanel, BorderLayout.SOUTH);
			sendPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			sendPanel.add(new JLabel(T.t("Enter your email address:")));
			emailAddressControl = new JTextField();
			sendPanel.add(emailAddressControl);
			emailAddressControl.setColumns(30);
		}
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		{
			okButton = new JButton(getOKButtonText());
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onOK();
				}
			});
			buttonPanel.add(okButton);
			getRootPane().setDefaultButton(okButton);
		}
		{
			cancelButton = new JButton(T.t("Cancel"));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onCancel();
				}
			});
			buttonPanel.add(cancelButton);
		}
	}
	/**
	 * Subclasses can override this label; onOK also uses it to restore the button once sending
	 * ends.
	 */
	protected String getOKButtonText() {
		return T.t("Send");
	}

	protected void onOK() {
		// The new label is laid out and repainted at once because sendReport runs on the event
		// thread, which would otherwise not repaint until sending finished.
		okButton.setText(T.t("Sending..."));
		validate();
		MiscUtils.repaintImmediately(buttonPanel);
		try {
			emailAddressControl.getText();
			sendReport();
		} finally {
			// The label is restored even if sending throws; in that case the exception propagates
			// and dispose is skipped, so the dialog stays open.
			okButton.setText(getOKButtonText());
		}
		dispose();
	}

	protected void onCancel() {
		dispose();
	}

	private String previewReport() {
		return ContactUtils.previewReport(null);
	}

	private void sendReport() {
		String subject = T.t("System Status");
		// The report is rebuilt here rather than taken from the text area, so it reflects the
		// state at the moment of sending.
		String mailBody = previewReport();
		final String replyTo = emailAddressControl.getText();
		// A blank or whitespace-only address adds nothing; otherwise the address heads the body,
		// followed by an empty line.
		if (replyTo != null && replyTo.trim().length() > 0) {
			mailBody =
					"- Sender address: " + replyTo + "\n" +
					"\n" + mailBody;
		}
		ContactUtils.sendReport(subject, mailBody);
	}
}
