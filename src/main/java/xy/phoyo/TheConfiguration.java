/*
 * Holds every application setting as a public static field inside nested configuration classes,
 * and persists them to and from Java properties files by reflection. getFields walks the nested
 * classes, and getFieldIdentifier turns each field into a dotted key built from the class names
 * without their suffix. Loading reads a file, or the initialization file if the main one is
 * missing, and overlays administration values from the system instance. It then writes each field,
 * passes it through License, and applies obsolete keys and system property overrides. Saving
 * serializes the fields, exports administration values and stores the file after historizing the
 * old one.
 */
package xy.phoyo;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import xy.phoyo.error.Assertion;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.feature.media.QRCodeMedia;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SystemInstance;
import xy.phoyo.util.TextUtils;

public class TheConfiguration
{
  /**
   * Each nested configuration class name must end with this suffix: getFieldIdentifier strips it
   * and getFieldFromIdentifier appends it back. The static block below runs once at class
   * initialization, when every field still holds its declared initializer, so it writes those
   * defaults to the default configuration file.
   */
  private static final String CLASSES_SUFFIX = "Configuration";
  static { save(TheConstants.defaultConfigurationFilePath); }
  
  /**
   * Each public static field of a nested class is one persisted property, found by reflection with
   * no registration, and its initializer is its default. Renaming a field or class changes its
   * key, so values saved under the old key are no longer read unless loadObsoleteValues maps them.
   */
  public static class GlobalConfiguration
  {
    public static int asynchronousErrorQueueCapacity = 10;
    public static boolean debug = false;
    public static boolean exitOnError = false;
    /**
     * Computed once at class initialization from the locale T finds most suited, so the default
     * differs between machines.
     */
    public static String language = T.getMostSuitedLocale().getLanguage();
    public static boolean inDevelopmentMode = false;
    public static boolean updateNotificationsEnabled = true;
    public static boolean usageTrackingEnabled = true;
    public static boolean bannerEnabled = false;
    public static double bannerSpaceRatio = 0.1f;
    public static String bannerPositionLeftOrRightOrTopOrBottom = "Top";
    public static String configurationModeBasicOrAdvanced = "Basic"; // TODOA enum
  }
  
  /**
   * Keys here take the form "ExecutionWindow.<field>", for example "ExecutionWindow.fullScreen".
   */
  public static class ExecutionWindowConfiguration
  {
    public static boolean fullScreen = false; 
    public static boolean mouseCursorHidden = false;
    public static boolean displayAdministrationWindowAccessMessage = true;
    public static boolean beginExecutionOnStartup = false;
    public static boolean standardFullScreenImplementationUsed = true;
    public static int syntheticFullScreenOverflowPixels = 0;
    public static boolean backgroundImageStrecthed = true;
  }

  /**
   * Keys here take the form "ImageProcessing.<field>".
   */
  public static class ImageProcessingConfiguration
  {
    public static int imageMaximumDimension = 1000;
    public static int imageCacheSize = 30;
    public static int filtersOptimizatiponCacheMaximumSize = 1000;
    public static boolean postProcessingEffectsEnabled = true;
    public static int effectIconSize = 200;
  }

  /**
   * These fields alone are the ones isSystemInstanceProperty selects, so they are copied to and
   * from the SystemInstance store as well as the configuration file.
   */
  public static class AdministrationConfiguration
  {
    public static String password = "";
    public static String configurationAccessPassword = "";
    public static String administrationScreenAccessCheatCode = "";
    public static String commandLineTools = "";
    public static int lastEventsMaximumCount = 100;
    public static boolean allowFreeSession = true;
    public static boolean onlineAdministrationEnabled = false;
    public static boolean sessionsLimited = false;
    public static int remainingSessions = 100;
  }
  
  /**
   * Keys here take the form "Logging.<field>".
   */
  public static class LoggingConfiguration
  {
    public static boolean fileEnabled = true;
    public static int fileMaxCount = 10;
    /**
     * The product is computed as an int and widened to long, giving 100000 bytes.
     */
    public static long fileMaxSizeBytes = 100 * 1000;
    public static boolean verbose = false;
  }
  
  /**
   * Keys here take the form "Screens.<field>"; Color fields are converted to and from text by
   * MiscUtils.serialize and MiscUtils.deserialize.
   */
  public static class ScreensConfiguration
  {
    public static boolean idleStateEnabled = true;
    public static boolean startWithIdleScreenIfEnabled = false;
    public static String transitionEffectFadingOrSlidingOrNone = "Fading";
    public static int slidingAnimationSpeedPercentage = 90;
    public static int fadingAnimationSpeedPercentage = 90;
    public static int noTransitionEffectDurationSeconds = 1;
    public static int actionRepetitionDelayMilliseconds = 200;
    public static int speechDefaultLoopIterationCount = 4;
    public static int defaultInactivityTimeOutSeconds = 60;
    
    // Colors
    public static Color colorOfAlert = Color.red;
    public static Color colorOfButtonText = new Color(100, 100, 100);
    public static Color colorOfText = Color.black;
    public static Color colorOfTitleText = Color.white;
    public static Color colorOfTitleFrame = new Color(196, 228, 254);
    
    // Sizes
    public static int fontSizeOfButton = 35;
    public static int fontSizeOfLabel = 17;
    public static int fontSizeOfSmallLabel = 12;
    public static int fontSizeOfTitle = 35;
    public static int flashInformationDisplayDefaultDurationSeconds = 2;
    /**
     * Stored as a single string property like any other field.
     */
    public static String overridenMessages = "";
    
    public static int rotationAngleDegrees = 0; 
    /**
     * The four margins are computed once at class initialization from the maximum window bounds
     * with integer division: a bounds height of 1080 gives 1080 / 16 = 67 pixels, with the
     * remainder dropped.
     */
    public static int topMarginExtentPixels = MiscUtils.getWindowMaximumBounds().height / 16;
    public static int bottomMarginExtentPixels = MiscUtils.getWindowMaximumBounds().height / 16;
    public static int leftMarginExtentPixels = MiscUtils.getWindowMaximumBounds().width / 16;
    public static int rightMarginExtentPixels = MiscUtils.getWindowMaximumBounds().width / 16;
    public static long waitScreenActivationThresholdMilliseconds = 2000;
    public static long waitScreenMinimumDurationMilliseconds = 1000;
    public static boolean allowRotationChange = false;
    public static float deactivatedOptionImageOpacity = 0.2f;
    public static boolean flashPicturePreviewEnabled = true;
    public static boolean onlineUnexpectedErrorReportingEnabled = true;
    public static int defaultFormatPreviewResolution = 400;
    public static double belowDescriptionAreaWeight = 0.25; 
    public static boolean slideshowOnIdle = false;
    /**
     * Defaults to the same directory as the file transfer target, read from TheConstants at class
     * initialization.
     */
    public static String slideshowSourceDirectory = TheConstants.defaultFileTransferDirectoryPath;
    public static int slideshowSlideDurationSeconds = 5;
  }
  
  /**
   * Nested classes give deeper keys, for example "Payment.CoinAcceptor.channel1Value" for the
   * first channel value below.
   */
  public static class PaymentConfiguration
  {
    public static boolean enabled = false;
    public static String paymentChronologyBeforeShootingOrAfterShooting = "AfterShooting";
    public static String priceUnit = "EUR";
    
    public static class CoinAcceptorConfiguration
    {
      public static double channel1Value = 2.0d;
      public static double channel2Value = 1.0d;
      public static double channel3Value = 0.5d;
      public static double channel4Value = 0.2d;
      public static double channel5Value = 0.1d;
      public static double channel6Value = 0.05d;
      
      /**
       * A plain string, so loading accepts any text here and no check against the three named
       * drivers happens in this class.
       */
      public static String deviceDriverWaferEU1OrKeyBasedOrProcessBased = "KeyBased";

      public static class WaferEU1Configuration
      {
        public static String serialPortName = "COM1";
        public static long serialPortPollingIntervalTimeMilliseconds = 500;
        public static long serialPortReadTimeOutMilliseconds = 5000;
      }

      /**
       * Key codes default to the numeric keypad keys 1 to 6, one per coin channel, stored as their
       * int values.
       */
      public static class KeyBasedConfiguration
      {
        public static int channel1KeyCode = KeyEvent.VK_NUMPAD1;
        public static int channel2KeyCode = KeyEvent.VK_NUMPAD2;
        public static int channel3KeyCode = KeyEvent.VK_NUMPAD3;
        public static int channel4KeyCode = KeyEvent.VK_NUMPAD4;
        public static int channel5KeyCode = KeyEvent.VK_NUMPAD5;
        public static int channel6KeyCode = KeyEvent.VK_NUMPAD6;
      }
    }
  }

  /**
   * Keys here take the form "Camera.<field>" and, for the nested classes, "Camera.Video.<field>",
   * "Camera.Photo.<field>" and so on.
   */
  public static class CameraConfiguration
  {
    public static String deviceFullName = "";
    /**
     * The key for this field changed; loadObsoleteValues still reads the former key and copies a
     * non-empty value here.
     */
    public static String dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = "None";
    public static Color backgroundColor = new Color(230, 230, 230);
    public static int freezeTimeoutMilliSeconds = 30000;
    /**
     * True by default only on machines reporting more than one processor at class initialization.
     */
    public static boolean concurrentFrameProcessing = Runtime.getRuntime().availableProcessors() > 1;
    public static String threadPriority = "NORM_PRIORITY";
    public static int brightnessCompensation = 0; 
    public static int contrastCompensation = 0; 
    public static boolean horizontalFlip = false; 
    public static boolean verticalFlip = false; 
    public static int maximumFormatDimension = 3000; 
    public static boolean keepAwakeOnIdle = false;
        
    public static class VideoConfiguration
    {
      public static int resolutionHeight = 480;
      public static int resolutionWidth = 640;
      public static String inputCorrectionFilters = "";
      public static boolean imageSmoothnessImproved = false;
      public static boolean dropShadowBorderAdded = true;
    }
    
    public static class PhotoConfiguration
    {
      public static int shotCountDownSeconds = 2;
      public static long noDirectionsDelayMilliseconds = 1000;
      public static boolean screenFlashEnabled = false;
      public static boolean specificResolution = false; 
      public static int resolutionHeight = 480;
      public static int resolutionWidth = 640;
      public static int maximumAttempts = 1;
      public static boolean specificInputCorrection = false;
      public static String inputCorrectionFilters = "";
      public static boolean autoMatchVideoAspectRatio = true;
      public static int flashPreviewDurationSeconds = 3;
      public static int minimumFrameCountBeforeShooting = 3;
      public static int smoothingLevel = 0;
      
      public static int focusMessageBlinkingperiodMilliseconds = 500;
      
    }
    
    public static class FaceFrameConfiguration
    {
      public static double heightRatio = 0.6;
      public static double horizontalOffsetRatio = 0d;
      public static double verticalOffsetRatio = 0d;
      public static double borderWidthRatio = 0.01d;
      public static boolean positioningOverlayHeadShape = true;
      public static boolean positioningOverlayRulers = false;
      public static boolean positioningOverlayYellowSquare = true;
      public static boolean allowPositioningOverlayCoordinatesConfiguration = false;
      public static double positioningOverlayVerticalOffsetRatio = 0;
      public static double positioningOverlayHeightRatio = 0.7;
      public static double positioningOverlayWidthRatio = 0.9;
    }
    
    public static class WebcamDriverConfiguration
    {
      public static String customDriverClass = ""; 
      public static long afterShootingPauseDurationMilliseconds = 1000;
      public static int autoWhiteBalanceStabilizationDurationMilliseconds = 2000;
    }
    
    public static class WindowsUniversalDSLRDriverConfiguration
    {
      public static boolean errorDiagnosticsEnabled = true; 
    }
    
    public static class WindowsExclusiveDSLRDriverConfiguration
    { 
      public static boolean errorDiagnosticsEnabled = true;
      public static boolean simulatedCaptureForced = false;
    }
    
    public static class LinuxDSLRDriverConfiguration
    {
      public static boolean errorDiagnosticsEnabled = true;
      public static boolean simulatedCaptureForced = false;
    }
    
    public static class MacosxDSLRDriverConfiguration
    {
      public static boolean errorDiagnosticsEnabled = true;
      public static boolean simulatedCaptureForced = false;
    }
  }
  
  /**
   * Keys here take the form "Printing.<field>".
   */
  public static class PrintingConfiguration
  {	  
    public static String printerName = "";
    public static int leftMarginMillimiters = 2;
    public static int rightMarginMillimiters = 2;
    public static int topMarginMillimiters = 2;
    public static int bottomMarginMillimiters = 2;
    public static double paperWidthMillimeters = 105;
    public static double paperHeightMillimeters = 148;
    public static String strategy = "Default"; //TODOA enum
    public static long deliveryDurationMilliseconds = 5000;
    public static int copyCount = 1;
    public static int freezeTimeoutMilliSeconds = 300000;
    public static boolean testPrinterEnabled = false;
  }
  
  /**
   * Keys here take the form "Audio.<field>".
   */
  public static class AudioConfiguration
  {	  
    public static String customDriverPlayCommandPattern = "";
    public static int estimatedPlaybackBeginingSkippedSeconds = 0;
    public static boolean vocalAssistanceEnabled = false;
    public static int bufferSizeMegaBytes = 16;
    public static int estimatedSoundLineInitializationSeconds = 2; 
    
    // Target sound format
    public static float targetFormatSampleRate = 44100;
    public static int targetFormatSampleSizeInBits = 16;
    public static int targetFormatChannels = 1; // 1 = mono
    public static boolean targetFormatSigned = true;
    public static boolean targetFormatBigEndian = false;
    
    public static int soundCacheSize = 30;
  }
  
  /**
   * Keys here take the form "System.<field>".
   */
  public static class SystemConfiguration
  {
    public static boolean stanbyOnIdle = false;
    public static boolean desktopRelacementMode = false;
    public static String shutdownCommand = "";
    public static String restartCommand = "";
    public static String increaseVolumeCommand = "";
    public static String decreaseVolumeCommand = "";
    public static String standByCommand = "";
    public static String turnOffMonitorCommand = "";
    public static String openMaintenanceCommand = "";
    public static int standByEstimatedMinimalDurationSeconds = 5;
    public static int standByCommandRealizationEstimatedMaximumDurationSeconds = 20;
    public static String suspendRequestModeStandByOrShutDown = "StandBy"; // TODOA enum
    public static int managerPollingIntervalSeconds = 1;
    public static int shutdownCountdownSeconds = 300;
    public static int stanbyOnIdleDelaySeconds = 60;
    public static boolean startSessionAfterStandby = true;
    public static int realTimeAtomMilliseconds = 10;
    public static int filesystemTransactionHistorySize = 10;
    public static int databaseAccessRetryPeriodSeconds = 30;
    public static int trackingsDeliveryPeriodSeconds = 3600;
    public static int trackingDeliveryTimeoutMilliseconds = 5000;
    public static int maximumStoredTrackingCount = 1000;
    public static String windowsTheme = "";
    public static boolean windowsThemeConfigurationAllowed = false;
    public static boolean allowActivePowerManagement = false;
    public static int transitionEffectSpeedPercent = 90;
    public static boolean configurationPageCached = false;
    /**
     * Defaults to "SansSerif" when T classes the JVM default locale as exotic, otherwise to the
     * empty string.
     */
    public static String globalFontName = T.isExoticLocale(Locale.getDefault()) ? "SansSerif" : "";
    /**
     * Text in properties format, parsed by applySystemPropertiesOverride at the end of each load
     * and turned into JVM system properties.
     */
    public static String systemPropertiesOverride = ""; 
  }

  /**
   * Keys here take the form "Input.<field>" and "Input.MouseAndKeybordChannels.<field>".
   */
  public static class InputConfiguration
  {
    public static String channelMouseOrKeyboardOrTouchScreen = "TouchScreen";
    public static int pendingEventsDiscardingTimeMilliseconds = 100;
    
    public static class MouseAndKeybordChannelsConfiguration
    {
      /**
       * Defaults to the primary and secondary mouse buttons, BUTTON1 and BUTTON3, and the keys A
       * and Z as the two inputs.
       */
      public static int mouseButtonCode1 = MouseEvent.BUTTON1;
      public static int mouseButtonCode2 = MouseEvent.BUTTON3;
      public static int keyCode1 = KeyEvent.VK_A;
      public static int keyCode2 = KeyEvent.VK_Z;
      public static int firstRepetitionIntervalTimeMilliseconds = 1000;
      public static int maximumRepetitionDurationSeconds = 5;
      public static int repetitionIntervalTimeMilliseconds = 0;
    }
  }
  
  public static class VirtualKeyboardConfiguration
  {
    public static int valueRotatingKeyValidationPeriodMilliseconds = 1000;
    public static int selectedKeyPositionResettingPeriodMilliseconds = 3000;
    public static boolean selectedKeyPositionResettingEnabled = true;
  }
  
  /**
   * The format classes from here on repeat a common set of fields; their keys stay distinct only
   * through the class prefix, for example "RawFormat.price" and "IdentityFormat.price".
   */
  public static class RawFormatConfiguration
  {
    public static double price = 1d;
    public static boolean enabled = false;
    public static String pageOrientationPortraitOrLandscape = "Landscape"; // TODOA enum
    public static boolean directionsScreenEnabled = false;
    public static int directionsMinimumDurationSeconds = 3;
    public static String directionsText = "";
    public static String inputCroppingMethodFaceOrOutputOrNone = "Output"; // TODOA enum 
  }
  
  public static class IdentityFormatConfiguration
  {
    public static boolean enabled = false; 
    public static double price = 1d; 
    public static String pageOrientationPortraitOrLandscape = "Landscape"; // TODOA enum
    public static String videoModeDrawnRectangleOrCroppedRectangleOrPrintPreview = "CroppedRectangle"; // TODOA enum
    
    public static int photoMosaicCellRotationDegrees = 0;
    public static double photoMosaicCellSpacingRatio = 0.06d;
    public static int photoMosaicColumnCount = 4;
    public static int photoMosaicRowCount = 2;
    
    public static int standardCellWidthMillimeters = 35;
    public static int standardCellHeightMillimeters = 45;
    /**
     * Stored as an expression string; nothing in this class evaluates it.
     */
    public static String photoMosaicCellVisibilityExpression = "true";
        
    public static boolean directionsScreenEnabled = false;
    public static int directionsMinimumDurationSeconds = 3;
    public static String directionsText = "";
  }
  
  public static class MontageFormatConfiguration
  {
    public static boolean enabled = false; 
    public static String pageOrientationPortraitOrLandscape = "Landscape"; // TODOA enum 
    public static double price = 1d; 
    public static String categoryIconModeCustomOrDefault = "Default"; // TODOA enum
    public static boolean showCategories = true;
    
    public static boolean directionsScreenEnabled = false;
    public static int directionsMinimumDurationSeconds = 3;
    public static String directionsText = "";
  }
  
  public static class CollageFormatConfiguration
  {
    public static boolean enabled = true; 
    public static double price = 1d;
    public static String pageOrientationPortraitOrLandscape = "Landscape"; // TODOA enum
    public static String templateName = "0.5-1-0.5-1";
    public static boolean directionsScreenEnabled = false;
    public static int directionsMinimumDurationSeconds = 3;
    public static String directionsText = "";
    public static String templateText = "The world is more colorful\n   than the eye can see";

    public static boolean displayCameraFramesInCurrentCellDuringCountDown = true;
    public static boolean allowCurrentCellDisplayConfiguration = false;
    
    // Live view options
    public static int liveViewTemplateHeight = 300;
    public static boolean liveViewVideoStreamDuplicated = true;
  }
  
  public static class DecorFormatConfiguration
  {
    public static boolean enabled = false;
    public static double price = 1d;
    public static String pageOrientationPortraitOrLandscape = "Portrait"; // TODOA enum
    public static boolean directionsScreenEnabled = false;
    public static int directionsMinimumDurationSeconds = 3;
    public static String directionsText = "";
    public static String inputCroppingMethodFaceOrOutputOrNone = "Output"; // TODOA enum 
    public static boolean showCategories = true;
    public static String backgroundSubstractionModeAIOrKeyColor = "AI"; // TODOA enum 
    public static boolean aiBackgroundSubstractionModeDisabled = false;
    
    /**
     * Key is "DecorFormat.KeyColor.keyColor" and so on.
     */
    public static class KeyColorConfiguration
    {
      public static Color keyColor = Color.GREEN;
      public static int foregroundCorrectionPercentage = -3;
      public static int backgroundColorRadius = 64;
      public static boolean brightnessIgnored = true;
    }
  }
  
  public static class SimpleVideoFormatConfiguration
  {
    public static boolean enabled = false;
    public static double price = 1d;
    public static String pageOrientationPortraitOrLandscape = "Portrait"; // TODOA enum
    public static boolean directionsScreenEnabled = false;
    public static int directionsMinimumDurationSeconds = 3;
    public static String directionsText = "";
    public static String inputCroppingMethodFaceOrOutputOrNone = "Output"; // TODOA enum
    public static String filters = "";
    public static int recordingDurationMilliseconds = 3000;
    public static double replaySpeedFactor = 0.5;
    public static int flashPreviewLoopCount = 1;
  }
  
  public static class VideoLoopFormatConfiguration
  {
    public static boolean enabled = false;
    public static double price = 1d;
    public static String pageOrientationPortraitOrLandscape = "Portrait"; // TODOA enum
    public static boolean directionsScreenEnabled = true;
    public static int directionsMinimumDurationSeconds = 3;
    /**
     * Translated through T once at class initialization, so the default follows the language
     * active at that moment.
     */
    public static String directionsText = T.t(" Make a movement\nduring the capture"); 
    public static String inputCroppingMethodFaceOrOutputOrNone = "Output"; // TODOA enum
    public static String filters = "";
    public static int recordingDurationMilliseconds = 1500;
    public static double replaySpeedFactor = 1.5;
    public static int flashPreviewLoopCount = 2;
  }
  
  /**
   * The password field here is masked by log because its key contains "Password", and so is every
   * other key containing that word in any case.
   */
  public static class EmailMediaConfiguration
  {
    public static boolean enabled = false;
    public static double price = 0;
    public static String message = "Hello,\n\nPlease, find attached your photograph.\n\nRegards";
    public static String senderAddress = "no.reply@kiosk-vendor.example";
    public static String senderName = "Phoyo";
    public static String SMTPServerAddress = "ssl0.ovh.net";
    public static String SMTPServerLogin = "postmaster@kiosk-vendor.example";
    public static String SMTPServerPassword = "SMTP_PASSWORD_PLACEHOLDER";
    public static int SMTPServerPort = 465;
    public static boolean SMTPServerSSL = true;
    public static boolean SMTPServerStartTLS = true;
    public static String subject = "phoyo delivery";
    public static boolean saveCopy = false;
    public static String copyDirectory = TheConstants.defaultFileTransferDirectoryPath;
    public static String guestEmailAddressesFilePath = TheConstants.workDirectoryPath + "/emailAddresses.txt"; 
    public static boolean sendingQueueUsed = false;
  }

  public static class FileTransferMediaConfiguration
  {
    public static String targetDirectory = TheConstants.defaultFileTransferDirectoryPath;
    public static boolean enabled = true;
    public static String postTransferCommand = ""; 
    public static double price = 2d;
  }
  
  public static class PrintMediaConfiguration
  {
    public static double price = 3d;
    public static boolean enabled = false;
    public static String imageFilters = "";
    public static boolean waitForPrintingJobEnd = false;
    public static boolean saveCopy = false;
    public static String copyDirectory = TheConstants.defaultFileTransferDirectoryPath;
    public static int printFileHistorySize = 10;
    public static String dpiOption = "300";
    public static boolean antialiasing = true; 
    public static boolean copyCountSelectionAllowed = false;
  }
  
  /**
   * Keys here take the form "QrcodeMedia.<field>", with nested hosting services one level deeper.
   */
  public static class QrcodeMediaConfiguration
  {
    public static boolean enabled = false;
    public static double price = 1;
    public static boolean saveCopy = false;
    public static String copyDirectory = TheConstants.defaultFileTransferDirectoryPath;
  
    public static String generatorAPIURLPrefix = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=";
    
    /**
     * Defaults to an identifier constant taken from QRCodeMedia.
     */
    public static String hostingService = QRCodeMedia.GOOGLE_DRIVE_HOSTING_SERVICE_ID;

    public static class WordpressWebsiteHostingServiceConfiguration
    {
      public static String websiteURL = "";
      public static String login = "";
      public static String password = "";
    }

    public static class GoogleDriveHostingServiceConfiguration
    {
      public static String folderIdentifier = "";
    }
    
    public static class TumblrHostingServiceConfiguration
    {
      public static String oauthCallbackURL = "https://www.kiosk-vendor.example/oauth-callback"; 
      public static String userInfoRequestURL = "https://api.tumblr.com/v2/user/info"; 
      /**
       * The {0} and {1} placeholders are MessageFormat patterns to be filled with the blog name
       * and post id by the code that uses them.
       */
      public static String uploadToBlogURLPattern = "https://api.tumblr.com/v2/blog/{0}.tumblr.com/post"; 
      public static String blogPostInfoURLPattern = "https://api.tumblr.com/v2/blog/{0}.tumblr.com/posts?id={1}";
      public static String selectedBlogName = "";
      /**
       * Built once at class initialization: the translated pattern is formatted with the
       * application name in place of {0}.
       */
      public static String uploadPostDescription = MessageFormat.format(T.t("Uploaded from {0}"), TheConstants.applicationName);
    }
  }
  
  // SERIALIZATION / DESERIALIZATION --------------------------------------------------------------
  
  public synchronized static void load(Properties properties)
  {
    // One pass per field in getFields order; a failure on any field stops the whole load.
    for (Field field : getFields())
    {
      String fieldId = getFieldIdentifier(field);
      try
      {
        // The field's current value, serialized, serves as the fallback, so a key missing from the
        // properties leaves that field unchanged.
        String currentPropertyValue = serialize(field.get(null));
        String propertyValue = properties.getProperty(fieldId, currentPropertyValue);
        // Typed by the field, so "30" becomes an Integer for an int field and a bad value such as
        // "abc" fails here and is reported with the field identifier.
        Object filedValue = deserialize(propertyValue, field);
        // Whatever License.controlConfigurationValue returns for this identifier is what the field
        // receives, so it can replace the value read from the properties.
        filedValue = License.controlConfigurationValue(getFieldIdentifier(field), filedValue);
        field.set(null, filedValue);
      }
      catch(Throwable t)
      {
        // Wraps any failure, reflection or parsing, with the field identifier so the bad key can
        // be found in the file.
        throw new UnexpectedError("Configurtion field '" + fieldId + "' loading error: " + t.toString(), t);
      }
    }
    // Runs after the main loop so an old-key value overrides whatever the new key loaded.
    loadObsoleteValues(properties);
    // Must come last: it reads systemPropertiesOverride, which only holds the freshly loaded text
    // once the loop above has set it.
    applySystemPropertiesOverride();
  }
  
  /**
   * Parses the override text with the properties format and defines each entry as a system
   * property through MiscUtils; the text "a=1\nb=2" defines a and b, and an empty text defines
   * nothing.
   */
  private static void applySystemPropertiesOverride()
  {
    try
    {
      Properties p = new Properties();
      // StringReader does no real I/O, so the catch below is only reached through Properties.load
      // itself.
      p.load(new StringReader(SystemConfiguration.systemPropertiesOverride));
      for (String key : p.stringPropertyNames())
        MiscUtils.defineSystemProperty(key, p.getProperty(key));
    }
    catch (IOException e)
    { 
      throw new UnexpectedError("System properties override error: " + e.toString(), e);
    }
  }
  
  /**
   * Writes every field's current value into the given properties, replacing existing keys and
   * keeping unrelated ones.
   */
  public static void save(Properties properties)
  {
    for (Field field : getFields())
    {
      String fieldId = getFieldIdentifier(field);
      try
      {
        String propertyValue = serialize(field.get(null));
        // Round-trips through deserialize and serializes again, so the stored text is the
        // normalized form for the field type and a value that cannot be read back fails now rather
        // than at the next load.
        Object filedValue = deserialize(propertyValue, field);
        properties.setProperty(fieldId, serialize(filedValue));
      }
      catch(Throwable t)
      {
        throw new UnexpectedError("Configurtion field saving '" + fieldId + "' error: " + t.toString(), t);
      }
    }
  }
  
  // FILE --------------------------
  
  public synchronized static void load(String filePath)
  {
    // Starts empty; if the file is missing it is replaced by the initialization file's contents,
    // possibly empty too.
    Properties properties = new Properties();
    File configFile = new File(filePath);
    Log.info("Loading the configuration file: '" + configFile.getAbsolutePath() + "'");
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(configFile);
      // Keys absent from the file keep the values the fields already hold, because
      // load(Properties) falls back to them.
      properties.load(in);
    }
    catch (FileNotFoundException e)
    { 
      Log.info("Configuration file not found");
      // Falls back to the initialization file, whose keys are all checked against existing fields.
      properties = loadInitializationFile();
    }
    catch (IOException e)
    { 
      throw new UnexpectedError(e); 
    }
    finally
    {
      // The stream is closed first; a close failure is ignored.
      if (in != null)
        try { in.close(); } catch(Exception e) { }
      // Import / export properties
      if (TheConstants.configurationFilePath.equals(filePath))
        importPropertiesFromSystemInstance(properties);
      // Load
      load(properties);
    }
  }
  
  /**
   * Snapshots all fields into sorted properties, mirrors administration values to SystemInstance
   * when the path is the main configuration file, then writes the file.
   */
  public static void save(String filePath)
  {
    // MiscUtils.getSortedProperties is used so the stored keys come out in a stable order between
    // saves.
    Properties currentProperties = MiscUtils.getSortedProperties();    
    save(currentProperties);
    // Import / export properties
    if (TheConstants.configurationFilePath.equals(filePath))
      exportPropertiesToSystemInstance(currentProperties);
    // Save
    File configFile = new File(filePath);
    // An existing file is handed to FileUtils.historizeFile with a count of 10 before the new one
    // overwrites it.
    if (configFile.exists())
      FileUtils.historizeFile(configFile.getPath(), 10);
    FileOutputStream out = null;
    try
    {
      out = new FileOutputStream(configFile);
      // Properties.store writes key=value lines that load(String) reads back with Properties.load.
      currentProperties.store(out, null);
    }
    catch(Exception e)
    {
      // Any write failure is rethrown as UnexpectedError; the stream is still closed below.
      throw new UnexpectedError(e);
    }
    finally
    {
      if (out != null)
        try { out.close(); } catch(Exception e) { }
    }
  }
  
  // SYSTEM INSTANCE -------------------------------------------------
  
  public static void importPropertiesFromSystemInstance(Properties properties)
  {
    // Copies SystemInstance values into the given properties for each field
    // isSystemInstanceProperty selects, overwriting values from the file.
    Properties systemInstanceProperties = SystemInstance.getProperties();
    for (Field field : getFields())
    {
      String fieldId = getFieldIdentifier(field);
      if (isSystemInstanceProperty(field))
      {
        String propertyValue = systemInstanceProperties.getProperty(fieldId);
        // Keys the SystemInstance store lacks are skipped, so the value from the file, or the
        // current field value, stays in force.
        if (propertyValue == null)
          continue;
        properties.setProperty(fieldId, propertyValue);
      }
    }
  }
  
  public static void exportPropertiesToSystemInstance(Properties properties)
  {
    // Read-modify-write: SystemInstance keeps its other keys and only the selected fields present
    // in the given properties are replaced.
    Properties systemInstanceProperties = SystemInstance.getProperties();
    for (Field field : getFields())
    {
      String fieldId = getFieldIdentifier(field);
      if (isSystemInstanceProperty(field))
      {
        String propertyValue = properties.getProperty(fieldId);
        if (propertyValue == null)
          continue;
        systemInstanceProperties.setProperty(fieldId, propertyValue);
      }
    }
    // The whole updated set is written back in one call after the loop.
    SystemInstance.setProperties(systemInstanceProperties);
  }
  
  /**
   * True only for fields declared directly in AdministrationConfiguration, compared by exact
   * class.
   */
  public static boolean isSystemInstanceProperty(Field field)
  {
    if (field.getDeclaringClass() == AdministrationConfiguration.class)
      return true;
    return false;
  }
  
  // OBSOLETE VALUES -------------------------------------------------
  
  private static void loadObsoleteValues(Properties savedProperties)
  {
    // Value saved under the former DSLR driver field identifier
    String value = savedProperties.getProperty("Camera.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrNone"); 
    // A null or empty old-key value is ignored, so the field keeps what the new key loaded.
    if (value != null && value.length() > 0)
      CameraConfiguration.dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone = value;
  }
  
  // INITIALIZATION FILE --------------------------------------------
  
  private static Properties loadInitializationFile()
  {
    // Stays empty when the initialization file is missing, which makes load keep every field at
    // its current value.
    Properties result = new Properties();

    File initConfigFile = new File(TheConstants.initialConfigurationFilePath);
    Log.info("Initializing the configuration from the file: '" + initConfigFile.getAbsolutePath() + "'");
    try
    {
      FileInputStream in = new FileInputStream(initConfigFile);
      try
      {
        result.load(in);
      }
      catch (IOException e)
      { 
        // A read failure on an existing file is rethrown as AssertionError rather than
        // UnexpectedError.
        throw new AssertionError(e);
      }
    }
    catch (FileNotFoundException ignore)
    { 
      Log.info("Configuration initialization file not found");
    }

    // Every key is checked before use: getFieldFromIdentifier throws for a key naming a missing
    // class or field, so a typo in the initialization file stops startup instead of being ignored.
    for (Object key : result.keySet())
    {
      String fieldId = (String)key;
      Field field = getFieldFromIdentifier(fieldId);
      if (field == null)
        throw new UnexpectedError("Configuration initialization error: File '" + initConfigFile.getAbsolutePath() + "': Invalid field identifier: '" + fieldId + "'");
    }
    return result;
  }
  
  // OTHERS ----------------------
  
  public static Properties asProperties()
  {
    // Returns a fresh sorted snapshot of all current values; changing it does not change the
    // fields.
    Properties result = MiscUtils.getSortedProperties();
    save(result);
    return result;
  }
  
  /**
   * Collects public fields from TheConfiguration and every public nested class at any depth, in
   * the order getAllConfigurationClasses visits them.
   */
  public static List<Field> getFields()
  {
    List<Field> result = new ArrayList<Field>();
    for (Class<?> subClass : getAllConfigurationClasses(TheConfiguration.class))
    {
      // Class.getFields returns only public fields, which is why the private suffix constant on
      // the root class never becomes a property.
      for (Field field : subClass.getFields())
        result.add(field);
    }
    return result;
  }
  
  public static Collection<String> getFieldIdentifiers()
  {
    // Same order as getFields, one identifier per field.
    Collection<String> result = new ArrayList<String>();
    for (Field field: getFields())
      result.add(getFieldIdentifier(field));
    return result;
  }
  
  /**
   * Depth-first: the class itself comes first, then each public member class with its own nested
   * classes, so PaymentConfiguration is followed by CoinAcceptorConfiguration and then
   * WaferEU1Configuration.
   */
  private static List<Class<?>> getAllConfigurationClasses(Class<?> root)
  {
    List<Class<?>> result = new ArrayList<Class<?>>();
    result.add(root);
    for (Class<?> subClass : root.getClasses())
      result.addAll(getAllConfigurationClasses(subClass));
    return result;
  }
  
  public static String getFieldIdentifier(Field configField)
  {
    // Builds the key from the inside out: for resolutionHeight in
    // CameraConfiguration.VideoConfiguration the loop prepends "Video." and then "Camera.", giving
    // "Camera.Video.resolutionHeight".
    StringBuilder result = new StringBuilder(configField.getName());
    // The walk stops at TheConfiguration, so the root class name never appears in a key.
    for (Class<?> namespace = configField.getDeclaringClass(); namespace != TheConfiguration.class; namespace = namespace.getDeclaringClass())
    {
      String localName = namespace.getSimpleName();
      // Fails when an enclosing class lacks the suffix, since the substring below would otherwise
      // cut the wrong characters.
      Assertion.check(new Assertion.Predicate() { @Override protected boolean isTrue() { return localName.endsWith(CLASSES_SUFFIX); } });
      String shortLocalName = localName.substring(0, localName.length() - CLASSES_SUFFIX.length());
      result.insert(0, shortLocalName + ".");
    }
    return result.toString();
  }
  
  /**
   * Logs a full snapshot of the configuration with secret values replaced.
   */
  public static void log()
  {
    Properties properties = MiscUtils.getSortedProperties();
    save(properties);
    // Passwords are not written to the log
    for (String key : properties.stringPropertyNames())
      if (key.toLowerCase(Locale.ROOT).contains("password"))
        properties.setProperty(key, "********");
    Log.info("Current configuration:\n" + TextUtils.toText(properties));
  }
    
  public static Object deserialize(String stringValue, Field field) throws Exception
  {
    // Primitive field types are boxed first because MiscUtils.deserialize is given a class to
    // build; byte and short are not mapped and raise an Exception.
    Class<?> fieldType = field.getType();
    if (fieldType.isPrimitive())
    {
      if (fieldType == Integer.TYPE)
        fieldType = Integer.class;
      else if (fieldType == Long.TYPE)
        fieldType = Long.class;
      else if (fieldType == Float.TYPE)
        fieldType = Float.class;
      else if (fieldType == Double.TYPE)
        fieldType = Double.class;
      else if (fieldType == Boolean.TYPE)
        fieldType = Boolean.class;
      else if (fieldType == Character.TYPE)
        fieldType = Character.class;
      else
        throw new Exception("Unhandled type: " + fieldType);
    }
    return MiscUtils.deserialize(stringValue, fieldType);
  }
  
  public static String serialize(Object value)
  {
    // Uses the runtime class of the value, so the value must be non-null; every field initializer
    // in this class sets a non-null value.
    return MiscUtils.serialize(value, value.getClass());
  }
  
  public static Field getFieldFromIdentifier(String fieldId)
  {
    // Resolves a key back to its field: "Camera.Video.resolutionWidth" is split into three
    // segments, the first two become CameraConfiguration then VideoConfiguration, and the last is
    // looked up as a public field.
    Class<?> namespace = TheConfiguration.class;
    String[] localNames = fieldId.split("\\.");
    for (String localName : localNames)
    {
      // True when this segment's first position in the array is the final one; that segment is
      // then treated as the field name.
      boolean lastLocalName = localNames.length - 1 == Arrays.asList(localNames).indexOf(localName);
      if (lastLocalName)
      {
        try
        {
          return namespace.getField(localName);
        }
        catch (Exception e)
        {
          throw new UnexpectedError("Failed to get configuration field from identifier '" + fieldId + "'", e);
        }
      }
      // Non-final segments name classes, so the suffix is added back before comparing with simple
      // names, turning "Camera" into "CameraConfiguration".
      localName += CLASSES_SUFFIX;
      boolean subClassFound = false;
      // Only public member classes of the current namespace are searched, the same set
      // getAllConfigurationClasses walks.
      for (Class<?> subClass : namespace.getClasses())
      {
        if (localName.equals(subClass.getSimpleName()))
        {
          namespace = subClass;
          subClassFound = true;
          break;
        }
      }
      // A wrong class segment fails here with both the identifier and the class being searched in
      // the message.
      if (!subClassFound)
        throw new UnexpectedError("Invalid configuration field identifier: '" + fieldId + "' not found. Sub-class '" + localName + "' not found in class '" + namespace.getName() + "'");
    }
    throw new UnexpectedError();
  }
  
  /**
   * Gives the key of a field named in a given class, for example PrintingConfiguration.class with
   * "copyCount" gives "Printing.copyCount"; a missing or non-public field raises UnexpectedError.
   */
  public static String getFieldIdentifier(Class<?> configurationClass, String fieldName)
  {
    Field field;
    try
    {
      field = configurationClass.getField(fieldName);
    }
    catch(Exception e)
    {
      throw new UnexpectedError("Failed to get field '" + fieldName + "' from class '" + configurationClass.getName() + "'", e);
    }
    return getFieldIdentifier(field);
  }
}
