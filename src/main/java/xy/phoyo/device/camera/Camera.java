/*
 * Runs the single camera service: it picks a driver from the configured device full name of the
 * form "[driver] local name", sets it up, and receives raw frames through
 * handleNewVideoFrameFromDevice. Each frame is scaled and mirrored to the video format,
 * precorrected for brightness and contrast, passed through the configured correction filters and
 * shown in an overlay panel. That display work runs either on the driver's calling thread or on a
 * dedicated processor thread, chosen at setUp. Photos come from shoot, which either captures while
 * streaming or pauses capture first, then adapts and corrects the image for the photo format. Most
 * settings are read from and written to static TheConfiguration fields, and setup-changing work
 * synchronizes on the instance, which serves as the activity mutex.
 */
package xy.phoyo.device.camera;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.RescaleOp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.OverlayLayout;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import xy.phoyo.Analytics;
import xy.phoyo.License;
import xy.phoyo.Log;
import xy.phoyo.Main;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.AbstractDeviceService;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.SoundTrack;
import xy.phoyo.error.Assertion;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.filter.AbstractFilter;
import xy.phoyo.filter.AbstractHeadlessFilter;
import xy.phoyo.filter.FilteringContext;
import xy.phoyo.filter.Smoothing;
import xy.phoyo.util.Accessor;
import xy.phoyo.util.CommandExecutor;
import xy.phoyo.util.ForkedJVM;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.Listener;
import xy.phoyo.util.MathUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.TextUtils;
import xy.phoyo.util.draw.DropShadow;
import xy.phoyo.window.ImageFiltersEditor;
import xy.phoyo.window.component.ImagePanel;
import xy.phoyo.window.component.TransparentPanel;

/**
 * Camera device service, provided as a <em>Singleton</em>, that abstracts the
 * available camera drivers and handles video frame reception, correction and
 * display (synchronously or in a dedicated frame processing thread).
 */
public class Camera extends AbstractDeviceService {
    public static final int IDEAL_FPS = 24;
    /**
     * Group 1 captures the driver name, one or more characters other than a closing bracket, and
     * group 2 captures the local device name after the single space; for "[DriverA] Front cam"
     * they are "DriverA" and "Front cam".
     */
    private static final String DRIVER_AND_DEVICE_NAME_PATTERN = "\\[([^\\]]+)\\] (.+)";
    /**
     * MessageFormat counterpart of the pattern above, so names built by formatDeviceFullName parse
     * back with extractDriverName and extractLocalDeviceName.
     */
    private static final String DRIVER_AND_DEVICE_NAME_FORMAT = "[{0}] {1}";

    /**
     * Standalone live preview of the camera device.
     */
    public static void main(String[] args) throws Throwable {
        // The standalone preview initializes the application before touching the singleton.
        Main.initializeApplication();
        get().start();
        final Rectangle bounds = MiscUtils.getWindowBoundsWithoutMargins();
        // grow with negative amounts shrinks the rectangle by 50 pixels on every side, so a
        // 1920x1080 area becomes 1820x980.
        bounds.grow(-50, -50);
        get().getVideoComponent().setPreferredSize(bounds.getSize());
        // The modal dialog blocks until it is closed, so stop runs only after the preview is
        // dismissed.
        JOptionPane.showMessageDialog(null, get().getVideoComponent());
        get().stop();
    }

    /**
     * Value may be a valid java reg ex of device full names to exclude!
     */
    protected static final String EXCLUDED_DEVICES_PATTERN_PROPERTY_KEY = Camera.class.getName() + '.'
            + "deviceExclusionPattern";

    /**
     * Only the exact string "true" drops the out-of-process webcam driver from the driver list;
     * any other value, or no property at all, keeps it.
     */
    protected static final String SAFE_WEBCAM_DISABLING_PROPERTY_KEY = Camera.class.getName() + '.'
            + "safeWebcamDisabled";

    /**
     * Created eagerly when the class loads, so the constructor's Swing components and cache
     * registration exist before the first get call.
     */
    private static Camera INSTANCE = new Camera();

    /**
     * Resolved from the device full name during setUp and set back to null in cleanUp;
     * getPhotoFormat uses its null state to tell whether a driver is set up.
     */
    private AbstractCameraDriver activeDriver;

    /**
     * Aliasing the instance means synchronized blocks on activityMutex and any synchronization on
     * this object exclude each other.
     */
    private Object activityMutex = this;
    /**
     * These two format and id pairs memoize getCorrectedVideoFormat and getCorrectedPhotoFormat; a
     * stored format is valid only while its id string equals the freshly built key.
     */
    private FrameFormat lastVideoFrameFormat;
    private String lastVideoFrameFormatId;
    private FrameFormat lastPhotoFrameFormat;
    private String lastPhotoFrameFormatId;

    /**
     * Written by the driver's frame callback and read by the frame processors without locking;
     * cleared to null in cleanUp.
     */
    private BufferedImage lastRawVideoFrameReceivedFromDevice;
    /**
     * Holds the corrected frame before the display filter runs, so getCurrentVideoFrame never
     * includes display-only overlays such as the FPS text.
     */
    private BufferedImage currentVideoFrame;
    /**
     * Serializes setCurrentVideoFrame, which is reached both from frame display and from cleanUp.
     */
    private Object currentlyDisplayedVideoFrameMutex = new Object();
    private TransparentPanel videoComponent;
    private ImagePanel canvas;
    private AbstractFilter displayFilter;
    /**
     * Format lists are cached per device full name by getFormats, so a device is opened for
     * enumeration only on the first request for each kind of format.
     */
    private Map<String, List<FrameFormat>> videoFormatsByDevice = new HashMap<>();
    private Map<String, List<FrameFormat>> photoFormatsByDevice = new HashMap<>();
    /**
     * While true, new frames are neither shown nor counted and opacity changes are ignored, so the
     * last image stays on screen.
     */
    private boolean videoComponentImageFrozen = false;

    private JLabel fpsLabel;
    private String fpsText = "";
    /**
     * Exponential moving average of frames per second; 0 means no sample yet, which makes the next
     * sample seed the average directly.
     */
    private float fps = 0;
    private boolean fpsLabelEnabled = false;
    private boolean fpsUpdateEnabled = true;
    /**
     * Millisecond timestamp of the previous displayed frame. It starts at 0, so the very first
     * interval spans the whole epoch and gives a near-zero instant rate; that seeds fps, which
     * then climbs by 10 percent steps toward the real rate.
     */
    private long lastImageDisplayTime;
    private int frameCountSinceStarted = 0;
    /**
     * Chosen in setUp from the concurrentFrameProcessing setting and set to null in cleanUp.
     */
    private FrameProcessor frameProcessor;
    /**
     * Filters cache: filters string as key, parsed filter list as value.
     */
    private Cache filtersCache = new Cache(
            new CacheConfiguration(Camera.class.getName() + '-' + UUID.randomUUID() + ".filtersCache", 10));
    /**
     * Single daemon thread: asynchronous start, stop and shoot requests run one at a time in
     * submission order, and the thread never keeps the JVM alive.
     */
    private ExecutorService asynchronousExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r,
                    MiscUtils.formatThreadName(Camera.this.getClass(), "AsynchronousExecutor"));
            result.setDaemon(true);
            return result;
        }
    });
    /**
     * Built once at construction; the list order is the order in which devices are listed and in
     * which getDriver searches for a name.
     */
    private List<AbstractCameraDriver> drivers = createDrivers();
    private OutOfProcessDriver safeWebcamDriver;

    /**
     * Builds the display as an overlay panel that stacks the FPS label over an aspect-preserving,
     * double-buffered canvas. It also registers the filter cache with the shared CacheManager; the
     * random UUID in the cache name means another instance's cache name never clashes with it.
     */
    protected Camera() {
        CacheManager.create().addCache(filtersCache);
        videoComponent = new TransparentPanel();
        videoComponent.setLayout(new OverlayLayout(videoComponent));
        fpsLabel = new JLabel();
        // Added before the canvas, so under OverlayLayout the label has the lower z-order index
        // and is painted on top of the video.
        videoComponent.add(fpsLabel);
        fpsLabel.setOpaque(true);
        fpsLabel.setBackground(Color.BLACK);
        fpsLabel.setForeground(Color.GREEN);
        fpsLabel.setBorder(BorderFactory.createLineBorder(Color.GREEN));
        canvas = createCanvas();
        videoComponent.add(canvas);
        canvas.setPreservingRatio(true);
        canvas.setDoubleBuffered(true);
    }

    /**
     * Singleton accessor.
     */
    public static synchronized Camera get() {
        return INSTANCE;
    }

    /**
     * Tells every driver that settings changed; setDeviceFullName calls it, so each driver learns
     * of a new device selection.
     */
    public void driverSettingsUpdated() {
        for (AbstractCameraDriver dirver : drivers) {
            dirver.settingsUpdated();
        }
    }

    public boolean isDropShadowBorderAddedToVideoFrame() {
        return TheConfiguration.CameraConfiguration.VideoConfiguration.dropShadowBorderAdded;
    }

    public void setDropShadowBorderAddedToVideoFrame(boolean dropShadowBorderAddedToVideoFrame) {
        TheConfiguration.CameraConfiguration.VideoConfiguration.dropShadowBorderAdded = dropShadowBorderAddedToVideoFrame;
    }

    public boolean isVideoImageSmoothnessImproved() {
        return TheConfiguration.CameraConfiguration.VideoConfiguration.imageSmoothnessImproved;
    }

    public void setVideoImageSmoothnessImproved(boolean videoImageSmoothnessImproved) {
        TheConfiguration.CameraConfiguration.VideoConfiguration.imageSmoothnessImproved = videoImageSmoothnessImproved;
    }

    public String getDeviceFullName() {
        return TheConfiguration.CameraConfiguration.deviceFullName;
    }

    public void setDeviceFullName(String deviceFullName) {
        TheConfiguration.CameraConfiguration.deviceFullName = deviceFullName;
        driverSettingsUpdated();
    }

    /**
     * Goes through the filter cache, so repeated calls with an unchanged setting return the cached
     * list instead of reparsing the string.
     */
    public List<AbstractFilter> getVideoInputCorrectionFilters() {
        return parseAndCacheFiltersString(
                TheConfiguration.CameraConfiguration.VideoConfiguration.inputCorrectionFilters);
    }

    public void setVideoInputCorrectionFilters(List<AbstractFilter> videoInputCorrectionFilters) {
        TheConfiguration.CameraConfiguration.VideoConfiguration.inputCorrectionFilters = ImageFiltersEditor
                .formatFiltersString(videoInputCorrectionFilters);
    }

    /**
     * Returns null, not an empty list, when photo-specific correction is off;
     * getPhotoInputCorrectionFilters then falls back to the video filters.
     */
    public List<AbstractFilter> getPhotoSpecificInputCorrectionFilters() {
        return (TheConfiguration.CameraConfiguration.PhotoConfiguration.specificInputCorrection
                ? parseAndCacheFiltersString(
                        TheConfiguration.CameraConfiguration.PhotoConfiguration.inputCorrectionFilters)
                : null);
    }

    /**
     * Null switches photo-specific correction off but keeps the stored filter string. Any list,
     * even an empty one, switches it on, so an empty list means no photo correction at all rather
     * than a fallback to the video filters.
     */
    public void setPhotoSpecificInputCorrectionFilters(List<AbstractFilter> photoSpecificInputCorrectionFilters) {
        if (photoSpecificInputCorrectionFilters == null) {
            TheConfiguration.CameraConfiguration.PhotoConfiguration.specificInputCorrection = false;
        } else {
            TheConfiguration.CameraConfiguration.PhotoConfiguration.specificInputCorrection = true;
            TheConfiguration.CameraConfiguration.PhotoConfiguration.inputCorrectionFilters = ImageFiltersEditor
                    .formatFiltersString(photoSpecificInputCorrectionFilters);
        }
    }

    public boolean isPhotoAutoMatchingVideoAspectRatio() {
        return TheConfiguration.CameraConfiguration.PhotoConfiguration.autoMatchVideoAspectRatio;
    }

    public void setPhotoAutoMatchingVideoAspectRatio(boolean photoAutoMatchingVideoAspectRatio) {
        TheConfiguration.CameraConfiguration.PhotoConfiguration.autoMatchVideoAspectRatio = photoAutoMatchingVideoAspectRatio;
    }

    public boolean isConcurrentFrameProcessing() {
        return TheConfiguration.CameraConfiguration.concurrentFrameProcessing;
    }

    public void setConcurrentFrameProcessing(boolean concurrentFrameProcessing) {
        TheConfiguration.CameraConfiguration.concurrentFrameProcessing = concurrentFrameProcessing;
    }

    /**
     * Builds a new FrameFormat from the configured video resolution on each call, so callers
     * cannot alter the setting through the returned object.
     */
    public FrameFormat getVideoFormat() {
        return new FrameFormat(TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth,
                TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight);
    }

    public void setVideoFormat(FrameFormat videoFormat) {
        TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionWidth = videoFormat.width;
        TheConfiguration.CameraConfiguration.VideoConfiguration.resolutionHeight = videoFormat.height;
    }

    /**
     * Returns null when no specific photo resolution is set; getPhotoFormat then chooses a
     * fallback.
     */
    public FrameFormat getPhotoSpecificFormat() {
        return (TheConfiguration.CameraConfiguration.PhotoConfiguration.specificResolution
                ? new FrameFormat(TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionWidth,
                        TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionHeight)
                : null);
    }

    /**
     * Null only clears the flag and leaves the stored width and height in place.
     */
    public void setPhotoSpecificFormat(FrameFormat photoSpecificFormat) {
        if (photoSpecificFormat == null) {
            TheConfiguration.CameraConfiguration.PhotoConfiguration.specificResolution = false;
        } else {
            TheConfiguration.CameraConfiguration.PhotoConfiguration.specificResolution = true;
            TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionWidth = photoSpecificFormat.width;
            TheConfiguration.CameraConfiguration.PhotoConfiguration.resolutionHeight = photoSpecificFormat.height;
        }
    }

    /**
     * Priority order is the explicit photo format, then the active driver's default photo format
     * while a driver is set up, then the video format. With no specific format and no active
     * driver, a 1280x720 video setting gives a 1280x720 photo format.
     */
    public FrameFormat getPhotoFormat() {
        if (getPhotoSpecificFormat() != null) {
            return getPhotoSpecificFormat();
        } else if (activeDriver != null) {
            return activeDriver.getDefaultPhotoFormat();
        } else {
            return getVideoFormat();
        }
    }

    /**
     * Holds the name of a Thread priority field, which ConcurrentFrameProcessor resolves by name
     * when it is created.
     */
    public String getThreadPriority() {
        return TheConfiguration.CameraConfiguration.threadPriority;
    }

    public void setThreadPriority(String threadPriority) {
        TheConfiguration.CameraConfiguration.threadPriority = threadPriority;
    }

    public float getFps() {
        return fps;
    }

    /**
     * The lookup is keyed by the exact filters string. On a miss the string is parsed and the list
     * stored. The cache is configured for 10 in-memory entries and is emptied at every setUp.
     */
    public List<AbstractFilter> parseAndCacheFiltersString(String filtersString) {
        Element element = filtersCache.get(filtersString);
        if (element == null) {
            element = new Element(filtersString, ImageFiltersEditor.parseFiltersString(filtersString));
            filtersCache.put(element);
        }
        return (List<AbstractFilter>) element.getObjectValue();
    }

    /**
     * Canvas variant that, when drop shadow borders are on, paints the shadow frame over the
     * image's full destination bounds and reports only the shadow's inner area as the image
     * bounds.
     */
    private ImagePanel createCanvas() {
        return (new ImagePanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintImage(Graphics g, Image imageToPaint) {
                if (isDropShadowBorderAddedToVideoFrame()) {
                    final Rectangle dstBounds = super.getImageDestinationBounds(imageToPaint);
                    // The shadow is drawn first, so the video image painted afterwards covers it
                    // inside the frame.
                    g.drawImage(DropShadow.FRAME, dstBounds.x, dstBounds.y, dstBounds.width, dstBounds.height,
                            null);
                    super.paintImage(g, imageToPaint);
                } else {
                    super.paintImage(g, imageToPaint);
                }
            }

            @Override
            protected Rectangle getImageDestinationBounds(Image imageToPaint) {
                if (isDropShadowBorderAddedToVideoFrame()) {
                    Rectangle result = super.getImageDestinationBounds(imageToPaint);
                    result = DropShadow.getInnerArea(result);
                    return result;
                } else {
                    return super.getImageDestinationBounds(imageToPaint);
                }
            }
        });
    }

    protected Object getActivityMutex() {
        return activityMutex;
    }

    public int getFrameCountSinceStarted() {
        return frameCountSinceStarted;
    }

    public boolean isFpsUpdateEnabled() {
        return fpsUpdateEnabled;
    }

    /**
     * Resetting fps to 0 makes the next sample seed the average instead of being blended with a
     * stale value.
     */
    public void setFpsUpdateEnabled(boolean fpsUpdateEnabled) {
        this.fpsUpdateEnabled = fpsUpdateEnabled;
        fps = 0;
    }

    public boolean isFpsLabelEnabled() {
        return fpsLabelEnabled;
    }

    public void setFpsLabelEnabled(boolean fpsLabelEnabled) {
        this.fpsLabelEnabled = fpsLabelEnabled;
    }

    /**
     * Returns a filter that draws the current FPS text in green at the image's top-left, scaled to
     * fit half the image width and height. It draws onto the context image itself and does nothing
     * while the text is empty.
     */
    public AbstractFilter getFpsDisplayFilter() {
        return new AbstractHeadlessFilter() {
            @Override
            public FilteringContext doExecute(FilteringContext context) {
                if (fpsText.length() > 0) {
                    final Graphics2D g2d = context.getImage().createGraphics();
                    Image fpsTextImage = ImageUtils.getTextImage(fpsText, 50, Color.GREEN);
                    fpsTextImage = ImageUtils.scalePreservingRatio(fpsTextImage,
                            context.getImage().getWidth() / 2, context.getImage().getHeight() / 2, true,
                            false);
                    g2d.drawImage(fpsTextImage, 0, 0, null);
                    g2d.dispose();
                }
                return context;
            }
        };
    }

    /**
     * Keeps a moving average in which each new interval weighs 10 percent. At fps 24 and 40 ms
     * since the last frame, the instant rate is 25 and fps becomes 0.9*24 + 0.1*25 = 24.1, shown
     * as FPS=024. When updates are disabled, both value and text are cleared.
     */
    private void updateFps() {
        if (!fpsUpdateEnabled) {
            fps = 0;
            fpsText = "";
        } else {
            final long currentTime = System.currentTimeMillis();
            final long sinceLastImage = currentTime - lastImageDisplayTime;
            lastImageDisplayTime = currentTime;
            // Intervals below 1 ms count as 1 ms, which avoids a division by zero and caps the
            // instant rate at 1000.
            final float instantFps = 1 / (Math.max(1, sinceLastImage) / 1000f);
            if (fps == 0) {
                fps = instantFps;
            } else {
                final float INSTANT_FPS_IMPACT_RATIO = 0.1f;
                fps = (1 - INSTANT_FPS_IMPACT_RATIO) * fps + INSTANT_FPS_IMPACT_RATIO * instantFps;
            }
            // The three-digit pattern cannot show 1000 or more, so such values are clamped and
            // given a fixed text.
            if (fps >= 1000) {
                fps = 1000;
                fpsText = "FPS>999";
            } else {
                fpsText = new StringBuilder("FPS=").append((new DecimalFormat("000")).format(fps)).toString();
            }
        }
    }

    /**
     * The corrected frame before display filtering; it becomes null after cleanUp unless the image
     * is frozen.
     */
    public BufferedImage getCurrentVideoFrame() {
        return currentVideoFrame;
    }

    /**
     * Stores the frame before display filtering, then hands the display-filtered copy to the
     * canvas; a null frame skips the filter and clears the canvas. Canvas scaling quality is only
     * reset when it differs from the smoothness setting.
     */
    public void setCurrentVideoFrame(BufferedImage image) {
        synchronized (currentlyDisplayedVideoFrameMutex) {
            currentVideoFrame = image;
            if (image != null && displayFilter != null) {
                image = displayFilter.execute(new FilteringContext().withImage(image)).getImage();
            }
            if (isVideoImageSmoothnessImproved() != canvas.isScalingQualitHigh()) {
                canvas.setScalingQualitHigh(isVideoImageSmoothnessImproved());
            }
            canvas.setImage(image);
            // Label updates wait until the label belongs to a displayable hierarchy. When enabled,
            // the label is shown only once FPS text exists and is revalidated only if it is
            // visible or about to become visible; when disabled, it is hidden.
            if (fpsLabel.isDisplayable()) {
                if (fpsLabelEnabled) {
                    final boolean fpsValueAvailable = fpsText.length() > 0;
                    if (fpsLabel.isVisible() || fpsValueAvailable) {
                        fpsLabel.setVisible(fpsValueAvailable);
                        fpsLabel.setText(fpsText);
                        videoComponent.validate();
                    }
                } else {
                    if (fpsLabel.isVisible()) {
                        fpsLabel.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the image after the display filter, as last handed to the canvas.
     */
    public BufferedImage getDisplayedImage() {
        return (BufferedImage) canvas.getImage();
    }

    public float getVideoComponentOpacity() {
        return videoComponent.getOpacity();
    }

    /**
     * Ignored while the image is frozen, so a frozen frame keeps its opacity through cleanUp,
     * setUp and the fade-in steps.
     */
    public void setVideoComponentOpacity(float opacity) {
        if (videoComponentImageFrozen) {
            return;
        }
        videoComponent.setOpacity(opacity);
    }

    public boolean isVideoComponentImageFrozen() {
        return videoComponentImageFrozen;
    }

    public void setVideoComponentImageFrozen(boolean videoComponentImageFrozen) {
        this.videoComponentImageFrozen = videoComponentImageFrozen;
    }

    @Override
    protected void handleInconsistentState() {
        super.handleInconsistentState();
    }

    /**
     * @return The last unmodified video frame received from device,
     *         <strong>do not</strong> modify the resulting instance!
     */
    public BufferedImage getLastRawVideoFrameReceivedFromDevice() {
        return lastRawVideoFrameReceivedFromDevice;
    }

    public Component getVideoComponent() {
        return videoComponent;
    }

    public void setDisplayFilter(AbstractFilter filter) {
        this.displayFilter = filter;
    }

    public AbstractFilter getDisplayFilter() {
        return displayFilter;
    }

    /**
     * Returns the formats cached for the current device name, or else enumerates them: capture is
     * paused if running, the driver is set up when needed, and it is cleaned up again afterwards.
     * If setUp throws, the returned list is empty and nothing is cached, so a later call tries
     * again.
     */
    private List<FrameFormat> getFormats(final Accessor<List<FrameFormat>> activeDriverFormatsAccessor,
            final Map<String, List<FrameFormat>> formatCache) {
        final List<FrameFormat> cachedResult = formatCache.get(getDeviceFullName());
        if (cachedResult != null) {
            return cachedResult;
        }
        final List<FrameFormat> result = new ArrayList<FrameFormat>();
        withTemporaryInterruptionIfActive(new Runnable() {
            @Override
            public void run() {
                // Setup state is checked and changed under the activity mutex, the same lock that
                // shoot and listAvailableDevices take.
                synchronized (activityMutex) {
                    boolean wasSetup = isSetup();
                    if (!wasSetup) {
                        try {
                            setUp();
                        } catch (Exception e) {
                            return;
                        }
                    }
                    result.addAll(activeDriverFormatsAccessor.get());
                    if (!wasSetup) {
                        try {
                            cleanUp();
                        } catch (Exception ignore) {
                            // A cleanup failure is passed to handleInconsistentState instead of
                            // being rethrown, so the formats already read are still returned and
                            // cached.
                            handleInconsistentState();
                        }
                    }
                }
                // Pruning against maximumFormatDimension happens before caching, so the cache
                // holds only the pruned list.
                FrameFormat.prune(result, TheConfiguration.CameraConfiguration.maximumFormatDimension);
                formatCache.put(getDeviceFullName(), result);
            }
        });
        return result;
    }

    /**
     * The accessor runs inside getFormats after its setup step, so activeDriver is set when it is
     * called.
     */
    public List<FrameFormat> getVideoFormats() {
        final Accessor<List<FrameFormat>> activeDriverFormatsAccessor = new Accessor<List<FrameFormat>>() {
            @Override
            public List<FrameFormat> get() {
                Log.info("Enumerating Video Formats");
                return activeDriver.getVideoFormatsWhileCameraInitializedAndNotActive();
            }
        };
        return getFormats(activeDriverFormatsAccessor, videoFormatsByDevice);
    }

    public List<FrameFormat> getPhotoFormats() {
        final Accessor<List<FrameFormat>> activeDriverFormatsAccessor = new Accessor<List<FrameFormat>>() {
            @Override
            public List<FrameFormat> get() {
                Log.info("Enumerating Photo Formats");
                return activeDriver.getPhotoFormatsWhileCameraInitializedAndNotActive();
            }
        };
        return getFormats(activeDriverFormatsAccessor, photoFormatsByDevice);
    }

    /**
     * Lists device full names, each made of the supporting driver name and the
     * device local name, like <code>[driverName] deviceLocalName</code>.
     * Devices matching the exclusion pattern system property are skipped.
     */
    public List<String> listAvailableDevices(final Listener<Throwable> errorListener) {
        Log.info("Enumerating camera devices");
        final List<String> result = new ArrayList<String>();
        synchronized (activityMutex) {
            withTemporaryInterruptionIfActive(new Runnable() {
                @Override
                public void run() {
                    // The exclusion pattern must match the whole full name, because String.matches
                    // is anchored; for example, "\\[DriverA\\].*" hides every device of the driver
                    // named DriverA.
                    String excludedDevicePattern = System.getProperty(EXCLUDED_DEVICES_PATTERN_PROPERTY_KEY);
                    for (AbstractCameraDriver driver : drivers) {
                        Log.info(new StringBuilder("Enumerating  '") //
                                .append(driver.getName()).append("' driver devices").toString());
                        try {
                            for (String deviceLocalName : driver
                                    .listDeviceLocalNamesWhileCameraNotInitialized()) {
                                final String deviceFullName = formatDeviceFullName(driver, deviceLocalName);
                                if (excludedDevicePattern != null
                                        && deviceFullName.matches(excludedDevicePattern)) {
                                    continue;
                                }
                                result.add(deviceFullName);
                            }
                        } catch (Throwable t) {
                            // A failing driver is reported when a listener is given and is skipped
                            // either way, so devices from the other drivers are still returned.
                            if (errorListener != null) {
                                errorListener.handle(ErrorManager.getToRethrow( //
                                        MessageFormat.format(
                                                xy.phoyo.translation.T.t("{0} device list enumeration failure"), //
                                                driver.getName()), //
                                        t));
                            }
                        }
                    }
                }
            });
        }
        return result;
    }

    /**
     * Queues start on the single asynchronous thread; the Future completes when start returns or
     * throws.
     */
    public Future<?> startAsynchronously() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                start();
            }
        };
        final Future<?> future = asynchronousExecutor.submit(task);
        return future;
    }

    /**
     * Queued behind any earlier asynchronous request, so a stop submitted after a start runs only
     * once that start has finished.
     */
    public Future<?> stopAsynchronously() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
        final Future<?> future = asynchronousExecutor.submit(task);
        return future;
    }

    /**
     * The Future yields the adapted and corrected photo, or carries the shooting error.
     */
    public Future<BufferedImage> shootAsynchronously() {
        final Callable<BufferedImage> task = new Callable<BufferedImage>() {
            @Override
            public BufferedImage call() throws Exception {
                return shoot();
            }
        };
        final Future<BufferedImage> future = asynchronousExecutor.submit(task);
        return future;
    }

    /**
     * Runs under the activity mutex. If the camera is active and its driver can shoot while
     * streaming, it shoots directly; otherwise it sets up or pauses capture, shoots, and restores
     * the prior state. Either way, the raw shot is scaled and flipped to the photo format and then
     * photo-corrected.
     */
    public BufferedImage shoot() {
        synchronized (activityMutex) {
            Log.info("Capturing camera single image");
            BufferedImage result;
            boolean wasInitialized = initialized;
            boolean wasActive = isActive();
            if (wasActive && activeDriver.canShootWhileCameraActive()) {
                Audio.play(SoundTrack.DEFAULT, TheConstants.cameraFocusSoundData, true);
                result = activeDriver.doShootWhileCameraActive();
            } else {
                setupShootingWhileCameraInitializedAndNotActive(wasInitialized, wasActive);
                try {
                    Audio.play(SoundTrack.DEFAULT, TheConstants.cameraFocusSoundData, false);
                    result = activeDriver.doShootWhileCameraInitializedAndNotActive();
                    cleanupShootingWhileCameraInitializedAndNotActive(wasInitialized, wasActive);
                } catch (Exception e) {
                    // Restoring the previous state is attempted before rethrowing; a failure there
                    // is dropped, so the original shooting error is the one reported.
                    try {
                        cleanupShootingWhileCameraInitializedAndNotActive(wasInitialized, wasActive);
                    } catch (Exception ignore) {
                    }
                    throw ErrorManager.getToRethrow("Shooting error", e);
                }
            }
            // Adaptation uses the photo format, so a specific photo resolution rescales the raw
            // shot to exactly that size before correction.
            result = adaptDeviceImage(result, getPhotoFormat());
            result = correctPhoto(result);
            return result;
        }
    }

    /**
     * Prepares a shot with capture paused. The assertion requires that active implies initialized,
     * so at most one step runs: setUp for an idle camera, or a capture stop for a streaming one.
     * The active flag is cleared directly because capture was stopped without going through stop.
     */
    private void setupShootingWhileCameraInitializedAndNotActive(final boolean wasInitialized,
            final boolean wasActive) {
        Assertion.check(new Assertion.Predicate() {
            @Override
            protected boolean isTrue() {
                if (wasActive && !wasInitialized) {
                    return false;
                }
                return true;
            }
        });
        try {
            if (!wasInitialized) {
                setUp();
            }
            if (wasActive) {
                triggerInterruption();
                waitForCompleteInterruption();
                active = false;
            }
        } catch (Exception e) {
            try {
                cleanUp();
            } catch (Exception ignore) {
            }
            handleInconsistentState();
            throw new StandardError(getServiceName() + " shooting initialization error: " //
                    + e.toString(), e);
        }
    }

    /**
     * Mirrors the setup step: it cleans up whatever was set up for the shot, or restarts capture
     * and marks the camera active again.
     */
    private void cleanupShootingWhileCameraInitializedAndNotActive(boolean wasInitialized,
            boolean wasActive) {
        try {
            if (!wasInitialized) {
                cleanUp();
            }
            if (wasActive) {
                triggerActivation();
                active = true;
            }
        } catch (Exception e) {
            try {
                triggerInterruption();
                waitForCompleteInterruption();
            } catch (Exception ignore) {
            }
            try {
                cleanUp();
            } catch (Exception ignore) {
            }
            handleInconsistentState();
            throw new StandardError(getServiceName() + " shooting finalization error: " //
                    + e.toString(), e);
        }
    }

    /**
     * Applies only the video correction filters; scaling, flipping and precorrection happen
     * earlier, in adaptDeviceImage.
     */
    public BufferedImage correctVideo(BufferedImage bufferedImage) {
        BufferedImage result = bufferedImage;
        result = ImageUtils.filter(result, getVideoInputCorrectionFilters());
        return result;
    }

    /**
     * Order of steps: correction filters, then optional aspect matching to the corrected video
     * format, then optional smoothing.
     */
    public BufferedImage correctPhoto(BufferedImage bufferedImage) {
        BufferedImage result = bufferedImage;
        result = ImageUtils.filter(result, getPhotoInputCorrectionFilters());
        if (isPhotoAutoMatchingVideoAspectRatio()) {
            final FrameFormat videoFormat = getCorrectedVideoFormat();
            double videoFrameRatio = (double) videoFormat.getWidth() / videoFormat.getHeight();
            double currentResultRatio = (double) result.getWidth() / result.getHeight();
            // Only the height changes. With a corrected video format of 640x480 (ratio 1.333) and
            // a 1200x1000 photo, the new height is round(1200 / 1.333) = 900, so the photo is
            // rescaled to 1200x900 rather than cropped.
            if (videoFrameRatio != currentResultRatio) {
                int newResultHeight = MathUtils.round(result.getWidth() / videoFrameRatio);
                result = ImageUtils.getBufferedImage(
                        result.getScaledInstance(result.getWidth(), newResultHeight, Image.SCALE_SMOOTH));
            }
        }
        // Smoothing runs only for a positive level, which is copied onto a new Smoothing filter.
        if (TheConfiguration.CameraConfiguration.PhotoConfiguration.smoothingLevel > 0) {
            final Smoothing filter = new Smoothing();
            filter.level = TheConfiguration.CameraConfiguration.PhotoConfiguration.smoothingLevel;
            result = filter.execute(new FilteringContext().withImage(result)).getImage();
        }
        return result;
    }

    /**
     * Photo-specific filters win whenever they are enabled, even if the list is empty; otherwise
     * the video filters are reused.
     */
    public List<AbstractFilter> getPhotoInputCorrectionFilters() {
        if (getPhotoSpecificInputCorrectionFilters() != null) {
            return getPhotoSpecificInputCorrectionFilters();
        } else {
            return getVideoInputCorrectionFilters();
        }
    }

    /**
     * Stores the new raw device frame and notifies the current frame processor.
     */
    protected void handleNewVideoFrameFromDevice(BufferedImage newImage) {
        // The frame is published in the field before the processor is told, so whichever processor
        // reacts reads this frame or a newer one.
        lastRawVideoFrameReceivedFromDevice = newImage;
        // Copied to a local because cleanUp sets the field to null, and the null check must apply
        // to the same reference that is used.
        final FrameProcessor currentFrameProcessor = frameProcessor;
        if (currentFrameProcessor != null) {
            currentFrameProcessor.handleNewVideoFrameFromDevice();
        }
    }

    /**
     * Returns null when both compensations are 0, and drawImage then copies the frame unchanged.
     * Otherwise every component is multiplied by 3^(contrast/100) and shifted by the brightness
     * value: contrast 100 gives factor 3, -100 gives 1/3, and 50 gives about 1.73.
     */
    private BufferedImageOp getDeviceImagePrecorrectionOp(BufferedImage deviceImage) {
        if (TheConfiguration.CameraConfiguration.contrastCompensation == 0
                && TheConfiguration.CameraConfiguration.brightnessCompensation == 0) {
            return null;
        }
        final float scaleFactor = (float) Math.pow(3f,
                TheConfiguration.CameraConfiguration.contrastCompensation / 100.0);
        final float offset = TheConfiguration.CameraConfiguration.brightnessCompensation;
        final ColorModel colorModel = deviceImage.getColorModel();
        int componentCount = colorModel.getNumComponents();
        boolean hasAlpha = colorModel.hasAlpha();
        float[] scaleFactors = new float[componentCount];
        float[] offsets = new float[componentCount];
        for (int i = 0; i < colorModel.getNumComponents(); ++i) {
            scaleFactors[i] = scaleFactor;
            offsets[i] = offset;
        }
        // With alpha, the last component keeps factor 1 but gets offset 255, so after clamping
        // every pixel becomes fully opaque.
        if (hasAlpha) {
            scaleFactors[componentCount - 1] = 1;
            offsets[componentCount - 1] = 255;
        }
        return new RescaleOp(scaleFactors, offsets, null);
    }

    /**
     * Draws the device image into a new image of the target size through the precorrection op.
     * Without any flip setting, the result is mirrored horizontally: for a 1280x960 input and a
     * 640x480 target, xScale is -0.5 after a translation by 640, so input x=0 lands at x=640 and
     * x=1280 lands at x=0.
     */
    private BufferedImage adaptDeviceImage(BufferedImage inputImage, FrameFormat targetFormat) {
        final BufferedImage result = new BufferedImage( //
                targetFormat.getWidth(), //
                targetFormat.getHeight(), //
                ImageUtils.getAdaptedBufferedImageType());
        final Graphics2D g2d = result.createGraphics();
        int translationX = result.getWidth();
        int translationY = 0;
        double xScale = -(double) result.getWidth() / inputImage.getWidth();
        double yScale = (double) result.getHeight() / inputImage.getHeight();
        // horizontalFlip cancels the default mirror and gives an unmirrored picture; verticalFlip
        // turns the image upside down with a negative y scale and a translation by the height.
        if (TheConfiguration.CameraConfiguration.horizontalFlip) {
            xScale = -xScale;
            translationX = 0;
        }
        if (TheConfiguration.CameraConfiguration.verticalFlip) {
            yScale = -yScale;
            translationY = result.getHeight();
        }
        g2d.translate(translationX, translationY);
        g2d.scale(xScale, yScale);
        // The transform is set before drawing, so scaling, flipping and precorrection all apply in
        // one pass.
        g2d.drawImage(inputImage, getDeviceImagePrecorrectionOp(inputImage), 0, 0);
        g2d.dispose();
        return result;
    }

    @Override
    protected final void triggerActivation() throws Exception {
        // The configured video format is pushed to the driver each time capture starts, so format
        // changes take effect on the next activation.
        activeDriver.setVideoFormatWhileCameraInitializedAndNotActive(getVideoFormat());
        activeDriver.startCapture();
    }

    @Override
    protected final void triggerInterruption() throws Exception {
        // The averaged FPS is reported before capture stops, and only while FPS tracking is on.
        if (fpsUpdateEnabled) {
            Analytics.track("Camera FPS", Float.toString(fps));
        }
        activeDriver.stopCapture();
    }

    @Override
    protected final void waitForCompleteInterruption() {
        activeDriver.doWaitForCompleteInterruption();
    }

    @Override
    protected final void setUp() throws Exception {
        Log.info(new StringBuilder("Connecting to camera device '") //
                .append(getDeviceFullName()).append("'").toString());
        filtersCache.removeAll();
        activeDriver = getDriver();
        activeDriver.doSetUp();
        frameCountSinceStarted = 0;
        setVideoComponentOpacity(0);
        if (isConcurrentFrameProcessing()) {
            frameProcessor = new ConcurrentFrameProcessor();
        } else {
            frameProcessor = new SynchronousFrameProcessor();
        }
        frameProcessor.begin();
    }

    @Override
    protected final void cleanUp() throws Exception {
        Log.info(new StringBuilder("Disonnecting from camera device '") //
                .append(getDeviceFullName()).append("'").toString());
        frameProcessor.end();
        if (!videoComponentImageFrozen) {
            setCurrentVideoFrame(null);
        }
        setVideoComponentOpacity(0);
        activeDriver.doCleanUp();
        activeDriver = null;
        lastRawVideoFrameReceivedFromDevice = null;
        frameProcessor = null;
    }

    @Override
    public void handleRunErrorAndStop(Throwable t) {
        super.handleRunErrorAndStop(t);
    }

    /**
     * Runs the task with both correction filter lists empty and aspect matching off, and restores
     * the saved settings in finally even if the task throws. A photo setting saved as null is
     * restored by switching photo-specific correction back off.
     */
    public void withoutInputCorrection(Runnable runnable) {
        List<AbstractFilter> photoCorrectionFiltersToRestore = getPhotoSpecificInputCorrectionFilters();
        List<AbstractFilter> videoCorrectionFiltersToRestore = getVideoInputCorrectionFilters();
        boolean autoMatchPhotoToVideoFormatRatioToRestore = isPhotoAutoMatchingVideoAspectRatio();
        setPhotoSpecificInputCorrectionFilters(Collections.<AbstractFilter> emptyList());
        setVideoInputCorrectionFilters(Collections.<AbstractFilter> emptyList());
        setPhotoAutoMatchingVideoAspectRatio(false);
        try {
            runnable.run();
        } finally {
            setPhotoSpecificInputCorrectionFilters(photoCorrectionFiltersToRestore);
            setVideoInputCorrectionFilters(videoCorrectionFiltersToRestore);
            setPhotoAutoMatchingVideoAspectRatio(autoMatchPhotoToVideoFormatRatioToRestore);
        }
    }

    /**
     * Same save-and-restore pattern for the video resolution; only code inside the task that reads
     * the setting, such as triggerActivation, sees the temporary format.
     */
    public void withThisTemporaryVideoFormat(int width, int height, Runnable runnable) {
        FrameFormat videoFormatToRestore = getVideoFormat();
        setVideoFormat(new FrameFormat(width, height));
        try {
            runnable.run();
        } finally {
            setVideoFormat(videoFormatToRestore);
        }
    }

    /**
     * Finds the video size after the correction filters by running them on a blank sample. The key
     * combines the format and every filter's text, so a change in either forces a recomputation,
     * while an unchanged key returns the memo without filtering.
     */
    public FrameFormat getCorrectedVideoFormat() {
        String videoFrameFormatId = new StringBuilder(getVideoFormat() + "\n") //
                .append("corrected by:\n" + TextUtils.stringJoin(getVideoInputCorrectionFilters(), "; "))
                .toString();
        if (videoFrameFormatId.equals(lastVideoFrameFormatId)) {
            return lastVideoFrameFormat;
        }
        BufferedImage sample = new BufferedImage( //
                getVideoFormat().getWidth(), //
                getVideoFormat().getHeight(), //
                ImageUtils.getAdaptedBufferedImageType());
        BufferedImage sampleCorrected = correctVideo(sample);
        FrameFormat result = new FrameFormat(sampleCorrected.getWidth(), sampleCorrected.getHeight());
        lastVideoFrameFormat = result;
        lastVideoFrameFormatId = videoFrameFormatId;
        return result;
    }

    /**
     * Same as the video variant, except that the key also includes the aspect-matching flag,
     * because correctPhoto can change the height depending on it.
     */
    public FrameFormat getCorrectedPhotoFormat() {
        String photoFrameSizeId = new StringBuilder(getPhotoFormat() + "\n") //
                .append("corrected by:\n" + TextUtils.stringJoin(getPhotoInputCorrectionFilters(), "; "))
                .append("\n" + "autoMatchVideoFormatRatio:" + isPhotoAutoMatchingVideoAspectRatio())
                .toString();
        if (photoFrameSizeId.equals(lastPhotoFrameFormatId)) {
            return lastPhotoFrameFormat;
        }
        BufferedImage sample = new BufferedImage( //
                getPhotoFormat().getWidth(), //
                getPhotoFormat().getHeight(), //
                ImageUtils.getAdaptedBufferedImageType());
        BufferedImage sampleCorrected = correctPhoto(sample);
        FrameFormat result = lastPhotoFrameFormat = new FrameFormat(sampleCorrected.getWidth(),
                sampleCorrected.getHeight());
        lastPhotoFrameFormatId = photoFrameSizeId;
        return result;
    }

    /**
     * With opacity at 0, each following displayed frame raises it by 0.34, reaching full opacity
     * on the third frame (0.34, 0.68, then 1).
     */
    public void scheduleFadeInEffect() {
        setVideoComponentOpacity(0);
    }

    /**
     * The order defines listing order and lookup priority: the in-process webcam driver, the
     * out-of-process variant unless disabled, DSLR drivers allowed by the license and not
     * disabled, then VideoLoopCamDriver and NOCamDriver, which are always added.
     */
    protected List<AbstractCameraDriver> createDrivers() {
        List<AbstractCameraDriver> result = new ArrayList<AbstractCameraDriver>();
        result.add(WebcamDriver.create(this));
        if (!"true".equals(System.getProperty(SAFE_WEBCAM_DISABLING_PROPERTY_KEY, "false"))) {
            result.add(createSafeWebcamDriver());
        }
        if (License.allowsDSLRCamera()) {
            if (!WindowsUniversalDSLRDriver.DISABLED) {
                result.add(new WindowsUniversalDSLRDriver(this));
            }
            if (!WindowsExclusiveDSLRDriver.DISABLED) {
                result.add(new WindowsExclusiveDSLRDriver(this));
            }
            if (!LinuxDSLRDriver.DISABLED) {
                result.add(new LinuxDSLRDriver(this));
            }
            if (!MacosxDSLRDriver.DISABLED) {
                result.add(new MacosxDSLRDriver(this));
            }
        }
        result.add(new VideoLoopCamDriver(this));
        result.add(new NOCamDriver(this));
        return result;
    }

    /**
     * Wraps the webcam driver's class in a driver that runs it in a forked JVM; its name is the
     * webcam driver's name with a prefix.
     */
    protected OutOfProcessDriver createSafeWebcamDriver() {
        WebcamDriver webcamDriver = WebcamDriver.create(this);
        return new OutOfProcessDriver(this, webcamDriver.getClass(),
                new StringBuilder("Safe ").append(webcamDriver.getName()).toString()) {
            // Set once the crash reporter dialog is turned off, so the command and its shutdown
            // hook run at most once per driver instance.
            boolean macOsxCrashReportDialogDisabled = false;

            // Turns the macOS crash reporter dialog off through the defaults command and registers
            // a shutdown hook that turns it back on. A non-zero exit code, or an interruption
            // while waiting, raises UnexpectedError.
            private void disableTemporarilyMacOsxCrashReporterDialog() {
                if (!macOsxCrashReportDialogDisabled) {
                    CommandExecutor commandExecutor = new CommandExecutor(
                            "defaults write com.apple.CrashReporter DialogType none");
                    commandExecutor.startProcess();
                    try {
                        commandExecutor.waitForProcessEnd();
                    } catch (InterruptedException e) {
                        throw new UnexpectedError(e);
                    }
                    if (commandExecutor.getLaunchedProcess().exitValue() != 0) {
                        throw new UnexpectedError("Failed to disable crash reporter dialog box!");
                    }
                    macOsxCrashReportDialogDisabled = true;
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public void run() {
                            if (macOsxCrashReportDialogDisabled) {
                                CommandExecutor commandExecutor = new CommandExecutor(
                                        "defaults write com.apple.CrashReporter DialogType crashreport") {
                                    @Override
                                    protected void destroyOnExit(final Process process) {
                                        new Thread(this + " execution time limiter") {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!process.waitFor(10000, TimeUnit.MILLISECONDS)) {
                                                        process.destroy();
                                                        throw new UnexpectedError(
                                                                "Crash reporter dialog box disablement command timed out!");
                                                    }
                                                } catch (InterruptedException e) {
                                                    throw new UnexpectedError(e);
                                                }
                                            }
                                        }.start();
                                    }
                                };
                                commandExecutor.startProcess();
                                try {
                                    commandExecutor.waitForProcessEnd();
                                } catch (InterruptedException e) {
                                    throw new UnexpectedError(e);
                                }
                                if (commandExecutor.getLaunchedProcess().exitValue() != 0) {
                                    throw new UnexpectedError(
                                            "Failed to enable crash reporter dialog box!");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            protected ForkedJVM createForkedJVM() {
                // On macOS the crash dialog is disabled before the child JVM is forked.
                if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                    disableTemporarilyMacOsxCrashReporterDialog();
                }
                ForkedJVM result = super.createForkedJVM();
                result.setIdentifier("SafeWebcam");
                // The child writes to the shared log file only in verbose logging mode.
                if (TheConfiguration.LoggingConfiguration.verbose) {
                    result.setLogFilePath(TheConstants.logFilePath);
                }
                return result;
            }

            @Override
            protected boolean isChildJvmExceptionCritical(Throwable childJvmException) {
                // A frame timeout in the child is recognized by its message text and always
                // treated as critical; other exceptions follow the inherited rule.
                if (childJvmException.toString().contains("Timed out waiting for next frame")) {
                    return true;
                }
                return super.isChildJvmExceptionCritical(childJvmException);
            }
        };
    }

    public String getDriverName() {
        return extractDriverName(getDeviceFullName());
    }

    public String getLocalDeviceName() {
        return extractLocalDeviceName(getDeviceFullName());
    }

    public List<AbstractCameraDriver> getDrivers() {
        return drivers;
    }

    /**
     * Resolves the driver whose name equals the bracketed part of the device full name, so
     * "[DriverA] Front cam" picks the driver named DriverA. An empty name, a name without the
     * bracket form, or an unknown driver name each throw StandardError.
     */
    public AbstractCameraDriver getDriver() {
        if ("".equals(getDeviceFullName())) {
            throw new StandardError("Camera device not selected!");
        }
        String driverName = getDriverName();
        if (driverName == null) {
            throw new StandardError("Invalid camera device name: '" + getDeviceFullName() + "'");
        }
        for (AbstractCameraDriver driver : drivers) {
            if (driver.getName().equals(driverName)) {
                return driver;
            }
        }
        throw new StandardError("Invalid camera driver name: '" + driverName + "'");
    }

    /**
     * Returns null when the whole name does not match the bracket pattern, for example "Front cam"
     * without a prefix.
     */
    public static String extractDriverName(String deviceFullName) {
        Matcher matcher = Pattern.compile(DRIVER_AND_DEVICE_NAME_PATTERN).matcher(deviceFullName);
        if (matcher.matches()) {
            String result = matcher.group(1);
            if (result.length() > 0) {
                return result;
            } else {
                return null;
            }
        }
        return null;
    }

    public static String formatDeviceFullName(AbstractCameraDriver driver, String deviceLocalName) {
        return MessageFormat.format(DRIVER_AND_DEVICE_NAME_FORMAT, driver.getName(), deviceLocalName);
    }

    /**
     * Unlike extractDriverName, a non-matching name gives an empty string rather than null.
     */
    protected static String extractLocalDeviceName(String deviceFullName) {
        Matcher matcher = Pattern.compile(DRIVER_AND_DEVICE_NAME_PATTERN).matcher(deviceFullName);
        if (!matcher.matches()) {
            return "";
        }
        String result = matcher.group(2);
        return result;
    }

    /**
     * Contract shared by setUp, the frame callback and cleanUp: begin once after driver setup,
     * handleNewVideoFrameFromDevice for each incoming frame, and end before driver cleanup.
     */
    private interface FrameProcessor {
        void begin();

        void handleNewVideoFrameFromDevice();

        void end();
    }

    /**
     * Displays frames on its own thread, so the driver callback only signals. Each loop takes the
     * latest raw frame, so frames replaced before the thread wakes are never shown.
     */
    private class ConcurrentFrameProcessor extends Thread implements FrameProcessor {
        private BufferedImage lastDisplayedVideoFrame;
        private Object newVideoFrameFromDeviceMonitor = new Object();
        private SynchronousFrameProcessor internalSynchronousFrameProcessor;

        public ConcurrentFrameProcessor() {
            super(MiscUtils.formatThreadName(Camera.this.getClass(), "Frame Processor"));
            internalSynchronousFrameProcessor = new SynchronousFrameProcessor();
            setDaemon(true);
            // The priority comes from the Thread field named by the configured string, read
            // through MiscUtils.getFieldValue.
            setPriority((Integer) MiscUtils.getFieldValue(Thread.class, getThreadPriority(), null));
        }

        @Override
        public void handleNewVideoFrameFromDevice() {
            notifyNewVideoFrameFromDevice();
        }

        @Override
        public void begin() {
            start();
        }

        /**
         * Interrupts repeatedly until the thread has exited, so end returns only once no more
         * frames can be displayed.
         */
        @Override
        public void end() {
            while (isAlive()) {
                interrupt();
                MiscUtils.relieveCPU();
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                // The field is read once per loop, so the checks and the display all use the same
                // frame.
                final BufferedImage videoFrameFromDevice = lastRawVideoFrameReceivedFromDevice;
                if (videoFrameFromDevice == null) {
                    waitForNewVideoFrameFromDevice();
                    continue;
                }
                // This is a reference comparison: if the same image object was already shown,
                // there is no new frame, so the thread waits.
                if (videoFrameFromDevice == lastDisplayedVideoFrame) {
                    waitForNewVideoFrameFromDevice();
                    continue;
                }
                lastDisplayedVideoFrame = videoFrameFromDevice;
                internalSynchronousFrameProcessor.displayNewVideoFrameFromDevice(videoFrameFromDevice);
            }
        }

        /**
         * An interrupt during the wait is re-asserted on the thread, so the run loop's
         * isInterrupted check ends it.
         */
        public void waitForNewVideoFrameFromDevice() {
            synchronized (newVideoFrameFromDeviceMonitor) {
                try {
                    newVideoFrameFromDeviceMonitor.wait();
                } catch (InterruptedException ignore) {
                    interrupt();
                }
            }
        }

        /**
         * Wakes the waiting thread. A notify sent while the thread is displaying is not stored,
         * but the loop compares references again afterwards and picks up the newest frame.
         */
        public void notifyNewVideoFrameFromDevice() {
            synchronized (newVideoFrameFromDeviceMonitor) {
                newVideoFrameFromDeviceMonitor.notify();
            }
        }
    }

    /**
     * Displays each frame on the driver's calling thread; begin and end have nothing to do.
     */
    private class SynchronousFrameProcessor implements FrameProcessor {
        @Override
        public void begin() {
        }

        @Override
        public void handleNewVideoFrameFromDevice() {
            // Reads the shared field rather than taking the frame as an argument; a null frame, as
            // after cleanUp, is ignored.
            final BufferedImage videoFrameFromDevice = lastRawVideoFrameReceivedFromDevice;
            if (videoFrameFromDevice == null) {
                return;
            }
            displayNewVideoFrameFromDevice(videoFrameFromDevice);
        }

        /**
         * Runs the full display pipeline. FPS is updated even while frozen, but a frozen image is
         * neither replaced nor counted. Errors are logged, so one bad frame does not stop the
         * stream.
         */
        private void displayNewVideoFrameFromDevice(BufferedImage image) {
            updateFps();
            if (!videoComponentImageFrozen) {
                try {
                    if (image != null) {
                        // Scaling, flipping and precorrection
                        image = adaptDeviceImage(image, getVideoFormat());
                        // General image filtering
                        image = correctVideo(image);
                    }
                    setCurrentVideoFrame(image);
                } catch (Throwable t) {
                    Log.error(t);
                }
                frameCountSinceStarted++;
            }
            // Fades the component in by 0.34 per frame up to 1; while frozen, the setter leaves
            // opacity unchanged.
            if (getVideoComponentOpacity() < 1) {
                setVideoComponentOpacity(Math.min(1, getVideoComponentOpacity() + 0.34f));
            }
        }

        @Override
        public void end() {
        }
    }
}
