/*
 * Decides which features the running edition may use, checks the installation's license key file,
 * contacts an activation server to activate or deactivate a license, and enforces a trial period
 * for the free edition. The edition comes only from system properties, and isFreeEdition holds
 * when none of the three edition flags is "true". Every allows* method and
 * controlConfigurationValue derive their answers from those flags. Key files are made by
 * encrypting a machine identifier and hex-encoding the result, and validateKey recomputes that
 * value for each identifier to compare it with the file. Trial timing and the free edition's
 * limitation strategy both depend on SystemInstance: stored startup times in its properties, and a
 * strategy derived from its identifier.
 */
package xy.phoyo;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import xy.phoyo.TheConfiguration.AdministrationConfiguration;
import xy.phoyo.TheConfiguration.AudioConfiguration;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.DecorFormatConfiguration;
import xy.phoyo.TheConfiguration.EmailMediaConfiguration;
import xy.phoyo.TheConfiguration.GlobalConfiguration;
import xy.phoyo.TheConfiguration.IdentityFormatConfiguration;
import xy.phoyo.TheConfiguration.PaymentConfiguration;
import xy.phoyo.TheConfiguration.QrcodeMediaConfiguration;
import xy.phoyo.TheConfiguration.ScreensConfiguration;
import xy.phoyo.TheConfiguration.VideoLoopFormatConfiguration;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SystemInstance;
import xy.phoyo.util.TextUtils;

/**
 * Class in charge of checking the validity of the license for the current installation.
 * Some software functionalities may be restricted depending on the version of the software.
 */
public class License {

	/**
	 * Any value other than exactly "true" makes isKeyValidationEnabled return false, so
	 * validateKey skips the file check; when the property is absent, validation stays on.
	 */
	public static final String KEY_VALIDATION_ENABLED_PROPERTY_KEY = "xy.phoyo.license.keyValidationEnabled";
	/**
	 * Each edition flag counts only when its property equals exactly "true"; the flags are
	 * independent, so several can be set at once and getEditionName then decides which one is
	 * named.
	 */
	public static final String LICENSE_IS_WEBCAM_PRO_PROPERTY_KEY = "xy.phoyo.webcam-pro-license";
	public static final String LICENSE_IS_DSLR_PRO_PROPERTY_KEY = "xy.phoyo.dslr-pro-license";
	public static final String LICENSE_IS_KIOSK_PRO_PROPERTY_KEY = "xy.phoyo.kiosk-pro-license";
	/**
	 * Must name a LimitationStrategy constant; getLimitationStrategy uses it to replace the
	 * strategy derived from the identifier, and any other text makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static final String LIMITATION_STRATEGY_PROPERTY_KEY = "xy.phoyo.license.limitationStrategy";
	public static final String TIME_LIMITATION_DURATION_DAYS_PROPERTY_KEY = "xy.phoyo.timeLimitationDays";

	// to generate a key file: set the "xy.phoyo.generate-license" system property to "true" and run the program
	/** the enum value order is important, the corresponding identifier must not change between releases */
	public static enum LimitationStrategy {TIME, USABILITY, TIME_AND_USABILITY}
	/**
	 * Without the generate property set to "true", this runs validateKey repeatedly and returns;
	 * with it, it writes a key file for the current identifier instead.
	 */
	public static void main(String[] args) {
		if (!System.getProperty("xy.phoyo.generate-license", "false").equals("true")) {
			int n = 100;
			if (args.length >= 1) {
				// The first argument sets the number of validations, 100 by default; a non-numeric
				// argument throws NumberFormatException before any validation runs.
				n = Integer.valueOf(args[0]);
			}
			Log.info("Testing license: " + n + " validation(s)");
			for (int i = 0; i < n; i++) {
				// test the key file with:
				License.validateKey();
			}
			return;
		}
		// generate the key file
		generateKeyFile(SystemInstance.getIdentifier());
	}

	/**
	 * parameters to marks the usage limits of the software versions
	 */
	public static final int TIME_LIMITATION_DURATION_DAYS;
	static {
		// Read once when the class is initialized, so later changes to the property have no
		// effect; a non-numeric value makes class initialization fail.
		TIME_LIMITATION_DURATION_DAYS = Integer.valueOf(System.getProperty(TIME_LIMITATION_DURATION_DAYS_PROPERTY_KEY, "30"));
	}
	/**
	 * Property keys under which checkStartupAuthorizations stores the first and latest startup
	 * times, as epoch milliseconds, inside SystemInstance's properties.
	 */
	public static final String FIRST_STARTUP_TIME_KEY = "f";
	public static final String LAST_STARTUP_TIME_KEY = "l";
	/** time limitation to enable the activation de/deactivation from the software */
	private static final int ACTIVATION_CONSTRAINT_DURATION_DAYS = 180;

	/**
	 * generate the key file, given the unique system id
	 * @param systemId the unique system id
	 */
	public static void generateKeyFile(String systemId) {
		Log.info("Generating license");
		// The key is the same one validateKey recomputes for this identifier, so a file written
		// here passes validation on a machine that reports the identifier.
		String licenseKey = getLicenseKey(systemId);
		File licenseFile = getKeyFile();
		try {
			FileUtils.write(licenseFile, licenseKey, false);
		} catch (Exception e) {
			// Any write failure surfaces as an UnexpectedError, which
			// showActivationStatusChangeWindow catches and shows in a dialog.
			throw new UnexpectedError("License generation error", e);
		}
	}

	/**
	 * get the license file
	 * @return the license file
	 */
	public static File getKeyFile() {
		// generateKeyFile, validateKey and deactivation all use this one path, so deleting the
		// file is enough to make later validation fail.
		return new File(TheConstants.licenseFilePath);
	}

	/**
	 * generate the license key, given the unique system id
	 * @param systemId the unique system id
	 * @return the corresponding license key
	 */
	private static String getLicenseKey(String systemId) {
		// A new cipher is created on every call, so the same identifier always gives the same key;
		// validateKey relies on this to compare keys without storing any identifier.
		String result = encrypt(systemId);
		result = fixSavingLoadingProblems(result);
		return result;
	}

	/**
	 * Encode the key in hexadecimal so that it can be saved and loaded back without alteration.
	 *
	 * @param key the key to encode
	 * @return the hexadecimal encoded key
	 */
	private static String fixSavingLoadingProblems(String key) {
		return MiscUtils.hexEncode(key);
	}

	/**
	 * Check if the current system id is licensed (by reading the license file and the current system id).
	 * Throw an "invalid license key" exception if the license file is not valid
	 */
	public static void validateKey() {

		if (!isKeyValidationEnabled()) {
			Log.info("Skipping license key validation...");
			return;
		}

		Log.info("Checking license key");
		try {
			// The whole file content is compared as read, with no trimming, so the file must hold
			// the key exactly as generateKeyFile wrote it.
			File licenseFile = new File(TheConstants.licenseFilePath);
			String foundLicenseKey;
			try {
				foundLicenseKey = FileUtils.read(licenseFile);
			} catch (Exception e) {
				throw new UnexpectedError("License validation error", e);
			}
			boolean matchingLicenseKey = false;
			// A match for any one of the machine's identifiers is enough; if there are no
			// identifiers, matchingLicenseKey stays false and the key is rejected.
			for (String systemId : SystemInstance.getAllIdentifiers()) {
				String expectedLicensekey = getLicenseKey(systemId);
				if (foundLicenseKey.equals(expectedLicensekey)) {
					matchingLicenseKey = true;
					break;
				}
			}
			if (!matchingLicenseKey) {
				throw new StandardError("Invalid license key");
			}
		} catch (Throwable t) {
			// Every failure, including a read error or a mismatched key, is rethrown as one
			// StandardError that carries the translated instructions and keeps the original as its
			// cause.
			throw new StandardError(T.t("License validation failure.\n\nNotice: To move a license (if one needs to change the installation folder or the machine), then:\nOn the source installation:\n  - from the configuration window / 'About' tab\n  - deactivate the installation\n  - note: if you cannot deactivate the installation then create the file 'Phoyo.license' and restart the software. This file must be created in the data directory. This directory is indicated in the execution log (Data directory: ...)\nOn the destination installation:\n  - from the configuration window / 'About' tab\n  - activate the installation"), t);
		}
	}

	/**
	 * Tell if the license key is currently checked or not.
	 *
	 * @return {@code true} if the key is checked, {@code false} otherwise
	 */
	public static boolean isKeyValidationEnabled() {
		// The free edition is never key-checked; it is limited by getLimitationStrategy and the
		// trial check instead.
		if (isFreeEdition()) {
			return false;
		}
		// allow disabling the key validation from the command line
		if (!"true".equals(System.getProperty(KEY_VALIDATION_ENABLED_PROPERTY_KEY, "true"))) {
			return false;
		}
		return true;
	}

	/**
	 * Tell if the software is the Webcam pro edition (from the system properties)
	 */
	public static boolean isWebcamProEdition() {
		return "true".equals(System.getProperty(LICENSE_IS_WEBCAM_PRO_PROPERTY_KEY, "false"));
	}

	/**
	 * Tell if the software is the DSLR pro edition (from the system properties)
	 */
	public static boolean isDSLRProEdition() {
		return "true".equals(System.getProperty(LICENSE_IS_DSLR_PRO_PROPERTY_KEY, "false"));
	}

	/**
	 * Tell if the software is the Kiosk pro edition (from the system properties)
	 */
	public static boolean isKioskProEdition() {
		return "true".equals(System.getProperty(LICENSE_IS_KIOSK_PRO_PROPERTY_KEY, "false"));
	}

	/**
	 * Tell if the software is currently the "free version" (not "webcam pro", nor "DSLR pro", nor "Kiosk pro").
	 *
	 * @return {@code true} if the software is the "free version", {@code false} otherwise
	 */
	public static boolean isFreeEdition() {
		// With no edition flags set, all three calls return false and this returns true.
		return !isWebcamProEdition() && !(isDSLRProEdition()) && !(isKioskProEdition());
	}

	/**
	 * Give the translated name of the current edition of the software.
	 *
	 * @return the edition name
	 */
	public static String getEditionName() {
		// The order of the checks sets precedence when several flags are set: Kiosk beats DSLR,
		// which beats Webcam. For example, DSLR and Webcam both "true" gives "Standard edition".
		if (isKioskProEdition()) {
			return T.t("Kiosk edition");
		} else if (isDSLRProEdition()) {
			return T.t("Standard edition");
		} else if (isWebcamProEdition()) {
			return T.t("Basic edition");
		} else {
			return T.t("Free edition");
		}
	}

	/**
	 * Tells if the current version of the software allows using a DSLR camera
	 */
	public static boolean allowsDSLRCamera() {
		// The free edition gets every restricted feature; for this feature, Webcam pro is the only
		// edition that is refused.
		return (isFreeEdition() || isDSLRProEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows customizing the banner picture
	 */
	public static boolean allowsBannerCustomization() {
		// Always true, so the banner branches in controlConfigurationValue and
		// checkConfigurationFileChangeAllowed never act.
		return true;
	}

	/**
	 * Tells if the current version of the software allows disabling the demo watermark on screen and pictures
	 */
	public static boolean allowsPicturesWithoutDemoWatermark() {
		// this is not allowed in free edition when the usability is restricted
		return
			(!isFreeEdition())
			||
			(getLimitationStrategy() != LimitationStrategy.USABILITY && getLimitationStrategy() != LimitationStrategy.TIME_AND_USABILITY)
		;
	}

	/**
	 * Tells if the current version of the software allows putting identity descriptions on the pictures
	 */
	public static boolean allowsIdentityFormat() {
		// Identity format, payment, administration, chroma keying, slide show and QR codes share
		// one rule: only the free and Kiosk editions have them.
		return (isFreeEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows accepting payments.
	 */
	public static boolean allowsPayment() {
		return (isFreeEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows remote administration of the event via the internet
	 */
	public static boolean allowsAdministration() {
		return (isFreeEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows chroma keying for picture background customization.
	 */
	public static boolean allowsChromaKeying() {
		return (isFreeEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows video loops
	 */
	public static boolean allowsVideoLoops() {
		// Like DSLR and internet connectivity, this is refused only to the Webcam pro edition.
		return (isFreeEdition() || isDSLRProEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows using Internet connectivity, to send pictures by e-mail etc.
	 */
	public static boolean allowsInternetConnectivity() {
		return (isFreeEdition() || isDSLRProEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows using vocal assistance.
	 */
	public static boolean allowsVocalAssistance() {
		// Always true, so the vocal assistance branch in controlConfigurationValue is never taken.
		return true;
	}


	/**
	 * Tells if the current version of the software allows playing a slide show when idle.
	 */
	public static boolean allowsSlideShow() {
		return (isFreeEdition() || isKioskProEdition());
	}

	/**
	 * Tells if the current version of the software allows generating QR codes from the pictures
	 */
	public static boolean allowsQRCode() {
		return (isFreeEdition() || isKioskProEdition());
	}

	/**
	 * encrypt the given text (the unique system id)
	 * @param key the text to encrypt
	 * @return the encrypted text
	 */
	private static String encrypt(String key) {
        try {
        		// RC4 is a stream cipher with no IV here, so each freshly initialized cipher gives
        		// the same keystream and the output depends only on the input.
        		String algorithm = "RC4";
        		String stringSecretKey = "secret"; 
        		SecretKeySpec secretKey = new SecretKeySpec(stringSecretKey.getBytes(), algorithm);
        		Cipher encryptionCipher = Cipher.getInstance(algorithm);
			encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// Both the input bytes and the returned String use the platform default charset; keys
			// match only because generation and validation both go through this same conversion.
			return new String(encryptionCipher.doFinal(key.getBytes()));
		} catch (Exception e) {
			throw new UnexpectedError("License key encryption error", e);
		}
	}

	/**
	 * Change a setting value when the corresponding feature is not available in the current edition
	 *
	 * @param fieldIdentifier the configuration field identifier
	 * @param fieldValue the proposed field value
	 * @return the allowed field value
	 */
	public static Object controlConfigurationValue(String fieldIdentifier, Object fieldValue) {
		// Each check forces a value only when its feature is denied and the identifier names its
		// field. For example, in the Webcam pro edition a proposed true for the video loop
		// "enabled" field comes back false, while unrelated fields pass through unchanged.
		if (!allowsVocalAssistance()) {
			if (TheConfiguration.getFieldIdentifier(AudioConfiguration.class, "vocalAssistanceEnabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsVideoLoops()) {
			if (TheConfiguration.getFieldIdentifier(VideoLoopFormatConfiguration.class, "enabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsInternetConnectivity()) {
			if (TheConfiguration.getFieldIdentifier(EmailMediaConfiguration.class, "enabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsBannerCustomization()) {
			if (TheConfiguration.getFieldIdentifier(GlobalConfiguration.class, "bannerEnabled").equals(fieldIdentifier)) {
				return true;
			}
		}
		if (!allowsDSLRCamera()) {
			// The DSLR driver field holds a choice rather than a flag, so it is forced to the
			// "None" option.
			if (TheConfiguration.getFieldIdentifier(CameraConfiguration.class, "dslrDriverWindowsUniversalOrWindowsExclusiveOrLinuxOrMacosxOrNone").equals(fieldIdentifier)) {
				return "None";
			}
		}
		if (!allowsPayment()) {
			if (TheConfiguration.getFieldIdentifier(PaymentConfiguration.class, "enabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsIdentityFormat()) {
			if (TheConfiguration.getFieldIdentifier(IdentityFormatConfiguration.class, "enabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsChromaKeying()) {
			if (TheConfiguration.getFieldIdentifier(DecorFormatConfiguration.class, "enabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsAdministration()) {
			if (TheConfiguration.getFieldIdentifier(AdministrationConfiguration.class, "onlineAdministrationEnabled").equals(fieldIdentifier)) {
				return false;
			} else if (TheConfiguration.getFieldIdentifier(AdministrationConfiguration.class, "password").equals(fieldIdentifier)) {
				// When administration is denied, the password field is also forced to an empty
				// string.
				return "";
			}
		}
		if (!allowsSlideShow()) {
			if (TheConfiguration.getFieldIdentifier(ScreensConfiguration.class, "slideshowOnIdle").equals(fieldIdentifier)) {
				return false;
			}
		}
		if (!allowsQRCode()) {
			if (TheConfiguration.getFieldIdentifier(QrcodeMediaConfiguration.class, "enabled").equals(fieldIdentifier)) {
				return false;
			}
		}
		return fieldValue;
	}

	/**
	 * Tells if the configuration is allowed to change the given file.
	 * If not, an explicit exception is thrown.
	 *
	 * @param key the configuration file path to check
	 * @return {@code true} if the change is allowed
	 */
	public static boolean checkConfigurationFileChangeAllowed(String key) {
		// This never returns false: it either throws the edition restriction error or returns
		// true.
		if (!allowsBannerCustomization()) {
			if (TheConstants.bannerImageFilePath.equals(key)) {
				throw editionRestriction();
			}
		}
		return true;
	}

	public static StandardError editionRestriction() {
		// The message names the current edition through getEditionName, so it changes with the
		// edition flags.
		return new StandardError(MessageFormat.format(T.t("Forbidden configuration: feature not available in the {0}"), getEditionName()));
	}

	/**
	 * Tell if the license key is valid
	 * @return {@code true} if the key validation succeeds, {@code false} otherwise
	 */
	public static boolean iskeyValid() {
		// Failures that validateKey throws as an Exception give false, and a disabled validation
		// gives true because validateKey returns early.
		try {
			validateKey();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Display a license activation window (activate / deactivate), for the current system.
	 *
	 * @param active true for activation, false to remove the activation
	 */
	public static void showActivationStatusChangeWindow(boolean active) {
		try {

			String message = T.t("Enter the license key:");
			// Contact information is added only to the activation prompt, not to the deactivation
			// prompt.
			if (active) {
				message += "\n" + MessageFormat.format(T.t("(If you purchased the software but did not get a license key, please contact us: {0})"), "contact@vendor.example");
			}
			final String activationCode = JOptionPane.showInputDialog(
				null,
				message,
				(active ? T.t("Activation") : T.t("Deactivation")),
				JOptionPane.PLAIN_MESSAGE);
			// The dialog returns null when it is cancelled or closed; an empty entry is passed on,
			// and changeActivationStatus rejects it.
			if (activationCode == null) {
				// cancelled
				return;
			}
			// This throws when every identifier fails, which skips the key file step and the
			// success dialog and goes straight to the outer catch.
			String successfulSystemId = tryToChangeActivationStatus(activationCode, active);
			if (active) {
				// The key file is written for the identifier the server accepted, so validateKey
				// finds a match for it later.
				generateKeyFile(successfulSystemId);
			} else {
				try {
					// Removing the key file makes later validateKey calls fail for the paid
					// editions until the installation is activated again.
					FileUtils.delete(License.getKeyFile());
				} catch (Exception e) {
					throw new UnexpectedError(e);
				}
			}
			JOptionPane.showMessageDialog(null, T.t("Activation status successfully changed!"));
			Analytics.track(
				(active ? "Activation" : "Deactivation"),
				"code=" + activationCode);
		} catch (Throwable t) {
			// Every failure ends in an error dialog, so nothing propagates to the caller.
			ErrorManager.showErrorDialog(t);
		}
	}

	/**
	 * @param activationCode
	 * @param active
	 * @return the system id if one was successful
	 * @throws Throwable if all the system ids were a failure
	 */
	public static String tryToChangeActivationStatus(String activationCode, boolean active) {
		// Identifiers are tried in order, and the loop stops at the first one the server accepts.
		String[] systemIds = SystemInstance.getAllIdentifiers().toArray(new String[0]);
		Throwable lastError = null;
		String successfulSystemId = null;
		systemIds:
		for (String systemId : systemIds) {
			try {
				changeActivationStatus(activationCode, active, systemId);
				successfulSystemId = systemId;
				// Clearing the error means failures from earlier identifiers are not rethrown once
				// a later identifier succeeds.
				lastError = null;
				break systemIds;
			} catch (Throwable t) {
				lastError = t;
			}
		}
		// With no identifiers the loop never runs, lastError stays null, and null is returned.
		if (lastError != null) {
			// Only the last identifier's failure is reported; earlier failures are discarded.
			ErrorManager.rethrow(lastError);
		}
		return successfulSystemId;
	}

	/**
	 * Change the activation status of the current instance, on the activation server.
	 */
	public static void changeActivationStatus(String activationCode, boolean active, String systemId) {

		// An empty code is rejected before any network call is made.
		if (activationCode.length() == 0) {
			throw new StandardError(T.t("Activation code not provided !"));
		}

		// Once the build's release date is at least 180 days old, this returns without contacting
		// the server, and the caller treats that as success. For example, 200 days after release
		// the key file is written or deleted directly. With no release date known, the server is
		// always contacted.
		Date releaseDate = BuildProperties.get().getReleaseDate();
		if (releaseDate != null) {
			Date now = new Date();
			// TimeUnit.convert truncates, so 179.9 days counts as 179 and the server is still
			// contacted.
			long releasedDaysAgo = TimeUnit.DAYS.convert(now.getTime() - releaseDate.getTime(), TimeUnit.MILLISECONDS);
			if (releasedDaysAgo >= ACTIVATION_CONSTRAINT_DURATION_DAYS) {
				return;
			}
		}

		// These form fields are sent in an HTTP POST, and the machine identifier goes in
		// "registered_domain".
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("secret_key", "YOUR_SECRET_KEY");
		arguments.put("slm_action", active ? "slm_activate" : "slm_deactivate");
		arguments.put("license_key", activationCode);
		arguments.put("registered_domain", systemId);
		URL url;
		try {
			url = new URL("http://www.vendor.example");
			String response = FileUtils.read(MiscUtils.sendHttpPost(url, arguments));
			// The result is pulled out of the response text with a regular expression; the
			// non-greedy group stops at the next quote.
			String result = TextUtils.extractCapturedGroup(response, "\"result\":\"(.*?)\"", 1);
			if (!"success".equals(result)) {
				String errorMessage = TextUtils.extractCapturedGroup(response, "\"message\":\"(.*?)\"", 1);
				// Before the message is shown, any raw identifier in it is replaced by its hex
				// form.
				errorMessage = errorMessage.replace(systemId, MiscUtils.hexEncode(systemId));
				throw new StandardError(errorMessage);
			}
		} catch (Throwable t) {
			// Every failure, including a rejection reported by the server, is wrapped with its
			// details; tryToChangeActivationStatus catches this to try the next identifier.
			throw new StandardError(MessageFormat.format(T.t("Activation status change failed.\nDetails: {0}"), t.toString()), t);
		}
	}

	/**
	 * Check that the trial period is not over (free edition with a time limitation only).
	 * An error is thrown otherwise.
	 */
	public static void checkStartupAuthorizations() {
		// check that the trial period is still OK
		if (
			(isFreeEdition())
			&&
			(getLimitationStrategy() == LimitationStrategy.TIME || getLimitationStrategy() == LimitationStrategy.TIME_AND_USABILITY)
		) {
			// The trial check runs only for the free edition under TIME or TIME_AND_USABILITY.
			long currentTime = System.currentTimeMillis();
			// check that the current time is after the latest startup: detect a system clock set back in the past
			long lastStartupTime = getStartupTime(LAST_STARTUP_TIME_KEY);
			// -1 means no time has been stored yet. A stored last startup later than now means the
			// clock was moved back, and startup is refused.
			if ((lastStartupTime != -1) && (lastStartupTime > currentTime)) {
				Analytics.track("Failure", "System clock inconsistency detected");
				throw new StandardError(T.t("Failed to check the trial period.\nSystem clock inconsistency detected!"));
			}
			// The latest startup is recorded before the expiry test, so every start is stored,
			// including one that ends up refused as expired.
			updateStartupTime(LAST_STARTUP_TIME_KEY, currentTime);
			long firstStartupTime = getStartupTime(FIRST_STARTUP_TIME_KEY);
			// On the first run the current time becomes the trial start, so elapsedTime is 0.
			if (firstStartupTime == -1) {
				// first run
				updateStartupTime(FIRST_STARTUP_TIME_KEY, currentTime);
				firstStartupTime = currentTime;
			}
			long elapsedTime = currentTime - firstStartupTime;
			// With the default 30 days, 30*24*60*60 is computed as the int 2,592,000 and then
			// multiplied by 1000L, giving 2,592,000,000 ms.
			long allowedTime = TIME_LIMITATION_DURATION_DAYS * 24 * 60 * 60 * 1000L;
			// Reaching the limit exactly already counts as expired.
			if (elapsedTime >= allowedTime) {
				Analytics.track("Denial", "Trial period expired");
				throw new StandardError(MessageFormat.format(T.t("The {0} days trial period has expired!"), TIME_LIMITATION_DURATION_DAYS) + "\n" + "(" + TheConstants.purchaseInformationURL + ")");
			} else {
				long remainingTime = allowedTime - elapsedTime;
				// Remaining time is rounded up to whole days: 1 ms left shows 1 day, and 29.5 days
				// left shows 30.
				long remainingDays = (long)Math.ceil((double)remainingTime / (double)(24 * 60 * 60 * 1000L));
				Analytics.track("Trial", "remaining days: " + remainingDays);
				// This modal dialog appears on every trial startup until the trial expires.
				JOptionPane.showMessageDialog(
					null,
					MessageFormat.format(T.t("Trial mode (remaining days: {0})"), remainingDays),
					T.t("Information"),
					JOptionPane.INFORMATION_MESSAGE
				);
			}
		}
	}

	/**
	 * Returns -1 when the key is absent; a stored value that is not a number throws
	 * NumberFormatException.
	 */
	private static long getStartupTime(String key) {
		Properties properties = SystemInstance.getProperties();
		String propertyValue = properties.getProperty(key);
		if (propertyValue == null) {
			return -1;
		} else {
			return Long.valueOf(propertyValue);
		}
	}

	/**
	 * The whole property set is read, changed and written back through SystemInstance on each
	 * update.
	 */
	private static void updateStartupTime(String key, long time) {
		Properties properties = SystemInstance.getProperties();
		properties.setProperty(key, Long.toString(time));
		SystemInstance.setProperties(properties);
	}

	/** the chosen strategy depends on the system identifier */
	private static LimitationStrategy limitationStrategy;
	/**
	 * Give the usage limitation strategy of the free edition.
	 * @return the limitation strategy
	 */
	public static LimitationStrategy getLimitationStrategy() {
		// Computed on first use and then cached, so later changes to the override property or the
		// identifier have no effect.
		if (limitationStrategy == null) {
			// warning: the code and the enum declaration order should be carefully construct (DO NOT CHANGE !!)
			long systemNumber = 0;
			// The character codes of the identifier are summed, and the sum modulo 3 picks a
			// constant by its ordinal. For example, "AB" gives 65+66=131, and 131%3=2 selects
			// TIME_AND_USABILITY. Reordering the enum would therefore change the strategy of
			// existing machines.
			for (char c : SystemInstance.getIdentifier().toCharArray()) {
				systemNumber += c;
			}
			int strategyIndex = (int)(systemNumber % LimitationStrategy.values().length);
			// The derived value is used only as the default for the override property on the next
			// line; an invalid property value throws at that point.
			limitationStrategy = LimitationStrategy.values()[strategyIndex];
			// allow overriding the default strategy from the system properties
			limitationStrategy = LimitationStrategy.valueOf(System.getProperty(LIMITATION_STRATEGY_PROPERTY_KEY, limitationStrategy.toString()));
		}
		return limitationStrategy;
	}

}
