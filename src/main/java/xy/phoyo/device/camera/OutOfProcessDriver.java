/*
 * Runs a camera driver of a given class in a forked JVM and forwards each driver operation to it
 * as a serializable request object, which the child executes against the static state in
 * ChildJvmDriver. On the parent side every request goes through executeInChildJvm, which holds
 * childJvmUsageMutex. On first use or after a reset, it launches the child, sends a
 * DriverCreationRequest and replays setup, video format and capture state through recoverState.
 * Video frames flow the other way: while capturing, the child writes each frame to
 * ForkedJVM.JvmMainClass.STANDARD_ERROR, and the CaptureImagesReceiver thread reads objects from
 * the child's response stream and hands frames to the parent camera. Errors on either channel can
 * reset the driver, relaunch the child or kill its process, depending on whether
 * isChildJvmExceptionCritical judges them critical.
 */
package xy.phoyo.device.camera;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.ForkedJVM;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.window.component.ImagePanel;

/**
 * Camera driver that runs another driver inside a separate (forked) JVM and communicates with it
 * through serialized requests.
 */
public class OutOfProcessDriver extends AbstractCameraDriver {

    /**
     * Static state of the driver running inside the child JVM.
     */
    protected static class ChildJvmDriver {

        /**
         * Camera stub assigned by DriverCreationRequest in the child; the wrapped driver reports
         * its frames and errors to it.
         */
        public static Camera CAMERA;

        /**
         * Wrapped driver, assigned only inside CAMERA.createDrivers; every listing, setup, capture
         * and shooting request calls into it, so a DriverCreationRequest must have run first in
         * the same child.
         */
        public static AbstractCameraDriver INSTANCE;

        /**
         * Gate for frame forwarding: CaptureStartRequest sets it only after startCapture returns,
         * and CaptureStopRequest clears it before stopCapture, so frames produced outside that
         * window are remembered locally but never sent to the parent.
         */
        public static boolean CAPTURING = false;
    }

    /**
     * Request that does nothing in the child; its round trip only proves the child JVM can be
     * launched and answers, which is what test relies on.
     */
    protected static class DummyRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            return null;
        }
    }

    /**
     * Reuses the settings snapshot of its superclass, taken from the parent's configuration when
     * this object is constructed, so the child gets the parent's camera settings along with the
     * driver.
     */
    protected static class DriverCreationRequest extends DriverSettingsUpdateRequest {
        private static final long serialVersionUID = 1L;
        /**
         * Class object serialized to the child; it must be loadable there and offer either a
         * static create(Camera) method or a public constructor taking a Camera.
         */
        Class<? extends AbstractCameraDriver> driverClass;

        public DriverCreationRequest(Class<? extends AbstractCameraDriver> driverClass) {
            this.driverClass = driverClass;
        }

        @Override
        public String execute() throws Throwable {
            // Child-side logging setup: usage tracking off, verbose on, no log file; each log
            // event is instead relayed with writeLog so it reaches the parent process.
            TheConfiguration.GlobalConfiguration.usageTrackingEnabled = false;
            TheConfiguration.LoggingConfiguration.verbose = true;
            TheConfiguration.LoggingConfiguration.fileEnabled = false;
            Log.getListeners().add(new Listener<Log.LogEvent>() {
                @Override
                public void handle(Log.LogEvent event) {
                    ForkedJVM.JvmMainClass.writeLog(Thread.currentThread(), event.getLevel().name(), event.getMessage());
                }
            });
            // Camera living in the child: it shows nothing itself, it only keeps the last frame
            // and ships frames and errors to the parent through the shared error stream.
            ChildJvmDriver.CAMERA = new Camera() {

                private BufferedImage currentDeviceImage;

                @Override
                public List<AbstractCameraDriver> createDrivers() {
                    try {
                        // Prefers a static create(Camera) factory; only a NoSuchMethodException
                        // falls back to the constructor, and any other failure of either path,
                        // including exceptions thrown inside them, is wrapped in UnexpectedError.
                        try {
                            ChildJvmDriver.INSTANCE = (AbstractCameraDriver) driverClass.getMethod("create", Camera.class).invoke(null, this);
                        } catch (final NoSuchMethodException e) {
                            ChildJvmDriver.INSTANCE = (AbstractCameraDriver) driverClass.getConstructor(Camera.class).newInstance(this);
                        }
                    } catch (final Throwable t) {
                        throw new UnexpectedError(t);
                    }
                    return Collections.singletonList(ChildJvmDriver.INSTANCE);
                }

                @Override
                public void handleNewVideoFrameFromDevice(BufferedImage newImage) {
                    // The frame is stored before the CAPTURING check, so
                    // getLastRawVideoFrameReceivedFromDevice has a value even when nothing is
                    // being forwarded.
                    currentDeviceImage = newImage;
                    if (!ChildJvmDriver.CAPTURING) {
                        return;
                    }
                    try {
                        // A fresh ObjectOutputStream per frame writes its own stream header, so
                        // each frame is a self-contained serialized stream on STANDARD_ERROR.
                        final ObjectOutputStream oos = new ObjectOutputStream(ForkedJVM.JvmMainClass.STANDARD_ERROR);
                        oos.writeObject(imageToSerializable(newImage));
                        oos.flush();
                    } catch (final Throwable t) {
                        // A frame that cannot be sent is reported over the same channel as an
                        // error instead of being thrown into the driver's thread.
                        handleRunErrorAndStop(t);
                    }
                }

                @Override
                public BufferedImage getLastRawVideoFrameReceivedFromDevice() {
                    return currentDeviceImage;
                }

                @Override
                public void handleRunErrorAndStop(Throwable t) {
                    try {
                        final ObjectOutputStream oos = new ObjectOutputStream(ForkedJVM.JvmMainClass.STANDARD_ERROR);
                        // Errors share the frame channel; the parent's receiveImage tells a
                        // JvmExceptionResponse apart from an ImageIcon frame by its type.
                        oos.writeObject(new ForkedJVM.JvmExceptionResponse(t));
                        oos.flush();
                    } catch (final Throwable t1) {
                        // Reached only when even the error report cannot be written, so the parent
                        // cannot be told through the stream.
                        handleUncoverableRunError(t1);
                    }
                }
            };
            // Copies the settings snapshot into the child's TheConfiguration.
            super.execute();
            // The returned name becomes the request's result; INSTANCE is assigned only in
            // createDrivers, so that method must have run by this point.
            return ChildJvmDriver.INSTANCE.getName();
        }

        /**
         * Called when something has gone so wrong that we can't even communicate the error to
         * the parent JVM.
         */
        protected void handleUncoverableRunError(Throwable t1) {
            // NOTE default implementation is to crash the child JVM, causing the parent JVM to
            // get the thread interruption or unexpected error and take care of resetting the driver
            // (actually, it could be the capture image listener thread that would receive it)
            System.exit(1);
        }
    }

    /**
     * The field initialisers snapshot the parent's TheConfiguration when the request is
     * constructed, and execute copies them into the child's TheConfiguration; a new instance is
     * needed after every settings change, which is why settingsUpdated builds one each time.
     */
    protected static class DriverSettingsUpdateRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        private String deviceFullName = TheConfiguration.CameraConfiguration.deviceFullName;
        private int brightnessCompensation = TheConfiguration.CameraConfiguration.brightnessCompensation;
        private int contrastCompensation = TheConfiguration.CameraConfiguration.contrastCompensation;
        private int freezeTimeoutMilliSeconds = TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds;
        private FrameFormat videoFormat = new FrameFormat(
                TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth, TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight);
        /**
         * Null here stands for "no specific photo resolution"; execute turns null back into
         * specificResolution false.
         */
        private FrameFormat photoSpecificFormat = TheConfiguration.CameraConfiguration.PhotoConfiguration.specificResolution ? new FrameFormat(
                TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionWidth, TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionHeight) : null;
        private String threadPriority = TheConfiguration.CameraConfiguration.threadPriority;
        private long webcamAfterShootingPauseDurationMilliseconds = TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.afterShootingPauseDurationMilliseconds;
        private int webcamAutoWhiteBalanceStabilizationDurationMilliseconds = TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.autoWhiteBalanceStabilizationDurationMilliseconds;

        public DriverSettingsUpdateRequest() {
        }

        @Override
        public Serializable execute() throws Throwable {
            TheConfiguration.CameraConfiguration.deviceFullName = deviceFullName;
            TheConfiguration.CameraConfiguration.brightnessCompensation = brightnessCompensation;
            TheConfiguration.CameraConfiguration.contrastCompensation = contrastCompensation;
            TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds = freezeTimeoutMilliSeconds;
            TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth = videoFormat.getWidth();
            TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight = videoFormat.getHeight();
            if (photoSpecificFormat != null) {
                TheConfiguration.CameraConfiguration.PhotoConfiguration.specificResolution = true;
                TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionWidth = photoSpecificFormat.getWidth();
                TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionHeight = photoSpecificFormat.getHeight();
            } else {
                TheConfiguration.CameraConfiguration.PhotoConfiguration.specificResolution = false;
                // Without a specific photo format, the parent's photo width and height are not
                // sent, and the child gets fixed values of 640 and 480.
                TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionWidth = 640;
                TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionHeight = 480;
            }
            TheConfiguration.CameraConfiguration.threadPriority = threadPriority;
            TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.afterShootingPauseDurationMilliseconds = webcamAfterShootingPauseDurationMilliseconds;
            TheConfiguration.CameraConfiguration.WebcamDriverConfiguration.autoWhiteBalanceStabilizationDurationMilliseconds = webcamAutoWhiteBalanceStabilizationDurationMilliseconds;
            return null;
        }

    }

    /**
     * The result is copied into an ArrayList because the driver's List may not be Serializable,
     * while ArrayList is; the parent casts it back to List<String>.
     */
    protected static class DeviceListingRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public ArrayList<String> execute() throws Throwable {
            return new ArrayList<>(ChildJvmDriver.INSTANCE.listDeviceLocalNamesWhileCameraNotInitialized());
        }
    }

    /**
     * Same copying as device listing, for video formats; only meaningful while the camera is
     * initialized and not active.
     */
    protected static class VideoFormatListingRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public ArrayList<FrameFormat> execute() throws Throwable {
            return new ArrayList<>(ChildJvmDriver.INSTANCE.getVideoFormatsWhileCameraInitializedAndNotActive());
        }
    }

    /**
     * Photo-format variant of the video format listing, under the same camera-state condition.
     */
    protected static class PhotoFormatListingRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public ArrayList<FrameFormat> execute() throws Throwable {
            return new ArrayList<>(ChildJvmDriver.INSTANCE.getPhotoFormatsWhileCameraInitializedAndNotActive());
        }
    }

    /**
     * Replays doSetUp in the child; also used by recoverState after a relaunch.
     */
    protected static class SetupRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            ChildJvmDriver.INSTANCE.doSetUp();
            return null;
        }
    }

    protected static class CleanupRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            ChildJvmDriver.INSTANCE.doCleanUp();
            return null;
        }
    }

    /**
     * The flag is set only after startCapture returns, so if startCapture throws, frames are not
     * forwarded and the flag keeps its previous value.
     */
    protected static class CaptureStartRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            ChildJvmDriver.INSTANCE.startCapture();
            ChildJvmDriver.CAPTURING = true;
            return null;
        }
    }

    /**
     * Clearing the flag first stops forwarding before stopCapture runs, so frames produced during
     * shutdown stay in the child.
     */
    protected static class CaptureStopRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            ChildJvmDriver.CAPTURING = false;
            ChildJvmDriver.INSTANCE.stopCapture();
            return null;
        }
    }

    /**
     * The shot goes back as an ImageIcon; a null shot travels as NULL_IMAGE and
     * serializableToImage turns it back into null in the parent.
     */
    protected static class CameraActiveShootingRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            BufferedImage result = ChildJvmDriver.INSTANCE.doShootWhileCameraActive();
            return imageToSerializable(result);
        }
    }

    protected static class CameraInactiveShootingRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            BufferedImage result = ChildJvmDriver.INSTANCE.doShootWhileCameraInitializedAndNotActive();
            return imageToSerializable(result);
        }
    }

    /**
     * The format is a field, so it is serialized with the request and applied in the child.
     */
    protected static class CameraInactiveVideoFormatSettingRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        private FrameFormat format;

        public CameraInactiveVideoFormatSettingRequest(FrameFormat format) {
            this.format = format;
        }

        @Override
        public Serializable execute() throws Throwable {
            ChildJvmDriver.INSTANCE.setVideoFormatWhileCameraInitializedAndNotActive(format);
            return null;
        }
    }

    /**
     * Blocks in the child until the wrapped driver reports complete interruption; its duration
     * counts against the request timeout in executeInChildJvm.
     */
    protected static class CompleteInterruptionWaitRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Serializable execute() throws Throwable {
            ChildJvmDriver.INSTANCE.doWaitForCompleteInterruption();
            return null;
        }
    }

    /**
     * Boolean result, unboxed by canShootWhileCameraActive in the parent.
     */
    protected static class CameraActiveShootingCapabilityRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean execute() throws Throwable {
            return ChildJvmDriver.INSTANCE.canShootWhileCameraActive();
        }
    }

    /**
     * FrameFormat result, cast back by getDefaultPhotoFormat in the parent.
     */
    protected static class DefaultPhotoFormatRequest implements ForkedJVM.IJvmRequest {

        private static final long serialVersionUID = 1L;

        @Override
        public FrameFormat execute() throws Throwable {
            return ChildJvmDriver.INSTANCE.getDefaultPhotoFormat();
        }
    }

    /**
     * Manual test: shows the video and shot images of the last listed device, using a webcam
     * driver run in a child JVM that accepts a debugger connection.
     */
    public static void main(String[] args) {
        // The only driver is an OutOfProcessDriver; the WebcamDriver created in this JVM serves
        // only to supply the class and name given to it.
        Camera camera = new Camera() {

            @Override
            public List<AbstractCameraDriver> createDrivers() {
                final WebcamDriver webcamDriver = WebcamDriver.create(this);
                OutOfProcessDriver driver = new OutOfProcessDriver(this, webcamDriver.getClass(), new StringBuilder("Safe ").append(webcamDriver.getName()).toString()) {
                    @Override
                    protected ForkedJVM createForkedJVM() {
                        ForkedJVM result = super.createForkedJVM();
                        // Starts the child with the JDWP agent listening on a socket so a debugger
                        // can attach; suspend=n lets the child run without waiting for it.
                        result.setAdditionalArguments(Arrays.asList("-Xdebug", "-agentlib:jdwp=transport=dt_socket,address=9999,server=y,suspend=n"));
                        result.setLogFilePath(new StringBuilder("tmp/").append(OutOfProcessDriver.class.getSimpleName()).append(".log").toString());
                        return result;
                    }
                };
                try {
                    // test sends the first request, which launches the child now, so launch
                    // failures show here rather than on first real use.
                    driver.test();
                } catch (final Throwable t) {
                    throw new UnexpectedError(t);
                }
                return Collections.singletonList(driver);
            }
        };
        final List<String> devices = camera.listAvailableDevices(new Listener<Throwable>() {
            @Override
            public void handle(Throwable t) {
                t.printStackTrace();
            }
        });
        // Picks the last listed device; an empty list makes get(-1) throw an
        // IndexOutOfBoundsException.
        camera.setDeviceFullName(devices.get(devices.size() - 1));
        camera.setFpsUpdateEnabled(true);
        camera.driverSettingsUpdated();
        camera.getVideoComponent().setPreferredSize(new Dimension(800, 600));
        // Loops forever: shows live video until the dialog is closed, then stops the camera and
        // shows a shot taken while inactive.
        while (true) {
            camera.start();
            JOptionPane.showMessageDialog(null, camera.getVideoComponent());
            camera.stop();
            JOptionPane.showMessageDialog(null, new ImagePanel(camera.shoot()));
        }
    }

    /**
     * Class of the wrapped driver, sent in each DriverCreationRequest.
     */
    private Class<? extends AbstractCameraDriver> baseDriverClass;
    private String name;
    /**
     * Handle on the child process; replaced on every launch and nulled by destroy.
     */
    private ForkedJVM childJvm;
    private CaptureImagesReceiver captureImagesReceiver;
    /**
     * Guards every use of childJvm; being reentrant lets build, recoverState and the retry path
     * call executeInChildJvm again on the same thread while already holding it.
     */
    private final Lock childJvmUsageMutex = new ReentrantLock();
    /**
     * True at start and after reset, so the next executeInChildJvm launches the child lazily.
     */
    private boolean childJvmCreationRequested = true;
    /**
     * True while a request is being executed; the receiver thread reads it to treat stream errors
     * during a request as expected.
     */
    private boolean ongoingChildJvmExecution = false;

    public OutOfProcessDriver(Camera camera, Class<? extends AbstractCameraDriver> baseDriverClass, String name) {
        super(camera);
        this.baseDriverClass = baseDriverClass;
        this.name = name;
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts the child JVM down if this driver is garbage collected without being destroyed.
        destroy();
        super.finalize();
    }

    public void test() throws Throwable {
        // No retry: a launch failure is thrown after one attempt, and the reset done on creation
        // failure leaves creation requested for the next call.
        executeInChildJvm(new DummyRequest(), false);
    }

    /**
     * Builds the driver.
     * <p>
     * Called when first needed.
     */
    protected void build() {
        // Holds the mutex while launching, which is reentrant when reached from executeInChildJvm;
        // the nested DriverCreationRequest does not rebuild because childJvmCreationRequested was
        // already cleared by the caller.
        synchronizingOnChildJvmUsageMutex(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                childJvm = createForkedJVM();
                Analytics.track("ForkedJVM Launch", new StringBuilder().append("parent: ").append(OutOfProcessDriver.this.toString()).toString());
                childJvm.launch();
                executeInChildJvm(new DriverCreationRequest(baseDriverClass), false);
                return null;
            }
        });
        // The receiver is started outside the lock, only after the child exists and its driver has
        // been created.
        captureImagesReceiver = createCaptureImagesReceiver();
        captureImagesReceiver.start();
    }

    /**
     * Cleans up the driver.
     */
    protected void destroy() {
        // Interrupt alone may leave the thread blocked in a read, so the loop repeats interrupt
        // and process disconnection, yielding the CPU between tries, until the thread has ended.
        if (captureImagesReceiver != null) {
            while (captureImagesReceiver.isAlive()) {
                captureImagesReceiver.interrupt();
                if (childJvm != null) {
                    try {
                        childJvm.getCommandLineInterface().getCommandExecutor().disconnectProcess();
                    } catch (final Throwable t) {
                    }// NOTE may fail, ignored
                }
                MiscUtils.relieveCPU();
            }
            captureImagesReceiver = null;
        }
        // The child is terminated only if still active, but childJvm is nulled either way so the
        // next build creates a fresh one.
        synchronizingOnChildJvmUsageMutex(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (childJvm != null) {
                    if (childJvm.isActive()) {
                        Analytics.track("ForkedJVM Termination", new StringBuilder().append("parent: ").append(OutOfProcessDriver.this.toString()).toString());
                        childJvm.terminate();
                    }
                    childJvm = null;
                }
                return null;
            }
        });
    }

    /**
     * Runs the given callable while holding {@link #childJvmUsageMutex}, which guards the concurrent
     * uses of the child JVM.
     */
    protected <T> T synchronizingOnChildJvmUsageMutex(Callable<T> callable) {
        try {
            // Interruptible wait; on interruption the flag is restored for callers and the failure
            // surfaces as UnexpectedError.
            childJvmUsageMutex.lockInterruptibly();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnexpectedError(e);
        }
        try {
            return callable.call();
        } catch (final Exception e) {
            // Checked and unchecked exceptions from the callable are both wrapped; Errors are not
            // caught here and pass through unchanged.
            throw new UnexpectedError(e);// NOTE needs wrapping because of checked exception...
        } finally {
            childJvmUsageMutex.unlock();
        }
    }

    protected ForkedJVM getChildJvm() {
        return childJvm;
    }

    protected CaptureImagesReceiver createCaptureImagesReceiver() {
        return new CaptureImagesReceiver();
    }

    protected ForkedJVM createForkedJVM() {
        ForkedJVM result = new ForkedJVM();
        {// NOTE add any "excluded devices" pattern, for it to be inherited by child JVM...
            // The excluded-devices system property, when set, is passed on as a -D argument so
            // device filtering in the child matches the parent.
            final String excludedDevicePattern = System.getProperty(Camera.EXCLUDED_DEVICES_PATTERN_PROPERTY_KEY);
            if (excludedDevicePattern != null) {
                result.setAdditionalArguments(
                        Arrays.asList(new StringBuilder().append("-D").append(Camera.EXCLUDED_DEVICES_PATTERN_PROPERTY_KEY).append("=").append(excludedDevicePattern).toString()));
            }
        }
        // The identifier is this driver's toString followed by "JVM".
        result.setIdentifier(new StringBuilder().append(this).append("JVM").toString());
        return result;
    }

    /**
     * Default implementation considers a task cancellation failure in the child JVM as critical,
     * so that the child JVM gets reset.
     */
    protected boolean isChildJvmExceptionCritical(Throwable childJvmException) {
        // Matches by text: the exception is critical when its toString contains the message of the
        // task cancellation failure exception from MiscUtils.
        if (childJvmException.toString().contains(MiscUtils.getTaskCancellationFailureException().getMessage())) {
            return true;
        }
        return false;
    }

    /**
     * Kills the child JVM process from a new daemon thread.
     */
    protected void scheduleChildJvmCrash() {
        if (TheConfiguration.LoggingConfiguration.verbose) {
            Log.info(new StringBuilder().append(this).append(": Scheduling child JVM crash").toString());
        }
        // Daemon thread, so it never keeps the parent JVM alive.
        new Thread(MiscUtils.formatThreadName(getClass(), "Child JVM Crash Trigger")) {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                // childJvm is read once without the lock; a missing child or a dead process makes
                // the crash a no-op.
                final ForkedJVM finalChildJvm = childJvm;
                if (finalChildJvm == null) {
                    return;
                }
                final CommandExecutor commandExecutor = finalChildJvm.getCommandLineInterface().getCommandExecutor();
                if (!commandExecutor.isProcessAlive()) {
                    return;
                }
                // The process is disconnected before it is killed.
                commandExecutor.disconnectProcess();
                commandExecutor.killProcess();
            }
        }.start();
    }

    /**
     * destroy waits for the receiver thread to end, so reset must not run on that thread; the
     * receiver delegates it to a separate Error Handler thread.
     */
    protected void reset() {
        destroy();
        childJvmCreationRequested = true;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Synchronizes on ongoing JVM creation and resets/retries when an unexpected error is thrown
     * during child JVM communication.
     */
    protected Serializable executeInChildJvm(final ForkedJVM.IJvmRequest request) {
        // Default entry point: allows one reset and retry on a critical error.
        return executeInChildJvm(request, true);
    }

    /**
     * Creates the child JVM if requested, then executes the request in it; on a critical error,
     * resets the driver and retries once if allowed.
     */
    protected Serializable executeInChildJvm(final ForkedJVM.IJvmRequest request, final boolean resetAndRetryOnCriticalError) {
        return synchronizingOnChildJvmUsageMutex(new Callable<Serializable>() {

            @Override
            public Serializable call() throws Exception {
                // Cleared in the finally block whether the request returns or throws.
                ongoingChildJvmExecution = true;
                try {
                    // The flag is cleared before build, so the nested executeInChildJvm calls in
                    // build and recoverState go straight to execution; if creation fails, reset
                    // sets it again and the error is rethrown.
                    if (childJvmCreationRequested) {
                        childJvmCreationRequested = false;
                        try {
                            build();
                            recoverState();
                        } catch (final Throwable t) {
                            reset();
                            ErrorManager.rethrow(t);// NOTE creation needs to be retried on next request...
                        }
                    }
                    try {
                        if (TheConfiguration.LoggingConfiguration.verbose) {
                            Log.info(new StringBuilder().append(OutOfProcessDriver.this).append(": Executing request: ").append(request).toString());
                        }
                        // Timeout is the freeze timeout plus 10000 ms; for example, a freeze
                        // timeout of 5000 ms lets a request run up to 15000 ms.
                        final Serializable result = childJvm.execute(request, TheConfiguration.CameraConfiguration.freezeTimeoutMilliSeconds + 10000);
                        if (TheConfiguration.LoggingConfiguration.verbose) {
                            Log.info(new StringBuilder().append(OutOfProcessDriver.this).append(": Request result: ").append(result).toString());
                        }
                        return result;
                    } catch (final Throwable e) {
                        Throwable t = e;
                        boolean criticalError;
                        // Exceptions thrown by request code in the child arrive wrapped; they are
                        // unwrapped and judged by isChildJvmExceptionCritical, while any other
                        // throwable counts as critical.
                        if (t instanceof ForkedJVM.ChildJvmExceptionWrapper) {
                            t = ((ForkedJVM.ChildJvmExceptionWrapper) t).getChildJvmException();
                            criticalError = isChildJvmExceptionCritical(t);
                        } else {
                            criticalError = true;// NOTE problem in child JVM infrastructure in any case (e.g. IO)
                        }
                        // Only a critical error on a first attempt resets and retries; the retry
                        // rebuilds the child because reset requested creation, and passes false so
                        // a second failure is rethrown.
                        if (criticalError && resetAndRetryOnCriticalError) {
                            Log.error(new StringBuilder().append("Resetting ").append(OutOfProcessDriver.this).append(" because of: ").append(MiscUtils.getPrintedStackTrace(t)).toString());
                            reset();
                            return executeInChildJvm(request, false);// NOTE second try flag negative, else, risk of endless...
                        }
                        // Rethrows the unwrapped child exception, not the wrapper, for
                        // non-critical errors and failed retries.
                        ErrorManager.rethrow(t);
                        // The throw ends this path for the compiler after rethrow.
                        throw new UnexpectedError();
                    }
                } finally {
                    ongoingChildJvmExecution = false;
                }
            }
        });
    }

    /**
     * Call this only while synchronizing on {@link #childJvmUsageMutex}.
     */
    protected void recoverState() {
        // Replays setup and then the video format before any capture start, since the format
        // request needs an initialized, inactive camera; each call uses no retry, so a failure
        // reaches the creation catch in executeInChildJvm.
        if (camera.isSetup()) {
            Log.info(new StringBuilder().append("Recovering ").append(this).append(" initialized state").toString());
            executeInChildJvm(new SetupRequest(), false);
            executeInChildJvm(new CameraInactiveVideoFormatSettingRequest(camera.getVideoFormat()), false);
        }
        // Capture is restarted last, once the format is in place.
        if (camera.isActive()) {
            Log.info(new StringBuilder().append("Recovering ").append(this).append(" active state").toString());
            executeInChildJvm(new CaptureStartRequest(), false);
        }
    }

    @Override
    protected void settingsUpdated() {
        // A new request snapshots the current configuration at this moment.
        executeInChildJvm(new DriverSettingsUpdateRequest());
    }

    @Override
    public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
        // Unchecked cast; the child sends back the ArrayList built by DeviceListingRequest.
        return (List<String>) executeInChildJvm(new DeviceListingRequest());
    }

    @Override
    public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
        return (List<FrameFormat>) executeInChildJvm(new VideoFormatListingRequest());
    }

    @Override
    public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
        return (List<FrameFormat>) executeInChildJvm(new PhotoFormatListingRequest());
    }

    @Override
    public void doSetUp() throws Exception {
        executeInChildJvm(new SetupRequest());
    }

    @Override
    public void startCapture() {
        executeInChildJvm(new CaptureStartRequest());
    }

    @Override
    public void stopCapture() {
        executeInChildJvm(new CaptureStopRequest());
    }

    @Override
    public void doWaitForCompleteInterruption() {
        executeInChildJvm(new CompleteInterruptionWaitRequest());
    }

    @Override
    public boolean canShootWhileCameraActive() {
        // The child answers with a Boolean, which is unboxed here.
        return (Boolean) executeInChildJvm(new CameraActiveShootingCapabilityRequest());
    }

    @Override
    public BufferedImage doShootWhileCameraActive() {
        Serializable result = executeInChildJvm(new CameraActiveShootingRequest());
        // Turns the ImageIcon back into an image, mapping NULL_IMAGE back to null.
        return serializableToImage(result);
    }

    @Override
    public BufferedImage doShootWhileCameraInitializedAndNotActive() {
        Serializable result = executeInChildJvm(new CameraInactiveShootingRequest());
        // Same decoding as the active shot, for a shot taken while the camera is initialized but
        // not active.
        return serializableToImage(result);
    }

    @Override
    public void setVideoFormatWhileCameraInitializedAndNotActive(FrameFormat format) {
        executeInChildJvm(new CameraInactiveVideoFormatSettingRequest(format));
    }

    @Override
    public void doCleanUp() throws Exception {
        executeInChildJvm(new CleanupRequest());
    }

    @Override
    public FrameFormat getDefaultPhotoFormat() {
        return (FrameFormat) executeInChildJvm(new DefaultPhotoFormatRequest());
    }

    protected static Serializable imageToSerializable(BufferedImage image) {
        // A null image is encoded as NULL_IMAGE so it can travel inside an ImageIcon and be
        // recognised by serializableToImage.
        if (image == null) {
            image = ImageUtils.NULL_IMAGE;
        }
        return new ImageIcon(image);
    }

    protected static BufferedImage serializableToImage(Serializable serializable) {
        // Expects an ImageIcon, as produced by imageToSerializable; any other type fails the cast.
        BufferedImage image = ImageUtils.getBufferedImage(((ImageIcon) serializable).getImage());
        if (ImageUtils.isNullImage(image)) {
            image = null;
        }
        return image;
    }

    /**
     * Reads frames and error reports pushed by the child while capturing, independently of request
     * round trips.
     */
    protected class CaptureImagesReceiver extends Thread {

        public CaptureImagesReceiver() {
            super(MiscUtils.formatThreadName(OutOfProcessDriver.class, "CaptureImagesReceiver"));
            setDaemon(true);// NOTE no need to clean up the receiver thread at JVM exit
        }

        @Override
        public void run() {
            // Runs until interrupted; each failure is handled on a separate thread so the loop can
            // keep reading or be stopped by destroy.
            while (!isInterrupted()) {
                try {
                    receiveImage(true);
                } catch (final Throwable t) {
                    if (!isInterrupted()) {// NOTE interruption means the receiver is being stopped, no need to complain
                        // The handler runs on its own thread because, when the camera is inactive,
                        // it calls reset, whose destroy waits for this receiver thread to end.
                        new Thread(MiscUtils.formatThreadName(getClass(), "Error Handler")) {

                            Throwable finalError;

                            {
                                finalError = t;
                                setDaemon(true);
                            }

                            @Override
                            public void run() {
                                // An active camera handles the error and stops itself; otherwise
                                // the driver is reset under the mutex and the error is rethrown on
                                // the handler thread.
                                if (camera.isActive()) {
                                    camera.handleRunErrorAndStop(finalError);
                                } else {
                                    synchronizingOnChildJvmUsageMutex(new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            reset();
                                            return null;
                                        }
                                    });
                                    // Rethrowing here ends only the handler thread, not the
                                    // receiver loop.
                                    ErrorManager.rethrow(finalError);
                                }
                            }
                        }.start();
                    }
                }
            }
            if (TheConfiguration.LoggingConfiguration.verbose) {
                Log.info("Image reception interrupted !");
            }
        }

        public void receiveImage(boolean retryOnUnexpectedError) {
            final Serializable[] serializable = new Serializable[1];
            try {
                // Blocks until the child writes the next object.
                final ObjectInputStream ois = childJvm.getResponseStream(true);
                serializable[0] = (Serializable) ois.readObject();
            } catch (final Throwable t) {
                // An InterruptedException restores this thread's interrupt flag so the run loop
                // ends.
                if (t instanceof InterruptedException) {
                    interrupt();
                }
                if (isInterrupted()) {
                    return;
                }
                handleChildJvmUnexpectedError(t, retryOnUnexpectedError);
                return;
            }
            // A null object is treated as a graceful end of reception.
            if (serializable[0] == null) {// NOTE interrupted (gracefully)
                return;
            }
            if (serializable[0] instanceof ForkedJVM.JvmExceptionResponse) {
                Throwable childJvmException = ((ForkedJVM.JvmExceptionResponse) serializable[0]).getException();
                // A critical child error kills the child process from a daemon thread instead of
                // being thrown.
                if (isChildJvmExceptionCritical(childJvmException)) {
                    scheduleChildJvmCrash();
                } else {
                    // A non-critical child error is thrown to run, which passes it to an Error
                    // Handler thread.
                    ErrorManager.rethrow(childJvmException);
                    throw new UnexpectedError();// NOTE compiler
                }
            } else {
                final BufferedImage image = serializableToImage(serializable[0]);
                // Frames are delivered to the parent camera on this receiver thread.
                camera.handleNewVideoFrameFromDevice(image);
            }
        }

        protected void handleChildJvmUnexpectedError(Throwable t, boolean retryOnUnexpectedError) {
            // With retry disabled, as on the second receive after a relaunch, the error is wrapped
            // and thrown to run.
            if (!retryOnUnexpectedError) {
                throw new UnexpectedError(t);
            }
            // A stream error while a request is in flight is tolerated; the one-second sleep keeps
            // the loop from spinning on repeated failures.
            if (ongoingChildJvmExecution) {// NOTE it's somehow an expected exception..., so let's do nothing (except wait not to spam stack too suddenly)
                if (TheConfiguration.LoggingConfiguration.verbose) {
                    Log.info(new StringBuilder().append("Ignoring captured images receiver unexpected error: ").append(t).toString());
                }
                MiscUtils.sleepSafely(1000);
            } else {
                try {
                    // Relaunches the child under the mutex without destroy, which would wait for
                    // this same thread; the driver is recreated and its state replayed, as in
                    // build.
                    synchronizingOnChildJvmUsageMutex(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            if (TheConfiguration.LoggingConfiguration.verbose) {
                                Log.info(new StringBuilder().append("Resetting driver silently to recover from this error: ").append(MiscUtils.getPrintedStackTrace(t)).toString());
                            }
                            childJvm.terminate();
                            childJvm = createForkedJVM();
                            childJvm.launch();
                            executeInChildJvm(new DriverCreationRequest(baseDriverClass), false);
                            recoverState();
                            return null;
                        }
                    });
                } catch (final Throwable t2) {
                    // An interruption during relaunch means the receiver is being stopped, so the
                    // failure is dropped.
                    if (isInterrupted()) {
                        return;
                    }
                    // Logs the original error before throwing the relaunch failure.
                    Log.error(MiscUtils.getPrintedStackTrace(t));
                    throw new UnexpectedError(t2);
                }
                // Retries one read with retry disabled, so a second failure is thrown instead of
                // relaunching again.
                receiveImage(false);
            }
        }
    }
}
