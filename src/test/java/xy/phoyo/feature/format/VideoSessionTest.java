/*
 * Runs guest sessions through the simple-video and video-loop formats and checks the GIF each
 * session adds to the album against the frames its preview showed. setUp starts one shared driver
 * in a fresh data directory, with both formats enabled, short countdowns and durations, a
 * desaturating filter on the simple video and 60 by 90 mm paper. Each test first calls record,
 * which runs the session, keeps the preview's VideoSequence and stores the single new album file
 * in the gif field. It then calls readGif, which reads that file's frames and checks their size
 * and delay. readGif reads the gif field, so record must run first.
 */
package xy.phoyo.feature.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.SessionDriver;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.PrintingConfiguration;
import xy.phoyo.TheConfiguration.SimpleVideoFormatConfiguration;
import xy.phoyo.TheConfiguration.VideoLoopFormatConfiguration;
import xy.phoyo.device.camera.VideoSequence;
import xy.phoyo.screen.FlashInformationScreen;
import xy.phoyo.screen.VideoShootingScreen;
import xy.phoyo.util.MathUtils;
import xy.phoyo.window.component.VideoPanel;

public class VideoSessionTest {

	private static SessionDriver driver;

	@BeforeAll
	public static void setUp() throws Exception {
		// Called before the driver starts, so the session begins from an empty data directory.
		TestSupport.useFreshDataDirectory();
		// The overrides set a one-second countdown and keyboard input, so record can press key 1.
		// The simple video records 2000 ms replayed at factor 0.25 and is desaturated, so all its
		// pixels come out gray. The loop records 1000 ms replayed at factor 3. The paper is 60 by
		// 90 mm, which readGif's size check uses.
		driver = SessionDriver.start(
				"--override-config", "Input.channelMouseOrKeyboardOrTouchScreen", "Keyboard",
				"--override-config", "SimpleVideoFormat.enabled", "true",
				"--override-config", "VideoLoopFormat.enabled", "true",
				"--override-config", "Camera.Photo.shotCountDownSeconds", "1",
				"--override-config", "SimpleVideoFormat.recordingDurationMilliseconds", "2000",
				"--override-config", "SimpleVideoFormat.replaySpeedFactor", "0.25",
				"--override-config", "SimpleVideoFormat.filters", "[Saturation]: amount=0.0",
				"--override-config", "VideoLoopFormat.recordingDurationMilliseconds", "1000",
				"--override-config", "VideoLoopFormat.replaySpeedFactor", "3",
				"--override-config", "VideoLoopFormat.directionsMinimumDurationSeconds", "1",
				"--override-config", "Printing.paperWidthMillimeters", "60",
				"--override-config", "Printing.paperHeightMillimeters", "90");
		// Confirms the session camera is SessionDriver.STAND_IN_WEBCAM, whose frame rate readGif's
		// frame-count bounds assume.
		assertEquals(SessionDriver.STAND_IN_WEBCAM, CameraConfiguration.deviceFullName);
	}

	@Test
	public void simpleVideo() throws Exception {
		VideoSequence recorded = record("Simple Video");
		List<BufferedImage> frames = readGif(recorded, SimpleVideoFormatConfiguration.recordingDurationMilliseconds,
				SimpleVideoFormatConfiguration.replaySpeedFactor);
		// n is the preview's frame count; the simple video must store exactly those frames, with
		// no return trip.
		int n = recorded.getFrameCount();
		assertEquals(n, frames.size());
		assertFalse(same(frames.get(0), frames.get(n - 1)), "the video plays forward only");
		// The format's filters (here: no saturation) apply to every recorded frame
		for (BufferedImage frame : frames)
			for (int rgb : frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth()))
				assertTrue(((rgb >> 16) & 0xff) == (rgb & 0xff) && ((rgb >> 8) & 0xff) == (rgb & 0xff), Integer.toHexString(rgb));
	}

	@Test
	public void videoLoop() throws Exception {
		VideoSequence recorded = record("Video Loop");
		List<BufferedImage> frames = readGif(recorded, VideoLoopFormatConfiguration.recordingDurationMilliseconds,
				VideoLoopFormatConfiguration.replaySpeedFactor);
		int n = recorded.getFrameCount();
		// A loop of n frames plays forward and then back without repeating the turning frame,
		// giving 2n-1 GIF frames; for example, 20 recorded frames give 39.
		assertEquals(2 * n - 1, frames.size());
		// Frame i must equal frame 2n-2-i. With n = 20, frame 0 pairs with 38 and frame 18 with
		// 20. The middle frame 19 has no pair, so i stops at n-2.
		for (int i = 0; i < n - 1; i++)
			assertTrue(same(frames.get(i), frames.get(2 * n - 2 - i)), "frame " + i + " comes back");
		// The turning frame differs from the first, so a still picture cannot pass the mirror
		// check.
		assertFalse(same(frames.get(0), frames.get(n - 1)));
	}

	/**
	 * Album listing taken before the session, so record can tell which file the session added.
	 */
	private List<File> album;
	/**
	 * Set by record and read by readGif instead of being passed, so each readGif call must follow
	 * the record of the same test.
	 */
	private File gif;

	/** Runs a session of the format and returns the recorded sequence, as the flash preview shows it. */
	private VideoSequence record(String title) throws Exception {
		album = SessionDriver.listAlbum();
		driver.choose(title);
		driver.waitFor(VideoShootingScreen.class);
		// Pressing 1 on the video shooting screen starts the session; the flash information screen
		// that follows holds the preview.
		driver.press(1);
		FlashInformationScreen preview = driver.waitFor(FlashInformationScreen.class);
		// The sequence is read from the preview's VideoPanel while that screen is current, before
		// the transfer ends.
		VideoSequence recorded = TestSupport.findComponent(preview, VideoPanel.class).getVideoSequence();
		// The condition returns null rather than false until the message appears, and null keeps
		// waitUntil polling.
		SessionDriver.waitUntil("the end of the file transfer",
				() -> SessionDriver.getTexts(driver.getWindow().getCurrentScreen()).contains("File successfully transferred") ? true : null);
		List<File> added = SessionDriver.listAlbum();
		// Removing the earlier listing leaves only the files this session added; exactly one, a
		// GIF, is expected.
		added.removeAll(album);
		assertEquals(1, added.size(), added.toString());
		gif = added.get(0);
		assertTrue(gif.getName().endsWith(".gif"), gif.getName());
		return recorded;
	}

	/**
	 * Checks that the recording took one frame per camera frame (the stand-in webcam gives 20 per
	 * second) for the configured duration, and reads the GIF's frames, checking their size (the
	 * paper size at 72 dpi) and their delay: played back, the n recorded frames last the recording
	 * time over the replay speed factor (the recording is timed from its start until half a second
	 * after the configured duration; GIF delays are rounded to hundredths of a second).
	 */
	private List<BufferedImage> readGif(VideoSequence recorded, int durationMilliseconds, double replaySpeedFactor) throws Exception {
		// The expected count is 20 frames per second over the duration: 40 for 2000 ms and 20 for
		// 1000 ms. The recorded count may range from half that up to two more, so 20 to 42 frames
		// for the simple video.
		int cameraFrames = durationMilliseconds * 20 / 1000;
		assertTrue((recorded.getFrameCount() >= cameraFrames / 2) && (recorded.getFrameCount() <= cameraFrames + 2), recorded.getFrameCount() + " frames");
		// The first GIF reader ImageIO offers; finally disposes of it however the reading ends.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream input = ImageIO.createImageInputStream(gif)) {
			reader.setInput(input);
			List<BufferedImage> result = new ArrayList<>();
			// Passing true lets the reader scan the whole stream to count every frame.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				BufferedImage frame = reader.read(i);
				// Both sizes are compared as one WxH string, so a failure shows width and height
				// together.
				assertEquals(MathUtils.round(MathUtils.millimetersToDots(PrintingConfiguration.paperWidthMillimeters, 72)) + "x"
						+ MathUtils.round(MathUtils.millimetersToDots(PrintingConfiguration.paperHeightMillimeters, 72)),
						frame.getWidth() + "x" + frame.getHeight());
				// The delay sits in the GraphicControlExtension of the standard GIF image metadata
				// tree. Its delayTime is in hundredths of a second, hence the factor 10 to get
				// milliseconds.
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				int delay = 10 * Integer.parseInt(control.getAttribute("delayTime"));
				// Undoes the replay factor: 40 frames at a 200 ms delay at factor 0.25 give 2000
				// ms of recording.
				double recordingMilliseconds = recorded.getFrameCount() * delay * replaySpeedFactor;
				// The accepted range runs from 80% of the duration plus 500 ms up to the duration
				// plus 2500 ms. That is 2000 to 4500 ms for the 2000 ms simple video and 1200 to
				// 3500 ms for the 1000 ms loop.
				assertTrue((recordingMilliseconds >= 0.8 * (durationMilliseconds + 500)) && (recordingMilliseconds <= durationMilliseconds + 2500),
						recorded.getFrameCount() + " frames of " + delay + " ms at x" + replaySpeedFactor);
				result.add(frame);
			}
			return result;
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Compares the full ARGB arrays. readGif has already checked that every frame has the paper
	 * size, so the arrays line up pixel for pixel.
	 */
	private static boolean same(BufferedImage a, BufferedImage b) {
		return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
				b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}
}
