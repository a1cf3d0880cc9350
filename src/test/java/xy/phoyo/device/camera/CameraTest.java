/*
 * Runs each camera driver kind through the Camera singleton. Each test picks a device from
 * Camera's own list with select, optionally sets formats, starts the camera through liveFrames,
 * then checks frame widths and a shot. The last test launches a ForkedJVM directly to check its
 * class path and exit.
 */
package xy.phoyo.device.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xy.phoyo.Main;
import xy.phoyo.TestSupport;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.util.ForkedJVM;

/**
 * Each driver path through Camera on its stand-in (stubs/native, stubs/dcmgr): the device is
 * chosen from Camera's list as the Camera settings do, then started and shot through Camera.
 */
public class CameraTest {

	/**
	 * Shared once by all tests: the application is initialized, and the static camera settings get
	 * a 10 s freeze timeout, a 200 ms white balance wait and no pause after shooting.
	 */
	@BeforeAll
	public static void setUp() throws Exception {
		TestSupport.useFreshDataDirectory();
		TestSupport.answerDialogs("Information", "OK");
		Main.initializeApplication();
		// as the program's start does: among others, it leaves the JDK's JPEG reader for the MJPEG live view
		Main.initializeMiscellaneousSettings();
		CameraConfiguration.freezeTimeoutMilliSeconds = 10000;
		CameraConfiguration.WebcamDriverConfiguration.autoWhiteBalanceStabilizationDurationMilliseconds = 200;
		CameraConfiguration.WebcamDriverConfiguration.afterShootingPauseDurationMilliseconds = 0;
	}

	/**
	 * Runs after every test, failing ones included, so the device one test started is stopped
	 * before the next test selects another.
	 */
	@AfterEach
	public void stopCamera() {
		Camera.get().stop();
	}

	/** Selects the listed device as the Camera settings' device list does. */
	static void select(String deviceFullName) {
		List<String> devices = Camera.get().listAvailableDevices(null);
		// On failure the message prints the whole device list, which shows the names Camera
		// actually offers.
		assertTrue(devices.contains(deviceFullName), devices.toString());
		// The name is written to the configuration before driverSettingsUpdated is called, so
		// Camera sees the new device when notified.
		CameraConfiguration.deviceFullName = deviceFullName;
		Camera.get().driverSettingsUpdated();
	}

	/** Starts the camera and returns the distinct live frames received within the given time. */
	static Set<BufferedImage> liveFrames(long milliseconds) throws InterruptedException {
		Camera.get().start();
		// BufferedImage does not override equals, so the set counts distinct frame objects: the
		// same frame seen by consecutive polls counts once. With a 10 ms pause, 1000 ms allows at
		// most about 100 polls.
		Set<BufferedImage> result = new HashSet<>();
		for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end; Thread.sleep(10))
			if (Camera.get().getLastRawVideoFrameReceivedFromDevice() != null)
				result.add(Camera.get().getLastRawVideoFrameReceivedFromDevice());
		return result;
	}

	@Test
	public void webcamStandInGivesAPhotoOfTheChosenResolution() throws Exception {
		select("[Webcam] Phoyo Stand-in Webcam");
		assertEquals(List.of(new FrameFormat(640, 480), new FrameFormat(1280, 720), new FrameFormat(1920, 1080)), Camera.get().getVideoFormats());
		// Live frames use the video format and the shot uses the photo format, hence width 1280
		// for frames and 1920 for the photo.
		Camera.get().setVideoFormat(new FrameFormat(1280, 720));
		Camera.get().setPhotoSpecificFormat(new FrameFormat(1920, 1080));
		Set<BufferedImage> frames = liveFrames(1000);
		assertTrue(frames.size() > 5, frames.size() + " frames");
		// A HashSet's first element is arbitrary, so this check holds only because every frame has
		// the same width.
		assertEquals(1280, frames.iterator().next().getWidth());
		BufferedImage photo = Camera.get().shoot();
		assertEquals(1920, photo.getWidth());
		assertEquals(1080, photo.getHeight());
	}

	@Test
	public void safeWebcamRunsTheWebcamDriverInAChildJvm() throws Exception {
		select("[Safe Webcam] Phoyo Stand-in Webcam");
		Camera.get().setVideoFormat(new FrameFormat(640, 480));
		Set<BufferedImage> frames = liveFrames(3000);
		assertTrue(frames.size() > 5, frames.size() + " frames");
		assertEquals(640, frames.iterator().next().getWidth());
	}

	@Test
	public void dslrStandInGivesMjpegLiveViewAndACapturedPhoto() throws Exception {
		// The DSLR driver choice is set before select, which reads the device list.
		CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = "Linux";
		select("[LDCam] Phoyo Stand-in DSLR (PTP mode)");
		Set<BufferedImage> frames = liveFrames(3000);
		assertTrue(frames.size() > 5, frames.size() + " frames");
		assertEquals(720, frames.iterator().next().getWidth());
		BufferedImage photo = Camera.get().shoot();
		// The photo is compared with the corrected photo format Camera reports rather than with
		// fixed numbers.
		assertEquals(Camera.get().getCorrectedPhotoFormat(), new FrameFormat(photo.getWidth(), photo.getHeight()));
	}

	@Test
	public void noDeviceLoopsTheNoCameraImage() throws Exception {
		select("[NOCam] No Device");
		// A single looped image is one object, so one distinct frame is enough here.
		assertTrue(liveFrames(1500).size() >= 1);
		assertEquals(Camera.get().getCorrectedPhotoFormat().getWidth(), Camera.get().shoot().getWidth());
	}

	/** The safe webcam's child JVM gets the parent's class path folders, spaces included, and ends on its exit request. */
	@Test
	public void childJvmFindsFoldersWithSpacesAndEndsOnRequest() throws Exception {
		// The folder name contains a space, which the child's class path must keep intact.
		File folder = new File(Files.createTempDirectory("phoyo").toFile(), "with space");
		folder.mkdir();
		Files.writeString(new File(folder, "probe.txt").toPath(), "probe");
		String classPath = System.getProperty("java.class.path");
		// The extra folder must be in the property when launch runs; finally restores the old
		// class path even if launch throws, so later tests see the original value.
		System.setProperty("java.class.path", classPath + File.pathSeparator + folder);
		ForkedJVM jvm = new ForkedJVM();
		try {
			jvm.launch();
		} finally {
			System.setProperty("java.class.path", classPath);
		}
		// The request runs in the child JVM and returns true only if probe.txt is found on its
		// system class path, which shows that the folder with the space arrived intact.
		assertEquals(true, jvm.execute((ForkedJVM.IJvmRequest) () -> ClassLoader.getSystemResource("probe.txt") != null, 10000));
		jvm.terminate();
		// Process.exitValue throws if the process is still running, so this line also shows that
		// the child has exited, and 0 shows it ended normally.
		assertEquals(0, jvm.getCommandLineInterface().getCommandExecutor().getLaunchedProcess().exitValue());
	}
}
