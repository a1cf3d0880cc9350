package xy.phoyo.util;

import java.util.Locale;

/**
 * Tells on which kind of operating system the program runs, from the "os.name" system property.
 */
public class OsCheck {

	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	private static OSType detectedOS;

	public static OSType getOperatingSystemType() {
		if (detectedOS == null) {
			String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
			if (osName.contains("mac") || osName.contains("darwin")) {
				detectedOS = OSType.MacOS;
			} else if (osName.contains("win")) {
				detectedOS = OSType.Windows;
			} else if (osName.contains("nux")) {
				detectedOS = OSType.Linux;
			} else {
				detectedOS = OSType.Other;
			}
		}
		return detectedOS;
	}
}
