/*
 * Sends email through an SMTP server with Apache Commons Email and builds error reports for the
 * application's support contact. sendEmail configures one MultiPartEmail from explicit server,
 * credential and TLS settings, adds recipients and file attachments, and sends it, converting
 * failures into StandardError. sendReport writes anonymized environment and configuration text
 * plus a thread dump to files, attaches them with the log file, and calls sendEmail with fixed
 * sender, recipient and server settings. previewReport renders a truncated text version of much
 * the same content.
 */
package xy.phoyo.util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.translation.T;

public class ContactUtils {
	
	static public void main(String[] args) {
		Main.initializeApplication();
		sendReport("test", "test");
	}
	
	static public void initialize() {
		// Sets the JVM-wide JavaMail property restricting SSL mail connections to TLSv1.2.
		System.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
	}
	
	/**
	 * The same port is set for both plain and SSL SMTP, so it is used whether SSL-on-connect or
	 * STARTTLS is chosen; server identity checking is always on.
	 */
	static public void sendEmail(String senderName, String fromAdress, List<String> toAdresses, String subject, String message, List<File> attachments, String SMTPServerAddress, int SMTPServerPort, String SMTPServerLogin, String SMTPServerPassword, boolean SMTPServerSSL, boolean SMTPServerStartTLS) {
		try {
			MultiPartEmail email = new MultiPartEmail();
			email.setHostName(SMTPServerAddress);
			email.setAuthenticator(new DefaultAuthenticator(SMTPServerLogin, SMTPServerPassword));
			email.setStartTLSEnabled(SMTPServerStartTLS);
			email.setSSLOnConnect(SMTPServerSSL);
			email.setSSLCheckServerIdentity(true);
			email.setSslSmtpPort(Integer.toString(SMTPServerPort));
			email.setSmtpPort(SMTPServerPort);
			try {
				// A null senderName sends the bare address without a display name.
				if (senderName == null) {
					email.setFrom(fromAdress);
				} else {
					email.setFrom(fromAdress, senderName);
				}
			} catch (Exception e) {
				throw new StandardError(MessageFormat.format(T.to("Invalid source electronic address: ''{0}''"), fromAdress), e);
			}
			email.setSubject(subject);
			email.setMsg(message);
			for (String emailAddress : toAdresses) {
				try {
					email.addTo(emailAddress);
				} catch (Exception e) {
					throw new StandardError(MessageFormat.format(T.to("Invalid destination electronic address: ''{0}''"), emailAddress), e);
				}
			}
			for (File attachmentFile : attachments) {
				EmailAttachment attachment = new EmailAttachment();
				attachment.setPath(attachmentFile.getPath());
				attachment.setDisposition(EmailAttachment.ATTACHMENT);
				email.attach(attachment);
			}
			try {
				email.send();
			} catch (Exception e) {
				List<String> errorMessages = new ArrayList<>();
				errorMessages.add(e.toString());
				// Walks the cause chain, skipping any cause whose text is already listed, and
				// joins all with ': ' so the message shows the underlying reasons.
				for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
					if (!errorMessages.contains(cause.toString())) {
						errorMessages.add(cause.toString());
					}
				}
				throw new StandardError(TextUtils.stringJoin(errorMessages, ": "), e);
			}
		} catch (EmailException e) {
			throw new StandardError(e.toString(), e);
		}
	}
	
	/**
	 * Each section is cut to about 1000 characters by truncateNicely; if reading the log fails,
	 * the error is logged and that section keeps only its separator.
	 */
	static public String previewReport(String additionalInfo) {
		StringBuilder result = new StringBuilder();
		result.append("- Configuration:\n" + TextUtils.truncateNicely(TextUtils.toText(TheConfiguration.asProperties()), 1000));
		result.append("\n\n");
		result.append("- Environment:\n" + TextUtils.truncateNicely(TextUtils.toText(System.getProperties()), 1000));
		File lastLogsFile = new File(TheConstants.logFilePath);
		if (lastLogsFile.exists()) {
			try {
				result.append("\n\n");
				result.append("- Last logs:\n" + TextUtils.truncateNicely(FileUtils.read(lastLogsFile), 1000));
			} catch (Exception e) {
				Log.error(e);
			}
		}
		if (additionalInfo != null) {
			result.append("\n\n");
			result.append(additionalInfo);
		}
		return result.toString();
	}
	
	/**
	 * Each attachment is gathered separately: a failure writing one file is logged and that file
	 * left out, so the report is still sent with what could be collected. The body is anonymized
	 * too, and a sending failure becomes a StandardError asking the user to send the report
	 * manually.
	 */
	static public void sendReport(String subject, String mailBody) {
		List<File> attachments = new ArrayList<>();
		File envFile = new File(TheConstants.environmentFilePath);
		try {
			FileUtils.write(envFile, Analytics.anonymize(TextUtils.toText(System.getProperties())), false);
			attachments.add(envFile);
		} catch (Exception e) {
			Log.error(e);
		}
		File onlineConfigurationFile = new File(TheConstants.onlineConfigurationFilePath);
		try {
			FileUtils.write(onlineConfigurationFile, Analytics.anonymize(TextUtils.toText(TheConfiguration.asProperties())), false);
			attachments.add(onlineConfigurationFile);
		} catch (Exception e) {
			Log.error(e);
		}
		File lastLogsFile = new File(TheConstants.logFilePath);
		if (lastLogsFile.exists()) {
			attachments.add(lastLogsFile);
		}
		File threadDumpFile = new File(TheConstants.threadDumpFilePath);
		try {
			FileUtils.write(threadDumpFile, MiscUtils.captureThreadDump(), false);
			attachments.add(threadDumpFile);
		} catch (Exception e) {
			Log.error(e);
		}
		try {
			sendEmail(null, "contact@vendor.example", Collections.singletonList("contact@vendor.example"), subject, Analytics.anonymize(mailBody), attachments, "ssl0.ovh.net", 465, "contact@vendor.example", "SMTP_PASSWORD_PLACEHOLDER", true, false);
		} catch (Throwable t) {
			throw new StandardError(String.format(T.t("Failed to send the message.\nSend manually an email containing the error report to : %1$s\nReason : %2$s"), "contact@vendor.example", t), t);
		}
	}
}
