/*
 * Starts a local GreenMail mailbox in a temporary directory and points the JVM's SSL trust store
 * at that mailbox's store. It then sends a system status report and a suggestion through their
 * dialogs, waiting for each message and reading its parts. Last, it stops the mailbox and checks
 * the error raised when a report cannot be sent. The trust store settings are made in setUp,
 * before any mail is sent.
 */
package xy.phoyo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import vendor.ReportMailbox;
import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.error.StandardError;
import xy.phoyo.window.SystemStatusReportDialog;
import xy.phoyo.window.UserSuggestionDialog;

/** Reports sent to the report mailbox stand-in (ssl0.ovh.net:465 is 127.0.0.1 through the hosts file). */
public class ContactUtilsTest {

	private static GreenMail mailbox;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		File directory = Files.createTempDirectory("report-mailbox").toFile();
		// ReportMailbox.start creates its files in this directory, and getTrustStore looks up the
		// trust store in the same directory.
		mailbox = ReportMailbox.start(directory);
		// The stand-in's certificate is trusted through the settings, as for a run of the program
		System.setProperty("javax.net.ssl.trustStore", ReportMailbox.getTrustStore(directory).getPath());
		// The store password is also set as a system property; the report checks below show that
		// it is masked there.
		System.setProperty("javax.net.ssl.trustStorePassword", ReportMailbox.STORE_PASSWORD);
	}

	@Test
	public void sendsTheReportsToTheReportMailbox() throws Exception {
		Main.initializeApplication();

		// The system status report, with its attachments
		SwingUtilities.invokeLater(() -> SystemStatusReportDialog.show(null));
		JDialog dialog = TestSupport.waitForWindow(SystemStatusReportDialog.class, null);
		// The address is typed and Send clicked in one event-thread task, so the send sees the
		// filled field.
		SwingUtilities.invokeAndWait(() -> {
			TestSupport.findComponent(dialog, JTextField.class).setText("guest@example.org");
			TestSupport.findButton(dialog, "Send").doClick();
		});
		MimeMessage report = waitForMessage(1);
		assertEquals("System Status", report.getSubject());
		assertEquals("contact@vendor.example", report.getHeader("To", null));
		Map<String, String> parts = readParts(report);
		// The null key is the message text, the part with no file name. It starts with the sender
		// address and then the configuration.
		assertTrue(parts.get(null).startsWith("- Sender address: guest@example.org\n\n- Configuration:\n"), parts.get(null));
		assertTrue(parts.keySet().containsAll(Arrays.asList("environment.properties", "Phoyo-online.properties", "thread-dump.txt")), parts.keySet().toString());
		// The trust store password must appear only as asterisks in the environment attachment,
		// never as its real value.
		assertTrue(parts.get("environment.properties").contains("javax.net.ssl.trustStorePassword=**********"));
		assertFalse(parts.get("environment.properties").contains(ReportMailbox.STORE_PASSWORD));

		// A suggestion, to its own mailbox
		SwingUtilities.invokeLater(() -> UserSuggestionDialog.show(null));
		JDialog suggestion = TestSupport.waitForWindow(UserSuggestionDialog.class, null);
		SwingUtilities.invokeAndWait(() -> {
			TestSupport.findComponent(suggestion, JTextArea.class).setText("A countdown sound, please.");
			TestSupport.findComponent(suggestion, JCheckBox.class).doClick();
			TestSupport.findComponent(suggestion, JTextField.class).setText("guest@example.org");
			TestSupport.findButton(suggestion, "Send").doClick();
		});
		// Waiting for a second message makes sure the suggestion is read, not the report received
		// earlier.
		MimeMessage message = waitForMessage(2);
		assertEquals("Suggestion", message.getSubject());
		// The suggestion goes to a different recipient than the system status report.
		assertEquals("contact@mailhost.example", message.getHeader("To", null));
		assertEquals("Sender address: guest@example.org\n\nA countdown sound, please.", readParts(message).get(null));

		// The mailbox out of reach: the user is told where to send the report
		mailbox.stop();
		StandardError error = assertThrows(StandardError.class, () -> ContactUtils.sendReport("System Status", "-"));
		assertTrue(error.getMessage().startsWith("Failed to send the message.\nSend manually an email containing the error report to : contact@vendor.example\n"), error.getMessage());
	}

	/**
	 * Polls up to 300 times, 100 ms apart (about 30 s), until at least count messages have
	 * arrived. It then requires exactly count messages and returns the last one; for count 2 that
	 * is the one at index 1.
	 */
	private static MimeMessage waitForMessage(int count) throws Exception {
		for (int i = 0; (i < 300) && (mailbox.getReceivedMessages().length < count); i++) Thread.sleep(100);
		assertEquals(count, mailbox.getReceivedMessages().length);
		return mailbox.getReceivedMessages()[count - 1];
	}

	/** The text of each part by its file name, null for the message's text. */
	private static Map<String, String> readParts(MimeMessage message) throws Exception {
		Map<String, String> result = new HashMap<>();
		// The cast assumes a multipart message; a single-part message would raise a
		// ClassCastException here.
		Multipart multipart = (Multipart) message.getContent();
		for (int i = 0; i < multipart.getCount(); i++) {
			Part part = multipart.getBodyPart(i);
			// Parts are keyed by file name, so a later part with the same name replaces an earlier
			// one. The bytes are decoded with the platform charset, and CRLF becomes LF so the
			// texts compare with "\n".
			result.put(part.getFileName(), new String(part.getInputStream().readAllBytes()).replace("\r\n", "\n"));
		}
		return result;
	}
}
