package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;

/**
 * Simulates the capture of video by repeating and looping a recorded sequence of frames
 * ({@link #videoSequence}) on a dedicated capture thread.
 * The frame rate is the one of {@link #videoSequence}.
 */
public class VideoLoopCamDriver extends AbstractCameraDriver {

  /**
   * The name of the simulated device.
   */
  public static final String LOCAL_DEVICE_NAME = "No Device";

  public static void main(String[] ignored) {
    Camera camera = Camera.get();
    camera.setFpsUpdateEnabled(true);

    VideoLoopCamDriver driver = new VideoLoopCamDriver(camera);
    driver.setVideoSequence(new VideoSequence(1f, TheConstants.noCameraImage, TheConstants.notFoundImage));

    camera.setDeviceFullName(Camera.formatDeviceFullName(driver, LOCAL_DEVICE_NAME));
    camera.start();
    camera.getVideoComponent().setPreferredSize(new Dimension(800, 600));
    JOptionPane.showMessageDialog(null, camera.getVideoComponent());
    camera.stop();
  }

  /**
   * The same list serves video and photo formats. Any format works because each frame is scaled on
   * demand.
   */
  public static final List<FrameFormat> FORMATS = FrameFormat.COMMON;

  private Thread captureThread;
  /**
   * The sequence of frames played.
   */
  private VideoSequence videoSequence;
  /**
   * Controls which frame gets played.
   */
  private Iterator<Image> frameIterator;
  private volatile boolean mustStop;

  public VideoLoopCamDriver(Camera camera) {
    super (camera);
  }

  public VideoSequence getVideoSequence() {
    return videoSequence;
  }

  /**
   * Must be called before video can start playing.
   */
  public void setVideoSequence(VideoSequence videoSequence) {
    this.videoSequence = videoSequence;
  }

  @Override public String getName() {
    return "VideoLoop";
  }

  @Override public void doSetUp() throws Exception {
    // getNextImage would otherwise fail on a missing sequence, or on an empty one when it calls
    // next().
    if (videoSequence == null) throw new UnexpectedError();
    if (videoSequence.getFrameCount() == 0) throw new UnexpectedError();
  }

  @Override public void doCleanUp() throws Exception {
    // nothing to do
  }

  /**
   * Returns a {@link #videoSequence} frame, advancing {@link #frameIterator} and going back to
   * its first frame if video end was reached.
   * @return The requested frame as a {@link BufferedImage}, stretched to fit in the given {@code format}.
   */
  protected synchronized BufferedImage getNextImage(FrameFormat format) {
    // A null iterator, on the first call, or an exhausted one restarts from the first frame. The
    // plain iterator is used here, so the sequence jumps back to frame one.
    if (hasReachedEnd()) {
      frameIterator = videoSequence.getFrameIterator();
    }
    // Stretches to the exact width and height; the aspect ratio is not kept.
    return ImageUtils.getBufferedImage(frameIterator.next().getScaledInstance(
        format.width, format.height, Image.SCALE_SMOOTH));
  }

  protected boolean hasReachedEnd() {
    if (frameIterator == null || !frameIterator.hasNext()) return true;
    return false;
  }

  @Override public void startCapture() {
    mustStop = false;

    captureThread = new Thread(MiscUtils.formatThreadName(
        VideoLoopCamDriver.class,
        "CaptureSimulator"))
    {
      // Format and delay are fixed when the thread is created. Configuration changes during
      // capture take effect only on the next startCapture.
      FrameFormat format = new FrameFormat(
          TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth,
          TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight);

      // For example, 25 fps gives 40 ms and 1 fps gives 1000 ms. An fps of 0 rounds to
      // Integer.MAX_VALUE ms.
      long sleepDurationMilliseconds = Math.round (1000f / videoSequence.getFps());

      @Override public void run() {
        while (!mustStop) {
          BufferedImage image = getNextImage (format);
          camera.handleNewVideoFrameFromDevice(image);
          MiscUtils.sleepSafely (sleepDurationMilliseconds);
        }
        // No Runnable was given, so Thread.run does nothing here.
        super.run();
      }
    };
    // A daemon thread does not keep the JVM alive if capture is never stopped.
    captureThread.setDaemon(true);
    captureThread.setPriority (Thread.MIN_PRIORITY);
    captureThread.start();
  }

  @Override public void stopCapture() {
    // Checked once per frame, so the thread can run for up to one frame delay after this.
    mustStop = true;
  }

  /**
   * Spins, relieving the CPU between checks, until the capture thread exits.
   */
  @Override public void doWaitForCompleteInterruption() {
    while (captureThread.isAlive()) MiscUtils.relieveCPU();
    captureThread = null;
  }

  @Override public FrameFormat getDefaultPhotoFormat() {
    return camera.getVideoFormat();
  }

  @Override public boolean canShootWhileCameraActive() {
    return true;
  }

  /**
   * Shares frameIterator with the capture thread, so a shot consumes a frame of the loop.
   */
  @Override public BufferedImage doShootWhileCameraActive() {
    return doShootWhileCameraInitializedAndNotActive();
  }

  @Override public BufferedImage doShootWhileCameraInitializedAndNotActive() {
    Audio.play(SoundTrack.DEFAULT, TheConstants.cameraClickSoundData, true);
    return getNextImage(camera.getPhotoFormat());
  }

  @Override public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
    return FORMATS;
  }

  @Override public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
    return FORMATS;
  }

  @Override public void setVideoFormatWhileCameraInitializedAndNotActive(FrameFormat format) {
    // nothing to do
  }

  @Override public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
    // There are no real devices; callers use LOCAL_DEVICE_NAME directly.
    return Collections.emptyList();
  }
}
