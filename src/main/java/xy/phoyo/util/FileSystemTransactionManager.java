/*
 * Lets a named group of file-system changes be rolled back. Before a path is changed, it is copied
 * into a snapshot directory; rollback deletes each included path and copies its snapshot back.
 * While a transaction is active, the list of included paths is mirrored in a flag file. After a
 * crash, clean(), which begin() calls first, reloads that list and rolls the interrupted
 * transaction back. Calls go begin, includePath for each path before it is modified, then commit
 * or rollback. While locked, begin, includePath, clean, commit and rollback return without doing
 * anything.
 */
package xy.phoyo.util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xy.phoyo.Log;
import xy.phoyo.TheConfiguration;
import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.translation.T;

public class FileSystemTransactionManager {

    private File workingDir;

    private File currentSnapShotDir;

    /**
     * Included paths in include order; saveState writes this list to the flag file.
     */
    private List<String> paths = new ArrayList<>();

    private boolean active = false;

    private String transactionName;

    /**
     * The flag file exists on disk exactly while a transaction is recorded as active.
     */
    private File activeTransationFlagFile;

    private boolean locked = false;

    public FileSystemTransactionManager(String transactionName) {
        this.transactionName = transactionName;

        // Shared by every manager: <workDirectoryPath>/.FileSystemTransactionManager.
        workingDir = new File(TheConstants.workDirectoryPath + "/." + FileSystemTransactionManager.class.getSimpleName());

        if (!workingDir.exists()) {
            try {
                FileUtils.createDirectory(workingDir);
            }
            catch (Exception exception) {
                throw new UnexpectedError(exception);
            }
        }

        // Non-alphanumerics become underscores, so "Save Album #1" uses the snapshot directory
        // Save_Album__1 and the flag file Save_Album__1.active.
        currentSnapShotDir = new File(workingDir, transactionName.replaceAll("[^0-9a-zA-Z]", "_"));
        activeTransationFlagFile = new File(workingDir, currentSnapShotDir.getName() + ".active");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            locked = false;
            if (active) {
                rollback();
            }
        }
        catch (Throwable throwable) {
            // ignore
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getTransactionName() {
        return transactionName;
    }

    /**
     * Lists every included path plus the working directory. It advises restoring from the source
     * archive when the data directory is the current directory, and deleting the directories
     * otherwise.
     */
    private UnexpectedError createTransitionException(Exception exception) {
        StringBuilder errorMessage = new StringBuilder();

        errorMessage.append(T.t("File-system transaction failure."));
        errorMessage.append("\n");
        errorMessage.append(T.t("Please make sure that the files in the following directories are not open in another application and retry:"));

        for (String path: paths) {
            errorMessage.append(MessageFormat.format("\n- {0}", new File(path).getAbsolutePath()));
        }

        errorMessage.append(MessageFormat.format("\n- {0}", workingDir.getAbsolutePath()));

        errorMessage.append("\n");
        errorMessage.append(T.t("If the problem persists then:"));

        errorMessage.append("\n");
        errorMessage.append(T.t("- Stop the software"));

        if (FileUtils.canonicallyEquals(new File(TheConstants.dataDirectoryPath), new File("."))) {
            errorMessage.append("\n");
            errorMessage.append(T.t("- Restore the above directories from the source archive"));
        }
        else {
            errorMessage.append("\n");
            errorMessage.append(T.t("- Delete the above directories"));
        }

        errorMessage.append("\n");
        errorMessage.append(T.t("- Restart the software"));

        errorMessage.append("\n");
        errorMessage.append("\n");
        errorMessage.append(MessageFormat.format(T.t("Cause: {0}"), exception.toString()));

        return new UnexpectedError(errorMessage.toString(), exception);
    }

    public synchronized void begin() {
        if (locked) return;

        if (active) {
            throw new AssertionError("Cannot begin an already active transaction");
        }

        // Rolls back a transaction left active by an earlier run before starting a new one.
        clean();

        try {
            // A snapshot directory left by an earlier transaction is handed to historizeFile with
            // the configured history size before a fresh empty one is created.
            if (currentSnapShotDir.exists()) {
                FileUtils.historizeFile(
                    currentSnapShotDir.getPath(),
                    TheConfiguration.SystemConfiguration.filesystemTransactionHistorySize
                );
            }

            FileUtils.createDirectory(currentSnapShotDir);

            active = true;

            // Writes the flag file now, so the transaction counts as active on disk even before
            // any path is included.
            saveState();
        }
        catch (Exception exception) {
            throw createTransitionException(exception);
        }
    }

    public void includePath(String path) {
        if (locked) return;

        if (!active) {
            throw new AssertionError("Cannot add path to an inactive transaction");
        }

        if (isPathIncluded(path)) return;

        try {
            // The snapshot is taken before the path is recorded. If copying fails, the path is not
            // listed, so rollback never deletes a path that has no snapshot.
            FileUtils.copy(new File(path), new File(currentSnapShotDir, getPathId(path)));
        }
        catch (Exception exception) {
            throw createTransitionException(exception);
        }

        paths.add(path);

        saveState();
    }

    /**
     * A path counts as included when it canonically equals an already added path, or when
     * FileUtils.isAncestor holds with the already added path as its first argument.
     */
    private boolean isPathIncluded(String path) {
        for (String alreadyAddedPath: paths) {
            if (FileUtils.canonicallyEquals(new File(alreadyAddedPath), new File(path))) {
                return true;
            }

            if (FileUtils.isAncestor(new File(alreadyAddedPath), new File(path))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the on-disk state and, if the flag file says a transaction is active, rolls it back
     * using the paths listed there.
     */
    public synchronized void clean() {
        if (locked) return;

        loadState();

        if (active) {
            Log.info("Previous file-system transaction was interrupted");
            Log.info("Repairing the transaction");

            rollback();
        }
    }

    /**
     * Snapshot file name for a path, for example photos/album.db becomes photos_album_db.
     */
    private String getPathId(String path) {
        return path.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Deletes the flag file through saveState. The snapshot directory stays on disk until the next
     * begin historizes it.
     */
    public synchronized void commit() {
        if (locked) return;

        if (!active) {
            throw new AssertionError("Cannot commit an inactive transaction");
        }

        active = false;
        paths.clear();

        saveState();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public synchronized void rollback() {
        if (locked) return;

        if (!active) {
            throw new AssertionError("Cannot rollback an inactive transaction");
        }

        List<Exception> errors = new ArrayList<>();

        // Every path is attempted even after a failure: its current content is deleted, then its
        // snapshot is copied back. Errors from listeners and from thrown exceptions are collected
        // together.
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);

            try {
                FileUtils.delete(
                        new File(path),
                        null,
                        new Listener<Pair<File, Exception>>() {
                            @Override
                            public void handle(Pair<File, Exception> event) {
                                Exception error =  new Exception("Failed to delete '" + path + "'", event.getSecond());
                                Log.error(error);
                                errors.add(error);
                            }
                        }
                );
            }
            catch (Exception exception) {
                errors.add(exception);
            }

            try {
                FileUtils.copy(
                    new File(currentSnapShotDir, getPathId(path)),
                    new File(path),
                    true,
                    null,
                    new Listener<Pair<File, Exception>>() {
                        @Override
                        public void handle(Pair<File, Exception> event) {
                            Exception error = new Exception("Failed to copy '" + path + "'", event.getSecond());
                            Log.error(error);
                            errors.add(error);
                        }
                    }
                );
            }
            catch (Exception exception) {
                errors.add(exception);
            }
        }

        // In-memory state is reset even when errors occurred.
        active = false;
        paths.clear();

        // On errors, saveState is skipped, so the flag file still lists the paths and a later
        // clean() reloads them and tries the rollback again.
        if (errors.size() > 0) {
            throw createTransitionException(
                new UnexpectedError(
                    "Error(s) occurred during the transaction rollback: \n" + TextUtils.stringJoin(errors, "\n")
                )
            );
        }

        saveState();
    }

    /**
     * Active state rewrites the flag file with one path per line; inactive state removes it.
     */
    private void saveState() {
        try {
            if (active) {
                FileUtils.write(activeTransationFlagFile, TextUtils.stringJoin(paths, "\n"), false);
            }
            else if (activeTransationFlagFile.exists()) {
                FileUtils.delete(activeTransationFlagFile);
            }
        }
        catch (Exception exception) {
            throw createTransitionException(exception);
        }
    }

    /**
     * Restores paths and active from the flag file. Splitting an empty file gives one "" entry,
     * which remove("") drops; only the first such entry is removed.
     */
    private void loadState() {
        try {
            paths.clear();
            if (activeTransationFlagFile.exists()) {
                paths.addAll(Arrays.asList(FileUtils.read(activeTransationFlagFile).split("\n")));
                paths.remove("");
                active = true;
            }
            else {
                active = false;
            }
        }
        catch (Exception exception) {
            throw createTransitionException(exception);
        }
    }
}
