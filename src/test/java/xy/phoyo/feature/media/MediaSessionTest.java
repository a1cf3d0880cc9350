/*
 * Runs guest sessions of the photo collage that end in each media, and checks what reaches each
 * destination. setUp starts a GreenMail inbox, a WordPress site and a QR code service, each asked
 * for port 0, and reads back their ports and URLs into the overrides of one shared driver. Because
 * all tests share that driver and those services, each test compares a count or listing taken
 * before its session with the one after. Helpers type on the keyboard screen by touching key
 * boxes, decode the QR code from the painted panel and pull the image attachment out of a received
 * mail. Tests that change static configuration set it back, since the others rely on the setUp
 * values.
 */
package xy.phoyo.feature.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.JLabel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.icegreen.greenmail.util.GreenMail;

import media.GuestMailbox;
import media.QrCodeService;
import media.TumblrSite;
import media.WordpressSite;
import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConfiguration.EmailMediaConfiguration;
import xy.phoyo.TheConfiguration.PrintingConfiguration;
import xy.phoyo.TheConfiguration.QrcodeMediaConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.device.printer.TestPrintService;
import xy.phoyo.error.StandardError;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.KeyboardScreen;
import xy.phoyo.screen.VisualInformationScreen;
import xy.phoyo.shooting.PhotoShootingResult;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.ImagePanel;

/**
 * Guest sessions ending in each media, delivered to the Test Printer or the CUPS PDF queue, the
 * target folder, a local SMTP server and the WordPress, Tumblr and QR code stand-ins on 127.0.0.1.
 */
public class MediaSessionTest {

	private static SessionDriver driver;
	/**
	 * The inbox that waitForMessage polls; it keeps messages from earlier tests.
	 */
	private static GreenMail mailbox;
	/**
	 * Its upload folder is read by sharesThePictureByQrCode.
	 */
	private static WordpressSite wordpress;
	/**
	 * Folder the post-transfer command copies into; transfersTheFile waits there for the copy.
	 */
	private static File postTransferCopies;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		// Asked for port 0; the SMTP port it actually uses is read back below for the driver's
		// overrides.
		mailbox = GuestMailbox.start(0);
		wordpress = WordpressSite.start(0, "booth", "secret", Files.createTempDirectory("wordpress-uploads").toFile());
		QrCodeService qrCodeService = QrCodeService.start(0);
		postTransferCopies = Files.createTempDirectory("post-transfer").toFile();
		// The post-transfer command is cp of the sent file into postTransferCopies. SSL and
		// STARTTLS are off to reach the plain local SMTP server. The QR code media uploads to the
		// WordPress site with the login the site was started with, and takes its images from
		// qrCodeService.
		driver = SessionDriver.start(
				"--override-config", "Screens.startWithIdleScreenIfEnabled", "true",
				"--override-config", "Camera.Photo.shotCountDownSeconds", "1",
				"--override-config", "PrintMedia.enabled", "true",
				"--override-config", "Printing.testPrinterEnabled", "true",
				"--override-config", "FileTransferMedia.postTransferCommand", "cp <FILE> " + postTransferCopies,
				"--override-config", "EmailMedia.enabled", "true",
				"--override-config", "EmailMedia.SMTPServerAddress", "127.0.0.1",
				"--override-config", "EmailMedia.SMTPServerPort", Integer.toString(mailbox.getSmtp().getPort()),
				"--override-config", "EmailMedia.SMTPServerSSL", "false",
				"--override-config", "EmailMedia.SMTPServerStartTLS", "false",
				"--override-config", "QrcodeMedia.enabled", "true",
				"--override-config", "QrcodeMedia.hostingService", QRCodeMedia.WORDPRESS_WEBSITE_HOSTING_SERVICE_ID,
				"--override-config", "QrcodeMedia.WordpressWebsiteHostingService.websiteURL", wordpress.getURL(),
				"--override-config", "QrcodeMedia.WordpressWebsiteHostingService.login", "booth",
				"--override-config", "QrcodeMedia.WordpressWebsiteHostingService.password", "secret",
				"--override-config", "QrcodeMedia.generatorAPIURLPrefix", qrCodeService.getURLPrefix());
		// The first start chose the first printer found (the CUPS queue, if any): the Printing page's choice
		PrintingConfiguration.printerName = "Test Printer";
	}

	/** A session of the default format (the photo collage, the only one enabled) up to the chosen media. */
	private static void shootAndChoose(String mediaTitle) throws Exception {
		// The shot comes first, then the Warm choice, then the media by its title.
		driver.shoot();
		driver.choose("Warm");
		driver.choose(mediaTitle);
	}

	@Test
	public void printsOnTheTestPrinter() throws Exception {
		// The Test Printer keeps the pages of earlier sessions, so only a page beyond this count
		// belongs to this test.
		int printed = TestPrintService.INSTANCE.getLastPrintedPages().length;
		File lastPrint = new File(TheConstants.lastPrintImageFilePath);
		shootAndChoose("Printing");
		// waitUntil polls until the lambda returns non-null, here the newest page once the count
		// has grown.
		BufferedImage page = SessionDriver.waitUntil("a printed page", () -> {
			BufferedImage[] pages = TestPrintService.INSTANCE.getLastPrintedPages();
			return (pages.length > printed) ? pages[pages.length - 1] : null;
		});
		// The A6 paper of the Paper settings, at 72 dpi
		assertEquals("297x419", page.getWidth() + "x" + page.getHeight());
		// The session also writes the printed image to lastPrintImageFilePath.
		assertTrue(lastPrint.isFile());
		driver.waitFor(IdleScreen.class);
		// Going back to idle must not print again: still exactly one more page.
		assertEquals(printed + 1, TestPrintService.INSTANCE.getLastPrintedPages().length);

		// The Paper page's "Dimensions supported by the printer"
		assertTrue(FormattedPicturePrintingManager.get().getSupportedPaperSizes().toString().contains("(-2) 105 (-2) mm  x  (-2) 148 (-2) mm"));
	}

	@Test
	public void printsOnTheCupsQueue() throws Exception {
		// Skips the test, rather than failing it, where no printer named PDF is available.
		assumeTrue(FormattedPicturePrintingManager.get().getAvailablePrinterNames().contains("PDF"), "No CUPS queue 'PDF' (cups-pdf)");
		// Listed before the session so that the new PDF can be told apart from older files.
		File outputDirectory = new File(System.getProperty("user.home"), "PDF");
		List<File> before = listFiles(outputDirectory);
		// Changed for this test only; finally restores the Test Printer for the other tests, even
		// when an assertion fails.
		PrintingConfiguration.printerName = "PDF";
		try {
			// The PDF queue must report A4, 210 by 297 mm, among its sizes.
			assertTrue(FormattedPicturePrintingManager.get().getSupportedPaperSizes().toString().contains("(-2) 210 (-2) mm  x  (-2) 297 (-2) mm"));
			shootAndChoose("Printing");
			// Only a new, non-empty .pdf file counts, so an earlier or still-empty file is not
			// taken.
			File pdf = SessionDriver.waitUntil("a PDF from cups-pdf in " + outputDirectory, () -> {
				for (File file : listFiles(outputDirectory))
					if (!before.contains(file) && file.getName().endsWith(".pdf") && (file.length() > 0))
						return file;
				return null;
			});
			Thread.sleep(1000); // the file may still be being written
			try (PDDocument document = PDDocument.load(pdf)) {
				PDRectangle size = document.getPage(0).getMediaBox();
				// The media box is in units of 1/72 inch. For A6, 105 mm is about 297.6 and 148 mm
				// about 419.5, which round to 298x420.
				assertEquals("298x420", Math.round(size.getWidth()) + "x" + Math.round(size.getHeight()));
			}
			driver.waitFor(IdleScreen.class);
		} finally {
			PrintingConfiguration.printerName = "Test Printer";
		}
	}

	@Test
	public void transfersTheFile() throws Exception {
		List<File> album = SessionDriver.listAlbum();
		shootAndChoose("File Transfer");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		List<File> added = SessionDriver.listAlbum();
		added.removeAll(album);
		// The album name is the date and time, year-month-day_hour-minute-second, with a PNG or
		// JPEG extension.
		assertTrue(added.get(0).getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.(png|jpg)"), added.toString());
		// The post-transfer command copied the file
		File copy = SessionDriver.waitUntil("the post-transfer command's copy", () -> {
			File file = new File(postTransferCopies, added.get(0).getName());
			return (file.length() == added.get(0).length()) ? file : null;
		});
		// The copy must decode to an image the size of the album picture.
		assertSameSize(picture, ImageIO.read(copy));
		driver.waitFor(IdleScreen.class);
	}

	@Test
	public void emailsThePicture() throws Exception {
		// Earlier tests' messages stay in the inbox, so this test's messages are counted from
		// here.
		int received = mailbox.getReceivedMessages().length;
		shootAndChoose("Email");
		type("guest@example.org");
		MimeMessage message = waitForMessage(received + 1);
		// With a null delimiter, getHeader returns only the first To header.
		assertEquals("guest@example.org", message.getHeader("To", null));
		assertEquals(EmailMediaConfiguration.subject, message.getSubject());
		BufferedImage attachment = readAttachment(message);
		assertTrue(attachment.getWidth() > 100, "attachment " + attachment.getWidth());
		// Each address a guest enters is appended to the guest address file after a tab, so this
		// one ends the file.
		assertTrue(new String(Files.readAllBytes(new File(EmailMediaConfiguration.guestEmailAddressesFilePath).toPath())).endsWith("\tguest@example.org"));
		driver.waitFor(IdleScreen.class);

		// Send later: the mail waits in the queue until the Email page's "Send all queued emails now"
		EmailMediaConfiguration.sendingQueueUsed = true;
		try {
			shootAndChoose("Email");
			type("later@example.org");
			// A queued mail shows only in the database queue; once the session is idle, the inbox
			// count must not have changed.
			SessionDriver.waitUntil("a queued email", () -> (TheDatabase.getEmailQueueSize() == 1) ? true : null);
			driver.waitFor(IdleScreen.class);
			assertEquals(received + 1, mailbox.getReceivedMessages().length);
			// Sending now must empty the queue and deliver the second message.
			EmailMedia.sendAllQueuedEmailsNow();
			assertEquals(0, TheDatabase.getEmailQueueSize());
			MimeMessage later = waitForMessage(received + 2);
			assertEquals("later@example.org", later.getHeader("To", null));
			// The queued mail carries an attachment of the same size as the directly sent one.
			assertSameSize(attachment, readAttachment(later));
		} finally {
			// Set back in finally so that other tests send directly.
			EmailMediaConfiguration.sendingQueueUsed = false;
		}
	}

	@Test
	public void sharesThePictureByQrCode() throws Exception {
		shootAndChoose("QR Code");
		VisualInformationScreen screen = driver.waitFor(VisualInformationScreen.class);
		File[] uploads = wordpress.getUploads().listFiles();
		// Only this test uploads to the WordPress site, whose folder setUp created empty, so
		// exactly one file is there.
		assertEquals(1, uploads.length);
		// The QR code shown to the guest leads to the uploaded file
		String url = decodeQrCode(screen);
		// The decoded URL is the site's uploads path followed by the stored file name.
		assertEquals(wordpress.getURL() + "wp-content/uploads/" + uploads[0].getName(), url);
		// Downloading that URL must give back the stored bytes.
		assertArrayEquals(Files.readAllBytes(uploads[0].toPath()), MiscUtils.sendHttpGet(new URL(url)).readAllBytes());
		// Key 1 leaves the QR code screen for idle.
		driver.press(1);
		driver.waitFor(IdleScreen.class);

		// The other hosting services, as the QR Code page's Test button uploads: Tumblr through its
		// settings' URLs, Google Drive not connected
		File tumblrMedia = Files.createTempDirectory("tumblr-media").toFile();
		// A Tumblr site on port 0, with its tokens file in the work directory; tumblrMedia
		// receives what it stores.
		TumblrSite tumblr = TumblrSite.start(0, "booth", new File(TheConstants.workDirectoryPath, ".tumblrTokens"), tumblrMedia);
		// The patterns keep their {0} and {1} placeholders; the blog name is set to booth just
		// below.
		QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.userInfoRequestURL = tumblr.getURL() + "v2/user/info";
		QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.uploadToBlogURLPattern = tumblr.getURL() + "v2/blog/{0}.tumblr.com/post";
		QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.blogPostInfoURLPattern = tumblr.getURL() + "v2/blog/{0}.tumblr.com/posts?id={1}";
		QrcodeMediaConfiguration.TumblrHostingServiceConfiguration.selectedBlogName = "booth";
		QrcodeMediaConfiguration.hostingService = QRCodeMedia.TUMBLR_HOSTING_SERVICE_ID;
		// The picture uploaded to WordPress is sent again to the other services.
		BufferedImage picture = ImageIO.read(uploads[0]);
		String tumblrURL = QRCodeMedia.uploadAndGetDownloadURL(new PhotoShootingResult(picture), null);
		// The URL Tumblr returns must serve the bytes of the only media file the site stored.
		assertArrayEquals(Files.readAllBytes(tumblrMedia.listFiles()[0].toPath()), MiscUtils.sendHttpGet(new URL(tumblrURL)).readAllBytes());
		tumblr.stop();

		QrcodeMediaConfiguration.hostingService = QRCodeMedia.GOOGLE_DRIVE_HOSTING_SERVICE_ID;
		// With no connected Google Drive account, the upload throws StandardError instead of
		// returning a URL.
		StandardError error = assertThrows(StandardError.class, () -> QRCodeMedia.uploadAndGetDownloadURL(new PhotoShootingResult(picture), null));
		assertEquals("The system is not connected to the Google Drive account", error.getMessage());
		// Puts back the hosting service that setUp configured.
		QrcodeMediaConfiguration.hostingService = QRCodeMedia.WORDPRESS_WEBSITE_HOSTING_SERVICE_ID;
	}

	/** Types the text on the keyboard screen with touches on its keys (all on its first layout), then touches FINISH. */
	private static void type(String text) throws Exception {
		KeyboardScreen screen = driver.waitFor(KeyboardScreen.class);
		for (char c : text.toCharArray()) {
			// Each touch must appear in the screen value before the next one. The sleep then
			// spaces the touches by more than pendingEventsDiscardingTimeMilliseconds.
			String before = screen.getScreenValue();
			SessionDriver.touch(findKey(screen, String.valueOf(c)));
			SessionDriver.waitUntil("the key '" + c + "'", () -> screen.getScreenValue().equals(before + c) ? true : null);
			Thread.sleep(TheConfiguration.InputConfiguration.pendingEventsDiscardingTimeMilliseconds + 50);
		}
		// FINISH is found by the display text of the screen's TERMINATE_KEY.
		SessionDriver.touch(findKey(screen, screen.TERMINATE_KEY.getDisplayValue()));
	}

	/** The box of the key: the parent of the label showing it. */
	private static Component findKey(Container container, String key) {
		// Depth-first search of the component tree. The first label whose text equals the key
		// wins, and its parent is returned; null comes back when no label matches.
		for (Component c : container.getComponents()) {
			if ((c instanceof JLabel) && key.equals(((JLabel) c).getText()))
				return c.getParent();
			Component result = (c instanceof Container) ? findKey((Container) c, key) : null;
			if (result != null)
				return result;
		}
		return null;
	}

	private static void assertSameSize(BufferedImage expected, BufferedImage actual) {
		assertEquals(expected.getWidth() + "x" + expected.getHeight(), actual.getWidth() + "x" + actual.getHeight());
	}

	/** Decodes the QR code as the screen shows it. */
	private static String decodeQrCode(VisualInformationScreen screen) throws Exception {
		// Painted on the event thread onto a white-filled image, so areas the panel leaves
		// unpainted read as light rather than the black of a new RGB image.
		BufferedImage shown = SessionDriver.onEventThread(() -> {
			ImagePanel panel = TestSupport.findComponent(screen, ImagePanel.class);
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			panel.paint(g);
			g.dispose();
			return image;
		});
		int[] pixels = shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth());
		// HybridBinarizer turns the luminance into black and white for QRCodeReader, which throws
		// if it finds no code.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
	}

	private static MimeMessage waitForMessage(int count) throws Exception {
		// Returns the count-th message, counting from 1, once at least that many have arrived;
		// later messages do not shift it.
		return SessionDriver.waitUntil(count + " mails", () -> (mailbox.getReceivedMessages().length >= count) ? mailbox.getReceivedMessages()[count - 1] : null);
	}

	private static BufferedImage readAttachment(MimeMessage message) throws Exception {
		// The content is cast to Multipart, and the first part with ATTACHMENT disposition is
		// decoded as an image.
		Multipart multipart = (Multipart) message.getContent();
		for (int i = 0; i < multipart.getCount(); i++) {
			Part part = multipart.getBodyPart(i);
			if (Part.ATTACHMENT.equals(part.getDisposition()))
				return ImageIO.read(part.getInputStream());
		}
		throw new AssertionError("No attachment");
	}

	private static List<File> listFiles(File directory) {
		File[] files = directory.listFiles();
		// listFiles gives null for a missing directory; an empty ArrayList is returned instead, so
		// a queue folder that does not exist yet lists as empty.
		return (files == null) ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}
}
