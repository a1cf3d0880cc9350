package xy.phoyo.util;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.device.audio.Audio;
import xy.phoyo.device.audio.Sound;
import xy.phoyo.feature.format.CollageFormat;
import xy.phoyo.feature.format.DecorFormat;
import xy.phoyo.feature.format.IdentityFormat;
import xy.phoyo.feature.format.MontageFormat;
import xy.phoyo.feature.format.RawFormat;
import xy.phoyo.feature.format.SimpleVideoFormat;
import xy.phoyo.feature.format.VideoLoopFormat;
import xy.phoyo.translation.T;

/**
 * A sound cache that has a predefined working instance
 * 
 * 
 */
public class SoundCache extends AbstractFileCache<Sound> {
	/**
	 * A predefined instance whose entries never expire
	 */
	public static final SoundCache PHOYO_INSTANCE = new SoundCache() {
		// Every entry stored through put gets Long.MAX_VALUE as its modification time stamp,
		// whatever the caller passes, so the real file time never reaches the cache. This is how
		// this instance keeps its entries from expiring.
		@Override
		public FileCachedStructure put(String filePath, Object data,
				long lastKnownModificationTimeStamp) {
			return super.put(filePath, data, Long.MAX_VALUE);
		}
	};

	/**
	 * Initializes a cache with the configured sound cache size
	 */
	protected SoundCache() {
		// Capacity comes from configuration when the cache is built, so later changes to
		// soundCacheSize do not resize an existing cache.
		super(TheConfiguration.AudioConfiguration.soundCacheSize);
	}

	@Override
	protected Sound loadData(File file) {
		return Sound.load(file);
	}

	/**
	 * Joins the given sounds and returns the result as a new sound. The output
	 * is cached
	 * 
	 * @param sounds
	 */
	public Sound join(Sound... sounds) {
		// The cache key is the path of a virtual file derived from the sounds, so a joined result
		// is found again only when the same key is derived.
		String virtualFilePath = Sound.getJoinedSoundsVirtualFile(sounds)
				.getPath();
		// Lookup and store both use the corrected form of the key, so that a hit and a later store
		// agree.
		virtualFilePath = correctFilePath(virtualFilePath);
		FileCachedStructure cachedStructure = getCachedStructure(virtualFilePath);
		if (cachedStructure == null) {
			// Audio.join runs only on a cache miss. The result is stored with Long.MAX_VALUE so it
			// is never treated as outdated.
			Sound joinedSounds = Audio.join(sounds);
			cachedStructure = new FileCachedStructure(joinedSounds,
					Long.MAX_VALUE);
			putCachedStructure(virtualFilePath, cachedStructure);
		}
		// An entry may hold a Thrown instead of a sound. It is rethrown here rather than cast, and
		// the cast would fail anyway.
		if (cachedStructure.data instanceof Thrown)
			((Thrown) cachedStructure.data).rethrow();
		return (Sound) cachedStructure.data;
	}

	/**
	 * Gets the cached sound. If <code>filePath</code> is one of the known
	 * speech files, then the localized version of the sound is returned
	 * instead
	 */
	@Override
	public Sound get(String filePath) {
		// Only an exact match on a non-localized speech constant is redirected. Any other path is
		// looked up unchanged. The map is rebuilt and every text translated on each call.
		if (getLocalizedSpeechTextByNonLocalizedFilePath().containsKey(filePath))
			filePath = getLocalizedFilePath(filePath);
		return super.get(filePath);
	}

	/**
	 * Removes a file from cache. If the cache does not contain this file, then
	 * nothing happens. This method does not delete anything from file system
	 * 
	 * @param filePath
	 */
	@Override
	public void remove(String filePath) {
		// This uses the same redirection as get, so remove targets the key that get would have
		// used.
		if (getLocalizedSpeechTextByNonLocalizedFilePath().containsKey(filePath))
			filePath = getLocalizedFilePath(filePath);
		super.remove(filePath);
	}

	/**
	 * Checks that the given sound can be streamed
	 * 
	 * @param sound
	 */
	public static void check(Sound sound) {
		// The stream is discarded. The check relies only on Audio.getStream failing for a sound
		// that cannot be streamed.
		Audio.getStream(sound);
	}

	/**
	 * Using {@link T} object, retrieves the localized texts of the speech
	 * sounds that are shipped with Phoyo. The parameters are formatted using
	 * {@link MessageFormat}
	 */
	public static Map<String, String> getLocalizedSpeechTextByNonLocalizedFilePath() {
		// A LinkedHashMap keeps entries in the order they are put below. The texts are translated
		// at call time, so they follow the current locale.
		Map<String, String> result = new LinkedHashMap<String, String>();

		result.put(TheConstants.welcomeSpeechFilePath, T.t("Hello and welcome"));
		result.put(TheConstants.paymentSpeechFilePath, T
				.t("Please pay the displayed amount"));
		result.put(TheConstants.formatSelectionSpeechFilePath, T
				.t("Indicate the type of photograph you want to get"));
		// The "(For effect selection)" prefix keeps this translation key distinct from the format
		// selection text, which has the same wording.
		result
				.put(
						TheConstants.effectSelectionSpeechFilePath,
						T
								.t("(For effect selection) Indicate the type of photograph you want to get"));
		result
				.put(TheConstants.mediaSelectionSpeechFilePath, T
						.t("Please choose a format"));
		result.put(TheConstants.paymentSpeech2FilePath, T
				.t("Press the green button to continue"));
		// All positioning texts share one translation key and differ only by the {0} format kind.
		// A translation passes through MessageFormat, where a single quote starts a quoted section
		// and is dropped, so a literal apostrophe must be written as two.
		result
				.put(
						TheConstants.identityFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										IdentityFormat.getKind()));
		result
				.put(
						TheConstants.rawFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										RawFormat.getKind()));
		result
				.put(
						TheConstants.montageFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										MontageFormat.getKind()));
		result
				.put(
						TheConstants.collageFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										CollageFormat.getKind()));
		result
				.put(
						TheConstants.decorFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										DecorFormat.getKind()));
		result
				.put(
						TheConstants.simpleVideoFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										SimpleVideoFormat.getKind()));
		result
				.put(
						TheConstants.videoLoopFormatPositioningSpeechFilePath,
						MessageFormat
								.format(
										T
												.t("(For the {0} format) Place as well as possible your face in this picture.\nWhen you are ready, then press the green button to continue"),
										VideoLoopFormat.getKind()));
		result
				.put(
						TheConstants.previewSpeechFilePath,
						T
								.t("If you are satisfied with this picture, \nthen press the green button to continue, \notherwise press the red button to retry"));
		result.put(TheConstants.shootingSpeechFilePath, T
				.t("Get ready, you will be photographed in a few seconds"));
		result.put(TheConstants.thankfulSpeechFilePath, T.t("Thanks for your visit"));
		result.put(TheConstants.fileDropingSpeechFilePath, T
				.t("Please wait while transferring the file"));
		result.put(TheConstants.fileDropingSuccessSpeechFilePath, T
				.t("The file was successfully transferred"));
		result
				.put(
						TheConstants.emailAddressSpeechFilePath,
						T
								.t("Please type your email address. When you are done typing, Use the <Finish> key to continue"));
		result.put(TheConstants.emailSendingSpeechFilePath, T
				.t("Please wait. The email is being sent"));
		result.put(TheConstants.emailSendingSuccessSpeechFilePath, T
				.t("The email has been sent successfully"));
		result.put(TheConstants.emailQueuingSuccessSpeechFilePath, T
				.t("The email has been queued successfully"));
		result.put(TheConstants.sharingFileUploadSpeechFilePath, T
				.t("Please wait. The file is being uploaded"));
		result
				.put(
						TheConstants.sharingQRCodeSpeechFilePath,
						T
								.t("Please scan the code displayed on the screen. When you're finished, press the green button to continue"));
		result.put(TheConstants.sharingSuccessSpeechFilePath, T
				.t("Your photograph has been successfully shared"));
		result.put(TheConstants.lastRetrySpeechFilePath, T.t("Caution, this is the last attempt"));
		result
				.put(
						TheConstants.selectionValidationSpeechFilePath,
						T
								.t("When you are sure of your choice, then press the green button to confirm"));
		result.put(TheConstants.printingSpeechFilePath, T
				.t("Please wait a few moments and collect your prints"));
		result.put(TheConstants.sendingToPrinterSpeechFilePath, T
				.t("Sending the picture to the printer"));
		result.put(TheConstants.errorDisplaySpeechFilePath, T
				.t("The session was interrupted because of a system error"));
		result.put(TheConstants.waitSpeechFilePath, T.t("Please wait a few moments"));
		return result;
	}

	/**
	 * Returns the localized file path of the given file path in a Locale
	 * sensitive way thanks to {@link T#getMostSuitedLocale()}.
	 * <p>
	 * The language code of the locale is appended to the file name, before
	 * the extension, preceded by an underscore. The base locale gets no
	 * suffix
	 * 
	 * @param filePath
	 */
	public static String getLocalizedFilePath(String filePath) {
		Locale currentLocale = T.getMostSuitedLocale();
		String localeSuffix;
		// Only the language is used, so two locales sharing a language get the same suffix. For
		// example, "speech/welcome.wav" in a French locale becomes "speech/welcome_fr.wav".
		if (currentLocale.equals(T.BASE_LOCALE))
			localeSuffix = "";
		else
			localeSuffix = "_" + currentLocale.getLanguage();
		File file = new File(filePath);
		// For a bare file name the parent is null, and File then treats the child alone as the
		// path, so no directory is prepended.
		File localizedFile = new File(file.getParent(), FileUtils
				.removeFileNameExtension(file.getName())
				+ localeSuffix
				+ "."
				+ FileUtils.getFileNameExtension(file.getName()));
		return localizedFile.getPath();
	}

}
