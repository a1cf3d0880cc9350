/*
 * Controls a camera through a bundled external command-line program, which is unpacked once into a
 * temporary directory. The driver asks it for a device list, a capture or a live view by passing
 * an option string, then parses its UTF-8 text output. Each parse method reads from a
 * CameraControlInterface up to known marker byte sequences, resetting the output buffer before
 * reading the next field. A capture yields a file path that is loaded from disk. Live view reads
 * repeated size-prefixed binary frames straight from the process output and stops when a zero byte
 * is written to its input. Whether the driver is active is kept in a shared configuration string.
 */
package xy.phoyo.device.camera;

import static xy.phoyo.translation.T.t;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.pack.catalog.ClassInPackage;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.OsCheck;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.component.ImagePanel;

public class WindowsUniversalDSLRDriver extends AbstractCommandLineBasedCameraDriver {

	public static final String ID = "WindowsUniversal";
	/**
	 * True on every operating system except Windows.
	 */
	public static final boolean DISABLED = OsCheck.getOperatingSystemType() != OsCheck.OSType.Windows;
	public static final String DOT_NET_DOWNLOAD_URL = "http://www.booth-maker.example/dotnet-download";

	/**
	 * Null until getWorkingDirectory first runs; after that the same directory is reused for the
	 * life of this driver.
	 */
	private File workingDirectory;

	public WindowsUniversalDSLRDriver(Camera camera) {
		super(camera);

	}

	@Override
	public String getName() {
		return "UVCam";
	}

	@Override
	protected File getExecutableFile() {
		// Resolving the executable calls getWorkingDirectory, so the first call also unpacks the
		// bundled files.
		return new File(getWorkingDirectory(), "dcmgr.exe");
	}

	@Override
	protected File getWorkingDirectory() {
		// The unpacking happens only on the first call, and later calls return the cached
		// directory.
		if (workingDirectory == null) {
			try {
				String filePack = "udc.dat";
				// The pack's contents come from a resource next to ClassInPackage whose name is
				// the pack name plus ".inf". An IOException while opening or unpacking it is
				// rethrown as an UnexpectedError.
				workingDirectory = FileUtils
						.createTemporaryDirectoryFromFilePack(
								new File(filePack), ClassInPackage.class
										.getResource(filePack + ".inf")
										.openStream());
			} catch (IOException e) {
				throw new UnexpectedError(e);
			}
		}
		return workingDirectory;
	}

	@Override
	protected Charset getIOCharset() {
		return Charset.forName("UTF-8");
	}

	@Override
	protected String cleanLogs(String outputLogs) {
		// Output logs are passed through unchanged.
		return outputLogs;
	}

	@Override
	public boolean isErrorDiagnosticEnabled() {
		return TheConfiguration.CameraConfiguration.WindowsUniversalDSLRDriverConfiguration.errorDiagnosticsEnabled;
	}

	@Override
	protected boolean areProcessesKilledAfterCommunication() {
		return true;
	}

	@Override
	protected String getCompatibilityCheckingCommandOptions() {
		// An empty option string means the compatibility check runs the program with no extra
		// arguments.
		return "";
	}

	@Override
	public boolean isActive() {
		// The driver is active only while the shared driver selector holds exactly ID.
		return ID
				.equals(TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone);
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = ID;
		} else {
			// Deactivating writes "None" whatever driver was selected before.
			TheConfiguration.CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = "None";
		}

	}

	@Override
	public FrameFormat getDefaultPhotoFormat() {
		// Sorting a copy leaves COMMON in its original order. After the ascending sort, the last
		// element is the greatest format by FrameFormat's natural ordering.
		List<FrameFormat> formats = new ArrayList<FrameFormat>(
				FrameFormat.COMMON);
		Collections.sort(formats);
		return formats.get(formats.size() - 1);
	}

	@Override
	public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
		List<String> result = super.listDeviceLocalNamesWhileCameraNotInitialized();
		// Zero or one device passes through, while two or more are rejected with all their names
		// in the message.
		if (result.size() > 1) {
			throw new StandardError(
					"Cannot handle multiple digital devices: "
							+ TextUtils.stringJoin(result, ", "));
		}
		return result;
	}

	@Override
	protected void parseCompatibilityCommandOutput(
			CameraControlInterface<Void> cameraControlInterface) {
		// The compatibility check succeeds as soon as this marker appears in the output.
		byte[] WELCOME_PHRASE = "684SRFH17SR9H50F5HD684RKY"
				.getBytes(getIOCharset());
		// A result of -1 means the marker never arrived, so error output is drained to inspect
		// both streams.
		if (-1 == cameraControlInterface
				.acquireSafelyOutputDataUntil(new byte[][] { WELCOME_PHRASE })) {
			cameraControlInterface
					.acquireSafelyAvailableErrorData(cameraControlInterface
							.getCommandExecutor().getLaunchedProcess());
			String output = new String(cameraControlInterface
					.getOutputBuffer().toByteArray(), getIOCharset());
			String error = new String(cameraControlInterface
					.getErrorBuffer().toByteArray(), getIOCharset());
			// Text on either stream means the program ran and failed. If both are empty, the user
			// message blames a missing runtime framework.
			if (output.trim().length() != 0 || error.trim().length() != 0) {
				throw new UnexpectedError("The camera control process failed");
			} else {
				throw new StandardError(MessageFormat.format(
						t("The digital camera control failed.\n"
								+ "==== IMPORTANT ====\n"
								+ "- Microsoft .NET Framework 4.0 must be installed.\n"
								+ "- Download it from\n          {0}\n"
								+ "- Contact the support if the problem persists"),
						DOT_NET_DOWNLOAD_URL));
			}
		}
	}

	@Override
	protected List<String> parseDeviceListCommandOutput(
			CameraControlInterface<List<String>> cameraControlInterface) {
		byte[] CONNECTED_DEVICES = "Connected devices:\n"
				.getBytes(getIOCharset());
		byte[] NO_CONNECTED_DEVICE = "No connected device was found ! Exiting"
				.getBytes(getIOCharset());
		byte[][] possibleEndings = { CONNECTED_DEVICES, NO_CONNECTED_DEVICE };
		// This returns the index of the matched ending, or -1. For example, output ending in "No
		// connected device was found ! Exiting" gives 1, which produces an empty list.
		int endingIndex = cameraControlInterface
				.acquireSafelyOutputDataUntil(possibleEndings);
		if (endingIndex == Arrays.asList(possibleEndings).indexOf(
				CONNECTED_DEVICES) /* connected device found */) {
			List<String> result = new ArrayList<String>();
			// One device per line
			while (true) {
				// Resetting the buffer before each line makes it hold only that line's bytes. Text
				// after the last newline is not added.
				cameraControlInterface.getOutputBuffer().reset();
				if (-1 == cameraControlInterface
						.acquireSafelyOutputDataUntil(new byte[][] { "\n"
								.getBytes(getIOCharset()) })) {
					return result;
				}
				String deviceName = new String(cameraControlInterface
						.getOutputBuffer().toByteArray(), getIOCharset());
				// Trimming removes surrounding whitespace, including a carriage return before the
				// newline.
				deviceName = deviceName.trim();
				result.add(deviceName);
			}
		} else if (endingIndex == Arrays.asList(possibleEndings).indexOf(
				NO_CONNECTED_DEVICE) /* no connected device found */) {
			return Collections.emptyList();
		} else {
			throw new UnexpectedError("Unexpected camera control behaviour");
		}
	}

	@Override
	protected String getDeviceListCommandOptions() {
		return "/listconnecteddevices";
	}

	@Override
	protected String getShootingCommandOptions() {
		return "/capture";
	}

	@Override
	protected BufferedImage parseShootingCommandOutput(
			CameraControlInterface<BufferedImage> cameraControlInterface) {
		try {
			if (-1 != cameraControlInterface
					.acquireSafelyOutputDataUntil(new byte[][] { "Transfer done :"
							.getBytes(getIOCharset()) })) {
				// The path follows "Transfer done :" on the same line, so everything before it is
				// dropped from the buffer.
				cameraControlInterface.getOutputBuffer().reset();
				if (-1 == cameraControlInterface
						.acquireSafelyOutputDataUntil(new byte[][] { "\n"
								.getBytes(getIOCharset()) })) {
					throw new UnexpectedError();
				}
				String caturedImageFilePath = new String(cameraControlInterface
						.getOutputBuffer().toByteArray(), getIOCharset());
				caturedImageFilePath = caturedImageFilePath.trim();
				File imageFile = new File(caturedImageFilePath);
				// ImageIO.read returns null when no registered reader handles the file, and that
				// null is returned as is.
				BufferedImage image = ImageIO.read(imageFile);
				return image;
			} else {
				throw getStandardError();
			}
		} catch (Exception e) {
			throw new StandardError(e.toString(), e);
		}
	}

	@Override
	protected String getLiveViewCommandOptions() {
		return "/lvw";
	}

	@Override
	protected void parseLiveViewCommandOutput(
			CameraControlInterface<Void> cameraControlInterface,
			Listener<BufferedImage> deviceImageListener) throws Exception {
		// Each frame arrives as a ">>>> Image" header line, then a line with a decimal byte count,
		// then exactly that many raw image bytes.
		while (true) {
			if (-1 != cameraControlInterface
					.acquireSafelyOutputDataUntil(new byte[][] { ">>>> Image\n"
							.getBytes(getIOCharset()) })) {
				System.out.println(cameraControlInterface.getOutputBuffer());
				cameraControlInterface.getOutputBuffer().reset();
				if (-1 == cameraControlInterface
						.acquireSafelyOutputDataUntil(new byte[][] { "\n"
								.getBytes(getIOCharset()) })) {
					throw getStandardError();
				}
				// For example, the line "48213" gives 48213. Text that is not a number throws
				// NumberFormatException, which propagates out of this method.
				Integer bufferLength = Integer
						.valueOf(new String(cameraControlInterface
								.getOutputBuffer().toByteArray(),
								getIOCharset()).trim());
				if (TheConfiguration.LoggingConfiguration.verbose) {
					Log.info("* Image data start detected. Size: "
							+ bufferLength);
				}

				byte[] buffer = new byte[bufferLength];
				// The frame bytes are read directly from the process stdout, outside the output
				// buffer. readFully blocks until all bufferLength bytes arrive, or throws
				// EOFException if the stream ends first.
				new DataInputStream(cameraControlInterface.getCommandExecutor()
						.getLaunchedProcess().getInputStream())
						.readFully(buffer);

				BufferedImage image = ImageIO.read(new ByteArrayInputStream(
						buffer));

				deviceImageListener.handle(image);
				
				cameraControlInterface.getErrorBuffer().reset();
			} else {
				// Live view ends when the output stops without another frame header.
				if (TheConfiguration.LoggingConfiguration.verbose) {
					Log.info("Live view stopped");
				}
				break;
			}
		}
	}

	@Override
	protected void triggerLiveViewProcessInterruption(
			CameraControlInterface<Void> captureProcess) {
		// Write in process standard input
		OutputStream captureProcessOutput = captureProcess
				.getCommandExecutor().getLaunchedProcess().getOutputStream();
		try {
			// A single zero byte on stdin is the signal for live view to stop. Only a failed write
			// raises an error, while a failed flush is ignored.
			captureProcessOutput.write(0); // Write a nil byte
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
		try {
			captureProcessOutput.flush();
		} catch (IOException ignore) {
		}
	}

	@Override
	public boolean canShootWhileCameraActive() {
		// The camera has to be stopped before shoot is called.
		return false;
	}

	/**
	 * Builds a multi-line hint and returns it as an UnexpectedError, so callers must throw it
	 * themselves.
	 */
	private Exception getStandardError() {
		StringBuilder result = new StringBuilder("Camera control error.");
		result.append("\n- Check your camera state and connections");
		result.append("\n- Check your camera compatibility on "
				+ TheConstants.applicationName + " website");
		result.append("\n- This may also be caused by a lack of memory card");
		return new UnexpectedError(result.toString());
	}

	/**
	 * This is a manual run: it lists devices, starts live view in a dialog, stops it, then shoots
	 * and shows the image. get(0) throws if no device is connected.
	 */
	public static void main(String[] args) {
		TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds = 30000;
		WindowsUniversalDSLRDriver driver = new WindowsUniversalDSLRDriver(
				Camera.get());
		driver.setActive(true);
		System.out.println("devices: " + driver.listDeviceLocalNamesWhileCameraNotInitialized());
		TheConfiguration.CameraConfiguration.deviceFullName = Camera.formatDeviceFullName(
				driver,
				driver.listDeviceLocalNamesWhileCameraNotInitialized().get(0));
		Camera.get().start();
		Camera.get().getVideoComponent()
				.setPreferredSize(new Dimension(400, 300));
		JOptionPane.showMessageDialog(null, Camera.get().getVideoComponent());
		Camera.get().stop();
		JOptionPane.showMessageDialog(null, new ImagePanel(Camera.get().shoot(), true));
	}

}
