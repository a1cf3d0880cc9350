package xy.phoyo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import xy.phoyo.Analytics;
import xy.phoyo.Log;
import xy.phoyo.TheConstants;
import xy.phoyo.TheDatabase;
import xy.phoyo.error.UnexpectedError;

/**
 * A utility that identifies the current system instance and stores some
 * properties associated with it in Internet / in temporary folder / in
 * database
 * 
 */
public class SystemInstance {
	/**
	 * Prints the current system instance identifier
	 * 
	 * @param args Ignored
	 */
	public static void main(String[] args) {
		System.out.println("Current system instance id: " + getIdentifier());
	}

	/**
	 * Identifies the current system instance
	 */
	public static String getIdentifier() {
		// Method 4 is the current one. The others remain only as legacy identifiers.
		return getIdentifier4();
	}

	/**
	 * Gets the creation date of the root of the temporary folder as seen in
	 * the file system of the OS. The format is in English
	 */
	private static String getIdentifier1_en() {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		File systemRoot = tmpDir;
		// This walks up to the root of the temporary folder's path, for example the drive root on
		// Windows.
		while (systemRoot.getParentFile() != null)
			systemRoot = systemRoot.getParentFile();
		Path path = Paths.get(systemRoot.getPath());
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
		FileTime systemRootCreationDate = attributes.creationTime();
		// "MMM" gives a locale-dependent month abbreviation, so the English and French variants
		// give different strings for the same instant. UTC keeps the result independent of the
		// time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(systemRootCreationDate.toMillis()));
	}

	/**
	 * Gets the creation date of the root of the temporary folder as seen in
	 * the file system of the OS. The format is in French
	 */
	private static String getIdentifier1_fr() {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		File systemRoot = tmpDir;
		while (systemRoot.getParentFile() != null)
			systemRoot = systemRoot.getParentFile();
		Path path = Paths.get(systemRoot.getPath());
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
		FileTime systemRootCreationDate = attributes.creationTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.FRENCH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(systemRootCreationDate.toMillis()));
	}

	/**
	 * Gets the creation date of the root of the temporary folder as seen in
	 * the file system of the OS. The format is in milliseconds
	 */
	private static String getIdentifier2() {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		File systemRoot = tmpDir;
		while (systemRoot.getParentFile() != null)
			systemRoot = systemRoot.getParentFile();
		Path path = Paths.get(systemRoot.getPath());
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
		FileTime systemRootCreationDate = attributes.creationTime();
		return Long.toString(systemRootCreationDate.toMillis());
	}

	/**
	 * Gets the path of the home directory in which every non-alphanumeric
	 * character is replaced by an underscore
	 */
	private static String getIdentifier3() {
		// Any character outside ASCII letters and digits, including accented letters, becomes "_".
		// For example, "/home/ab" gives "_home_ab", and distinct paths can map to the same
		// identifier.
		return System.getProperty("user.home").replaceAll("[^a-zA-Z0-9]", "_");
	}

	/**
	 * Creates an identification file if it does not exist in user home
	 * folder, then gets its creation date
	 */
	private static String getIdentifier4() {
		File userHomeDir = new File(System.getProperty("user.home"));
		// The identifier lasts only as long as this file. Deleting it yields a new identifier on
		// the next call.
		File identificationFile = new File(userHomeDir, ".psid");
		if (!identificationFile.exists())
			try {
				FileUtils.createFile(identificationFile);
			} catch (Exception e) {
				throw new UnexpectedError(e);
			}
		Path path = Paths.get(identificationFile.getPath());
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
		// Where the file system has no creation time, NIO returns an implementation-specific
		// value, typically the last-modified time or the epoch.
		FileTime creationDate = attributes.creationTime();
		return Long.toString(creationDate.toMillis());
	}

	/**
	 * Gets some legacy identifiers
	 */
	public static List<String> getLegacyIdentifiers() {
		// Each legacy method fails on its own and is only tracked. The list may therefore hold
		// fewer than four values, and positions are not fixed.
		List<String> result = new ArrayList<String>();
		try {
			result.add(getIdentifier1_en());
		} catch (Throwable t) {
			Analytics.track("Failure(license - system identification method 1_en)", MiscUtils.getPrintedStackTrace(t));
		}
		try {
			result.add(getIdentifier1_fr());
		} catch (Throwable t) {
			Analytics.track("Failure(license - system identification method 1_fr)", MiscUtils.getPrintedStackTrace(t));
		}
		try {
			result.add(getIdentifier2());
		} catch (Throwable t) {
			Analytics.track("Failure(license - system identification method 2)", MiscUtils.getPrintedStackTrace(t));
		}
		try {
			result.add(getIdentifier3());
		} catch (Throwable t) {
			Analytics.track("Failure(license - system identification method 3)", MiscUtils.getPrintedStackTrace(t));
		}
		return result;
	}

	/**
	 * Gets the current identifier as well as some legacy identifiers
	 */
	public static List<String> getAllIdentifiers() {
		List<String> result = new ArrayList<String>();
		result.addAll(getLegacyIdentifiers());
		// The current identifier is always last. A failure here propagates, unlike the legacy
		// ones.
		result.add(getIdentifier());
		return result;
	}

	/**
	 * Gets the properties associated with the
	 * {@link #getIdentifier() current instance}
	 */
	public static Properties getProperties() {
		Properties result = new Properties();

		// Sources are merged in the order database, temporary folder, Internet. For a key present
		// in several sources, the later one wins, so Internet values override the others. A source
		// that fails returns null and is skipped.
		Properties properties = getPropertiesFromDatabase();
		if (properties != null)
			result.putAll(properties);

		properties = getPropertiesFromTmpDir();
		if (properties != null)
			result.putAll(properties);

		properties = getPropertiesFromInternet();
		if (properties != null)
			result.putAll(properties);

		// The merged result is written back to all three stores, so a key found in one store is
		// copied into the others.
		setProperties(result);
		return result;
	}

	/**
	 * Sets the properties associated with the {@link #getIdentifier() current
	 * instance}
	 * 
	 * @param properties
	 */
	public static void setProperties(Properties properties) {
		// Internet and temporary folder failures are only logged. The database write is attempted
		// regardless.
		setPropertiesToInternet(properties);
		setPropertiesToTmpDir(properties);
		setPropertiesToDatabase(properties);
	}

	/**
	 * Gets the properties associated with the {@link #getIdentifier() current
	 * instance} from Internet
	 */
	public static Properties getPropertiesFromInternet() {
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("action", "read");
		arguments.put("fileName", getInternetFileName());
		try {
			URL url = new URL(TheConstants.openFilesInterfaceURL);
			Properties properties = new Properties();
			properties.load(MiscUtils.sendHttpPost(url, arguments));
			return properties;
		} catch (Throwable t) {
			Log.error(t.toString());
		}
		return null;
	}

	/**
	 * Sets the properties associated with the {@link #getIdentifier() current
	 * instance} to Internet
	 * 
	 * @param properties
	 */
	public static void setPropertiesToInternet(Properties properties) {
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("action", "write");
		arguments.put("fileName", getInternetFileName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Serialization into memory; the IOException is ignored.
			properties.store(out, null);
		} catch (IOException e) {
		}
		arguments.put("content", out.toString());
		try {
			URL url = new URL(TheConstants.openFilesInterfaceURL);
			MiscUtils.sendHttpPost(url, arguments);
		} catch (Throwable t) {
			Log.error(t.toString());
		}
	}

	/**
	 * Gets the properties associated with the {@link #getIdentifier() current
	 * instance} from temporary folder
	 */
	public static Properties getPropertiesFromTmpDir() {
		File propertiesFile = getTmpDirPropertiesFile();
		try {
			// A missing file is reported as null, the same as a read failure.
			if (!propertiesFile.exists())
				return null;
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(FileUtils.readBinary(propertiesFile)));
			return properties;
		} catch (Throwable t) {
			Log.error(t.toString());
		}
		return null;
	}

	/**
	 * Sets the properties associated with the {@link #getIdentifier() current
	 * instance} to temporary folder
	 * 
	 * @param properties
	 */
	public static void setPropertiesToTmpDir(Properties properties) {
		File propertiesFile = getTmpDirPropertiesFile();
		FileOutputStream propertiesFileStream = null;
		try {
			// This overwrites the whole file with the given properties.
			propertiesFileStream = new FileOutputStream(propertiesFile);
			properties.store(propertiesFileStream, null);
		} catch (Throwable t) {
			Log.error(t.toString());
		} finally {
			if (propertiesFileStream != null)
				try {
					propertiesFileStream.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Gets the properties associated with the {@link #getIdentifier() current
	 * instance} from database
	 */
	public static Properties getPropertiesFromDatabase() {
		String databaseBackupKey = getDatabaseKey();
		TheDatabase.MetaData databaseBackup = TheDatabase.getUniqueMetaData(databaseBackupKey);
		if (databaseBackup != null)
			try {
				Properties properties = new Properties();
				properties.load(new ByteArrayInputStream(databaseBackup.getValue().getBytes()));
				return properties;
			} catch (Throwable t) {
				Log.error(t.toString());
			}
		return null;
	}

	/**
	 * Sets the properties associated with the {@link #getIdentifier() current
	 * instance} to database
	 * 
	 * @param properties
	 */
	public static void setPropertiesToDatabase(Properties properties) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			properties.store(out, null);
		} catch (Throwable t) {
			Log.error(t.toString());
		}
		String databaseBackupKey = getDatabaseKey();
		TheDatabase.setUniqueMetaData(new TheDatabase.MetaData(databaseBackupKey, out.toString()));
	}

	/**
	 * Deletes the properties associated with the {@link #getIdentifier()
	 * current instance} from Internet
	 * 
	 * @throws Exception
	 */
	public static void deletePropertiesFromInternet() throws Exception {
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("action", "delete");
		arguments.put("fileName", getInternetFileName());
		URL url = new URL(TheConstants.openFilesInterfaceURL);
		// This is the only Internet operation that reports failure to its caller. Any response
		// containing "Error" is thrown with the response text.
		String response = FileUtils.read(MiscUtils.sendHttpPost(url, arguments));
		if (response.contains("Error"))
			throw new Exception(response);
	}

	/**
	 * Deletes the properties associated with the {@link #getIdentifier()
	 * current instance} from database
	 */
	public static void deletePropertiesFromDatabase() {
		TheDatabase.removeMetaData(TheDatabase.getUniqueMetaData(getDatabaseKey()));
	}

	/**
	 * Deletes the properties associated with the {@link #getIdentifier()
	 * current instance} from temporary folder
	 * 
	 * @throws Exception
	 */
	public static void deletePropertiesFromTmpDir() throws Exception {
		FileUtils.delete(getTmpDirPropertiesFile());
	}

	/**
	 * Gets the encoded file name on Internet where the properties associated
	 * with the {@link #getIdentifier() current instance} will be stored
	 */
	public static String getInternetFileName() {
		// The Internet name, the temporary file name and the database key are all derived from the
		// current identifier. If the identifier changes, previously stored properties are no
		// longer found. Each call reads the identifier again.
		return MiscUtils.hexEncode(getIdentifier()) + ".dat";
	}

	/**
	 * Gets the file where the properties associated with the
	 * {@link #getIdentifier() current instance} will be stored
	 */
	public static File getTmpDirPropertiesFile() {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		return new File(tmpDir, MiscUtils.hexEncode(getIdentifier()) + ".dat");
	}

	/**
	 * Gets the key to the database where the properties associated with the
	 * {@link #getIdentifier() current instance} will be stored
	 */
	public static String getDatabaseKey() {
		return MiscUtils.hexEncode(getIdentifier()) + ".dat";
	}

}
