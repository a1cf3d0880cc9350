/*
 * Drives a camera through an external command-line process and parses its text and image output.
 * Device listing reads a column-aligned table, and a standard shot downloads into a temporary JPEG
 * that is then decoded. Live view either decodes images streamed back to back on standard output,
 * or, in simulated mode, keeps an interactive shell asking for preview frames.
 * createCaptureProcess picks the mode and records it in captureProcessSimulated, which later
 * decides whether shooting is allowed during live view and whether stopping sends a separate
 * signal command. Shots taken during simulated live view pass from the caller thread to the shell
 * thread through a volatile request flag plus shared result and error fields.
 */
package xy.phoyo.device.camera;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.CommandLineInterface;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;

public abstract class AbstractGPBasedDriver extends AbstractCommandLineBasedCameraDriver {

	/**
	 * Text searched for in the error output to detect that another process holds the device;
	 * shooting, live view diagnosis and isUsbInterfaceAccessDenied all use it.
	 */
	protected static final String USB_INTERFACE_ACCESS_DENIED_ERROR_MESSAGE = "Could not claim the USB device";

	/**
	 * One temporary JPEG reused for every standard shot; it is deleted before each shot, so its
	 * existence afterwards shows that this shot's download worked.
	 */
	private File standardPhotoCaptureFile;

	/**
	 * Passed to the shell's --filename option; preview frames land beside it in the working
	 * directory under the same name prefixed with "thumb_".
	 */
	private String simulatedCaptureBaseFileName;

	private boolean captureProcessSimulated;

	/**
	 * Handshake flag: doShootWhileCameraActive sets it and the shell thread clears it only after
	 * storing a result or an error; volatile so the busy-wait sees the change.
	 */
	private volatile boolean shootingDuringSimulatedCaptureRequested;

	/**
	 * After a handled shot, exactly one of this result and the error below is non-null.
	 */
	private BufferedImage shootingDuringSimulatedCaptureResult;

	private Throwable shootingDuringSimulatedCaptureError;

	protected abstract File getCamLibsDirectory();

	protected abstract File getIOLibsDirectory();

	protected abstract String getCtrlCSignalCommandOptions();

	protected abstract File getCtrlCSignalCommandExecutable();

	protected abstract File getCtrlCSignalCommandWorkingDirectory();

	protected AbstractGPBasedDriver(Camera camera) {
		super(camera);
		try {
			standardPhotoCaptureFile = FileUtils.createTemporaryFile("jpg");
		} catch (Exception e) {
			// should not happen
			throw new UnexpectedError(e);
		}
		simulatedCaptureBaseFileName = "captured.jpg";
	}

	@Override
	protected Map<String, String> getEnv() {
		// Library directory variables are added only when the subclass supplies a directory; the
		// locale is forced so the output text matches the fixed markers parsed below.
		Map<String, String> result = new HashMap<>();
		if (getIOLibsDirectory() != null) {
			result.put("IOLIBS", getIOLibsDirectory().getAbsolutePath());
		}
		if (getCamLibsDirectory() != null) {
			result.put("CAMLIBS", getCamLibsDirectory().getAbsolutePath());
		}
		result.put("LC_ALL", "en_US.UTF-8");
		return result;
	}

	@Override
	protected Charset getIOCharset() {
		return Charset.forName("UTF-8");
	}

	@Override
	protected String cleanLogs(String outputLogs) {
		// Replaces every case-insensitive match of the letter pattern, with or without a trailing
		// 2, by a fixed token before logs are kept.
		return outputLogs.replaceAll("[Gg][Pp][Hh][Oo][Tt][Oo]2?", "dcmgmr");
	}

	protected UnexpectedError getUnexpectedOutputError() {
		return new UnexpectedError("Abnormal camera control process behaviour");
	}

	@Override
	public FrameFormat getDefaultPhotoFormat() {
		// Sorts a copy of the common formats by natural order and takes the last, i.e. the
		// greatest; an empty list would throw here.
		List<FrameFormat> formats = new ArrayList<>(FrameFormat.COMMON);
		Collections.sort(formats);
		return formats.get(formats.size() - 1);
	}

	@Override
	protected String getCompatibilityCheckingCommandOptions() {
		return "";
	}

	@Override
	protected void parseCompatibilityCommandOutput(CameraControlInterface<Void> cameraControlInterface) {
		// The check passes once "--capture" appears in the output of the option-less command; -1
		// means the output ended without it.
		if (-1 == cameraControlInterface.acquireSafelyOutputDataUntil(new byte[][] {"--capture".getBytes(getIOCharset())})) {
			throw getUnexpectedOutputError();
		}
	}

	@Override
	protected String getDeviceListCommandOptions() {
		return "--auto-detect";
	}

	@Override
	protected List<String> parseDeviceListCommandOutput(CameraControlInterface<List<String>> cameraControlInterface) {
		// Example output:
		/*
		Model                          Port                                            
		----------------------------------------------------------
		Canon EOS 500D (normal mode)   usb:002,004                    
		Canon EOS 500D (ptp)           usb:003,004                    
		Canon EOS 500D (movie)         usb:003,004                    
		Nikon D90 (PTP Mode)           usb:001,011                    
		*/
		final byte[] END_OF_LINE = "\n".getBytes(getIOCharset());
		final String PORT_HEADER_NAME = "Port";
		List<String> result = new ArrayList<>();
		if (-1 == cameraControlInterface.acquireSafelyOutputDataUntil(new byte[][] {PORT_HEADER_NAME.getBytes(getIOCharset())})) {
			throw getUnexpectedOutputError();
		}
		// The bytes read so far end with "Port", so dropping that header's length leaves the text
		// before the Port column. If "Port" ends at byte 35, modelHeader has 31 characters, and
		// the first 31 characters of each device line are its model.
		String modelHeader = new String(cameraControlInterface.getOutputBuffer().toByteArray(), 0, (cameraControlInterface.getOutputBuffer().size() - PORT_HEADER_NAME.length()), getIOCharset());
		// drop everything till the end of the headline, including the separator line
		if (-1 == cameraControlInterface.acquireSafelyOutputDataUntil(new byte[][] {END_OF_LINE})) {
			throw getUnexpectedOutputError();
		}
		if (-1 == cameraControlInterface.acquireSafelyOutputDataUntil(new byte[][] {END_OF_LINE})) {
			throw getUnexpectedOutputError();
		}
		for (;;) {
			// Resetting first makes the buffer hold exactly one line. The loop ends when no
			// further newline arrives, so text after the last newline is ignored.
			cameraControlInterface.getOutputBuffer().reset();
			if (-1 == cameraControlInterface.acquireSafelyOutputDataUntil(new byte[][] {END_OF_LINE})) {
				break;
			}
			String deviceLine = new String(cameraControlInterface.getOutputBuffer().toByteArray(), getIOCharset());
			if (deviceLine.trim().length() == 0) {
				continue;
			}
			String deviceModel = deviceLine.substring(0, modelHeader.length()).trim();
			// Only identical model strings collapse, for example two cameras of the same model on
			// different ports; the first one seen is kept.
			if (result.contains(deviceModel)) {
				// silently ignore similar devices
				continue;
			}
			result.add(deviceModel);
		}
		return result;
	}

	protected String getCameraIdentifyingCommandLineOptions() {
		String deviceLocalName = getLastSetUpDeviceLocalName();
		// Cameras are selected by the model name last set up, quoted for the command line.
		return "--camera " + CommandExecutor.quoteArgument(deviceLocalName);
	}

	@Override
	protected String getShootingCommandOptions() {
		return getCameraIdentifyingCommandLineOptions() + " --capture-image-and-download --filename " + CommandExecutor.quoteArgument(standardPhotoCaptureFile.getPath());
	}

	@Override
	public BufferedImage doShootWhileCameraInitializedAndNotActive() {
		// Removing a stale file means the existence check in parseShootingCommandOutput only sees
		// a file written by this shot.
		if (standardPhotoCaptureFile.exists()) {
			try {
				FileUtils.delete(standardPhotoCaptureFile);
			} catch (Exception e) {
				throw new UnexpectedError(e);
			}
		}
		return super.doShootWhileCameraInitializedAndNotActive();
	}

	@Override
	protected BufferedImage parseShootingCommandOutput(CameraControlInterface<BufferedImage> cameraControlInterface) {
		// consume everything here, an exception would be raised in case of error anyway
		cameraControlInterface.acquireSafelyOutputDataUntil();
		if (!standardPhotoCaptureFile.exists()) {
			throw new UnexpectedError("Capture error: Failed to download the picture");
		}
		try {
			BufferedImage image = ImageIO.read(standardPhotoCaptureFile);
			// ImageIO.read returns null when no registered reader recognizes the file; turning
			// that into IOException sends it through the same path that checks for USB access
			// denial.
			if (image == null) {
				throw new IOException("Failed to read the picture file");
			}
			return image;
		} catch (IOException e) {
			String errorMessage = new String(cameraControlInterface.getErrorBuffer().toByteArray(), getIOCharset());
			if (errorMessage.contains(USB_INTERFACE_ACCESS_DENIED_ERROR_MESSAGE)) {
				throw new StandardError(getUsbInterfaceAccessDeniedAdvice());
			}
			throw new UnexpectedError("Capture error: Failed to read the picture data: " + e.toString(), e);
		}
	}

	protected boolean isSimulatedCaptureForced() {
		return false;
	}

	@Override
	protected CameraControlInterface<Void> createCaptureProcess() {
		// Starts from the forced setting and probes only that mode; if the probe fails, it
		// switches to the other mode without probing it. Example: not forced and the standard
		// probe fails, so simulated mode is used. Each probe launches its own process.
		captureProcessSimulated = isSimulatedCaptureForced();
		if ((captureProcessSimulated && !isSimulatedCaptureSupported())
				|| (!captureProcessSimulated && !isStandardCaptureSupported())) {
			Analytics.track(getName() + " Capture Mode", "Failing Over");
			captureProcessSimulated = !captureProcessSimulated;
		}
		if (captureProcessSimulated) {
			Analytics.track(getName() + " Capture Mode", "Simulated");
			return createSimulatedCaptureProcess(null);
		}
		Analytics.track(getName() + " Capture Mode", "Standard");
		return super.createCaptureProcess();
	}

	protected boolean isStandardCaptureSupported() {
		// Support means this movie-capture command exits with code 0 within the freeze timeout.
		return new CameraControlInterface<Boolean>(getCameraIdentifyingCommandLineOptions() + " --capture-movie=1") {

			@Override
			protected Boolean doCommunicate(Process process) {
				waitSafelyFor(process, TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds);
				if (process.exitValue() == 0) {
					return true;
				}
				return false;
			}

			@Override
			protected void handleOrchestrationError(Throwable t) {
				throw new UnexpectedError(t);
			}
		}.execute();
	}

	protected boolean isSimulatedCaptureSupported() {
		// A one-element array lets the anonymous process report back; passing it non-null puts the
		// shell loop in test mode, which stops after the first preview.
		boolean[] testingModeResult = new boolean[1];
		AbstractCommandLineBasedCameraDriver.CameraControlInterface<Void> captureProcess = createSimulatedCaptureProcess(testingModeResult);
		captureProcess.execute();
		return testingModeResult[0];
	}

	@Override
	public boolean canShootWhileCameraActive() {
		return captureProcessSimulated;
	}

	@Override
	public BufferedImage doShootWhileCameraActive() {
		// The shell loop's finally block also clears the flag with an error when the process ends,
		// so this wait does not outlive the capture process.
		shootingDuringSimulatedCaptureRequested = true;
		// the simulated capture process clears the request once the picture is taken
		while (shootingDuringSimulatedCaptureRequested) {
			MiscUtils.relieveCPU();
		}
		if (shootingDuringSimulatedCaptureError != null) {
			throw new UnexpectedError(shootingDuringSimulatedCaptureError);
		}
		return shootingDuringSimulatedCaptureResult;
	}

	protected CameraControlInterface<Void> createSimulatedCaptureProcess(boolean[] testingModeResult) {
		return new CameraControlInterface<Void>(getCameraIdentifyingCommandLineOptions() + " --shell --filename " + simulatedCaptureBaseFileName) {

			final File previewCapturedFile;
			final File photoCapturedFile;
			{
				previewCapturedFile = new File(getWorkingDirectory(), "thumb_" + simulatedCaptureBaseFileName);
				photoCapturedFile = new File(getWorkingDirectory(), simulatedCaptureBaseFileName);
			}

			@Override
			protected Void doCommunicate(Process process) {
				// The shell prints this prompt when it is ready for the next command, so each
				// command is complete once the prompt is read.
				final String SHELL_READY_FOR_NEXT_COMMAND = ">";
				try {
					if (-1 == acquireSafelyOutputDataUntil(new byte[][] {SHELL_READY_FOR_NEXT_COMMAND.getBytes(getIOCharset())})) {
						throw getLiveViewProcessException(this, null);
					}
					BufferedImage lastImage = null;
					while (true) {
						// Checked once per iteration, so a stop takes effect only after the
						// current preview or shot finishes.
						if (captureEndRequested) {
							break;
						}
						// A pending shot request comes before the next preview, and requests are
						// never served in test mode.
						if ((testingModeResult == null) && shootingDuringSimulatedCaptureRequested) {
							try {
								if (photoCapturedFile.exists()) {
									try {
										FileUtils.delete(photoCapturedFile);
									} catch (Exception e) {
										throw new UnexpectedError(e);
									}
								}
								provideSafelyInput(process, "capture-image-and-download\n");
								if (-1 == acquireSafelyOutputDataUntil(new byte[][] {SHELL_READY_FOR_NEXT_COMMAND.getBytes(getIOCharset())})) {
									throw getLiveViewProcessException(this, lastImage);
								}
								if (!photoCapturedFile.exists()) {
									throw new UnexpectedError("Capture error: Failed to download the picture");
								}
								lastImage = ImageIO.read(photoCapturedFile);
								if (lastImage == null) {
									throw new UnexpectedError("Capture error: Failed to read the picture data");
								}
								shootingDuringSimulatedCaptureResult = lastImage;
								shootingDuringSimulatedCaptureError = null;
							} catch (Throwable t) {
								shootingDuringSimulatedCaptureResult = null;
								shootingDuringSimulatedCaptureError = t;
							} finally {
								shootingDuringSimulatedCaptureRequested = false;
							}
						}
						else {
							if (previewCapturedFile.exists()) {
								try {
									FileUtils.delete(previewCapturedFile);
								} catch (Exception e) {
									throw new UnexpectedError(e);
								}
							}
							provideSafelyInput(process, "capture-preview\n");
							// A missing prompt or a missing preview file both lead to the
							// diagnostic exception built from the error output.
							if ((-1 == acquireSafelyOutputDataUntil(new byte[][] {SHELL_READY_FOR_NEXT_COMMAND.getBytes(getIOCharset())})) 
									|| (!previewCapturedFile.exists())) {
								throw getLiveViewProcessException(this, lastImage);
							}
							if (!previewCapturedFile.exists()) {
								throw new UnexpectedError("Live view error: Failed to get the next preview frame");
							}
							lastImage = ImageIO.read(previewCapturedFile);
							// In test mode one decoded preview proves support; the frame is not
							// passed to the camera.
							if (testingModeResult != null) {
								testingModeResult[0] = true;
								break;
							}
							camera.handleNewVideoFrameFromDevice(lastImage);
						}
						// Clearing both buffers each round keeps the next prompt search and any
						// error diagnosis limited to the current command.
						getOutputBuffer().reset();
						getErrorBuffer().reset();
					}
					return null;
				} catch (Throwable t) {
					// In test mode a failure simply reports false; otherwise the camera stops with
					// the error.
					if (testingModeResult != null) {
						testingModeResult[0] = false;
						return null;
					}
					camera.handleRunErrorAndStop(t);
					return null;
				} finally {
					// "exit" is sent on every path. A request still pending is failed here so the
					// busy-wait in doShootWhileCameraActive can return.
					provideSafelyInput(process, "exit\n");
					if ((testingModeResult == null) && shootingDuringSimulatedCaptureRequested) {
						shootingDuringSimulatedCaptureResult = null;
						shootingDuringSimulatedCaptureError = new UnexpectedError("Capture error: The capture process ended");
						shootingDuringSimulatedCaptureRequested = false;
					}
				}
			}

			@Override
			protected void handleOrchestrationError(final Throwable t) {
				// The error is rethrown through ErrorManager on a newly started thread, not on the
				// calling one.
				new Thread("[Error thread] " + Thread.currentThread().getName()) {
					@Override
					public void run() {
						ErrorManager.rethrow(t);
					}
				}.start();
			}

		};
	}

	@Override
	protected String getLiveViewCommandOptions() {
		return getCameraIdentifyingCommandLineOptions() + " --capture-movie --stdout";
	}

	@Override
	protected void parseLiveViewCommandOutput(CameraControlInterface<Void> cameraControlInterface, Listener<BufferedImage> deviceImageListener) throws Exception {
		BufferedImage lastImage = null;
		// Mark limit: the reader may consume up to 10,000,000 bytes of one image before resetting
		// to the mark stops working.
		final int MAX_IMAGE_SIZE = 10000000;
		BufferedInputStream bufferedStream = new BufferedInputStream(filterLiveViewInputStream(cameraControlInterface.getCommandExecutor().getLaunchedProcess().getInputStream()));
		int skippedImageReaderErrors = 0;
		for (;;) {
			// The reader's stream may cache bytes past the image's end, so the code marks here,
			// later resets to this mark, and skips exactly the consumed byte count.
			bufferedStream.mark(MAX_IMAGE_SIZE);
			ImageInputStream imageStream = ImageIO.createImageInputStream(bufferedStream);
			Iterator<ImageReader> readerIterator = ImageIO.getImageReaders(imageStream);
			// No reader recognizes the data: this is a normal end only if a stop was requested,
			// otherwise the error output is diagnosed.
			if (!readerIterator.hasNext()) {
				if (isCaptureEndRequested()) {
					break;
				}
				throw getLiveViewProcessException(cameraControlInterface, lastImage);
			}
			ImageReader reader = readerIterator.next();
			reader.setInput(imageStream);
			try {
				lastImage = reader.read(0);
				skippedImageReaderErrors = 0;
			} catch (Throwable t) {
				Log.info("Skipped: " + t);
				// The counter resets on every decoded frame, so only ten failures in a row abort
				// live view.
				if (++skippedImageReaderErrors == 10) {
					throw new UnexpectedError("Persistent image reader error detected: " + t, t);
				}
				// Find the next JPEG end marker, and try to skip everything
				// thereafter.
				byte[] JPEG_END = new byte[] {(byte) 0xFF, (byte) 0xD9};
				// Recovery reads raw output through the control interface up to the marker, then
				// wraps the process output in a fresh buffered stream, leaving the old stream's
				// buffer behind.
				if (-1 == cameraControlInterface.acquireSafelyOutputDataUntil(new byte[][] {JPEG_END})) {
					throw getUnexpectedOutputError();
				}
				cameraControlInterface.getOutputBuffer().reset();
				bufferedStream = new BufferedInputStream(filterLiveViewInputStream(cameraControlInterface.getCommandExecutor().getLaunchedProcess().getInputStream()));
				continue;
			}
			if (lastImage == null) {
				throw new UnexpectedError();
			}
			// The stream position equals the bytes this image used, so reset plus skip puts the
			// buffered stream at the start of the next image.
			long bytesRead = imageStream.getStreamPosition();
			bufferedStream.reset();
			bufferedStream.skip(bytesRead);
			deviceImageListener.handle(lastImage);
			// Clearing the error buffer per frame keeps a later diagnosis to errors printed since
			// the last good frame.
			cameraControlInterface.getErrorBuffer().reset();
		}
	}

	protected Exception getLiveViewProcessException(CameraControlInterface<Void> cameraControlInterface, BufferedImage lastImage) {
		// Pending error output is collected first. Then, in order: USB denial gives the advice, a
		// missing camera gives its own message, an earlier frame means the flow was interrupted,
		// and otherwise data never arrived.
		cameraControlInterface.acquireSafelyAvailableErrorData(cameraControlInterface.getCommandExecutor().getLaunchedProcess());
		String errorMessage = new String(cameraControlInterface.getErrorBuffer().toByteArray(), getIOCharset());
		if (errorMessage.contains(USB_INTERFACE_ACCESS_DENIED_ERROR_MESSAGE)) {
			return new StandardError(getUsbInterfaceAccessDeniedAdvice());
		}
		if (errorMessage.contains("Error: No camera found")) {
			return new StandardError("Live view failure: Camera not found");
		}
		if (lastImage != null) {
			return new StandardError("Live view data flow interrupted");
		}
		return new UnexpectedError("Live view data unavailable.\nPlease check your device documentation and settings about tethered live view.");
	}

	/**
	 * Hook for subclasses to filter the live view bytes; returns the stream unchanged here.
	 */
	protected InputStream filterLiveViewInputStream(InputStream inputStream) {
		return inputStream;
	}

	public boolean isUsbInterfaceAccessDenied() {
		// Runs under the camera activity mutex so the summary command does not overlap another
		// camera command.
		synchronized (camera.getActivityMutex()) {
			return new CameraControlInterface<Boolean>("--summary") {

				@Override
				protected Boolean doCommunicate(Process process) {
					// Only a return of 0 reports denial; any other value, including the -1 used
					// elsewhere for no match, means access is not denied.
					int actualEnendingIndex = acquireSafelyErrorDataUntil(process, new byte[][] {USB_INTERFACE_ACCESS_DENIED_ERROR_MESSAGE.getBytes(getIOCharset())});
					if (actualEnendingIndex == 0) {
						return true;
					}
					return false;
				}
			}.execute();
		}
	}

	protected String getUsbInterfaceAccessDeniedAdvice() {
		return T.t("The device USB interface access is denied.\n\n" +
				"Make sure that the device is not used by another application:\n" + "- any gvfs process (kill the process)\n" +
				"- a photography software\n" + "- a file system browser\n" + "- etc...");
	}

	@Override
	protected void triggerLiveViewProcessInterruption(final CameraControlInterface<Void> captureProcess) {
		// Only standard mode sends the separate signal command; the simulated shell loop stops on
		// captureEndRequested and sends "exit" itself.
		if (!captureProcessSimulated) {
			// send the interruption signal through a separate command
			new CommandLineInterface<Void>(getCtrlCSignalCommandWorkingDirectory(), getCtrlCSignalCommandExecutable(), getCtrlCSignalCommandOptions()) {

				@Override
				protected Void communicate(Process process) {
					waitSafelyFor(process, TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds);
					return null;
				}
			}.execute();
		}
	}

	@Override
	public void checkNewDevice() {
		// The check launches its own camera command, so it runs while any live activity is
		// temporarily interrupted.
		camera.withTemporaryInterruptionIfActive(new Runnable() {
			@Override
			public void run() {
				if (isUsbInterfaceAccessDenied()) {
					throw new StandardError(getUsbInterfaceAccessDeniedAdvice());
				}
			}
		});
	}

}
