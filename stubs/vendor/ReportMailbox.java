// Stand-in for the report mailbox's SMTP server (ssl0.ovh.net, port 465, SSL on connect, as in
// ContactUtils and TheConstants), which can't be had here: GreenMail (Maven com.icegreen:greenmail)
// serving SMTPS on 127.0.0.1:465, to which the hosts file src/test/resources/hosts points the name.
// It accepts any login. Its key pair is made by the JDK's keytool in the mailbox directory on the
// first start; the certificate is written to <directory>/truststore.p12 (password "changeit"), for
// the program to trust through -Djavax.net.ssl.trustStore.
package vendor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import media.GuestMailbox;

public class ReportMailbox {

	public static final String STORE_PASSWORD = "changeit";

	/** Argument: [mailbox directory, default a new temporary one]. Each mail received is saved there as mail-N.eml. */
	public static void main(String[] args) throws Exception {
		File directory = (args.length > 0) ? new File(args[0]) : Files.createTempDirectory("report-mailbox").toFile();
		GreenMail mailbox = start(directory);
		System.out.println("Report mailbox stand-in on smtps://127.0.0.1:465; trust it with -Djavax.net.ssl.trustStore="
				+ getTrustStore(directory).getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
		GuestMailbox.saveEachMail(mailbox, directory);
	}

	public static GreenMail start(File directory) throws Exception {
		directory.mkdirs();
		File keyStore = new File(directory, "mailbox.p12");
		if (!keyStore.exists()) {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "mailbox",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=ssl0.ovh.net", "-storetype", "PKCS12",
					"-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed to make " + keyStore);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("mailbox", keys.getCertificate("mailbox"));
		try (OutputStream out = new FileOutputStream(getTrustStore(directory))) {
			trusted.store(out, STORE_PASSWORD.toCharArray());
		}
		System.setProperty("greenmail.tls.keystore.file", keyStore.getPath());
		System.setProperty("greenmail.tls.keystore.password", STORE_PASSWORD);
		GreenMail mailbox = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		mailbox.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mailbox.start();
		return mailbox;
	}

	public static File getTrustStore(File directory) {
		return new File(directory, "truststore.p12");
	}
}
