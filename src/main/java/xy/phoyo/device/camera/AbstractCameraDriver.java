/*
 * Base for camera drivers: binds each driver to one Camera and declares the operations a subclass
 * must supply. These cover listing devices before initialization, reading and setting formats
 * while the camera is initialized but inactive, setting up, capturing, shooting and cleaning up.
 * The method names state the camera state each call expects. The class also provides a shared
 * thread pool and two optional hooks that do nothing unless overridden.
 */
package xy.phoyo.device.camera;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import xy.phoyo.util.MiscUtils;

public abstract class AbstractCameraDriver {
  protected Camera camera;

  /**
   * The cached pool creates threads on demand and reuses idle ones; they are daemons, so they
   * never keep the JVM alive at exit.
   */
  protected ExecutorService withoutFreezingExecutor =
    Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread result = new Thread(r, MiscUtils.formatThreadName(AbstractCameraDriver.this.getClass(), "TimeOutMonitor"));
        result.setDaemon(true);
        return result;
      }
    });
  
  public AbstractCameraDriver(Camera camera) {
    super();
    this.camera = camera;
  }

  public abstract String getName();
  
  public abstract List<String> listDeviceLocalNamesWhileCameraNotInitialized();
  
  public abstract List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive();
  public abstract List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive();
  public abstract void setVideoFormatWhileCameraInitializedAndNotActive(FrameFormat videoFormat);
  
  public abstract void doSetUp() throws Exception;
  public abstract void startCapture();
  public abstract void stopCapture();
  public abstract BufferedImage doShootWhileCameraActive();
  public abstract boolean canShootWhileCameraActive();
  public abstract BufferedImage doShootWhileCameraInitializedAndNotActive();
  public abstract void doCleanUp() throws Exception;
  
  public abstract void doWaitForCompleteInterruption();
  
  public abstract FrameFormat getDefaultPhotoFormat();
  
  public void checkNewDevice() {
    // hook for subclasses, does nothing by default
  }
  
  protected void settingsUpdated() {
    // hook for subclasses, does nothing by default
  }
  
  @Override
  public String toString() {
    // Anonymous subclasses have no usable simple name, so the loop climbs to the first named
    // class; an anonymous subclass of X with name "cam" prints "X [cam]".
    Class<?> theClass = getClass();
    while (theClass.isAnonymousClass()) {
      theClass = theClass.getSuperclass();
    }
    StringBuilder builder = new StringBuilder();
    builder.append(theClass.getSimpleName());
    builder.append(" [");
    builder.append(getName());
    builder.append("]");
    return builder.toString();
  }
}
