/*
 * Splits a command line into arguments and starts it through ProcessBuilder, with an optional
 * working directory and extra environment. An instance keeps the launched process so it can be
 * waited for, checked, disconnected or killed, and a shutdown hook destroys it. The static run()
 * instead starts a one-off command, closes its input and copies its output on helper threads.
 */
package xy.phoyo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;

/**
 * Launches an external command line. Arguments are separated by spaces; single or double quotes
 * keep spaces and the other kind of quote inside an argument, and quoted parts join the text
 * around them: --name="a b" gives --name=a b, and '"'x'"' gives "x". Backslashes are plain
 * characters, so Windows paths need no escaping. The command is run directly, not through a shell.
 */
public class CommandExecutor {

	private String commandLine;
	private File workingDir;
	private Map<String, String> env;
	/**
	 * Volatile because isProcessAlive() and the other process methods may be called from threads
	 * other than the one that started it.
	 */
	private volatile Process launchedProcess;

	public CommandExecutor() {
	}

	public CommandExecutor(String commandLine) {
		this.commandLine = commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	/**
	 * null runs the command in the current directory.
	 */
	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	/**
	 * Variables added to (or replacing some of) the inherited environment. null adds none.
	 */
	public void setEnv(Map<String, String> env) {
		this.env = env;
	}

	/**
	 * Starts the command with its input and outputs connected to the Process streams, which the
	 * caller must read or close. The process is destroyed when the JVM exits.
	 */
	public void startProcess() {
		launchedProcess = start(createProcessBuilder());
		destroyOnExit(launchedProcess);
	}

	/**
	 * null until startProcess() has launched the command.
	 */
	public Process getLaunchedProcess() {
		return launchedProcess;
	}

	public void waitForProcessEnd() throws InterruptedException {
		launchedProcess.waitFor();
	}

	public boolean isProcessAlive() {
		return (launchedProcess != null) && launchedProcess.isAlive();
	}

	public void killProcess() {
		launchedProcess.destroyForcibly();
	}

	/**
	 * Closes the streams to and from the process, which keeps running. A thread blocked on them
	 * gets an error or the end of the data.
	 */
	public void disconnectProcess() {
		try {
			launchedProcess.getOutputStream().close();
			launchedProcess.getInputStream().close();
			launchedProcess.getErrorStream().close();
		} catch (IOException e) {
			throw new StandardError("Failed to disconnect the process of '" + commandLine + "': " + e, e);
		}
	}

	/**
	 * Registers a shutdown hook that destroys the process, removed once the process has ended.
	 * Override when startProcess() is called during the JVM shutdown, where hooks cannot be added.
	 */
	protected void destroyOnExit(final Process process) {
		final Thread hook = new Thread(MiscUtils.formatThreadName(CommandExecutor.class, "Process Destroyer")) {
			@Override
			public void run() {
				process.destroy();
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
		// Removing the hook once the process ends keeps hooks from piling up when many commands
		// are started during one run.
		process.onExit().thenRun(new Runnable() {
			@Override
			public void run() {
				try {
					Runtime.getRuntime().removeShutdownHook(hook);
				} catch (IllegalStateException e) {
					// The JVM is already shutting down: the hook runs anyway.
				}
			}
		});
	}

	protected ProcessBuilder createProcessBuilder() {
		ProcessBuilder result = new ProcessBuilder(splitArguments(commandLine));
		// null keeps the current directory of this JVM.
		result.directory(workingDir);
		if (env != null) {
			// environment() starts from the inherited variables, so putAll only adds or replaces.
			result.environment().putAll(env);
		}
		return result;
	}

	protected Process start(ProcessBuilder processBuilder) {
		try {
			return processBuilder.start();
		} catch (IOException e) {
			throw new StandardError("Failed to launch the command '" + commandLine + "': " + e, e);
		}
	}

	@Override
	public String toString() {
		return "CommandExecutor [commandLine=" + commandLine + "]";
	}

	/**
	 * Returns the argument in double quotes, so that splitArguments() gives it back whole. A double
	 * quote inside is written "'"'" (the quoted part is closed, a single-quoted double quote follows,
	 * and a new quoted part is opened).
	 */
	public static String quoteArgument(String argument) {
		// Example: he"llo becomes "he"'"'"llo", which splits back to he"llo. An empty argument
		// becomes "", which also survives splitting.
		return "\"" + argument.replace("\"", "\"'\"'\"") + "\"";
	}

	public static String[] splitArguments(String commandLine) {
		List<String> result = new ArrayList<String>();
		StringBuilder argument = new StringBuilder();
		// An argument made only of quotes ("") is an empty argument, not a separator.
		boolean argumentStarted = false;
		// The quote character currently open, or 0 outside quotes; inside, only the same character
		// closes it.
		char quote = 0;
		for (char c : commandLine.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					argument.append(c);
				}
			} else if ((c == '"') || (c == '\'')) {
				quote = c;
				argumentStarted = true;
			} else if (Character.isWhitespace(c)) {
				if (argumentStarted) {
					// Example: a "b c"d '' e splits into a, b cd, an empty argument and e.
					result.add(argument.toString());
					argument.setLength(0);
					argumentStarted = false;
				}
			} else {
				argument.append(c);
				argumentStarted = true;
			}
		}
		// Checked after the loop, so an unclosed quote is rejected instead of being taken as
		// running to the end.
		if (quote != 0) {
			throw new StandardError("Unclosed quote in the command line: " + commandLine);
		}
		if (argumentStarted) {
			result.add(argument.toString());
		}
		return result.toArray(new String[result.size()]);
	}

	public static Process run(String command, boolean wait) {
		return run(command, wait, null, null);
	}

	/**
	 * Runs the command with no input. Its output and errors are copied to the given streams, or go
	 * to the standard output and error of this program when the stream is null. When waiting,
	 * returns after the process has ended and its output has been copied entirely.
	 */
	public static Process run(String command, boolean wait, OutputStream out, OutputStream err) {
		CommandExecutor executor = new CommandExecutor(command);
		ProcessBuilder processBuilder = executor.createProcessBuilder();
		if (out == null) {
			// INHERIT sends the output straight to this program's own, so no copier thread is
			// needed for it.
			processBuilder.redirectOutput(Redirect.INHERIT);
		}
		if (err == null) {
			processBuilder.redirectError(Redirect.INHERIT);
		}
		Process result = executor.start(processBuilder);
		try {
			// Closing the input lets a command that reads it see the end of data at once instead
			// of waiting.
			result.getOutputStream().close();
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
		List<Thread> copiers = new ArrayList<Thread>();
		if (out != null) {
			copiers.add(copy(result.getInputStream(), out));
		}
		if (err != null) {
			copiers.add(copy(result.getErrorStream(), err));
		}
		if (wait) {
			try {
				result.waitFor();
				// Joined after waitFor() because output may still sit in the pipe after the
				// process has ended.
				for (Thread copier : copiers) {
					copier.join();
				}
			} catch (InterruptedException e) {
				throw new UnexpectedError(e);
			}
		}
		return result;
	}

	private static Thread copy(final InputStream from, final OutputStream to) {
		Thread result = new Thread(MiscUtils.formatThreadName(CommandExecutor.class, "Output Copier")) {
			@Override
			public void run() {
				try {
					from.transferTo(to);
				} catch (IOException e) {
					// The process output was closed: nothing more to copy.
				}
			}
		};
		// Daemon, so a copier still running when not waiting does not keep the JVM alive.
		result.setDaemon(true);
		result.start();
		return result;
	}

}
