/*
 * Runs full guest sessions for each photo format on one program started with every format enabled,
 * the idle screen and its slideshow on, and a one-second countdown. Each test lists the album
 * first, drives the screens through SessionDriver's shoot, choose and press, then waits for the
 * new album picture and checks its size or colour content. Configuration fields set by one test,
 * such as maximumAttempts and the cropping mode, stay in effect for the tests that follow. The
 * helpers measure images: ratio for aspect, countRuns for the mosaic's cells and isSimilar for
 * mirrored pixels.
 */
package xy.phoyo.feature.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.DecorFormatConfiguration;
import xy.phoyo.TheConfiguration.FileTransferMediaConfiguration;
import xy.phoyo.TheConfiguration.IdentityFormatConfiguration;
import xy.phoyo.TheConfiguration.PrintingConfiguration;
import xy.phoyo.TheConfiguration.RawFormatConfiguration;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.FrameFormat;
import xy.phoyo.screen.ErrorDisplayScreen;
import xy.phoyo.screen.IdleScreen;
import xy.phoyo.screen.ShootingScreen;
import xy.phoyo.screen.ShotReviewScreen;
import xy.phoyo.util.draw.FaceFrame;
import xy.phoyo.window.component.ImagePanel;

/**
 * A guest session for each photo format, chosen on the format selection screen with every format
 * enabled, shot by the stand-in webcam and saved to album/ by the File transfer media, with B1/B2
 * from the keyboard. Sessions start and end on the idle screen, which shows the album's pictures.
 */
public class FormatSessionTest {

	private static SessionDriver driver;

	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		driver = SessionDriver.start(
				"--override-config", "Input.channelMouseOrKeyboardOrTouchScreen", "Keyboard",
				"--override-config", "RawFormat.enabled", "true",
				"--override-config", "MontageFormat.enabled", "true",
				"--override-config", "DecorFormat.enabled", "true",
				"--override-config", "IdentityFormat.enabled", "true",
				"--override-config", "Screens.startWithIdleScreenIfEnabled", "true",
				"--override-config", "Screens.slideshowOnIdle", "true",
				"--override-config", "Camera.Photo.shotCountDownSeconds", "1",
				"--override-config", "RawFormat.directionsScreenEnabled", "true",
				"--override-config", "RawFormat.directionsText", "Look at the camera",
				"--override-config", "RawFormat.directionsMinimumDurationSeconds", "1");
		// The size and colour checks below rely on pictures from the device SessionDriver selects
		// by default.
		assertEquals(SessionDriver.STAND_IN_WEBCAM, CameraConfiguration.deviceFullName);
	}

	/** Width over height, e.g. of the part of the page that the shot covers. */
	private static double ratio(Rectangle bounds) {
		// For example, 1920x1080 gives about 1.78; a zero height would give infinity.
		return (double) bounds.width / bounds.height;
	}

	@Test
	public void simplePhotoInEachCroppingMode() throws Exception {
		// Output: directions, countdown and shot, a retry (B2), the second picture chosen, an effect
		CameraConfiguration.PhotoConfiguration.maximumAttempts = 2;
		RawFormatConfiguration.inputCroppingMethodFaceOrOutputOrNone = "Output";
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("Simple Photo");
		driver.waitFor(ShotReviewScreen.class);
		driver.press(2);
		driver.waitFor(ShootingScreen.class);
		driver.press(1);
		driver.choose("Picture n°2");
		driver.choose("Warm");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		// A landscape page at 300 dpi, the shot cut to the page's ratio
		assertEquals(Math.round(PrintingConfiguration.paperHeightMillimeters / 25.4 * 300), picture.getWidth(), 1);
		assertEquals(Math.round(PrintingConfiguration.paperWidthMillimeters / 25.4 * 300), picture.getHeight(), 1);
		// The vivid area is taken as the shot. Its aspect must be within 0.03 of the page's, which
		// shows the shot was cut to the page's ratio.
		assertEquals(ratio(new Rectangle(picture.getWidth(), picture.getHeight())), ratio(SessionDriver.vividBounds(picture)), 0.03);

		// The idle screen's slideshow shows an album picture, with a paper shadow
		Image slide = TestSupport.findComponent(driver.waitFor(IdleScreen.class), ImagePanel.class).getImage();
		boolean fromAlbum = false;
		for (File file : SessionDriver.listAlbum()) {
			BufferedImage each = ImageIO.read(file);
			double shadow = 0.0375 * (each.getWidth() + each.getHeight()); // DropShadow: 2.5 radii of 3% of the mean side
			// A slide matches an album picture when it is larger by the shadow within 3 px on each
			// side. For example, a 1800x1200 picture gives a shadow of 0.0375 * 3000 = 112.5, so
			// the slide is about 1912x1312.
			fromAlbum |= (Math.abs(slide.getWidth(null) - each.getWidth() - shadow) < 3) && (Math.abs(slide.getHeight(null) - each.getHeight() - shadow) < 3);
		}
		assertTrue(fromAlbum, slide.getWidth(null) + "x" + slide.getHeight(null));

		// None keeps the camera's shot whole; Face cuts the face frame out of it
		CameraConfiguration.PhotoConfiguration.maximumAttempts = 1;
		FrameFormat shot = Camera.get().getCorrectedPhotoFormat();
		for (String croppingMode : new String[] { "None", "Face" }) {
			RawFormatConfiguration.inputCroppingMethodFaceOrOutputOrNone = croppingMode;
			album = SessionDriver.listAlbum();
			driver.shoot("Simple Photo");
			driver.choose("No effect");
			picture = driver.waitForAlbumPicture(album);
			// None expects the whole shot's ratio; Face expects the ratio of FaceFrame's bounds at
			// the shot's size.
			Rectangle expected = croppingMode.equals("None") ? new Rectangle(shot.getWidth(), shot.getHeight())
					: FaceFrame.getInstance().getBounds(shot.getWidth(), shot.getHeight());
			assertEquals(ratio(expected), ratio(SessionDriver.vividBounds(picture)), 0.03, croppingMode);
		}
	}

	@Test
	public void collage() throws Exception {
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("Photo Collage");
		driver.choose("No effect");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		// The template's frame and text band around the four shots
		assertTrue(SessionDriver.share(picture, c -> c.equals(new Color(230, 230, 230))) > 0.1);
		assertTrue(SessionDriver.share(picture, c -> c.equals(new Color(80, 80, 80))) > 0.05);
		assertTrue(SessionDriver.share(picture, SessionDriver::isVivid) > 0.2);
	}

	@Test
	public void montageOfEachTemplate() throws Exception {
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("Photo Montage", "Photo Montage 1");
		driver.choose("No effect");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		// The frame drawn around the shot
		Rectangle bounds = SessionDriver.vividBounds(picture);
		// Reads the pixel 10 px left of the vivid area, two thirds down, which must be the frame's
		// grey. The vivid area must start at least 10 px from the left edge.
		assertEquals(new Color(200, 200, 200), new Color(picture.getRGB(bounds.x - 10, bounds.y + bounds.height * 2 / 3)));

		album = SessionDriver.listAlbum();
		driver.shoot("Photo Montage", "Photo Montage 2");
		driver.choose("No effect");
		picture = driver.waitForAlbumPicture(album);
		// The kaleidoscope mirrors the shot: the left and right halves match
		bounds = SessionDriver.vividBounds(picture);
		// On the row a third of the way down, each pixel of the left half is compared with its
		// mirror from the right edge, so x = 0 pairs with width - 1. At least 90% of the pairs
		// must be similar.
		int y = bounds.y + bounds.height / 3, matching = 0;
		for (int x = 0; x < bounds.width / 2; x++)
			if (isSimilar(new Color(picture.getRGB(bounds.x + x, y)), new Color(picture.getRGB(bounds.x + bounds.width - 1 - x, y))))
				matching++;
		assertTrue(matching > bounds.width / 2 * 0.9, matching + " of " + bounds.width / 2);
	}

	private static boolean isSimilar(Color c1, Color c2) {
		// The summed channel difference must stay under 60; for example, differences of 10, 20 and
		// 25 total 55 and pass.
		return Math.abs(c1.getRed() - c2.getRed()) + Math.abs(c1.getGreen() - c2.getGreen()) + Math.abs(c1.getBlue() - c2.getBlue()) < 60;
	}

	@Test
	public void decorInKeyColourMode() throws Exception {
		// Without the AI model pack (mpms.dat), the start fell back to the key colour
		assertEquals("KeyColor", DecorFormatConfiguration.backgroundSubstractionModeAIOrKeyColor);
		assertTrue(DecorFormatConfiguration.aiBackgroundSubstractionModeDisabled);
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("Decor", "Decor");
		driver.choose("No effect");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		// Portrait page: the webcam's green went, its red stays, the first decor shows behind
		assertTrue(picture.getHeight() > picture.getWidth());
		assertTrue(SessionDriver.share(picture, c -> c.getGreen() > c.getRed() + 100) < 0.01);
		assertTrue(SessionDriver.share(picture, c -> c.getRed() > c.getGreen() + 100) > 0.02);
		assertTrue(SessionDriver.share(picture, c -> c.equals(new Color(170, 200, 230))) > 0.2);
	}

	@Test
	public void idPhotoMosaic() throws Exception {
		List<File> album = SessionDriver.listAlbum();
		driver.shoot("ID Photo");
		BufferedImage picture = driver.waitForAlbumPicture(album);
		// Face-framed cells, separated by blank columns and rows
		assertEquals(IdentityFormatConfiguration.photoMosaicColumnCount, countRuns(picture, true));
		assertEquals(IdentityFormatConfiguration.photoMosaicRowCount, countRuns(picture, false));
	}

	/** The number of runs of columns (or rows) holding vivid pixels. */
	private static int countRuns(BufferedImage picture, boolean columns) {
		int runs = 0;
		boolean inRun = false;
		// Each column (or row) is scanned every other pixel and stops at the first vivid one. A
		// run starts where a vivid line follows a non-vivid one, so blank, vivid, vivid, blank,
		// vivid gives 2 runs. Sampling every other pixel can miss a vivid line only one pixel
		// thick.
		for (int i = 0; i < (columns ? picture.getWidth() : picture.getHeight()); i++) {
			boolean vivid = false;
			for (int j = 0; !vivid && (j < (columns ? picture.getHeight() : picture.getWidth())); j += 2)
				vivid = SessionDriver.isVivid(new Color(columns ? picture.getRGB(i, j) : picture.getRGB(j, i)));
			if (vivid && !inRun)
				runs++;
			inRun = vivid;
		}
		return runs;
	}

	@Test
	public void failedTransferShowsTheErrorScreenThenIsRetried() throws Exception {
		String album = FileTransferMediaConfiguration.targetDirectory;
		List<File> before = SessionDriver.listAlbum();
		CameraConfiguration.PhotoConfiguration.maximumAttempts = 1;
		// Pointing the target at a missing subfolder makes the save fail. The finally block
		// restores the folder even when the assertions fail, so later tests save normally.
		FileTransferMediaConfiguration.targetDirectory = new File(album, "missing").getPath();
		try {
			driver.shoot("Simple Photo");
			driver.choose("No effect");
			ErrorDisplayScreen screen = driver.waitFor(ErrorDisplayScreen.class);
			assertTrue(SessionDriver.getTexts(screen).contains("An error occurred."), SessionDriver.getTexts(screen));
		} finally {
			FileTransferMediaConfiguration.targetDirectory = album;
		}
		// With the folder restored, pressing 1 on the error screen retries the transfer, which now
		// puts a new picture into the album before the program returns to the idle screen.
		driver.press(1);
		driver.waitForAlbumPicture(before);
		driver.waitFor(IdleScreen.class);
	}
}
