/*
 * Holds the application's shared settings: the data directory layout, file paths, web addresses
 * and mail settings, plus fonts, icons, images and sounds loaded once when the class initializes.
 * Java runs the static members from top to bottom. First the ini properties load, then the data
 * directory is resolved from a system property and its subdirectories are created and filled from
 * same-named folders in the working directory, and only then are the paths and resources below
 * them computed. If setup of the directories fails, the error is reported and the process exits.
 * If a single resource fails to load, that field is left null and the error is reported later on
 * the Swing event thread.
 */
package xy.phoyo;

import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import xy.phoyo.device.audio.Sound;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.FileSystemTransactionManager;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageCache;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SysyemIniProperties;

/**
 * Every member is static. Reading a non-constant field such as applicationName triggers the whole
 * initialization below, including directory copying and resource loading. Fields whose value is a
 * literal, such as webSiteURL or imageFiltersFileExtension, are compile-time constants and are
 * inlined, so reading them does not trigger initialization.
 */
public class TheConstants {

	/**
	 * Read from a system property, falling back to "Phoyo". It is set before the static block
	 * runs, because static initializers execute in textual order.
	 */
	public static final String applicationName =
		System.getProperty("xy.phoyo.applicationName", "Phoyo");
	public static final String webSiteURL =
		"http://www.vendor.example";

	public static final String dataDirectoryPath;
	public static final String imagesDirectoryPath;
	public static final String audioDirectoryPath;
	public static final String templatesDirectoryPath;
	public static final String themesDirectoryPath;
	public static final String logsDirectoryPath;
	public static final String confDirectoryPath;
	public static final String workDirectoryPath;
	public static final String defaultFileTransferDirectoryPath;
	static {
		// SysyemIniProperties is loaded before the data directory property is read below. If it
		// throws, handleInitializationError ends the process, so the assignments that follow never
		// run.
		try {
			SysyemIniProperties.load();
		} catch (Throwable t) {
			handleInitializationError(t);
		}
		// With the default ".", the absolute path keeps the trailing dot. A working directory of
		// /opt/app gives "/opt/app/.", and imagesDirectoryPath becomes "/opt/app/./images". Every
		// subdirectory path below is a plain string concatenation onto this value.
		dataDirectoryPath =
			new File(System.getProperty("xy.phoyo.dataDirectory", ".")).getAbsolutePath();
		imagesDirectoryPath = dataDirectoryPath + "/images";
		audioDirectoryPath = dataDirectoryPath + "/audio";
		templatesDirectoryPath = dataDirectoryPath + "/templates";
		themesDirectoryPath = dataDirectoryPath + "/themes";
		logsDirectoryPath = dataDirectoryPath + "/logs";
		confDirectoryPath = dataDirectoryPath + "/conf";
		workDirectoryPath = dataDirectoryPath + "/work";
		defaultFileTransferDirectoryPath = dataDirectoryPath + "/album";
		try {
			File dataDirectory = new File(dataDirectoryPath);
			// Creates the root data directory first so that requireDataFiles can create each
			// subdirectory inside it.
			if (!dataDirectory.exists()) {
				FileUtils.createDirectory(dataDirectory);
			}
			// The calls run one after another. An exception in any of them skips the remaining
			// ones, because the catch below sends it to handleInitializationError, which exits.
			requireDataFiles(imagesDirectoryPath);
			requireDataFiles(audioDirectoryPath);
			requireDataFiles(templatesDirectoryPath);
			requireDataFiles(themesDirectoryPath);
			requireDataFiles(logsDirectoryPath);
			requireDataFiles(confDirectoryPath);
			requireDataFiles(workDirectoryPath);
			requireDataFiles(defaultFileTransferDirectoryPath);
		} catch (Throwable t) {
			handleInitializationError(t);
		}
	}

	/**
	 * These fields read confDirectoryPath and dataDirectoryPath, which are assigned only in the
	 * static block above. They must stay below that block; a reference placed above it would be an
	 * illegal forward reference to a blank final.
	 */
	public static final String configurationFilePath =
		System.getProperty("xy.phoyo.config", confDirectoryPath + "/Phoyo.properties");
	public static final String initialConfigurationFilePath =
		System.getProperty("xy.phoyo.config.ini", confDirectoryPath + "/Phoyo.ini.properties");
	public static final String defaultConfigurationFilePath =
		System.getProperty("xy.phoyo.config.default", confDirectoryPath + "/Phoyo.default.properties");
	public static final String databaseFilePath =
		dataDirectoryPath + "/db/1";

	/**
	 * Created during class initialization with the label "Configuration", so every user of this
	 * class shares the same manager instance.
	 */
	public static final FileSystemTransactionManager configurationFilesTransactionManager =
		new FileSystemTransactionManager("Configuration");

	// for download and update version
	public static final String lastBuildPropertiesURL =
		"http://www.vendor.example/custom/binaries/phoyo-build.properties";
	public static final String lastReleaseNotesURL =
		"http://www.vendor.example/custom/binaries/phoyo-releaseNotes.txt";
	/**
	 * Unlike the fields above, these addresses are not final, so other code can reassign them at
	 * run time.
	 */
	public static String freeEditionDownloadURL =
		"http://www.vendor.example/download/";
	public static String webcamProEditionUpdateURL =
		"http://www.vendor.example/update-pro-version/";
	public static String dslrProEditionUpdateURL =
		"http://www.vendor.example/update-pro-dslr-version/";
	public static String kioskProEditionUpdateURL =
		"http://www.vendor.example/update-pro-kiosk-version/";
	public static String openFilesInterfaceURL =
		"http://www.vendor.example/custom/open/files.php";
	/**
	 * This address and the purchase address can be overridden through system properties; otherwise
	 * the built-in defaults are used.
	 */
	public static String informationURL =
		System.getProperty("xy.phoyo.informationURL", "http://www.vendor.example");
	public static String purchaseInformationURL =
		System.getProperty("xy.phoyo.purchaseInformationURL", "http://www.vendor.example/buy-pro-version/");

	// fonts
	public static final Font readableFont =
		loadFont("fontReadable.ttf");
	/**
	 * Fonts are loaded eagerly through loadFont by file name only; MiscUtils.requireFont decides
	 * where to find the file. A failed load leaves the field null.
	 */
	public static final Font niceFont =
		loadFont("fontNice.ttf");
	public static final Font calligraphicFont =
		loadFont("fontCalligraphic.ttf");
	public static final Font smoothFont =
		loadFont("fontSmooth.ttf");
	public static final float niceFontComponentSizeAdjustmentRatio = 0F;

	// images
	public static final String returnImageFilePath =
		imagesDirectoryPath + "/return.png";
	/**
	 * These image fields are only paths. Whether the files exist is not checked here, so a missing
	 * file shows up only where the path is used.
	 */
	public static final String idCardImageFilePath =
		imagesDirectoryPath + "/idCard.png";
	public static final String colorsImageFilePath =
		imagesDirectoryPath + "/colors.png";
	public static final String printPreviewImageFilePath =
		imagesDirectoryPath + "/printPreview.png";
	public static final String emailImageFilePath =
		imagesDirectoryPath + "/email.png";
	public static final String qrCodeImageFilePath =
		imagesDirectoryPath + "/qrcode.png";
	public static final String reportImageFilePath =
		imagesDirectoryPath + "/report.png";
	public static final String printImageFilePath =
		imagesDirectoryPath + "/print.png";
	public static final String refreshImageFilePath =
		imagesDirectoryPath + "/refresh.png";
	public static final String soundImageFilePath =
		imagesDirectoryPath + "/sound.png";
	public static final String toolsImageFilePath =
		imagesDirectoryPath + "/tools.png";
	public static final String accessImageFilePath =
		imagesDirectoryPath + "/access.png";
	public static final String rawPhotoImageFilePath =
		imagesDirectoryPath + "/rawPhoto.png";
	public static final String montageImageFilePath =
		imagesDirectoryPath + "/montage.png";
	public static final String collageImageFilePath =
		imagesDirectoryPath + "/collage.png";
	public static final String decorImageFilePath =
		imagesDirectoryPath + "/decor.png";
	public static final String simpleVideoImageFilePath =
		imagesDirectoryPath + "/simpleVideo.png";
	public static final String videoLoopImageFilePath =
		imagesDirectoryPath + "/videoLoop.png";
	public static final String noMoneyImageFilePath =
		imagesDirectoryPath + "/noMoney.png";
	public static final String administrationImageFilePath =
		imagesDirectoryPath + "/administration.png";
	public static final String fileTransferImageFilePath =
		imagesDirectoryPath + "/fileTransfer.png";
	public static final String leftArrowImageFilePath =
		imagesDirectoryPath + "/leftArrow.png";
	public static final String rightArrowImageFilePath =
		imagesDirectoryPath + "/rightArrow.png";
	public static final String screenButton1ImageFilePath =
		imagesDirectoryPath + "/screenButton1.png";
	public static final String screenButton2ImageFilePath =
		imagesDirectoryPath + "/screenButton2.png";
	public static final String wallPaperImageFilePath =
		imagesDirectoryPath + "/wallPaper.png";
	public static final String idleScreenImageFilePath =
		imagesDirectoryPath + "/idle.png";
	public static final String physicalButton1IconFilePath =
		imagesDirectoryPath + "/physicalButton1.png";
	public static final String physicalButton2IconFilePath =
		imagesDirectoryPath + "/physicalButton2.png";
	public static final String paymentImageFilePath =
		imagesDirectoryPath + "/payment.png";
	/**
	 * A system property takes precedence. Without it, License.allowsBannerCustomization() decides
	 * between a banner in the data images directory and a fixed banner under ImageCache's
	 * class-path virtual directory.
	 */
	public static final String bannerImageFilePath =
		System.getProperty(
			"xy.phoyo.banner.file.name",
			(License.allowsBannerCustomization() ?
				(imagesDirectoryPath + "/banner.png") :
				(ImageCache.CLASS_PATH_VIRTUAL_DIRECTORY + "/freeVersionBanner.png")
			)
		);
	public static final String printInProgressImageFilePath =
		imagesDirectoryPath + "/printInProgress.png";
	/**
	 * The direction image paths are not final, so other code may point them elsewhere after
	 * initialization.
	 */
	public static String rawFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/rawFormatDirections.png";
	public static String identityFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/identityFormatDirections.png";
	public static String collageFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/collageFormatDirections.png";
	public static String montageFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/montageFormatDirections.png";
	public static String decorFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/decorFormatDirections.png";
	public static String simpleVideoFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/simpleVideoFormatDirections.png";
	public static String videoLoopFormatDirectionsImageFilePath =
		imagesDirectoryPath + "/videoLoopFormatDirections.png";
	/**
	 * Icons are read eagerly while the class initializes. Any icon whose load throws stays null,
	 * so code using these fields should allow for null.
	 */
	public static final ImageIcon applicationIcon =
		loadIcon(imagesDirectoryPath + "/Phoyo.png");
	public static final ImageIcon loadingIcon =
		loadIcon(imagesDirectoryPath + "/loading.gif");
	public static final ImageIcon searchIcon =
		loadIcon(imagesDirectoryPath + "/search.png");
	public static final ImageIcon cancelIcon =
		loadIcon(imagesDirectoryPath + "/cancel.png");
	/**
	 * Images go through ImageUtils.requireAdaptedImage in loadImage. As with icons, a failure
	 * yields null rather than stopping class initialization.
	 */
	public static final Image positioningRectangleHeadShapeImage =
		loadImage(imagesDirectoryPath + "/positioningHeadShape.png");
	public static final Image positioningRectangleYellowSquareImage =
		loadImage(imagesDirectoryPath + "/positioningYellowSquare.png");
	public static final Image positioningRectangleRulersImage =
		loadImage(imagesDirectoryPath + "/positioningRulers.png");
	public static final Image rebootImage =
		loadImage(imagesDirectoryPath + "/reboot.png");
	public static final Image shutdownImage =
		loadImage(imagesDirectoryPath + "/shutDown.png");
	public static final Image maintenanceImage =
		loadImage(imagesDirectoryPath + "/maintenance.png");
	public static final Image logsImage =
		loadImage(imagesDirectoryPath + "/logs.png");
	public static final Image helpImage =
		loadImage(imagesDirectoryPath + "/help.png");
	public static final Image statisticsImage =
		loadImage(imagesDirectoryPath + "/statistics.png");
	public static final Image settingsImage =
		loadImage(imagesDirectoryPath + "/settings.png");
	public static final Image startImage =
		loadImage(imagesDirectoryPath + "/start.png");
	public static final Image notFoundImage =
		loadImage(imagesDirectoryPath + "/notFound.png");
	public static final Image welcomeImage =
		loadImage(imagesDirectoryPath + "/welcome.png");
	public static final Image successImage =
		loadImage(imagesDirectoryPath + "/success.png");
	public static final Image sampleFaceImage =
		loadImage(imagesDirectoryPath + "/sampleFace.png");
	public static final Image noCameraImage =
		loadImage(imagesDirectoryPath + "/noCamera.png");
	public static final Image focusFrameImage =
		loadImage(imagesDirectoryPath+"/focusFrame.png");

	// files
	public static final String logFilePath =
		logsDirectoryPath + "/Phoyo.log";
	/**
	 * The online configuration, environment file and thread dump path all live in the work
	 * directory, which requireDataFiles creates at startup.
	 */
	public static final String onlineConfigurationFilePath =
		workDirectoryPath + "/Phoyo-online.properties";
	public static final String environmentFilePath =
		workDirectoryPath + "/environment.properties";
	public static final String threadDumpFilePath =
		workDirectoryPath + "/thread-dump.txt";
	/**
	 * The license file sits directly in the data directory, not in a subdirectory, so
	 * requireDataFiles never copies it from the working directory.
	 */
	public static final String licenseFilePath =
		dataDirectoryPath + "/Phoyo.license";

	// audio
	public static final Sound silence10sSoundData =
		loadSound(new File(audioDirectoryPath + "/silence10s.wav"));
	/**
	 * Short sound clips are decoded eagerly into Sound objects by loadSound; a failed load leaves
	 * the field null.
	 */
	public static final Sound silence5sSoundData =
		loadSound(new File(audioDirectoryPath + "/silence5s.wav"));
	public static final Sound silence1sSoundData =
		loadSound(new File(audioDirectoryPath + "/silence1s.wav"));
	public static final Sound silence1msSoundData =
		loadSound(new File(audioDirectoryPath + "/silence1ms.wav"));
	public static final Sound successSoundData =
		loadSound(new File(audioDirectoryPath + "/success.wav"));
	public static final Sound errorSoundData =
		loadSound(new File(audioDirectoryPath + "/error.wav"));
	public static final Sound coinInsertedSoundData =
		loadSound(new File(audioDirectoryPath + "/coinInserted.wav"));
	/**
	 * Speech files are kept as paths and not loaded here, unlike the Sound fields, so a missing
	 * speech file goes unnoticed during class initialization.
	 */
	public static final String welcomeSpeechFilePath =
		audioDirectoryPath + "/welcomeSpeech.wav";
	public static final String paymentSpeechFilePath =
		audioDirectoryPath + "/paymentSpeech.wav";
	public static final String formatSelectionSpeechFilePath =
		audioDirectoryPath + "/formatSelectionSpeech.wav";
	public static final String mediaSelectionSpeechFilePath =
		audioDirectoryPath + "/mediaSelectionSpeech.wav";
	public static final String sharingMediaSelectionSpeechFilePath =
		audioDirectoryPath + "/sharingMediaSelectionSpeech.wav";
	public static final String effectSelectionSpeechFilePath =
		audioDirectoryPath + "/effectSelectionSpeech.wav";
	public static final String paymentSpeech2FilePath =
		audioDirectoryPath + "/paymentSpeech2.wav";
	public static final String identityFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/identityFormatGuidanceSpeech.wav";
	public static final String montageFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/montageFormatGuidanceSpeech.wav";
	public static final String collageFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/collageFormatGuidanceSpeech.wav";
	public static final String decorFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/decorFormatGuidanceSpeech.wav";
	public static final String simpleVideoFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/simpleVideoFormatGuidanceSpeech.wav";
	public static final String videoLoopFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/videoLoopFormatGuidanceSpeech.wav";
	public static final String rawFormatPositioningSpeechFilePath =
		audioDirectoryPath + "/rawFormatGuidanceSpeech.wav";
	/**
	 * The direction speech paths are not final, matching the direction image paths above.
	 */
	public static String rawFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/rawFormatDirectionsSpeech.wav";
	public static String identityFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/identityFormatDirectionsSpeech.wav";
	public static String montageFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/montageFormatDirectionsSpeech.wav";
	public static String collageFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/collageFormatDirectionsSpeech.wav";
	public static String decorFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/decorFormatDirectionsSpeech.wav";
	public static String simpleVideoFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/simpleVideoFormatDirectionsSpeech.wav";
	public static String videoLoopFormatDirectionsSpeechFilePath =
		audioDirectoryPath + "/videoLoopFormatDirectionsSpeech.wav";
	public static final String previewSpeechFilePath =
		audioDirectoryPath + "/previewSpeech.wav";
	public static final String shootingSpeechFilePath =
		audioDirectoryPath + "/shootingSpeech.wav";
	public static final String thankfulSpeechFilePath =
		audioDirectoryPath + "/thankfulSpeech.wav";
	public static final String emailSendingSuccessSpeechFilePath =
		audioDirectoryPath + "/emailSuccessSpeech.wav";
	public static final String emailQueuingSuccessSpeechFilePath =
		audioDirectoryPath + "/emailQueuingSuccessSpeech.wav";
	public static final String emailSendingSpeechFilePath =
		audioDirectoryPath + "/emailSendingSpeech.wav";
	public static final String emailAddressSpeechFilePath =
		audioDirectoryPath + "/emailAddressSpeech.wav";
	public static final String fileDropingSpeechFilePath =
		audioDirectoryPath + "/fileDropingSpeech.wav";
	public static final String fileDropingSuccessSpeechFilePath =
		audioDirectoryPath + "/fileDropingSuccessSpeech.wav";
	public static final String sharingFileUploadSpeechFilePath =
		audioDirectoryPath + "/sharingFileUploadSpeech.wav";
	public static final String sharingQRCodeSpeechFilePath =
		audioDirectoryPath + "/sharingQRCodeSpeech.wav";
	public static final String sharingSuccessSpeechFilePath =
		audioDirectoryPath + "/sharingSuccessSpeech.wav";
	public static final String lastRetrySpeechFilePath =
		audioDirectoryPath + "/lastRetrySpeech.wav";
	public static final String selectionValidationSpeechFilePath =
		audioDirectoryPath + "/selectionSpeech.wav";
	public static final String printingSpeechFilePath =
		audioDirectoryPath + "/printingSpeech.wav";
	public static final String sendingToPrinterSpeechFilePath =
		audioDirectoryPath + "/sendingToPrinterSpeech.wav";
	public static final String errorDisplaySpeechFilePath =
		audioDirectoryPath + "/errorDisplaySpeech.wav";
	public static final String waitSpeechFilePath =
		audioDirectoryPath + "/waitSpeech.wav";
	/**
	 * These four sounds load after all the speech paths have been computed. They follow the same
	 * null-on-failure rule as the sounds above.
	 */
	public static final Sound pushedButtonSoundData =
		loadSound(new File(audioDirectoryPath + "/pushedButton.wav"));
	public static final Sound tickSoundData =
		loadSound(new File(audioDirectoryPath + "/tick.wav"));
	public static final Sound cameraClickSoundData =
		loadSound(new File(audioDirectoryPath + "/cameraClick.wav"));
	public static final Sound cameraFocusSoundData =
		loadSound(new File(audioDirectoryPath + "/cameraFocusBeep.wav"));

	/**
	 * The extension is stored without a leading dot.
	 */
	public static final String imageFiltersFileExtension =
		"ifi";
	public static final String lastPrintImageFilePath =
		workDirectoryPath + "/lastPrint.png";
	public static final String suspendRequestFilePath =
		workDirectoryPath + "/suspendRequest";

	/**
	 * This is a prefix, not a full file name; callers are expected to append to it when naming
	 * attachment files in the work directory.
	 */
	public static final String emailAttachmentFilePathPrefix =
		workDirectoryPath + "/attached";
	public static final String contactTargetAddress =
		"contact@vendor.example";
	public static final String contactSMTPServerAddress =
		"ssl0.ovh.net";
	public static final int contactSMTPServerPort =
		465;
	public static final String contactSMTPServerLogin =
		"contact@vendor.example";
	public static final String contactSMTPServerPassword =
		"<SMTP_PASSWORD>";
	/**
	 * SSL is set and STARTTLS is not, which is the combination used for implicit-TLS SMTP on port
	 * 465 as configured above.
	 */
	public static final boolean contactSMTPServerSSL =
		true;
	public static final boolean contactSMTPServerStartTLS =
		false;
	public static final String contactSenderAddress =
		"contact@vendor.example";

	/**
	 * Shares its pattern with loadIcon, loadFont and loadSound. The resource is returned if
	 * loading succeeds; otherwise null is returned at once and the throwable is handed to
	 * ErrorManager later, so one bad file cannot abort class initialization.
	 */
	private static Image loadImage(String filePath) {
		Image image = null;
		try {
			image = ImageUtils.requireAdaptedImage(filePath);
		} catch (Throwable t) {
			// invokeLater defers the report to the Swing event thread after the current work
			// finishes, rather than running the error handler inside the static initializer. The
			// anonymous Runnable captures t, which is effectively final.
			SwingUtilities.invokeLater(
				new Runnable() { public void run() {
					ErrorManager.handleUncaughtException(t);
				}}
			);
		}
		return image;
	}

	// Copies the files missing from the given data subdirectory out of the
	// same-named subdirectory of the current working directory.
	private static void requireDataFiles(String dataSubDirectoryPath) {
		// Works on one subdirectory at a time. It creates the subdirectory if absent and then
		// fills gaps from the working directory's copy, leaving the existing content in place.
		System.out.println("Checking content of active data directory: '" + dataSubDirectoryPath + "'");
		final File dataSubDir = new File(dataSubDirectoryPath);
		try {
			if (!dataSubDir.exists()) {
				System.out.println("Active data directory not found => creating");
				FileUtils.createDirectory(dataSubDir);
			}
			// The source is found by the last name component alone. A data subdirectory
			// /srv/data/images is matched with <working directory>/images, whatever the data
			// directory itself is.
			final File sourceSubDir = new File((new File(".")).getAbsoluteFile(), dataSubDir.getName());
			if (sourceSubDir.exists()) {
				// With the default data directory ".", the data and source subdirectories resolve
				// to the same canonical folder, so no copy is attempted.
				if (!FileUtils.canonicallyEquals(dataSubDir, sourceSubDir)) {
					System.out.println("Source data directory detected: '" + sourceSubDir + "'");
					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							System.out.println("Source data directory: '" + sourceSubDir + "'");
							File sourceFile = new File(dir, name);
							// Directories are always accepted, so the filter never prunes a
							// folder; whether something is copied is decided file by file.
							if (sourceFile.isDirectory()) {
								return true;
							}
							// The source file's path relative to sourceSubDir is reapplied under
							// dataSubDir to find the matching target file.
							String relativePath = FileUtils.getRelativePath(sourceFile, sourceSubDir);
							File dataFile = new File(dataSubDir, relativePath);
							// A file already present in the data directory is rejected, so files
							// already placed or edited there are left as they are.
							if (dataFile.exists()) {
								System.out.println("'" + dataFile + "' already existing => skipping");
								return false;
							}
							System.out.println("'" + dataFile + "'not found => copying");
							return true;
						}
					};
					FileUtils.copy(sourceSubDir, dataSubDir, true, filter, null);
				} else {
					System.out.println("Active data and source data directory are the same: '" + sourceSubDir + "'");
				}
			} else {
				System.out.println("Source data directory not found: '" + sourceSubDir + "'");
			}
		} catch (Exception e) {
			// Any failure is wrapped in UnexpectedError, which the static block catches as a
			// Throwable and passes to handleInitializationError, ending the process.
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Used only for failures that make the directory layout unusable. It prints the stack trace,
	 * tries to send an analytics report, and then terminates.
	 */
	private static void handleInitializationError(final Throwable t) {
		t.printStackTrace();
		try {
			// Analytics is initialized here so that a report can be sent even though startup did
			// not get far enough to set it up elsewhere.
			Analytics.initialize();
			String errorDetails = "";
			errorDetails += ("- stackTrace=" + MiscUtils.getPrintedStackTrace(t));
			// The report carries the Java version and the operating system name.
			errorDetails += ("\n- javaVersion=" + System.getProperty("java.version"));
			errorDetails += ("\n- osName=" + System.getProperty("os.name"));
			Analytics.sendTracking(new Date(), "Initialization Error", errorDetails);
		} catch (Throwable tt) {}
		// Exit status 1 marks abnormal termination; class initialization never completes past this
		// point.
		System.exit(1);
	}

	/**
	 * The file is read into a byte array through FileUtils.readBinary, so a missing or unreadable
	 * file raises an exception here and leads to a null icon with a deferred report.
	 */
	private static ImageIcon loadIcon(String filePath) {
		ImageIcon icon = null;
		try {
			byte[] imageData = FileUtils.readBinary(new File(filePath));
			icon = new ImageIcon(imageData);
		} catch (Throwable t) {
			SwingUtilities.invokeLater(
				new Runnable() { public void run() {
					ErrorManager.handleUncaughtException(t);
				}}
			);
		}
		return icon;
	}

	/**
	 * The name is passed unchanged to MiscUtils.requireFont; any throwable leads to a null font
	 * and a deferred report on the Swing event thread.
	 */
	private static Font loadFont(String filePath) {
		Font font = null;
		try {
			font = MiscUtils.requireFont(filePath);
		} catch (Throwable t) {
			SwingUtilities.invokeLater(
				new Runnable() { public void run() {
					ErrorManager.handleUncaughtException(t);
				}}
			);
		}
		return font;
	}

	/**
	 * Unlike the other loaders, this one takes a File rather than a path string; failures are
	 * handled the same way, returning null.
	 */
	private static Sound loadSound(File file) {
		Sound sound = null;
		try {
			sound = Sound.load(file);
		} catch (Throwable t) {
			SwingUtilities.invokeLater(
				new Runnable() { public void run() {
					ErrorManager.handleUncaughtException(t);
				}}
			);
		}
		return sound;
	}
}
