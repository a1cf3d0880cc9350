/*
 * Passes byte messages through files in one inbox directory. A producer writes each message under
 * a unique name and publishes it with an atomic rename to a .txt name. Consumers poll for such
 * names, claim one by renaming it to .lock, hand its bytes to a callback and then delete it.
 */
package xy.phoyo.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.function.Consumer;

public class FileQueue {

    private final Path inboxDirectory;

    public FileQueue(String inboxDirectoryPath) {
        this.inboxDirectory = Paths.get(inboxDirectoryPath);
    }

    public void produce(byte[] messageData) throws IOException {
        String id = UUID.randomUUID().toString();
        Path tempFile = inboxDirectory.resolve("msg-" + id + ".tmp");
        Path finalFile = inboxDirectory.resolve("msg-" + id + ".txt");
        Files.write(tempFile, messageData);
        // The .tmp name does not match the consumers' msg-*.txt filter, so the atomic rename makes
        // a message visible only once it is fully written.
        Files.move(tempFile, finalFile, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Loops until the thread's interrupt flag is set, scanning the directory and then sleeping the
     * given milliseconds. A message whose processing throws is passed to exceptionListener and
     * still deleted, so it is not delivered again.
     */
    public void consumeLoop(Consumer<byte[]> dataConsumer, Consumer<Exception> exceptionListener, long sleepMillisecinds) throws IOException, InterruptedException {
        while (!Thread.currentThread().isInterrupted()) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(inboxDirectory, "msg-*.txt")) {
                for (Path file : stream) {
                    // msg-<id>.txt becomes msg-<id>.lock, which drops out of the scan filter.
                    Path lockFile = file.resolveSibling(file.getFileName().toString().replace(".txt", ".lock"));
                    try {
                        Files.move(file, lockFile);
                    }
                    catch (IOException e) {
                        // already taken by another consumer
                        continue;
                    }
                    try {
                        byte[] messageData = Files.readAllBytes(lockFile);
                        dataConsumer.accept(messageData);
                    }
                    catch (Exception exception) {
                        exceptionListener.accept(exception);
                    }
                    finally {
                        Files.deleteIfExists(lockFile);
                    }
                }
            }
            MiscUtils.sleepSafely(sleepMillisecinds);
        }
    }
}
