// Stand-in for the guests' SMTP server of the E-mail media (the Email settings' SMTP server), which
// can't be had here: GreenMail (Maven com.icegreen:greenmail) serving plain SMTP on 127.0.0.1, any
// login accepted. Each mail received is saved in the mailbox directory as mail-N.eml.
package media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class GuestMailbox {

	/** Arguments: [port, default 2525] [mailbox directory, default a new temporary one]. */
	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 2525;
		File directory = (args.length > 1) ? new File(args[1]) : Files.createTempDirectory("guest-mailbox").toFile();
		directory.mkdirs();
		GreenMail mailbox = start(port);
		System.out.println("Guest mailbox stand-in on smtp://127.0.0.1:" + port + " (Email settings: address 127.0.0.1, port " + port + ", SSL and StartTLS off), mails in " + directory.getAbsolutePath());
		saveEachMail(mailbox, directory);
	}

	/** Saves each mail the mailbox receives, whatever its recipient, once in the directory as mail-N.eml; never returns. */
	public static void saveEachMail(GreenMail mailbox, File directory) throws Exception {
		int earlier = directory.list((parent, name) -> name.startsWith("mail-")).length;
		Set<MimeMessage> saved = new HashSet<>(); // by identity: the array holds all recipients' mails, so positions shift
		for (;; Thread.sleep(1000)) {
			for (MimeMessage message : mailbox.getReceivedMessages()) {
				if (!saved.add(message)) continue;
				File file = new File(directory, "mail-" + (earlier + saved.size()) + ".eml");
				try (OutputStream out = new FileOutputStream(file)) {
					message.writeTo(out);
				}
				System.out.println("Received '" + message.getSubject() + "' for " + String.join(", ", message.getHeader("To")) + ": " + file);
			}
		}
	}

	/** Port 0: a free port, see getSmtp().getPort(). */
	public static GreenMail start(int port) {
		GreenMail mailbox = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mailbox.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mailbox.start();
		return mailbox;
	}
}
