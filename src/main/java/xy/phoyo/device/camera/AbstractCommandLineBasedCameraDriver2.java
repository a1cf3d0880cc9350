/*
 * Drives a camera by running an external command-line tool for each operation: compatibility
 * check, device listing, format listing, single shots and a continuous live view. Subclasses
 * supply each command through the abstract factory methods, and each command is a
 * CameraControlInterface whose doCommunicate reads the process streams into a result. Every
 * running process registers itself in shared fields, so a JVM shutdown hook can kill it. Live view
 * is asynchronous: startCapture launches it and waits for the process to appear, stopCapture
 * raises a volatile flag that the command polls through an Accessor, and
 * doWaitForCompleteInterruption waits for the end and clears it.
 */
package xy.phoyo.device.camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.CommandLineInterface;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;

public abstract class AbstractCommandLineBasedCameraDriver2 extends AbstractCameraDriver {
	
	/**
	 * Set by startCapture and nulled by doWaitForCompleteInterruption, so stopCapture and
	 * doWaitForCompleteInterruption need a preceding startCapture.
	 */
	protected CameraControlInterface<Void> liveViewProcess;
	/**
	 * Written by startCapture and stopCapture but read through the Accessor handed to the
	 * asynchronously executed live view command, so volatile makes each write visible to that
	 * other thread.
	 */
	protected volatile boolean liveViewInterruptionRequested;
	/**
	 * The synchronized-mode process currently inside orchestrate, or null; also read by the
	 * shutdown hook.
	 */
	protected CameraControlInterface<?> synchronizedProcess;
	/**
	 * Processes add and remove themselves from their own orchestration threads while the shutdown
	 * hook reads the list, hence the synchronized wrapper.
	 */
	protected List<CameraControlInterface<?>> nonSynchronizedProcesses = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Assigned only after doSetUp finds the configured device among the connected ones.
	 */
	protected String lastSetUpDeviceLocalName;
	
	protected abstract Charset getIOCharset();

	protected abstract String cleanLogs(String outputLogs);

	protected abstract CameraControlInterface<Void> getCompatibilityCheckingCommandInterface();

	protected abstract CameraControlInterface<List<String>> getDeviceListingCommandInterface();

	protected abstract CommandLineInterface<List<FrameFormat>> getPhotoFormatListingCommandInterface(String deviceLocalName);

	protected abstract CommandLineInterface<List<FrameFormat>> getVideoFormatListingCommandInterface(String deviceLocalName);
	
	protected abstract CameraControlInterface<BufferedImage> getShootingCommandInterface(String deviceLocalName, FrameFormat format);
	
	protected abstract CameraControlInterface<Void> getLiveViewCommandInterface(String deviceLocalName, FrameFormat format, Listener<BufferedImage> imageListener, Accessor<Boolean> interruptionRequested);
	
	protected abstract boolean isErrorDiagnosticEnabled();
	
	public abstract boolean isActive();
	
	public abstract void setActive(boolean active);
	
	/**
	 * Each driver instance registers its own shutdown hook here.
	 */
	public AbstractCommandLineBasedCameraDriver2(Camera camera) {
		super(camera);
		ensureRunningProcessDestroyedOnExit();
	}
	
	protected String getLastSetUpDeviceLocalName() {
		return lastSetUpDeviceLocalName;
	}
	
	protected void ensureRunningProcessDestroyedOnExit() {
		// Every kill is wrapped in its own catch so one failing process does not stop the others
		// from being killed.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override public void run() {
				try {
					if(synchronizedProcess != null) {
						synchronizedProcess.getCommandExecutor().killProcess();
					}
				}catch(Throwable e) {}
				for(CameraControlInterface<?> process : nonSynchronizedProcesses) {
					try {
						process.getCommandExecutor().killProcess();
					}catch(Throwable e) {}
				}
			}
		});
	}
	
	/**
	 * Verifies the compatibility of the camera command line interface, only when this driver is active.
	 */
	public void checkCompatibility() {
		// An inactive driver runs no command at all.
		if(!isActive()) {
			return;
		}
		if(TheConfiguration.LoggingConfiguration.verbose) {
			Log.info("Checking digital camera support");
		}
		getCompatibilityCheckingCommandInterface().execute();
	}

	@Override
	public void doSetUp() throws Exception {
		// When the driver is inactive this list is empty, so contains is false for any name and
		// setup fails with "Camera device not found".
		List<String> connectedDevices = listDeviceLocalNamesWhileCameraNotInitialized();
		String configuredDeviceLocalName = camera.getLocalDeviceName();
		if(!connectedDevices.contains(configuredDeviceLocalName)) {
			throw new StandardError("Camera device not found: '" + configuredDeviceLocalName + "'");
		}
		lastSetUpDeviceLocalName = configuredDeviceLocalName;
	}

	@Override
	public void doCleanUp() throws Exception {}

	@Override
	public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
		if(!isActive()) {
			return Collections.emptyList();
		}
		// The compatibility command runs before every device listing.
		checkCompatibility();
		return getDeviceListingCommandInterface().execute();
	}

	/**
	 * Nothing to store: startCapture reads camera.getVideoFormat() directly when launching the
	 * live view.
	 */
	@Override public void setVideoFormatWhileCameraInitializedAndNotActive(FrameFormat format) {
		// Do nothing
	}
	
	@Override public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
		return getVideoFormatListingCommandInterface(camera.getLocalDeviceName()).execute();
	}
	
	@Override public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
		return getPhotoFormatListingCommandInterface(camera.getLocalDeviceName()).execute();
	}
	
	@Override public FrameFormat getDefaultPhotoFormat() {
		return ImageUtils.getBiggestAvailablePhotoFormat();
	}
	
	/**
	 * Shots cannot be taken during live view; only doShootWhileCameraInitializedAndNotActive runs
	 * a separate shooting process.
	 */
	@Override public boolean canShootWhileCameraActive() {
		return false;
	}
	
	@Override public BufferedImage doShootWhileCameraActive() {
		throw new UnsupportedOperationException(); // Not available on this implementation
	}
	
	@Override public BufferedImage doShootWhileCameraInitializedAndNotActive() {
		return getShootingCommandInterface(camera.getLocalDeviceName(), camera.getPhotoFormat()).execute();
	}
	
	@Override
	public void startCapture() {
		// Reset first so a flag left true by the previous stopCapture does not end the new live
		// view at once.
		liveViewInterruptionRequested = false;
		Listener<BufferedImage> deviceImageListener = new Listener<BufferedImage>() {
			@Override public void handle(BufferedImage newImage) {
				camera.handleNewVideoFrameFromDevice(newImage);
			}
		};
		Accessor<Boolean> interruptionRequested = new Accessor<Boolean>() {
			@Override public Boolean get() {
				return liveViewInterruptionRequested;
			}
		};
		liveViewProcess = getLiveViewCommandInterface(camera.getLocalDeviceName(), camera.getVideoFormat(), deviceImageListener, interruptionRequested);
		liveViewProcess.executeAsynchronously();
		// With a freeze timeout of 5000 ms, launching at time t fails if no process exists after t
		// + 5000.
		long launchDeadline = System.currentTimeMillis() + TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds;
		// Busy-waits until the executor exists and has launched its process, yielding the CPU
		// between polls.
		while (liveViewProcess.getCommandExecutor() == null || liveViewProcess.getCommandExecutor().getLaunchedProcess() == null) {
			if(System.currentTimeMillis() > launchDeadline) {
				// On timeout both the polled flag and the executor interruption are raised before
				// throwing.
				liveViewInterruptionRequested = true;
				liveViewProcess.requestExecutionInterruption();
				throw new StandardError("The live view process could not be launched");
			}
			MiscUtils.relieveCPU();
		}
	}

	@Override
	public void stopCapture() {
		// A live view process that already ended before being asked to stop is reported as an
		// abnormal interruption.
		if(!liveViewProcess.isExecuting()) {
			throw new StandardError("The live view was abnormally interrupted");
		}
		liveViewInterruptionRequested = true;
	}
	
	@Override public void doWaitForCompleteInterruption() {
		try {
			// On failure the interruption is forced and the cause wrapped; finally always drops
			// the reference so a later startCapture starts fresh.
			liveViewProcess.waitForExecutionEnd();
		}catch(Throwable t) {
			liveViewProcess.requestExecutionInterruption();
			throw new StandardError("Failed to trigger the live view interruption normally: " + t.toString(), t);
		}finally {
			liveViewProcess = null;
		}
	}
	
	/**
	 * One run of the camera tool whose result type is TT; the flags below choose whether it waits
	 * for process exit and whether it runs exclusively.
	 */
	public abstract class CameraControlInterface<TT> extends CommandLineInterface<TT> {
		
		/**
		 * False by default, meaning communicate waits up to the freeze timeout for the process to
		 * exit after reading.
		 */
		private boolean processKilledAfterCommunication;
		private boolean processSynchronized;
		
		protected abstract TT doCommunicate(Process process);
		
		public CameraControlInterface(File executableFile) {
			// Runs in the current directory with an empty option string.
			super(new File("."), executableFile, "");
			setSafeReadingTimeoutMilliseconds(TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds);
		}
		@Override
		protected final TT communicate(Process process) {
			try {
				// Subclass parsing runs first; any failure optionally logs diagnostics, then is
				// rethrown through ErrorManager.
				TT result = doCommunicate(process);
				if(!isProcessKilledAfterCommunication()) {
					waitSafelyFor(process, TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds);
				}
				return result;
			}catch(Throwable t) {
				if(AbstractCommandLineBasedCameraDriver2.this.isErrorDiagnosticEnabled()) {
					logErrorDiagnosticData(t);
				}
				throw ErrorManager.getToRethrow(t);
			}
		}
		@Override
		protected Charset getCharset() {
			return AbstractCommandLineBasedCameraDriver2.this.getIOCharset();
		}
		protected boolean isProcessKilledAfterCommunication() {
			return processKilledAfterCommunication;
		}
		public void setProcessKilledAfterCommunication(boolean processKilledAfterCommunication) {
			this.processKilledAfterCommunication = processKilledAfterCommunication;
		}
		protected boolean isProcessSynchronized() {
			return processSynchronized;
		}
		public void setProcessSynchronized(boolean processSynchronized) {
			this.processSynchronized = processSynchronized;
		}
		@Override
		protected Thread createOrchestrationThread() {
			Thread result = super.createOrchestrationThread();
			// Daemon threads do not keep the JVM running if a process hangs.
			result.setDaemon(true);
			// The camera's thread-priority setting is used as the name of a field looked up on
			// Thread, and its value becomes the thread priority.
			result.setPriority((Integer) MiscUtils.getFieldValue(
					Thread.class, AbstractCommandLineBasedCameraDriver2.this.camera.getThreadPriority(), null)
			);
			return result;
		}
		@Override
		protected Thread createSafeReadingThread(Runnable runnable) {
			Thread result = super.createSafeReadingThread(runnable);
			result.setDaemon(true);
			result.setPriority((Integer) MiscUtils.getFieldValue(
					Thread.class, AbstractCommandLineBasedCameraDriver2.this.camera.getThreadPriority(), null)
			);
			return result;
		}
		/**
		 * If collecting context fails, the original stack trace is still logged, followed by the
		 * secondary failure.
		 */
		protected void logErrorDiagnosticData(Throwable t) {
			try {
				Log.error(
					MiscUtils.getPrintedStackTrace(t) +
					"\nContext:\n" +
					collectAvailableDiagnosticData()
				);
			}catch(Throwable t2) {
				Log.error(MiscUtils.getPrintedStackTrace(t));
				Log.error("Failed to log diagnostic data: " + t2);
			}
		}
		@Override
		protected void orchestrate() {
			// Non-synchronized processes may run concurrently and are only tracked for the
			// shutdown hook.
			if(!isProcessSynchronized()) {
				nonSynchronizedProcesses.add(this);
				try {
					super.orchestrate();
				}finally {
					nonSynchronizedProcesses.remove(this);
				}
			}else {
				// A synchronized process is refused with UnexpectedError while another
				// synchronized one is registered, naming both command options.
				if(synchronizedProcess != null) {
					throw new UnexpectedError("Cannot run camera control process <" + getCommandOptions() +
							">. A camera control process was found already running: <" +
							synchronizedProcess.getCommandOptions() + ">");
				}
				synchronizedProcess = this;
				try {
					super.orchestrate();
				}finally {
					// Cleared in finally so a failed run does not block later synchronized
					// processes.
					synchronizedProcess = null;
				}
			}
		}
		@Override
		protected String cleanLogs(String outputLogs) {
			return AbstractCommandLineBasedCameraDriver2.this.cleanLogs(outputLogs);
		}
		@Override
		public String toString() {
			return "CameraControlProcess [" + getCommandOptions() + "]";
		}
	}

}
