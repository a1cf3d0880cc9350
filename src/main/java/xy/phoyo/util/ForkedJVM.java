/*
 * Starts a second Java process and runs serializable requests in it, returning each request's
 * result to the caller. launch builds the child's command line from the parent's system
 * properties, the optional log path, identifier and extra arguments, plus a temporary jar whose
 * manifest holds the parent's class path. It then waits for a ready marker on the child's output
 * and error streams before creating a JvmProxy. execute passes each request through that proxy,
 * which writes the request to the child's standard input and reads one object back from its
 * standard output under a timeout. launch, execute and terminate all lock activationMutex and
 * check the active flag, so execute and terminate only work after a successful launch.
 */
package xy.phoyo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import xy.phoyo.error.UnexpectedError;

public class ForkedJVM {

	/**
	 * The child sends this instead of a null result, and JvmProxy.execute turns it back into null.
	 */
	public static class NullJvmResponse implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
	}

	/**
	 * Carries a Throwable thrown by a request in the child; the parent rethrows it inside a
	 * ChildJvmExceptionWrapper. If writing it fails, the child's serving loop logs the error and
	 * exits with status 1.
	 */
	public static class JvmExceptionResponse implements Serializable {
		
		private static final long serialVersionUID = 1L;

		private Throwable exception;

		public JvmExceptionResponse (Throwable exception) {
			
			this.exception = exception;
			
		}
		
		public Throwable getException () {
			
			return exception;
			
		}
		
	}

	/**
	 * callFunction hands each request to executeFunction. The outcome comes back through the
	 * lastResponse and lastRequestTimedOut fields, not as a return value.
	 */
	protected class JvmProxy extends AbstractSingleThreadModule<IJvmRequest> {
		
		protected JvmProxy() {
			
			super( 5);
			
		}
		
		/**
		 * Checks the outcome in this order: null marker, child exception, timeout, plain result.
		 * For example, a request that throws IllegalStateException in the child arrives as a
		 * JvmExceptionResponse and surfaces here as a ChildJvmExceptionWrapper with that cause.
		 */
		public Serializable execute (IJvmRequest request, int timeoutMilliseconds) 
				throws ChildJvmExceptionWrapper, TimeoutException {
			
			// Kept in a field because executeFunction receives only the request.
			currentRequestTimeoutMilliseconds = timeoutMilliseconds;
			
			// Cleared so a response left over from an earlier request cannot be returned for this
			// one.
			lastResponse = null;
			
			try {
				
				callFunction( request);
				
			} catch (InvocationTargetException e) {
				
				throw new UnexpectedError( e.getTargetException ());
				
			}
			
			if (lastResponse instanceof NullJvmResponse)
				
				return null;
			
			else if (lastResponse instanceof JvmExceptionResponse)
				
				throw new ChildJvmExceptionWrapper (((JvmExceptionResponse) lastResponse).getException ()); 
			
			else if (lastRequestTimedOut)
			
				throw new TimeoutException ();
			
			else
				
				return lastResponse;
			
		}

		//
		//	IMPLEMENTATION
		//

		protected Serializable lastResponse;
		
		/**
		 * Set by execute before each call and read by executeFunction.
		 */
		protected int currentRequestTimeoutMilliseconds;
		
		/**
		 * True when runWithTimeout returned false for the last request.
		 */
		protected boolean lastRequestTimedOut;
		
		/**
		 * The write and read run inside a Runnable on the interface's safe-reading executor. A
		 * captured local must be final, so the one-element array carries any Throwable out of the
		 * anonymous class.
		 */
		@Override
		protected void executeFunction(final IJvmRequest request) throws Throwable {
			
			final Throwable[] error = new Throwable[ 1 ];
			
			lastRequestTimedOut = ! MiscUtils.runWithTimeout(
					
					new Runnable() {
						
						@Override
						public void run() {
							
							try {
								
								// A new ObjectOutputStream writes a fresh stream header for each
								// request; this matches the child, which opens a new
								// ObjectInputStream per request.
								final ObjectOutputStream oos = getRequestStream ();
								
								oos.writeObject( request);
								
								oos.flush();
								
								// The child opens a new ObjectOutputStream per response, so each
								// read needs a new input stream; false selects standard output.
								final ObjectInputStream ois = ForkedJVM.this.getResponseStream( false);
								
								lastResponse = (Serializable) ois.readObject();
								
							} catch (final Throwable t) {
								
								error[ 0] = t;
								
							}
							
						}
						
					}, 
					
					currentRequestTimeoutMilliseconds, 
					
					commandLineInterface.getSafeReadingExecutor());
			
			// Rethrown only after the timed wait, so write and read failures reach callFunction.
			if (error[ 0] != null)
				
				throw error[ 0];
			
		}
		
	}
	
	/**
	 * Demonstration: launches a child, runs two requests that return "world" and "universe" from
	 * inside it, prints them, and terminates in finally even on failure.
	 */
	public static void main(String[] args) throws Throwable {
		
		final ForkedJVM jvm = new ForkedJVM ();
		
		jvm.launch();
		
		try {
			
			for (final String s : Arrays.asList("world", "universe")) {
				
				// The captured s becomes a field of the anonymous request and is serialized with
				// it; 1000 * 1000 gives a timeout of 1,000,000 ms.
				final Serializable response = jvm.execute( new IJvmRequest () {
					
					private static final long serialVersionUID = 1L;

					@Override
					public Serializable execute () {
						
						return s;
						
					}
					
				}, 1000 * 1000);

				System.out.println( response);
				
			}
			
		} finally {
			
			jvm.terminate();
			
		}
		
	}

	/**
	 * execute runs in the child, so both the request and its result must be serializable.
	 */
	public interface IJvmRequest extends Serializable {
		
		Serializable execute () throws Throwable;
		
	}

	/**
	 * Passed to the child as the JVM_ID_PROPERTY_NAME property, which writeLog puts in front of
	 * the thread name.
	 */
	private String identifier;
	
	public String getIdentifier() {
		
		return identifier;
		
	}
	
	public void setIdentifier(String identifier) {
		
		this.identifier = identifier;
		
	}
	
	/**
	 * Runs in the child, where System.in, out and err are already the null streams set up by
	 * JvmMainClass.main. It exits with status 0 without writing a response.
	 */
	public static class ExitRequest implements IJvmRequest {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Serializable execute () {
			
			try {

				System.in.close ();
				
			} catch (final Throwable t) {
				
				t.printStackTrace ();
				
			}
			
			try {
				
				System.out.close ();
				
			} catch (final Throwable t) {
				
				t.printStackTrace ();
				
			}
			
			try {
				
				System.err.close ();
				
			} catch (final Throwable t) {
				
				t.printStackTrace ();
				
			}
			
			System.exit( 0);
			
			// Satisfies the compiler's need for a return or throw; it is not reached once
			// System.exit succeeds.
			throw new UnexpectedError ();
			
		}
		
	}
	
	/**
	 * The cause is the exception thrown in the child, and toString shows that cause's text.
	 */
	public static class ChildJvmExceptionWrapper extends Exception {
		
		private static final long serialVersionUID = 1L;

		public ChildJvmExceptionWrapper (Throwable childJvmException) {
			
			super (childJvmException);
			
		}
		
		public synchronized Throwable getChildJvmException () {
			
			return super.getCause ();
			
		}
		
		@Override
		public String toString() {
			
			return getChildJvmException ().toString ();
			
		}

	}

	/**
	 * Entry point of the child process. The STANDARD_* fields keep the real standard streams for
	 * the request protocol, while main points System.in, out and err at null streams.
	 */
	public static class JvmMainClass {

		public static final String LOG_FILE_PATH_PROPERTY_NAME = ForkedJVM.class.getName () + ".logFilePath";

		public static final String JVM_ID_PROPERTY_NAME = ForkedJVM.class.getName () + ".logPrefix";
		
		/**
		 * Part of the default log context when no identifier property is set.
		 */
		public static final long UP_TIME = System.currentTimeMillis ();

		/**
		 * Captured during class initialization, before main replaces System.in; the same holds for
		 * the two fields below.
		 */
		public static final InputStream STANDARD_INPUT = System.in;
		
		public static final PrintStream STANDARD_OUTPUT = System.out;

		public static final PrintStream STANDARD_ERROR = System.err;

		/**
		 * Printed on both standard streams once the child is ready; the parent waits for it on
		 * each.
		 */
		public static final String READY_TO_PROCESS_REQUESTS = JvmMainClass.class.getName() + ".READY_TO_PROCESS_REQUESTS";

    	/**
    	 * Null when the property is absent; writeLog then falls back to System.out.
    	 */
    	private static File logFile;
    	
    	static {
    		
    		final String logFilePath = System.getProperty( LOG_FILE_PATH_PROPERTY_NAME);
    		
    		if (logFilePath != null)
    		
        		logFile = new File (logFilePath);
    		
    		else
    			
    			logFile = null;
    		
    	}

    	public static void main(String[] args) throws Exception {

        	// Routes uncaught exceptions from any thread into the log.
        	Thread.setDefaultUncaughtExceptionHandler(new TheUncaughtExceptionHandler ());
        	
        	// Names the handler class through this property; handle(Throwable) is the method it
        	// refers to.
        	System.setProperty( "sun.awt.exception.handler", TheUncaughtExceptionHandler.class.getName ());

        	Runtime.getRuntime().addShutdownHook( new Thread () {
               	 
            	@Override
           		public void run() {
           			
           			writeLog( Thread .currentThread(), "INFO", "JVM shutting down");
               		
           		} 
           		
           	});
            
            // Write some debug info to the log
            
            writeLog( Thread.currentThread(), "INFO", "JVM started");
            // These startup lines come before System.out is swapped, so without a log file they
            // reach the real standard output ahead of the ready marker.
            writeLog( Thread.currentThread(), "INFO", "JVM args=" + Arrays.toString( args));
            writeLog( Thread.currentThread(), "INFO", "JVM properties=" + System.getProperties());
            writeLog( Thread.currentThread(), "INFO", "JVM env=" + System.getenv ());
            writeLog( Thread.currentThread(), "INFO", "JVM classpath=" + System.getProperty( "java.class.path"));
            
            // From here on, anything a request prints goes to null streams and cannot corrupt the
            // object stream on STANDARD_OUTPUT.
            System.setIn(MiscUtils.getNullInputStream());
            
            System.setOut(new PrintStream(MiscUtils.getNullOutputStream()));
            
            System.setErr(new PrintStream(MiscUtils.getNullOutputStream()));
            
            // Indicate via standard output and error that the JVM is ready to receive and process requests

            STANDARD_OUTPUT.print( READY_TO_PROCESS_REQUESTS);
            
            // The parent reads the output stream's marker first, then the error stream's.
            STANDARD_ERROR.print( READY_TO_PROCESS_REQUESTS);
            
            // Enter request-serving loop
            
            while (true)
                
                try {

                	ObjectInputStream ois;
                	
                	IJvmRequest request;
                	
                	// A new stream per request reads the header that the parent's per-request
                	// ObjectOutputStream writes.
                	ois = new ObjectInputStream ( STANDARD_INPUT);
                	
                	request = (IJvmRequest) ois.readObject();

                	Serializable response;
                	
                	try {
                		
                		// Anything the request throws becomes the response instead of ending the
                		// loop.
                		response = request.execute();
                		
                	} catch (final Throwable t) {
                		
                		response = new JvmExceptionResponse (t);
                		
                	}

                	if (response == null)
                		
                		response = new NullJvmResponse ();
                	
                	final ObjectOutputStream oos = new ObjectOutputStream ( STANDARD_OUTPUT);
                	
                	oos.writeObject( response);
                	
                	oos.flush ();
                	
                } catch (final Throwable t) {
                	
                	// Any failure outside the request itself, such as end of input when the parent
                	// closes standard input, a failed cast or a failed write, is logged and ends
                	// the child with status 1.
                	JvmMainClass.handleException(Thread.currentThread(), t);
                     
                	System.exit (1);    
                	
                }
            
        }

		/**
		 * Logs the full printed stack trace at ERROR level.
		 */
		public static void handleException(Thread thread, Throwable t) {
			
    		String level = "ERROR";
    		
    		String message = MiscUtils.getPrintedStackTrace( t);
    		
    		writeLog( thread, level, message);
    		
		}

    	public static void writeLog (Thread thread, String level, String messsage) {

    		final Date date = new Date();
    		
    		// Defaults to "ForkedJVM" followed by UP_TIME when no identifier property was passed.
    		final String context = System.getProperty(JVM_ID_PROPERTY_NAME, ForkedJVM.class.getSimpleName() + JvmMainClass.UP_TIME) + " - " + thread.getName(); 

    		// The arguments are placed as date, level, context in brackets, then message, for
    		// example "<date> ERROR - [worker - main] text".
    		final String formattedMessage = String.format("%1$s %3$s - [%2$s] %4$s", date, context, level, messsage);

    		if (logFile == null) {
    			
    			System.out.println( formattedMessage);
    			
    			return;
    			
			}

    		try {

				// Appends one line per call; if the write fails, the stack trace goes to
				// System.err, which is a null stream once main has swapped it.
				FileUtils.write(logFile, formattedMessage + "\n", true);
				
			} catch (final Exception e) {
				
				e.printStackTrace();
				
			}

    	}

 		/**
 		 * Used both as the default handler and by name through the AWT property.
 		 */
 		public static class TheUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
            
			@SuppressWarnings("unused")
			public void handle (Throwable thrown) {
                
            	uncaughtException( null, thrown);
                
            }
        
			@Override
			public void uncaughtException (Thread thread, Throwable t) {
                   
     			JvmMainClass.handleException(thread, t);
                 
            }
        
        }

    }

	/**
	 * Writes an empty jar whose manifest holds the main class and class path, so the child's
	 * command line only needs -jar and one path. Jars are cached per manifest for the life of the
	 * parent.
	 */
	protected static class PathingJar {

		private static Map<Manifest, File> jarFileByManifest = new HashMap<Manifest, File>();

		public static File getFile (List<String> classPath, String mainClassName) {

			final Manifest manifest = new Manifest();

			manifest.getMainAttributes().put( Attributes.Name.MANIFEST_VERSION, "1.0");

			manifest.getMainAttributes().put( Attributes.Name.MAIN_CLASS, mainClassName);

			final List<String> newClassPath = new ArrayList<String>();

			for (int i = 0; i < classPath.size(); i++) {

				String classPathElement = classPath.get( i);

				classPathElement = classPathElement.replace( '\\', '/');

				classPathElement = classPathElement.replace( " ", "%20");

				// The directory test reads the path as given, before the escaping.
				final File file = new File( classPath.get( i));

				// Directories get a trailing slash so the manifest entry is read as a folder
				// rather than a jar.
				if (file.isDirectory())

					classPathElement = classPathElement + "/";

				if (file.isAbsolute())

					classPathElement = "file:///" + classPathElement;

				newClassPath.add( classPathElement);

			}

			classPath = newClassPath;

			manifest.getMainAttributes().put( Attributes.Name.CLASS_PATH, MiscUtils.stringJoin( classPath, " "));

			// The whole manifest is the cache key, so the same class path and main class reuse an
			// existing jar.
			File jarFile = jarFileByManifest.get( manifest);

			if (jarFile != null)

				return jarFile;

			try {

				jarFile = FileUtils.createTemporaryFile( "jar");

				final JarOutputStream jarOut = new JarOutputStream( new FileOutputStream( jarFile), manifest);

				// Closing writes the manifest; the jar has no other entries.
				jarOut.close();

				jarFileByManifest.put( manifest, jarFile);

				return jarFile;

			} catch (final Exception e) {

				throw new UnexpectedError( e);

			}

		}

	}

    private boolean active = false;

    /**
     * Set by the launch thread's communicate and read by launch's polling loop.
     */
    private JvmProxy proxy;
    
    private Object activationMutex = new Object ();

	private CommandLineInterface<Void> commandLineInterface;

	public String getLogFilePath() {
		
		return logFilePath;
		
	}
	
	public void setLogFilePath(String logFilePath) {
		
		this.logFilePath = logFilePath;
		
	}
	
	/**
	 * When set, it is passed so the child logs to this file instead of its standard output.
	 */
	private String logFilePath;
	
	public List<String> getAdditionalArguments() {
		
		return additionalArguments;
		
	}
	
	public void setAdditionalArguments(List<String> additionalArguments) {
		
		this.additionalArguments = additionalArguments;
		
	}
	
	/**
	 * Placed before -jar, so they act as JVM options, not program arguments.
	 */
	private List<String> additionalArguments;
	
	/**
	 * Produces, in order, each parent system property as -Dkey=value, the log path and identifier
	 * properties, the additional arguments, then -jar and the pathing jar. Everything except
	 * "-jar" goes through CommandExecutor.quoteArgument, and launch joins the items with spaces.
	 */
	public List<?> getCommandLineArguments () {
		
		final List<String> result = new ArrayList<String>();
		
		// NOTE: this only considers the system properties existing at the time the arguments are built
		
		final Properties systemProperties = System.getProperties();
		
		final Set<String> keys = systemProperties.stringPropertyNames ();
		
		for (String key : keys) {
			
			final String value = systemProperties.getProperty( key);
			
			if (value != null)
				
				result.add( CommandExecutor.quoteArgument( "-D" + key + "=" + value));
			
		}
		
		if (logFilePath != null)
			
			result.add( CommandExecutor.quoteArgument( "-D" + JvmMainClass.LOG_FILE_PATH_PROPERTY_NAME + "=" + logFilePath));
			
		if (identifier != null)
			
			result.add( CommandExecutor.quoteArgument( "-D" + JvmMainClass.JVM_ID_PROPERTY_NAME+ "=" + identifier));
			
		if (additionalArguments != null)
			
			for (String arg : additionalArguments)
				
				result.add( CommandExecutor.quoteArgument( arg));
		
		result.add( "-jar");
		
		final List<String> classPath = new ArrayList<String>();

		// The parent's class path, made absolute: relative entries of a manifest class path would
		// be resolved against the pathing jar's folder.
		for (final String classPathElement : System.getProperty( "java.class.path").split( File.pathSeparator))

			classPath.add( new File( classPathElement).getAbsolutePath());

		// The manifest names JvmMainClass as the main class of the child.
		result.add( CommandExecutor.quoteArgument( PathingJar.getFile( classPath, JvmMainClass.class.getName()).getPath()));
		
		return result;
		
	}
	
	/**
	 * Uses the java launcher under java.home/bin, adding ".exe" when os.name starts with "Win".
	 */
	public File getExecutable () {

		final File javaHome = new File(System.getProperty("java.home"));
		
		final File javaExecutable;
		
		if (System.getProperty("os.name").startsWith("Win"))
			
			javaExecutable = new File(new File(javaHome, "bin"), "java.exe");
		
		else
			
			javaExecutable = new File(new File(javaHome, "bin"), "java");
		
		return javaExecutable;
		
	}

	/**
	 * Fails if already active. communicate waits for the ready markers, creates the proxy, then
	 * blocks until the proxy finishes, so it stays open for the child's lifetime. launch polls
	 * until the proxy appears and sets active only then.
	 */
	public void launch  () {

    	synchronized (activationMutex) {
    		
    		if (active)
        		
    			throw new UnexpectedError("JVM already active");

		final File workingDirectpory = new File(".");

		commandLineInterface = new CommandLineInterface<Void>(
				
				workingDirectpory, 
				getExecutable (), 
				MiscUtils.stringJoin( getCommandLineArguments (), " "))
	
				{ 

					@Override
					protected Void communicate(Process process) {
						
						// Allows 30,000 ms extra while waiting for child start-up; the finally
						// block takes it back off.
						setSafeReadingTimeoutMilliseconds( getSafeReadingTimeoutMilliseconds () + (30 * 1000));
						
						try {

							// Any result other than 0 is treated as the marker not having been
							// found.
							if (acquireSafelyOutputDataUntil( 

									process, new byte[ ][]{
									
											JvmMainClass.READY_TO_PROCESS_REQUESTS.getBytes()
											
									}) != 0)
								
								throw new UnexpectedError("Not encountered in output stream: " + JvmMainClass.READY_TO_PROCESS_REQUESTS); 
							
							 if (acquireSafelyErrorDataUntil( 

									 process, new byte[ ][]{
											 
											 JvmMainClass.READY_TO_PROCESS_REQUESTS.getBytes()

											 
									 }) != 0)
								
								throw new UnexpectedError("Not encountered in error stream: " + JvmMainClass.READY_TO_PROCESS_REQUESTS); 
							
						} finally {
							
							setSafeReadingTimeoutMilliseconds( getSafeReadingTimeoutMilliseconds () - (30 * 1000));
							
						}
						
						ForkedJVM.this.proxy = createJvmProxy ();
						
						try {
							
							ForkedJVM.this.proxy.waitForTermination();
							
						} catch (final InterruptedException e) {
							
							throw new UnexpectedError ( e);
							
						}
						
						return null;
						
					}
					
				};

		commandLineInterface.setDiagnosticDataCollectionEnabled( true);
		
		commandLineInterface.executeAsynchronously();
			
		// Fails with the collected diagnostics if the process stops executing before communicate
		// creates the proxy.
		while (proxy == null) {
			
			if (! commandLineInterface.isExecuting())
				
				throw new UnexpectedError(
						
						"JVM launch failure: " + commandLineInterface.collectAvailableDiagnosticData(), 
						
						commandLineInterface.getExecutionError());
				
			MiscUtils.relieveCPU();
			
		}
		
		active = true;

    	}
    	
    }

	/**
	 * The child exits without replying to ExitRequest, so the timeout or read failure that follows
	 * is ignored. After that the proxy is disposed and the call waits for the process to end.
	 */
	public void terminate () {
		
		synchronized (activationMutex) {
			
			if (! active)
	    		
				throw new UnexpectedError ("JVM not active");
		
		try {
			
			proxy.execute( new ExitRequest (), 1000);
			
		} catch (Throwable ignored) { }
		
		active = false;
		
		proxy.dispose();
		
		proxy = null;
		
		try {

			commandLineInterface.getCommandExecutor().waitForProcessEnd();
			
		} catch (final InterruptedException e) {
			
			throw new UnexpectedError ( e);
			
		}

		}
		
	}
	
	/**
	 * Subclasses can override this to supply their own proxy.
	 */
	protected JvmProxy createJvmProxy() {
		
		return new JvmProxy ();
		
	}

	public boolean isActive() {
		
		return active;
		
	}

	/**
	 * The lock is held for the whole request, so calls from several threads run one at a time and
	 * cannot overlap terminate.
	 */
	public Serializable execute(IJvmRequest request, int timeoutMilliseconds) throws TimeoutException, ChildJvmExceptionWrapper {
		
		synchronized ( activationMutex) {
			
			if (! active)
				
				throw new UnexpectedError ("JVM not active");
			
			return proxy.execute( request, timeoutMilliseconds);
			
		}
		
	}

	public CommandLineInterface<Void> getCommandLineInterface() {
		
		return commandLineInterface;
		
	}

	public ObjectOutputStream getRequestStream() throws IOException {
		
		if (! active)
			
			throw new UnexpectedError ("JVM not active");
		
		final Process process = commandLineInterface.getCommandExecutor().getLaunchedProcess();
		
        // Each call wraps the child's standard input in a new ObjectOutputStream, which writes a
        // new stream header.
        return new ObjectOutputStream ( process.getOutputStream());
		
	}

	/**
	 * errorStream selects the child's error stream instead of its output stream. If stray bytes
	 * come before the stream header, the constructor's StreamCorruptedException leads to the
	 * recovering stream below.
	 */
	public ObjectInputStream getResponseStream(boolean errorStream) throws IOException {
		
		if (! active)
			
			throw new UnexpectedError ("JVM not active");
		
        final Process process = commandLineInterface.getCommandExecutor().getLaunchedProcess();
		
        final InputStream baseStream = errorStream ? process.getErrorStream() : process.getInputStream();
        
        try {
        	
        	return new ObjectInputStream ( baseStream);

        } 
        catch (final StreamCorruptedException e) {
        	
        	/*
        	 * The stream may contain unexpected data before the serialization header:
        	 * skip it and resume reading from the header.
        	 */

    		logDebug( MiscUtils.getPrintedStackTrace( e));
    		
    		// Recovery runs on the first read, which is when the ObjectInputStream constructor
    		// reads the header.
    		final InputStream recoveringBaseStream = new InputStream() {
    			
    			// The byte pattern that recovery scans the stream for.
    			final byte[] SERIALIZATION_HEADER = BigInteger.valueOf(-21267L).toByteArray();
    			
    			Queue < Byte> beforeInput = new LinkedList< Byte>();
    			
    			private boolean recovered = false;
    			
    			@Override
    			public int read () throws IOException {
    				
					if (! recovered) {
						
						recoverFromStreamCorruption ();

						recovered = true;
						
					}
					
    				// Queued bytes are replayed first; & 0xFF maps a signed byte such as -1 to
    				// 255, so it is not mistaken for end of stream.
    				if (beforeInput.size () > 0)
    					
    					return beforeInput.poll().byteValue() & 0xFF;
    				
    				return baseStream.read();
    				
    			}

				// readUntil copies skipped bytes to the debug log stream until it meets
				// SERIALIZATION_HEADER; a result of -1 means the header never appeared. The
				// Long.MAX_VALUE timeout leaves the wait unbounded in practice.
				void recoverFromStreamCorruption() throws StreamCorruptedException {
					
	    			final OutputStream output = getDebugLogStream ();
	    			
	    			logDebug( "Skipping below corrupted stream data:");
	    			
	    			final long timeoutMilliseconds = Long.MAX_VALUE;
	    			
					try {
						
						if (-1 == MiscUtils.readUntil( commandLineInterface.createSafeReadingExecutor(),  
							
								baseStream, output, timeoutMilliseconds, null, new byte[][] { SERIALIZATION_HEADER }))
							
							throw new UnexpectedError ("Failed to recover from: " + e.toString(), e);
						
					} catch (final IOException e1) {
						
						throw new UnexpectedError ("Failed to recover from: " + e.toString(), e);
						
					}
    				
					// Queued so the ObjectInputStream finds the header at the start of what it
					// reads.
					for (final byte b : SERIALIZATION_HEADER)
					
						beforeInput.add( b);
					
				}
    			
    		};

        	return new ObjectInputStream ( recoveringBaseStream);
        	
        }
		
	}
	
	/**
	 * Overridable destination for skipped corrupted bytes.
	 */
	protected OutputStream getDebugLogStream () {
		
		return System.err;
		
	}

	/**
	 * Overridable; by default writes to System.err with a "WARNING: " prefix.
	 */
	protected void logDebug (String s) {
		
		System.err.println( "WARNING: " + s);
		
	}
	
}
