/*
 * Receives coin events from other processes through a directory-backed FileQueue. Running
 * CoinReceived.main with "fire <channel>" enqueues the channel number into an inbox under the data
 * directory's work folder. The acceptor's background thread consumes each entry and reports that
 * channel. setUp builds that thread, triggerActivation starts it, and triggerInterruption and
 * waitForCompleteInterruption stop it.
 */
package xy.phoyo.device.coin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.util.FileQueue;
import xy.phoyo.util.FileUtils;
import xy.phoyo.util.MiscUtils;
import xy.phoyo.util.SysyemIniProperties;

public class ProcessBasedCoinAcceptor extends CoinAcceptor {
	private Thread thread;

	/* Another implementation may be coin acceptor that uses secondary processes that populate a
	 * coin acceptor's inbox directory with files representing the latest coin received
	 * (the file contents are interpreted as  the channel number)
	 */
	public static class CoinReceived {
		private static final FileQueue FILE_QUEUE;

		static {
			try {
				SysyemIniProperties.load();
				// SysyemIniProperties.load() runs before this property is read, and the data
				// directory defaults to the current directory.
				String dataDirectoryPath = new File(System.getProperty("xy.phoyo.dataDirectory", ".")).getAbsolutePath();
				String workDirectoryPath = dataDirectoryPath + "/work";
				String inboxDirectoryPath = workDirectoryPath + "/" + ProcessBasedCoinAcceptor.class.getSimpleName() + "Inbox";
				// Directories are checked top-down, parent before child, ending with the inbox
				// itself.
				requireDirectory(dataDirectoryPath);
				requireDirectory(workDirectoryPath);
				requireDirectory(inboxDirectoryPath);
				System.out.println(CoinReceived.class.getName() + ".FILE_QUEUE.inboxDirectoryPath=" + inboxDirectoryPath);
				FILE_QUEUE = new FileQueue(inboxDirectoryPath);
			} catch (Exception e) {
				// A failure here aborts class initialization, so every later use of CoinReceived
				// in this JVM fails as well.
				throw new UnexpectedError(e);
			}
		}
		
		public static void main(String[] args) throws Exception {
			// For example, "fire 3" enqueues the bytes of "3", which the consumer parses back to
			// channel 3; a non-numeric channel fails before anything is enqueued.
			if(args.length == 2 && args[0].equals("fire")) {
				int channelNumber = Integer.parseInt(args[1]);
				System.out.println(CoinReceived.class.getName() + " on channel " + channelNumber);
				FILE_QUEUE.produce(String.valueOf(channelNumber).getBytes());
			} else {
				throw new StandardError("Unexpected arguments: " + Arrays.toString(args) + ". Expected: fire <channelNumber>");
			}
		}

		private static void requireDirectory(String directoryPath) throws Exception {
			if(!new File(directoryPath).isDirectory()) FileUtils.createDirectory(new File(directoryPath));
		}
	}

	@Override
	protected final void setUp() throws Exception {
		// Set up the background inbox consumer
		thread = new Thread(getServiceName()) {
			public void run() {
				try {
					CoinReceived.FILE_QUEUE.consumeLoop(new Consumer<byte[]>() {
						public void accept(byte[] bytes) {
							// Content is trimmed before parsing, so surrounding whitespace such as
							// a trailing newline is tolerated.
							fireCoinReceived(Integer.valueOf(new String(bytes).trim()));
						}
					}, new Consumer<Exception>() {
						@Override
						public void accept(Exception t) {
							// report the error from a separate thread
							new Thread(MiscUtils.formatThreadName(ProcessBasedCoinAcceptor.this.getClass(), "Error Reporter")) {
								public void run() {
									throw new UnexpectedError(t);
								}
							}.start();
						}
					}, 100);
				} catch (IOException | InterruptedException e) {
					throw new UnexpectedError(e);
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
	}

	@Override
	protected final void triggerActivation() throws Exception {
		thread.start();
	}

	@Override
	protected final void triggerInterruption() throws Exception {
		thread.interrupt();
	}

	@Override
	protected final void waitForCompleteInterruption() {
		try {
			for (;;) {
				// Waits up to a second at a time and re-interrupts while the thread is alive,
				// returning only once it has ended.
				thread.join(1000);
				if (!thread.isAlive()) break;
				thread.interrupt();
			}
		} catch (InterruptedException e) {
			throw new UnexpectedError(e);
		}
	}

	@Override
	protected final void cleanUp() throws Exception {
		// A finished thread cannot be restarted, so setUp must run again before the next
		// activation.
		thread = null;
	}
}
