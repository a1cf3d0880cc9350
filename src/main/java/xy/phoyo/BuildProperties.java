/*
 * Reads the build.properties resource once into a shared instance and exposes its release date,
 * build number and version entries.
 */
package xy.phoyo;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import xy.phoyo.error.UnexpectedError;

public class BuildProperties {
	/**
	 * Loaded eagerly when the class initializes. A missing or unreadable resource throws
	 * UnexpectedError at that point, which fails the first use of the class.
	 */
	private static BuildProperties INSTANCE = new BuildProperties(BuildProperties.class.getResourceAsStream("/build.properties"));
	
	public static BuildProperties get() {
		return INSTANCE;
	}
	
	private Properties properties = new Properties();
	
	public BuildProperties(InputStream resourceAsStream) {
		try {
			properties.load(resourceAsStream);
		} catch (Exception e) {
			throw new UnexpectedError("Failed to read build properties resource: " + e.toString(), e);
		}
	}
	
	public Date getReleaseDate() {
		final String releaseDate = properties.getProperty("releaseDate");
		// Returns null when releaseDate is absent. A value not in yyyy-MM-dd form raises
		// UnexpectedError.
		if (releaseDate == null) return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(releaseDate);
		} catch (ParseException e) {
			throw new UnexpectedError(e);
		}
	}
	
	public int getBuildNumber() {
		// A missing or non-numeric buildId throws NumberFormatException.
		return Integer.valueOf(properties.getProperty("buildId"));
	}
	
	public String getVersion() {
		// Null when appVersion is absent.
		return properties.getProperty("appVersion");
	}

}
