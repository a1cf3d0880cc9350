/*
 * Starts the application or, with a leading --run-class option, hands control to another class's
 * main without any initialization. The normal path runs in this order: initialize system
 * properties, error handling, configuration, locale, look and feel, database and analytics;
 * register a shutdown hook that finalizes; count the execution; check OS compatibility and startup
 * authorizations; apply the command-line options; then, on the Swing event thread, show the
 * control window and run the first-run and startup steps while it shows busy. The static
 * initialized flag is shared by initializeApplication and finalizeApplication so that both can be
 * called repeatedly without harm.
 */
package xy.phoyo;

import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import xy.phoyo.License.LimitationStrategy;
import xy.phoyo.TheConfiguration.CameraConfiguration;
import xy.phoyo.TheConfiguration.DecorFormatConfiguration;
import xy.phoyo.TheConfiguration.ExecutionWindowConfiguration;
import xy.phoyo.TheConfiguration.GlobalConfiguration;
import xy.phoyo.TheConfiguration.LoggingConfiguration;
import xy.phoyo.TheConfiguration.PrintingConfiguration;
import xy.phoyo.TheConfiguration.SystemConfiguration;
import xy.phoyo.TheDatabase.MetaData;
import xy.phoyo.device.camera.Camera;
import xy.phoyo.device.camera.FrameFormat;
import xy.phoyo.device.printer.FormattedPicturePrintingManager;
import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.filter.vision.MediaPipeMeetSegmentationProcessor;
import xy.phoyo.translation.T;
import xy.phoyo.util.ContactUtils;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.ImageUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SessionTheme;
import xy.phoyo.util.SystemInstance;
import xy.phoyo.util.TextUtils;
import xy.phoyo.window.ConfigurationWindow;
import xy.phoyo.window.ControlWindow;
import xy.phoyo.window.component.WindowsLookAndFeelConfiguration;

public class Main {
	/**
	 * Each option except --run-class takes exactly two values after it, and the loop in main
	 * consumes those values together with the option.
	 */
	private static final String RUN_CLASS_COMMAND_LINE_OPTION = "--run-class";
	private static final String INITIALIZE_CONFIG_COMMAND_LINE_OPTION = "--initialize-config";
	private static final String OVERRIDE_CONFIG_COMMAND_LINE_OPTION = "--override-config";
	private static final String DEFINE_SYSTEM_PROPERTY_COMMAND_LINE_OPTION = "--define";

    /**
     * The database meta-data key is built from ConfigurationWindow's class name, so renaming that
     * class changes the key, and getExecutionCount then starts again from 0.
     */
    private static final String EXECUTION_COUNT_KEY = ConfigurationWindow.class.getName() + ".EXECUTION_COUNT_KEY";
    /**
     * Matched with startsWith and no trailing dot, so names like xy.phoyo.args also qualify.
     */
    private static final String COMMAND_LINE_ARGUMENT_SYSTEM_PROPERTY_NAME_PREFIX = "xy.phoyo.arg";

    private static boolean initialized = false; // See initializeApplication method below

    public static void main(String[] args) throws Exception {
    	// --run-class is only recognized as the very first argument. For example, "--run-class a.B
    	// x y" calls a.B.main with {"x", "y"}.
    	if ((args.length > 0)&&(args[0].equals(RUN_CLASS_COMMAND_LINE_OPTION))) {
    		if (args.length < 2) throw new StandardError(getUsageText(args));
    		
    		String className = args[1];
        	// The target must have a public main(String[]); it is invoked with a null receiver, so
        	// it must also be static.
        	Method method = Class.forName(className).getMethod("main", new Class[] { String[].class });
        	
        	String[] classArgs = Arrays.copyOfRange(args, 2, args.length);
        	// The array is wrapped in an Object[] so that invoke passes it as the single String[]
        	// parameter instead of spreading it as varargs.
        	method.invoke(null, new Object[] { classArgs });
        	
        	return;
    	}
    	
        initializeApplication();
        
        // The hook is registered after initialization, and finalizeApplication still returns early
        // if the initialized flag was never set.
        Runtime.getRuntime().addShutdownHook(
        	new Thread() {
                public void run() {
                	finalizeApplication();
                }
            }
        );
        
        // This reads and writes through TheDatabase, so it must come after initializeApplication.
        incrementExecutionCount();
        
        // Both checks may throw, which ends startup before any window is shown.
        checkCompatibility();

        License.checkStartupAuthorizations();
        
    	Log.info("Build Id: " + BuildProperties.get().getBuildNumber());
    	Log.info("Data directory: " + TheConstants.dataDirectoryPath);

        List<String> extendedArgumentList = new ArrayList<String>(Arrays.asList(args));
        // The TreeSet visits property names in lexical order, so xy.phoyo.arg10 comes before
        // xy.phoyo.arg2. For example, arg1="--define", arg2="k", arg3="v" form one complete
        // option.
        for (String systemPropertyName : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
        	if (systemPropertyName.startsWith(COMMAND_LINE_ARGUMENT_SYSTEM_PROPERTY_NAME_PREFIX)) {
        		extendedArgumentList.add(System.getProperty(systemPropertyName));
        	}
        }
        
        args = extendedArgumentList.toArray(new String[extendedArgumentList.size()]);

    	// Any token that is not one of the three options, including an option value out of place,
    	// raises the usage error.
    	for (int iArg = 0; iArg < args.length; ++iArg) {
    		if (args[iArg].equals(DEFINE_SYSTEM_PROPERTY_COMMAND_LINE_OPTION)) {
        		// This requires two more elements after the option. For example, with length 2 and
        		// --define at index 0, 2 < 3 throws.
        		if (args.length < iArg + 3) throw new StandardError(getUsageText(args));
        		
        		String propertyName = args[++iArg], propertyValueString = args[++iArg];
        		
    			Log.info("Defining system property: " + propertyName + "=" + propertyValueString);
    			MiscUtils.defineSystemProperty(propertyName, propertyValueString);
    		} else if (args[iArg].equals(OVERRIDE_CONFIG_COMMAND_LINE_OPTION)) {
        		if (args.length < iArg + 3) throw new StandardError(getUsageText(args));
        		
        		String paramName = args[++iArg], paramValueString = args[++iArg];
        		
        		Field field = TheConfiguration.getFieldFromIdentifier(paramName);
        		
    			Log.info("Overriding configuration value: " + paramName + "=" + paramValueString);
    			// Fields are static, hence the null target. This runs after TheConfiguration.load,
    			// so it replaces the value read from the file.
    			field.set(null, TheConfiguration.deserialize(paramValueString, field));
    		} else if (args[iArg].equals(INITIALIZE_CONFIG_COMMAND_LINE_OPTION)) {
        		if (args.length < iArg + 3) throw new StandardError(getUsageText(args));
        		
        		String fieldId = args[++iArg], paramValueString = args[++iArg];
        		Field field = TheConfiguration.getFieldFromIdentifier(fieldId);

        		// Honor initialization only if the field value is not already initialized
        		if (new File(TheConstants.configurationFilePath).exists()) {
            		Properties p = new Properties();
            		p.load(new ByteArrayInputStream(FileUtils.readBinary(new File(TheConstants.configurationFilePath))));
        			if (p.keySet().contains(fieldId)) {
        				Log.info("Skipping configuration field value initialization: " + fieldId + ". Already initialized!");
        				// iArg has already been moved past both values, so continue resumes at the
        				// next option.
        				continue;
        			}
        		}
        		Log.info("Initializing configuration value: " + fieldId + "=" + paramValueString);
        		field.set(null, TheConfiguration.deserialize(paramValueString, field));
    		} else {
    			throw new StandardError(getUsageText(args));
    		}
    	}
        
        // All window work is posted to the Swing event thread, after every option has been
        // applied.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
            	if (LoggingConfiguration.verbose) TheConfiguration.log();
                
                ControlWindow.get().setVisible(true);
                ControlWindow.get().showBusyWhile(new Runnable() {
                    @Override public void run() {
                    	// The activation window appears only when key validation is on and no key
                    	// file exists yet.
                    	if (License.isKeyValidationEnabled())
                    		if (! License.getKeyFile().exists()) License.showActivationStatusChangeWindow(true);
                    	
                		if (GlobalConfiguration.updateNotificationsEnabled)
                			try { UpdateManager.check(); } catch (Exception e) { Log.error(e); }
                    	
                    	// A missing configuration file marks a first run. Devices are
                    	// auto-detected and the result is saved, so later runs skip this block.
                    	if (! new File(TheConstants.configurationFilePath).exists()) {
                            initializeConfiguration();
                            TheConfiguration.save(TheConstants.configurationFilePath);
                    	}
                    	
                        initializeMiscellaneousSettings();
                        
                        if (ExecutionWindowConfiguration.beginExecutionOnStartup)
                            ControlWindow.get().startExecution();
                    }
                });
            }
        });
    }

	/**
	 * Every step here catches or tolerates failure so that startup continues with degraded
	 * features.
	 */
	public static void initializeMiscellaneousSettings() {
    	// Initialize models
		Log.info("Loading models");
		try {
			// Reading INSTANCE forces the processor's class to initialize. Any Throwable,
			// including link errors, switches background subtraction to key-color mode and marks
			// AI mode disabled.
			MediaPipeMeetSegmentationProcessor.INSTANCE.getClass();
		} catch (Throwable t) {
			Analytics.track("AI Background Substraction Mode Disabled", "MediaPipeMeetSegmentationProcessor error: " + t);
			DecorFormatConfiguration.aiBackgroundSubstractionModeDisabled = true;
			DecorFormatConfiguration.backgroundSubstractionModeAIOrKeyColor = "KeyColor";
		}
    	
    	// Deregister the twelve monkeys JPEG reader SPI
		Log.info("Setting up image readers");
		IIORegistry registry = IIORegistry.getDefaultInstance();
		// Removing the TwelveMonkeys JPEG reader leaves ImageIO to use the other registered JPEG
		// readers.
		ImageReaderSpi twelvemonkeysProvider = registry.getServiceProviderByClass(JPEGImageReaderSpi.class);
		registry.deregisterServiceProvider(twelvemonkeysProvider);
		
		// Set up HTTPS connections
		Log.info("Setting up HTTPS connections");
		try {
			// Install the default trust managers
			SSLContext sc = SSLContext.getInstance("SSL");
			// With null key and trust managers, JSSE uses its default ones. The resulting factory
			// applies to every HttpsURLConnection created afterwards.
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch(Throwable t) {
			Log.error(t);
			Analytics.track("HTTPS certificate validation disabling failure", "Error: " + t);
		}
	}

	public static void checkCompatibility() {
    	// The check is enforced only when this property is set, lists at least one non-blank name,
    	// and os.name is available.
    	String compatibleOSNamesString = System.getProperty("xy.phoyo.compatibleOSNames");
    	if (compatibleOSNamesString == null) return;
    	
    	List<String> compatibleOSNames = new ArrayList<String>();
    	for (String osName : compatibleOSNamesString.split(",")) {
    		osName = osName.trim();
    		if (osName.length() == 0) continue;
    		compatibleOSNames.add(osName);
    	}
    	if (compatibleOSNames.size() == 0) return;
    	
    	String currentOSName = System.getProperty("os.name");
    	if (currentOSName == null) return;
    	
    	// Matching is exact and case-sensitive after trimming. For example, "Windows 10, Windows
    	// 11" yields two names, and an os.name of "Linux" throws.
    	if (! compatibleOSNames.contains(currentOSName)) {
    		throw new StandardError(
				MessageFormat.format(T.t("{0} is not compatible with {1}\nCompatible systems: {2}"), // Localization hint: Last argument is a string join of OS names with ", " as separator
					TheConstants.applicationName,
					currentOSName,
					TextUtils.stringJoin(compatibleOSNames, ", ")
				)
			);
    	}
    }
    
    public static String getUsageText(String[] args) {
    	return
    		"Invalid command line parameters: " + Arrays.toString(args) + "\n" +
    		"Expected: " +
    			RUN_CLASS_COMMAND_LINE_OPTION + " <class_name> [<argument> ...]" +	" | " +
    			"[" + INITIALIZE_CONFIG_COMMAND_LINE_OPTION + " <field_name> <field_value>] ... " +
    			"[" + OVERRIDE_CONFIG_COMMAND_LINE_OPTION + " <field_name> <field_value>] ... " +
    			"[" + DEFINE_SYSTEM_PROPERTY_COMMAND_LINE_OPTION + " <property_key> <property_value>]";
    	
    }

    public static void initializeApplication() { // CAUTION !!!  |  This method has to be callable as many times as one would like
		// The flag is set only after analytics initialize. If anything fails before that, a later
		// call retries the whole sequence.
		if (initialized) return;
		
		// This runs first so that the limitation-strategy property exists before
		// License.getLimitationStrategy is tracked below.
		initializeSystem();
        
		ErrorManager.initialize();
        ContactUtils.initialize();
        
        // Loading must come before the next line, which reads GlobalConfiguration.language and
        // SystemConfiguration.windowsTheme. Failures in those two steps are silently ignored.
        TheConfiguration.load(TheConstants.configurationFilePath);
        try { applyConfigurationLocale(); applyLookAndFeelConfiguration(); } catch (Throwable t) {}
        
        // Clean configuration files transaction manager file
        TheConstants.configurationFilesTransactionManager.clean();
        
        // Initialize the database
        TheDatabase.initialize();
        
        // Initialize analytics
        Analytics.initialize();
        
        initialized = true;

    	Log.info("Starting application");
    	Analytics.track("Start", "os.name=" + System.getProperty("os.name") + ", os.arch=" + System.getProperty("os.arch") + ", limitation.strategy=" + License.getLimitationStrategy() + ", java.home=" + System.getProperty("java.home"));
    }

	public static void initializeSystem() {
		// Sets a 5000 ms connect timeout for the JDK's built-in URL connections.
		System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
        System.setProperty("xy.phoyo.buildId", Integer.toString(BuildProperties.get().getBuildNumber()));
        System.setProperty("xy.phoyo.systemInstanceId", SystemInstance.getIdentifier());
        
        // Default limitation strategy unless it is specified globally
        if (System.getProperty("xy.phoyo.license.limitationStrategy") == null)
        	System.setProperty("xy.phoyo.license.limitationStrategy", LimitationStrategy.TIME_AND_USABILITY.name());
	}

	/**
	 * First-run auto-configuration picks the first camera and the first printer found, then loads
	 * the Default theme. Each block fails independently and is only logged.
	 */
	public static void initializeConfiguration() {
		Log.info("Initializing the configuration");
		try {
		    List<String> cameraDeviceNames = Camera.get().listAvailableDevices(null);
		    if (cameraDeviceNames.size() > 0) {
		        CameraConfiguration.deviceFullName = cameraDeviceNames.get(0);
		        // Called after the device name changes and before the format lookups below.
		        Camera.get().driverSettingsUpdated();
		        
		        Analytics.track("Auto-Configuration", "Camera.device=" + CameraConfiguration.deviceFullName);
		        
		        FrameFormat videoFormat = ImageUtils.getBestAvailableVideoFormat();
		        // Either lookup may return null, in which case the existing resolution is kept.
		        if (videoFormat != null) {
			        CameraConfiguration.VideoConfiguration.resolutionWidth = videoFormat.getWidth();
			        CameraConfiguration.VideoConfiguration.resolutionHeight = videoFormat.getHeight();
		        }
		        
	            FrameFormat photoFormat = ImageUtils.getBiggestAvailablePhotoFormat();
	            if (photoFormat != null) {
	    			CameraConfiguration.PhotoConfiguration.resolutionWidth = photoFormat.getWidth();
	    			CameraConfiguration.PhotoConfiguration.resolutionHeight = photoFormat.getHeight();
	            }
		    }
		} catch (Throwable t) {
			Log.error(t);
		}
		
		try {
			List<String> printerNames = FormattedPicturePrintingManager.get().getAvailablePrinterNames();
			if (printerNames.size() > 0) {
				PrintingConfiguration.printerName = printerNames.get(0);
		        
		        Analytics.track("Auto-Configuration", "Printing.printerName=" + PrintingConfiguration.printerName);
			}
		} catch (Throwable t) {
			Log.error(t);
		}
		
        try {
	        SessionTheme.load(new File(TheConstants.themesDirectoryPath, "Default"));
        } catch (Throwable t) {
			Log.error(t);
        }
	}

    /**
     * The exit is logged and tracked even when not initialized. Shutdown errors are swallowed, and
     * resetting the flag lets initializeApplication run again.
     */
    public static void finalizeApplication() { // CAUTION !!!  |  This method has to be callable as many times as one would like
    	Log.info("Exiting application");
		Analytics.track("Exit");
        
        if (! initialized) return;
        
		try { Analytics.shutdown(); } catch (Throwable t) {}
		try { TheDatabase.shutdown(); } catch (Throwable t) {}
		
		initialized = false;
	}
    
    public static void applyConfigurationLocale() {
    	// Locale changes and translation reloading are done under the shared translation mutex.
    	synchronized(T.TRANSLATION_CHANGE_MUTEX) {
        	Log.info("Applying configuration locale: '" + GlobalConfiguration.language + "'");
        	
        	// The configured language string is used as the language code, with no country.
        	Locale locale = new Locale(GlobalConfiguration.language);
        	
        	Locale.setDefault(locale);
            JComponent.setDefaultLocale(locale);
            
            T.loadTranslations();
    	}
    }

    public static void applyLookAndFeelConfiguration() {
    	boolean systemLnFUsed = WindowsLookAndFeelConfiguration.USE_SYSTEM_LOOK_AND_FEEL;
        
        if (systemLnFUsed) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Throwable t) {
                Log.error(t);
            }
        } else {
            // These anti-aliasing properties are set before the custom theme is created and
            // activated.
            System.setProperty("awt.useSystemAAFontSettings", "on");
            System.setProperty("swing.aatext", "true");
            
            WindowsLookAndFeelConfiguration config = new WindowsLookAndFeelConfiguration();
            config.load(SystemConfiguration.windowsTheme);
            config.createTheme().activate();
            
            Font baseFont = TextUtils.getReadableFont(-1);
            // The default font uses the readable font's family at plain 13 point.
            UIManager.getLookAndFeel().getDefaults().put("defaultFont", new Font(baseFont.getFamily(), Font.PLAIN, 13));
        }
    }
    
    public static void incrementExecutionCount() {
        int currentValue = getExecutionCount();
        // Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative count.
        if (currentValue == Integer.MAX_VALUE) currentValue = 0;
        else ++ currentValue;
        TheDatabase.setUniqueMetaData(new MetaData(EXECUTION_COUNT_KEY, new Integer(currentValue).toString()));
    }

    public static int getExecutionCount() {
        MetaData data = TheDatabase.getUniqueMetaData(EXECUTION_COUNT_KEY);
        // Returns 0 when no count is stored yet. A non-numeric stored value makes Integer.valueOf
        // throw NumberFormatException.
        if (data == null) return 0;
        return Integer.valueOf(data.getValue());
    }    
}
