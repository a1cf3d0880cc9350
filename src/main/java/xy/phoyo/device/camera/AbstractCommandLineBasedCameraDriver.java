/*
 * Runs camera operations by launching an external executable, one process per operation. Each
 * operation is a CameraControlInterface built from options supplied by a subclass, and the
 * subclass's matching parse method reads the process output. The running field holds the process
 * currently being orchestrated: orchestrate rejects a second one, and a shutdown hook destroys it
 * at exit. Live view runs asynchronously. startCapture launches it and feeds frames to the camera,
 * stopCapture marks the end as expected and interrupts it, and doWaitForCompleteInterruption waits
 * and releases it. startCapture must come first, because the other two dereference captureProcess.
 */
package xy.phoyo.device.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.CommandLineInterface;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;

public abstract class AbstractCommandLineBasedCameraDriver extends AbstractCameraDriver {
  /**
   * The live view process; set by startCapture and cleared by doWaitForCompleteInterruption.
   */
  protected CameraControlInterface<Void> captureProcess;
  /**
   * Written by the caller of stopCapture and read on the live view's orchestration thread, which
   * is why it is volatile; it separates a requested end from an abnormal one.
   */
  protected volatile boolean captureEndRequested;
  /**
   * The process currently inside orchestrate, or null; it blocks concurrent camera processes and
   * is the target of the shutdown hook.
   */
  protected CameraControlInterface<?> running;
  /**
   * Set only after doSetUp has confirmed that the configured device is connected.
   */
  protected String lastSetUpDeviceLocalName;

  protected abstract File getExecutableFile();
  protected abstract File getWorkingDirectory();
  protected abstract Charset getIOCharset();
  protected abstract String cleanLogs(String logs);

  protected abstract String getCompatibilityCheckingCommandOptions();
  protected abstract void parseCompatibilityCommandOutput(CameraControlInterface<Void> process);

  protected abstract String getDeviceListCommandOptions();
  protected abstract List<String> parseDeviceListCommandOutput(CameraControlInterface<List<String>> process);

  protected abstract String getShootingCommandOptions();
  protected abstract BufferedImage parseShootingCommandOutput(CameraControlInterface<BufferedImage> process);

  protected abstract String getLiveViewCommandOptions();
  protected abstract void parseLiveViewCommandOutput(CameraControlInterface<Void> process,
      Listener<BufferedImage> imageListener) throws Exception;

  protected abstract void triggerLiveViewProcessInterruption(CameraControlInterface<Void> process);
  
  protected abstract boolean isErrorDiagnosticEnabled();
  
  public abstract boolean isActive();
  public abstract void setActive(boolean active);
  
  public AbstractCommandLineBasedCameraDriver(Camera camera) {
    super(camera);
    // Each driver instance registers its own hook, so constructing many drivers adds many hooks.
    ensureRunningProcessDestroyedOnExit();
  }
  
  @Override
  public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
    return FrameFormat.COMMON;
  }
  
  @Override
  public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
    return FrameFormat.COMMON;
  }

  protected String getLastSetUpDeviceLocalName() {
    return lastSetUpDeviceLocalName;
  }

  protected void ensureRunningProcessDestroyedOnExit() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {
          // Only a process that is still orchestrating is destroyed; any error is swallowed
          // because the JVM is already exiting.
          if (running != null) {
            running.getCommandExecutor().getLaunchedProcess().destroy();
          }
        } catch (Throwable e) {
          // nothing to do at this point
        }
      }
    });
  }

  /**
   * Passed to setEnv for every command; subclasses override it to supply environment variables.
   */
  protected Map<String, String> getEnv() {
    return null;
  }

  /**
   * With the default false, communicate waits for the process to exit after parsing, for up to the
   * freeze timeout.
   */
  protected boolean areProcessesKilledAfterCommunication() {
    return false;
  }

  @Override
  public void setVideoFormatWhileCameraInitializedAndNotActive(FrameFormat videoFormat) {
    // no action in the generic implementation
  }

  public void checkCompatibility() {
    // An inactive driver skips the check silently.
    if (!isActive()) {
      return;
    }
    if (TheConfiguration.LoggingConfiguration.verbose) {
      Log.info("Checking digital camera support");
    }
    CameraControlInterface<Void> checkCommand =
      new CameraControlInterface<Void>(getCompatibilityCheckingCommandOptions()) {
      @Override
      protected Void doCommunicate(Process process) {
        parseCompatibilityCommandOutput(this);
        return null;
      }
    };
    // The result of doCommunicate here is always null; parse failures propagate from communicate.
    checkCommand.execute();
  }

  @Override
  public void doSetUp() throws Exception {
    // When the driver is inactive this list is empty, so setup fails with "Camera device not
    // found".
    List<String> connectedDevices = listDeviceLocalNamesWhileCameraNotInitialized();
    String configuredDeviceLocalName = camera.getLocalDeviceName();
    if (!connectedDevices.contains(configuredDeviceLocalName)) {
      throw new StandardError(new StringBuilder().append("Camera device not found: '")
      .append(configuredDeviceLocalName).append("'").toString());
    }
    lastSetUpDeviceLocalName = configuredDeviceLocalName;
  }

  @Override
  public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
    if (!isActive()) {
      return Collections.emptyList();
    }
    // The compatibility check runs before every listing; its own isActive test passes here because
    // it was already checked above.
    checkCompatibility();

    CameraControlInterface<List<String>> command = new CameraControlInterface<List<String>>(getDeviceListCommandOptions()) {
      @Override
      protected List<String> doCommunicate(Process process) {
        return parseDeviceListCommandOutput(this);
      }
    };
    return command.execute();
  }

  @Override
  public void doCleanUp() throws Exception {
  }

  @Override
  public boolean canShootWhileCameraActive() {
    return false;
  }

  @Override
  public BufferedImage doShootWhileCameraActive() {
    throw new UnsupportedOperationException();
  }

  @Override
  public BufferedImage doShootWhileCameraInitializedAndNotActive() {
    // A single shot launches its own process, separate from the live view.
    CameraControlInterface<BufferedImage> command = new CameraControlInterface<BufferedImage>(getShootingCommandOptions()) {
      @Override
      protected BufferedImage doCommunicate(Process process) {
        return parseShootingCommandOutput(this);
      }
    };
    return command.execute();
  }

  protected boolean isCaptureEndRequested() {
    return this.captureEndRequested;
  }

  public void setCaptureEndRequested(boolean newCaptureEndRequested) {
    this.captureEndRequested = newCaptureEndRequested;
  }

  @Override
  public void startCapture() {
    // Reset before launch so that the end of this run counts as abnormal unless stopCapture
    // requests it.
    captureEndRequested = false;
    captureProcess = createCaptureProcess();
    captureProcess.executeAsynchronously();
    // Spins until the process is actually launched, so stopCapture and the shutdown hook have a
    // process to act on. It gives up after the configured freeze timeout.
    long launchDeadline = System.currentTimeMillis() + TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds;
    while (captureProcess.getCommandExecutor() == null ||
        captureProcess.getCommandExecutor().getLaunchedProcess() == null) {
      // With a freeze timeout of 5000 ms the deadline is launch time plus 5000; once past it,
      // interruption is requested before throwing so the asynchronous execution is told to stop.
      if (System.currentTimeMillis() > launchDeadline) {
        captureProcess.requestExecutionInterruption();
        throw new StandardError("The live view process could not be launched");
      }
      MiscUtils.relieveCPU();
    }
  }

  /**
   * The live view body parses frames into the camera. If parsing returns without a requested end,
   * that is reported as an error; every throwable, including that one, is handed to
   * camera.handleRunErrorAndStop, so doCommunicate itself returns null.
   */
  protected CameraControlInterface<Void> createCaptureProcess() {
    return new CameraControlInterface<Void>(getLiveViewCommandOptions()) {
      @Override
      protected Void doCommunicate(Process process) {
        try {
          parseLiveViewCommandOutput(this, new Listener<BufferedImage>() {
            @Override
            public void handle(BufferedImage newImage) {
              camera.handleNewVideoFrameFromDevice(newImage);
            }
          });
          if (!captureEndRequested) {
            // an exception should stop the whole camera in such an unexpected case
            throw new StandardError("The live view was abnormally interrupted");
          }
        } catch (Throwable t) {
          camera.handleRunErrorAndStop(t);
        }
        return null;
      }
      
      @Override
      protected void handleOrchestrationError(final Throwable t) {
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
  public void stopCapture() {
    try {
      // A live view that is no longer executing is an error, and it lands in the catch below.
      if (!captureProcess.isExecuting()) {
        throw new StandardError("The live view was already interrupted");
      }
      // Set before triggering the interruption, so that when parsing returns, the live view body
      // sees an expected end.
      captureEndRequested = true;
      triggerLiveViewProcessInterruption(this.captureProcess);
      captureProcess.waitForExecutionEnd();
    } catch (Throwable t) {
      // Any failure, including the not-executing case or a failed wait, falls back to a forced
      // interruption request and is rethrown with its cause.
      captureProcess.requestExecutionInterruption();
      throw new StandardError("Failed to trigger the live view interruption normally: " + t.toString(), t);
    }
  }

  @Override
  public void doWaitForCompleteInterruption() {
    // Waits for the end, then drops the reference so the next startCapture builds a fresh process.
    captureProcess.waitForExecutionEnd();
    captureProcess = null;
  }
  
  /**
   * An inner class, so each command takes its executable, working directory, environment, charset,
   * log cleaning and diagnostic setting from the enclosing driver; the safe-reading timeout is the
   * camera freeze timeout.
   */
  public abstract class CameraControlInterface<TT> extends CommandLineInterface<TT> {
    public CameraControlInterface(String nativeCommandParameters) {
      super(AbstractCommandLineBasedCameraDriver.this.getWorkingDirectory(),
          AbstractCommandLineBasedCameraDriver.this.getExecutableFile(), nativeCommandParameters);
      this.setSafeReadingTimeoutMilliseconds(TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds);
      this.setEnv(AbstractCommandLineBasedCameraDriver.this.getEnv());
    }

    @Override
    protected Charset getCharset() {
      return getIOCharset();
    }

    /**
     * These public overrides delegate to the superclass, so the driver's parse methods can reach
     * buffers, readers and the executor through the interface they receive.
     */
    @Override
    public ByteArrayOutputStream getOutputBuffer() {
      return super.getOutputBuffer();
    }

    @Override
    public ByteArrayOutputStream getErrorBuffer() {
      return super.getErrorBuffer();
    }

    /**
     * Binds the launched process so that parsers pass only the ending sequences; the process must
     * already be launched, because the executor is dereferenced.
     */
    public int acquireSafelyOutputDataUntil(byte[]... endingBytesSequences) {
      return super.acquireSafelyOutputDataUntil(getCommandExecutor().getLaunchedProcess(),
          endingBytesSequences);
    }

    public int acquireSafelyErrorDataUntil(byte[]... endingBytesSequences) {
      return super.acquireSafelyErrorDataUntil(getCommandExecutor().getLaunchedProcess(),
          endingBytesSequences);
    }

    @Override
    public void acquireSafelyAvailableOutputData(Process launchedProcess) {
      super.acquireSafelyAvailableOutputData(launchedProcess);
    }

    @Override
    public void acquireSafelyAvailableErrorData(Process launchedProcess) {
      super.acquireSafelyAvailableErrorData(launchedProcess);
    }

    @Override
    public CommandExecutor getCommandExecutor() {
      return super.getCommandExecutor();
    }

    protected abstract TT doCommunicate(Process launchedProcess);

    @Override
    protected final TT communicate(Process launchedProcess) {
      try {
        TT result = doCommunicate(launchedProcess);
        if (!this.isProcessKilledAfterCommunication()) {
          this.waitSafelyFor(launchedProcess, TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds);
        }
        return result;
      } catch (Throwable t) {
        if (isErrorDiagnosticEnabled()) {
          logErrorDiagnosticData(t);
        }
        throw ErrorManager.getToRethrow(t);
      }
    }

    protected boolean isProcessKilledAfterCommunication() {
      return areProcessesKilledAfterCommunication();
    }

    @Override
    protected Thread createOrchestrationThread() {
      Thread result = super.createOrchestrationThread();
      result.setDaemon(true);
      // Passes Thread.class with a null target, so the configured threadPriority names a static
      // Thread constant; for example "MAX_PRIORITY" gives 10.
      result.setPriority((Integer) MiscUtils.getFieldValue(Thread.class, TheConfiguration.CameraConfiguration.threadPriority, (Object) null));
      return result;
    }

    @Override
    protected Thread createSafeReadingThread(Runnable command) {
      Thread result = super.createSafeReadingThread(command);
      result.setDaemon(true);
      result.setPriority((Integer) MiscUtils.getFieldValue(Thread.class, TheConfiguration.CameraConfiguration.threadPriority, (Object) null));
      return result;
    }

    protected void logErrorDiagnosticData(Throwable t) {
      // If collecting diagnostics fails, the original error is still logged, followed by the
      // secondary failure.
      try {
        Log.error(new StringBuilder().append(t.toString())
        .append("\nContext:\n").append(collectAvailableDiagnosticData()).toString());
      }
      catch (Throwable t2) {
        Log.error(t);
        Log.error(new StringBuilder().append("Failed to log diagnostic data: ").append(t2).toString());
      }
    }

    @Override
    protected void orchestrate() {
      // One process at a time per driver: a second orchestrate throws and names both commands, and
      // finally clears running after both success and failure so the next command can start.
      if (running != null) {
        throw new UnexpectedError(new StringBuilder().append("Cannot run camera control process <").append(getCommandOptions()).append(">. A camera control process was found already running: <").append(running.getCommandOptions()).append(">").toString());
      }
      running = this;
      try {
        super.orchestrate();
      }
      finally {
        running = null;
      }
    }

    @Override
    protected String cleanLogs(String logs) {
      return AbstractCommandLineBasedCameraDriver.this.cleanLogs(logs);
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CameraControlProcess [");
      builder.append(getCommandOptions());
      builder.append("]");
      return builder.toString();
    }
  }
}
