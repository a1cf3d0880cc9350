package xy.phoyo.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads the "System.ini" properties file and sets its values as system
 * properties
 * 
 */
public class SysyemIniProperties {
	private static SysyemIniProperties instance;

	/**
	 * Loads "System.ini" and sets each of its entries, with environment
	 * variables resolved, as a system property
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void load() throws FileNotFoundException, IOException {
		Properties ini = new Properties();
		// The relative path is resolved against the working directory, so "System.ini" is looked
		// up there.
		ini.load(new FileReader("System.ini"));
		Enumeration<?> keys = ini.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = ini.getProperty(key);
			// Environment variables are resolved before the value is set. An existing system
			// property with the same key is overwritten.
			value = TextUtils.resolveEnvVars(value);
			System.setProperty(key, value);
		}
	}

}
