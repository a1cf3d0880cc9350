/*
 * Runs an external executable on a background orchestration thread and turns the exchange with the
 * process into a typed result. executeAsynchronously() starts a daemon thread that calls
 * orchestrate(). orchestrate() builds a CommandExecutor, launches the process, creates a
 * single-thread reading executor and hands the process to the subclass's communicate(), then tears
 * everything down. communicate() reads stdout and stderr into shared byte buffers through the
 * acquireSafely helpers, each read bounded by a timeout. The result or thrown error is stored in
 * fields that execute() reads after polling isExecuting() until both the thread and the process
 * are gone.
 */
package xy.phoyo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import xy.phoyo.error.ErrorManager;
import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;

public abstract class CommandLineInterface<T> {

	private String commandOptions;
	
	private File executableFile;
	
	private File workingDirectory;
	
	private Map<String, String> env;
	
	/**
	 * Per-read timeout passed to MiscUtils.readUntil; the acquireSafelyAvailable helpers lower it
	 * to 1000 ms for one read and restore it afterwards.
	 */
	private int safeReadingTimeoutMilliseconds = 5 * 1000;
	
	/**
	 * When true, execute() wraps a failure in DiagnosticData with collected context instead of
	 * rethrowing it as is.
	 */
	private boolean diagnosticDataCollectionEnabled = true;
	
	/**
	 * Serializes executeAsynchronously so two callers cannot both pass the isExecuting() check and
	 * start two runs at once.
	 */
	private final Object STARTUP_MUTEX = new Object();
	
	private CommandExecutor commandExecutor;
	
	private Thread orchestrationThread;
	
	/**
	 * True while the orchestration thread is being created and started, so isExecuting() reports
	 * true in the gap before the thread is alive.
	 */
	private boolean starting = false;
	
	/**
	 * Accumulates stdout bytes across every read; the base class never resets it, so a
	 * communicate() that parses tokens resets it itself, as the one in main does.
	 */
	private ByteArrayOutputStream outputBuffer = this.createOutputBuffer();
	
	private ByteArrayOutputStream errorBuffer = this.createErrorBuffer();

	/**
	 * Created anew in each orchestrate() call and shut down at its end; every acquireSafely read
	 * runs on it.
	 */
	private ExecutorService safeReadingExecutor;
	
	private T executionResult;
	
	/**
	 * Set only through handleOrchestrationError and cleared at the start of each run.
	 */
	private Throwable executionError;
	
	public CommandLineInterface(File workingDirectory, File executableFile, String commandOptions) {
		super();
		this.commandOptions = commandOptions;
		this.executableFile = executableFile;
		this.workingDirectory = workingDirectory;
	}

	public String getCommandOptions() {
		return this.commandOptions;
	}

	public void setCommandOptions(String commandOptions) {
		this.commandOptions = commandOptions;
	}

	public File getExecutableFile() {
		return this.executableFile;
	}

	public void setExecutableFile(File executableFile) {
		this.executableFile = executableFile;
	}

	public File getWorkingDirectory() {
		return this.workingDirectory;
	}

	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public Map<String, String> getEnv() {
		return this.env;
	}

	public void setEnv(Map<String, String> env) {
		this.env = env;
	}

	public int getSafeReadingTimeoutMilliseconds() {
		return this.safeReadingTimeoutMilliseconds;
	}

	public void setSafeReadingTimeoutMilliseconds(int safeReadingTimeoutMilliseconds) {
		this.safeReadingTimeoutMilliseconds = safeReadingTimeoutMilliseconds;
	}

	protected ByteArrayOutputStream createOutputBuffer() {
		return new ByteArrayOutputStream();
	}
	
	protected ByteArrayOutputStream createErrorBuffer() {
		return new ByteArrayOutputStream();
	}

	protected ByteArrayOutputStream getOutputBuffer() {
		return this.outputBuffer;
	}
	
	protected ByteArrayOutputStream getErrorBuffer() {
		return this.errorBuffer;
	}

	public CommandExecutor getCommandExecutor() {
		return this.commandExecutor;
	}

	public ExecutorService getSafeReadingExecutor() {
		return this.safeReadingExecutor;
	}

	protected boolean isDiagnosticDataCollectionEnabled() {
		return this.diagnosticDataCollectionEnabled;
	}

	protected void setDiagnosticDataCollectionEnabled(boolean diagnosticDataCollectionEnabled) {
		this.diagnosticDataCollectionEnabled = diagnosticDataCollectionEnabled;
	}

	protected void handleOrchestrationError(Throwable t) {
		this.executionError = t;
	}

	/**
	 * Checks three phases in order: startup in progress, orchestration thread alive, then the
	 * process itself alive, so a process still running after the thread has ended still counts as
	 * executing.
	 */
	public boolean isExecuting() {
		if (this.starting) {
			return true;
		}
		if ((this.orchestrationThread != null) && this.orchestrationThread.isAlive()) {
			return true;
		}
		if ((this.commandExecutor != null) && this.commandExecutor.isProcessAlive()) {
			return true;
		}
		return false;
	}

	/**
	 * Blocks until both thread and process are finished. A stored error is either wrapped with
	 * diagnostic context or passed to ErrorManager.rethrow; with no error, the value communicate()
	 * stored is returned.
	 */
	public T execute() {
		this.executeAsynchronously();
		this.waitForExecutionEnd();
		Throwable error = this.getExecutionError();
		if (error != null) {
			if (this.isDiagnosticDataCollectionEnabled()) {
				throw new DiagnosticData(error, this.collectAvailableDiagnosticData());
			} else {
				ErrorManager.rethrow(error);
			}
		}
		return this.executionResult;
	}

	/**
	 * Refuses to start while a previous run is executing and clears executionError so an earlier
	 * failure is not reported for this run. The finally clears starting even if thread creation
	 * fails, otherwise isExecuting() would stay true forever.
	 */
	public void executeAsynchronously() {
		synchronized (this.STARTUP_MUTEX) {
			if (this.isExecuting()) {
				throw new UnexpectedError("The command already executing");
			}
			this.starting = true;
			this.executionError = null;
			try { 
				this.orchestrationThread = this.createOrchestrationThread();
				this.orchestrationThread.start();
			} finally {
				this.starting = false;
			}
		}
	}

	/**
	 * Polls with MiscUtils.relieveCPU instead of joining the thread, because completion also
	 * requires the process to be dead.
	 */
	public void waitForExecutionEnd() {
		while (this.isExecuting()) {
			MiscUtils.relieveCPU();
		}
	}

	/**
	 * Only interrupts the orchestration thread; the process is not touched here.
	 */
	public void requestExecutionInterruption() {
		if (this.orchestrationThread != null) {
			this.orchestrationThread.interrupt();
		}
	}

	public T getExecutionResult() {
		return this.executionResult;
	}

	public Throwable getExecutionError() {
		return this.executionError;
	}

	/**
	 * Builds the command line as the quoted executable path, one space, then the options string
	 * unchanged.
	 */
	protected CommandExecutor createCommandExecutor() {
		CommandExecutor result = new CommandExecutor();
		result.setCommandLine(CommandExecutor.quoteArgument(this.getExecutableFile().getPath()) + " " + this.getCommandOptions());
		result.setWorkingDir(this.getWorkingDirectory());
		result.setEnv(this.getEnv());
		return result;
	}

	/**
	 * Daemon, so a hung run cannot keep the JVM alive; any Throwable from orchestrate() is
	 * captured through handleOrchestrationError instead of escaping the thread.
	 */
	protected Thread createOrchestrationThread() {
		return new Thread(MiscUtils.formatThreadName(CommandLineInterface.class, "Executor of " + this)) {
			{
				this.setDaemon(true);
			}
			@Override
			public void run() {
				try {
					CommandLineInterface.this.orchestrate();
				} catch (Throwable t) {
					CommandLineInterface.this.handleOrchestrationError(t);
				}
			}
		};
	}

	/**
	 * If startProcess throws, the try is never entered and the exception reaches the thread's
	 * handler. Once communicate() returns or throws, the finally stops the readers, disconnects,
	 * and kills the process if it is still alive.
	 */
	protected void orchestrate() {
		this.commandExecutor = this.createCommandExecutor();
		this.commandExecutor.startProcess();
		this.safeReadingExecutor = this.createSafeReadingExecutor();
		try {
			this.executionResult = this.communicate(this.commandExecutor.getLaunchedProcess());
		} finally {
			// shutdownNow interrupts a reader still blocked on a stream before the process is
			// disconnected.
			this.safeReadingExecutor.shutdownNow();
			this.commandExecutor.disconnectProcess();
			if (this.commandExecutor.isProcessAlive()) {
				this.commandExecutor.killProcess();				
			}
		}
	}

	/**
	 * Single-threaded, so reads submitted by the helpers run one after another; threads come from
	 * createSafeReadingThread so subclasses can adjust them.
	 */
	protected ExecutorService createSafeReadingExecutor() {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				return CommandLineInterface.this.createSafeReadingThread(runnable);
			}
		});
	}
	
	protected Thread createSafeReadingThread(Runnable runnable) {
		Thread result = new Thread(runnable, MiscUtils.formatThreadName(CommandLineInterface.class, "Safe Reader"));
		result.setDaemon(true);
		return result;
	}

	/**
	 * Subclass hook run on the orchestration thread with the live process; its return value
	 * becomes the execution result and any exception becomes the execution error.
	 */
	protected abstract T communicate(Process process);

	/**
	 * Copies process stdout into outputBuffer until one of the endings is matched, bounded by the
	 * current timeout, and returns what MiscUtils.readUntil returns; an IOException becomes
	 * StandardError.
	 */
	protected int acquireSafelyOutputDataUntil(Process process, byte[]... endings) {
		try {
			Listener<Future> onTimeout = null;
			InputStream inputStream = process.getInputStream();
			OutputStream outputStream = this.outputBuffer;
			return MiscUtils.readUntil(this.safeReadingExecutor, inputStream, outputStream, this.safeReadingTimeoutMilliseconds, onTimeout, endings);
		} catch (IOException e) {
			throw new StandardError("Output stream reading error: " + e.toString(), e);
		}
	}

	protected int acquireSafelyErrorDataUntil(Process process, byte[]... endings) {
		try {
			Listener<Future> onTimeout = null;
			InputStream inputStream = process.getErrorStream();
			OutputStream outputStream = this.errorBuffer;
			return MiscUtils.readUntil(this.safeReadingExecutor, inputStream, outputStream, this.safeReadingTimeoutMilliseconds, onTimeout, endings);
		} catch (IOException e) {
			throw new StandardError("Error stream reading error: " + e.toString(), e);
		}
	}

	/**
	 * Passes no endings, so the read stops only on readUntil's other conditions.
	 */
	protected void acquireSafelyAllOutputData(Process process) {
		this.acquireSafelyOutputDataUntil(process, new byte[][] {});
	}

	protected void acquireSafelyAllErrorData(Process process) {
		this.acquireSafelyErrorDataUntil(process, new byte[][] {});
	}

	/**
	 * Reads whatever arrives within one second: the timeout is lowered and any failure, the
	 * timeout included, is treated as the normal end; the finally restores the caller's timeout
	 * even then.
	 */
	protected void acquireSafelyAvailableOutputData(Process process) {
		int initialTimeout = this.getSafeReadingTimeoutMilliseconds();
		this.setSafeReadingTimeoutMilliseconds(1000);
		try {
			this.acquireSafelyOutputDataUntil(process, new byte[][] {});
		} catch (Throwable e) {
			// End of data acquisition
		} finally {
			this.setSafeReadingTimeoutMilliseconds(initialTimeout);
		}
	}

	/**
	 * Same as the output variant, reading stderr into errorBuffer.
	 */
	protected void acquireSafelyAvailableErrorData(Process process) {
		int initialTimeout = this.getSafeReadingTimeoutMilliseconds();
		this.setSafeReadingTimeoutMilliseconds(1000);
		try { 
			this.acquireSafelyErrorDataUntil(process, new byte[][] {});
		} catch (Throwable e) {
			// End of data acquisition
		} finally {
			this.setSafeReadingTimeoutMilliseconds(initialTimeout);
		}
	}

	/**
	 * Encodes each ending with getCharset(), the same charset used to decode the buffers, so
	 * string endings match the bytes the process emits in that charset.
	 */
	protected int acquireSafelyOutputDataUntil(Process process, String... endings) {
		byte[][] endingsAsBytes = new byte[endings.length][];
		for (int i = 0; i < endings.length; i++) {
			endingsAsBytes[i] = endings[i].getBytes(this.getCharset());
		}
		return this.acquireSafelyOutputDataUntil(process, endingsAsBytes);
	}

	protected int acquireSafelyErrorDataUntil(Process process, String... endings) {
		byte[][] endingsAsBytes = new byte[endings.length][];
		for (int i = 0; i < endings.length; i++) {
			endingsAsBytes[i] = endings[i].getBytes(this.getCharset());
		}
		return this.acquireSafelyErrorDataUntil(process, endingsAsBytes);
	}

	/**
	 * Flushes after writing so the process sees the input at once rather than when a buffer fills.
	 */
	protected void provideSafelyInput(Process process, byte[] bytes) {
		try {
			process.getOutputStream().write(bytes);
			process.getOutputStream().flush();
		} catch (IOException e) {
			throw new StandardError("Input stream writing error: " + e.toString(), e);
		}
	}

	protected void provideSafelyInput(Process process, String s) {
		this.provideSafelyInput(process, s.getBytes(this.getCharset()));
	}

	/**
	 * Waits up to the given time for exit; a timeout becomes StandardError and an interrupt
	 * UnexpectedError, so callers have no boolean to check.
	 */
	protected void waitSafelyFor(Process process, int timeoutMilliSeconds) {
		try {
			if (!process.waitFor(timeoutMilliSeconds, TimeUnit.MILLISECONDS)) {
				throw new StandardError("Process interruption timeout");
			}
		} catch (InterruptedException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Builds the context text for DiagnosticData: parsed options, exit status, then up to one
	 * second more of each stream, appended after cleanLogs. Any failure here, including a null
	 * commandExecutor when the run never got that far, yields a one-line message instead of hiding
	 * the original error.
	 */
	protected String collectAvailableDiagnosticData() {
		try {
			Process process;
			String result = "";
			process = this.commandExecutor.getLaunchedProcess();
			result += "- Options: " + Arrays.toString(CommandExecutor.splitArguments(this.commandOptions));
			if (process == null) {
				result += "\n- Process status: failed to start";
			} else {
				try {
					// exitValue throws IllegalThreadStateException while the process still runs,
					// which is reported as not terminated.
					result += "\n- Process status: terminated with exit value: " + this.commandExecutor.getLaunchedProcess().exitValue();
				} catch (IllegalThreadStateException e) {
					result += "\n- Process status: not terminated";
				}
				this.acquireSafelyAvailableOutputData(process);
				this.acquireSafelyAvailableErrorData(process);
				String outputLogs = new String(this.getOutputBuffer().toByteArray(), this.getCharset());
				String errorLogs = new String(this.getErrorBuffer().toByteArray(), this.getCharset());
				outputLogs = this.cleanLogs(outputLogs);
				result += "\n- Diagnostic output logs: " + ((outputLogs.length() > 0) ? outputLogs : "<NONE>");
				errorLogs = this.cleanLogs(errorLogs);
				result += "\n- Diagnostic error logs: " + ((errorLogs.length() > 0) ? errorLogs : "<NONE>");
			}
			return result;
		} catch (Throwable t) {
			return "Diagnostic data collection failed (" + t.toString() + ")";
		}
	}

	/**
	 * Hook for subclasses to filter logs; returns them unchanged here.
	 */
	protected String cleanLogs(String outputLogs) {
		return outputLogs;
	}

	/**
	 * Used both to encode endings and input and to decode the buffers, so overriding it keeps both
	 * sides consistent.
	 */
	protected Charset getCharset() {
		return Charset.defaultCharset();
	}
	
	@Override
	public String toString() {
		return "CommandLineInterface [commandOptions=" + this.commandOptions + "]";
	}

	/**
	 * Unchecked wrapper whose message is the cause's toString followed by the diagnostic context,
	 * keeping the original as cause.
	 */
	static public class DiagnosticData extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public DiagnosticData(Throwable cause, String diagnosticDataString) {
			super(cause.toString() + "\n" + "Context: " + diagnosticDataString, cause);
		}
		
	}
	
	/**
	 * Demo that runs a command through the system command interpreter and parses a slash-separated
	 * day, month and year from its output.
	 */
	static public void main(String[] args) {
		CommandLineInterface<Date> dateInterface = new CommandLineInterface<Date>(null, new File("cmd"), "/C datee") {
			protected xy.phoyo.util.CommandExecutor createCommandExecutor() {
				CommandExecutor result = super.createCommandExecutor();
				return result;
			};
			protected Date communicate(Process process) {
				// Skips everything up to the prompt text, then reads day, month and year one
				// terminator at a time, resetting the buffer before each so it holds only the
				// current token.
				this.acquireSafelyOutputDataUntil(process, "The current date is: ".getBytes());
				this.getOutputBuffer().reset();
				this.acquireSafelyOutputDataUntil(process, "/".getBytes());
				Integer date = Integer.valueOf(getOutputBuffer().toString().replace("/", "").trim());
				this.getOutputBuffer().reset();
				this.acquireSafelyOutputDataUntil(process, "/".getBytes());
				Integer month = Integer.valueOf(getOutputBuffer().toString().replace("/", "").trim());
				this.getOutputBuffer().reset();
				this.acquireSafelyOutputDataUntil(process, "\n".getBytes());
				Integer year = Integer.valueOf(getOutputBuffer().toString().trim());
				// Date's constructor takes years since 1900 and zero-based months, so year 2000
				// and month 1 become 100 and 0.
				return new Date(year - 1900, month - 1, date);
			};
		};
		Date currentDate = dateInterface.execute();
		System.out.println("date according to the command line: " + currentDate);
	}

}
