/*
 * Implements webcam capture on top of AbstractCameraDriver: a subclass delivers each device frame
 * to handleNewImageFromDevice, which records it and, unless a shot is in progress, forwards it to
 * the camera as a video frame. A shot sets the shooting flag, plays a click sound, clears the last
 * frame and polls until the next one arrives, then waits for the sound and a configured pause. In
 * inactive mode the shot first switches to the photo format and runs its own capture around the
 * grab. The main method is a manual test harness that exercises start, stop and shoot repeatedly.
 */
package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.ImagePanel;

public abstract class WebcamDriver extends AbstractCameraDriver {
	/**
	 * Manual test: with no argument it picks the last listed device, uses the first listed format
	 * for video and the last one for photos, then cycles start, shoot and stop.
	 */
	public static void main(String[] args) {
		TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds = 30 * 1000;
		WebcamDriver driver = WebcamDriver.create(Camera.get());

		System.out.println("devices: " + driver.listDeviceLocalNamesWhileCameraNotInitialized());
		if (args.length >= 1) {
			TheConfiguration.CameraConfiguration.deviceFullName = args[0];
		} else {
			TheConfiguration.CameraConfiguration.deviceFullName = Camera.formatDeviceFullName(driver,
					driver.listDeviceLocalNamesWhileCameraNotInitialized()
							.get(driver.listDeviceLocalNamesWhileCameraNotInitialized().size() - 1));
		} // else

		List<FrameFormat> formats = Camera.get().getVideoFormats();
		Camera.get().setVideoFormat(formats.get(0));
		Camera.get().setPhotoSpecificFormat(formats.get(formats.size() - 1));

		Camera.get().getVideoComponent().setPreferredSize(new Dimension(400, 300));
		for (int i = 0; i < 1; ++i) {
			Camera.get().start();
			JOptionPane.showMessageDialog(null, Camera.get().getVideoComponent());
			Camera.get().stop();
		} // for
		Camera.get().start();
		JOptionPane.showMessageDialog(null, new ImagePanel(Camera.get().shoot(), true));
		Camera.get().stop();
		for (int i = 0; i < 1; ++i) {
			JOptionPane.showMessageDialog(null, new ImagePanel(Camera.get().shoot(), true));
		}

		for (int i = 0; i < 100; ++i) {
			Camera.get().start();
			Camera.get().shoot();
			Camera.get().stop();
		} // for
	} // main()

	/**
	 * Wall-clock time at which the click sound was started; waitForShootingSoundEnd measures the
	 * remaining sound time from it.
	 */
	private long shootingSoundStartTime;;
	/**
	 * Written by handleNewImageFromDevice and polled by getNextImage; null means no frame has
	 * arrived since the last wait began.
	 */
	private BufferedImage lastImageFromDevice;
	/**
	 * While true, incoming frames are kept for the shot only and are not passed on to the camera's
	 * video display.
	 */
	private boolean shooting = false;

	/**
	 * A non-empty configured class name is loaded by reflection and must be a WebcamDriver
	 * subclass with a public constructor taking a Camera; any failure, including a wrong type, is
	 * wrapped in UnexpectedError, and an empty name falls back to JNIWebcamDriver.
	 */
	public static WebcamDriver create(Camera camera) {
		if (TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.customDriverClass.length() > 0) {
			try {
				return (WebcamDriver) Class
						.forName(TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.customDriverClass)
						.getConstructor(Camera.class).newInstance(camera);
			} catch (Exception e) {
				throw new UnexpectedError(e);
			} // catch
		} // if
		return new JNIWebcamDriver(camera);
	}

	protected WebcamDriver(Camera camera) {
		super(camera);
	} // WebcamDriver()

	@Override
	public String getName() {
		return "Webcam";
	} // getName()

	@Override
	public FrameFormat getDefaultPhotoFormat() {
		return camera.getVideoFormat();
	} // getDefaultPhotoFormat()

	/**
	 * An active shot just takes the next video frame without changing the format, so it only gives
	 * the requested photo format when that format equals the video format.
	 */
	@Override
	public boolean canShootWhileCameraActive() {
		return camera.getPhotoFormat().equals(camera.getVideoFormat());
	} // canShootWhileCameraActive()

	@Override
	public BufferedImage doShootWhileCameraActive() {
		if (TheConfiguration.LoggingConfiguration.verbose) {
			Log.info("Getting " + this + " single image in active mode");
		} // if
		shooting = true;
		try {
			startShootingSound();
			BufferedImage result = getNextImage();
			waitForShootingSoundEnd();
			MiscUtils.sleepSafely(
					TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.afterShootingPauseDurationMilliseconds);
			return result;
		} finally {
			shooting = false;
		} // finally
	} // doShootWhileCameraActive()

	@Override
	public BufferedImage doShootWhileCameraInitializedAndNotActive() {
		if (TheConfiguration.LoggingConfiguration.verbose) {
			Log.info("Getting " + this + " single image in inactive mode");
		} // if
		shooting = true;
		try {
			// Stabilization runs before the click sound so that the sound matches the moment the
			// frame is actually grabbed.
			setVideoFormatWhileCameraInitializedAndNotActive(camera.getPhotoFormat());
			startCapture();
			MiscUtils.sleepSafely(
					TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.autoWhiteBalanceStabilizationDurationMilliseconds);
			startShootingSound();
			BufferedImage result = getNextImage();
			stopCapture();
			waitForShootingSoundEnd();
			MiscUtils.sleepSafely(
					TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.afterShootingPauseDurationMilliseconds);
			return result;
		} finally {
			shooting = false;
		} // finally
	} // doShootWhileCameraInitializedAndNotActive()

	/**
	 * Polls in 10 ms steps; elapsedTime counts only the sleeps, so with a
	 * freezeTimeoutMilliSeconds of 30000 it gives up after 3000 empty polls, and real elapsed time
	 * can be longer.
	 */
	private BufferedImage getNextImage() {
		if (TheConfiguration.LoggingConfiguration.verbose) {
			Log.info("Waiting for " + this + " next image");
		} // if
		// Clearing first ensures that a frame received before this call is not returned as the
		// shot.
		lastImageFromDevice = null;
		BufferedImage result = null;
		for (int elapsedTime = 0; (result = lastImageFromDevice) == null; elapsedTime += 10) {
			if (elapsedTime >= TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds) {
				throw new UnexpectedError("Time out error. The software execution may become unstable");
			} // if
			MiscUtils.sleepSafely(10);
		} // for
		return result;
	} // getNextImage()

	/**
	 * Entry point for subclasses delivering device frames; it always updates lastImageFromDevice
	 * so that a pending getNextImage can finish.
	 */
	protected void handleNewImageFromDevice(BufferedImage newImage) {
		lastImageFromDevice = newImage;
		if (!this.shooting) {
			camera.handleNewVideoFrameFromDevice(newImage);
		} // if
	} // handleNewImageFromDevice()

	private void startShootingSound() {
		shootingSoundStartTime = System.currentTimeMillis();
		Audio.play(SoundTrack.DEFAULT, TheConstants.cameraClickSoundData, false);
	} // startShootingSound()

	/**
	 * Sleeps out what remains of the click length, then spins while the default track is still
	 * playing the click data. Example: a 0.45 s sound gives 450 ms, and if 120 ms have passed
	 * since startShootingSound it sleeps 330 ms.
	 */
	private void waitForShootingSoundEnd() {
		long soundDurationMillis = MathUtils
				.round(1000.0f * Audio.getDurationSeconds(TheConstants.cameraClickSoundData));
		long remainingSoundTime = shootingSoundStartTime + soundDurationMillis - System.currentTimeMillis();
		if (remainingSoundTime > 0) {
			MiscUtils.sleepSafely(remainingSoundTime);
		} // if
		// The identity check stops the wait as soon as another sound replaces the click on the
		// same track.
		while ((Audio.getLastSoundData(SoundTrack.DEFAULT) == TheConstants.cameraClickSoundData)
				&& (Audio.isPlaying(SoundTrack.DEFAULT))) {
			MiscUtils.relieveCPU();
		} // while
	} // waitForShootingSoundEnd()

	/**
	 * Removes, in place, every format whose width or height is zero; the list must support removal
	 * through its iterator.
	 */
	protected static void arrangeFormatList(List<FrameFormat> formats) {
		for (Iterator<FrameFormat> it = formats.iterator(); it.hasNext();) {
			FrameFormat format = it.next();
			if (format.width == 0) {
				it.remove();
			} // if
			else if (format.height == 0) {
				it.remove();
			} // if
		} // for
	} // arrangeFormatList()

	/**
	 * Webcam photos use the same set of formats as video.
	 */
	@Override
	public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
		return getVideoFormatsWhileCameraInitializedAndNotActive();
	} // getPhotoFormatsWhileCameraInitializedAndNotActive()

} // WebcamDriver
