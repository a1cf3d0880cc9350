package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import xy.phoyo.Log;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.MiscUtils;

/**
 * The classical camera device driver running via Java Native Interface.
 */
class JNIWebcamDriver extends WebcamDriver {

  private FrameFormat activeFormat;
  private boolean captureInterruptionRequested = false;
  private boolean capturing = false;
  /**
   * Serializes every call into JNIWebcamAccess. The capture thread holds this lock for the whole
   * capture, so listing devices or formats blocks until capture has ended.
   */
  private Object jniWebcamAccessMutex = new Object();

  protected JNIWebcamDriver(Camera camera) {
    super (camera);
  }

  /**
   * Lists the available devices.
   * The devices that do not give access to at least one resolution will be ignored.
   * @return The device local names list. It is never {@code null} but may be empty.
   */
  @Override public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
    try {
      List<String> result = new ArrayList<>();
      synchronized (jniWebcamAccessMutex) {
        for (String deviceName: JNIWebcamAccess.autoDetect()) {
          // A device that reports no resolution is left out of the list.
          if(JNIWebcamAccess.listResolutions(deviceName).length != 0)
          {
            result.add(deviceName);
          }
        }
        return result;
      }
    }
    catch (Exception e) { throw new UnexpectedError(e); }
  }

  @Override public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
    try {
      List<FrameFormat> result = new ArrayList<>();
      synchronized (jniWebcamAccessMutex) {
        for (Dimension dim: JNIWebcamAccess.listResolutions(
          camera.getLocalDeviceName()))
        {
          result.add (new FrameFormat(dim.width, dim.height));
        }
        return result;
      }
    }
    catch (Exception e) { throw new UnexpectedError(e); }
  }

  /**
   * Only stores the format. It is applied when startCapture opens the device.
   */
  @Override public void setVideoFormatWhileCameraInitializedAndNotActive(FrameFormat format) {
    this.activeFormat = format;
  }

  @Override public void doSetUp() throws Exception {
    // nothing to do
  }

  /**
   * Spawns a new thread that captures frames through {@link JNIWebcamAccess#captureMovie}
   * and hands each of them to {@link #handleNewImageFromDevice(BufferedImage)}.
   * A failed capture is retried once; a second failure is reported to the camera.
   * This activity persists until {@link #stopCapture()} is called.
   */
  @Override public void startCapture() {
    // Set before the thread starts, so that doWaitForCompleteInterruption cannot return before the
    // capture has begun.
    capturing = true;
    captureInterruptionRequested = false;
    Thread thread = new Thread(JNIWebcamDriver.class.getName() + " Capture Executor") {
      @Override public void run() {
        synchronized (jniWebcamAccessMutex) {
          // Two attempts: the first failure is logged and retried, and the second is reported to
          // the camera.
          int reaminingAttempts = 2;
          try {
            while (reaminingAttempts > 0) {
              try {
                JNIWebcamAccess.captureMovie(camera.getLocalDeviceName(),
                                             new Dimension(
                                                 activeFormat.width,
                                                 activeFormat.height),
                                             new JNIWebcamAccess.ImageListener() {
                                               @Override public void handleImage(BufferedImage image) {
                                                 handleNewImageFromDevice(image);
                                               }
                                             },
                                             new JNIWebcamAccess.BooleanGetter() {
                                               @Override public boolean get() {
                                                 // Read by captureMovie to learn that stopCapture has
                                                 // been called.
                                                 return captureInterruptionRequested;
                                               }
                                             });
                // A normal return ends the loop without a retry.
                reaminingAttempts = 0;
              }
              catch (Exception e) {
                // Pre-decrement: 2 becomes 1 and the capture is retried; 1 becomes 0 and the error
                // is reported.
                if (--reaminingAttempts > 0) {
                  Log.error(e);
                  Log.info("Retrying to capture after this failure: " + e.getMessage());
                  continue;
                }
                // Reporting runs on its own thread, so this one reaches its finally block and
                // clears capturing without waiting for the camera's error handling.
                final Thread thread = new Thread(MiscUtils.formatThreadName(
                    JNIWebcamDriver.class,
                    "Capture Error Reporter"))
                {
                  @Override public void run() {
                    camera.handleRunErrorAndStop(e);
                  }
                };
                thread.start();
              }
            }
          }
          finally {
            // Cleared on every exit, including errors; doWaitForCompleteInterruption waits on this
            // flag.
            capturing = false;
          }
        }
      }
    };
    thread.start();
  }

  @Override public void stopCapture() {
    captureInterruptionRequested = true;
  }

  @Override public void doWaitForCompleteInterruption() {
    // Polls once per second, so it can return up to a second after the capture has ended.
    while (capturing)
      MiscUtils.sleepSafely(1000);
  }

  @Override public void doCleanUp() throws Exception {
    // nothing to do
  }
}
