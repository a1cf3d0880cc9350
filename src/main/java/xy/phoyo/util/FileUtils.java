/*
 * Gathers static file helpers used across the program: UTF-8 text and byte I/O, and recursive copy
 * and delete with optional filtering and per-file error reporting. It also covers history
 * rotation, temporary files and directories removed at exit, canonical path comparison, the
 * portable form of paths under the data directory, and Swing file choosers. The low-level methods
 * throw IOException, while several convenience methods wrap it in UnexpectedError. The recursive
 * methods call themselves for each entry with the same filter and error handler, so both apply at
 * every level.
 */
package xy.phoyo.util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import xy.phoyo.TheConstants;
import xy.phoyo.error.UnexpectedError;

/**
 * File helpers: reading, writing, copying, deleting, history of files, temporary files, paths
 * relative to the data directory and file choosers. Text is read and written as UTF-8.
 */
public class FileUtils {

	/**
	 * Stands for TheConstants.dataDirectoryPath at the start of a stored path, so that stored
	 * paths stay valid when the data directory moves.
	 */
	public static final String DATA_DIRECTORY_PLACEHOLDER = "<DATA_DIRECTORY>";

	public static String read(File file) throws IOException {
		// This String constructor replaces malformed UTF-8 sequences instead of reporting them.
		return new String(readBinary(file), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String read(InputStream inputStream) throws IOException {
		return new String(readBinary(inputStream), StandardCharsets.UTF_8);
	}

	public static byte[] readBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBinary(InputStream inputStream) throws IOException {
		// The try-with-resources on an existing variable closes the caller's stream even when
		// reading fails.
		try (inputStream) {
			return inputStream.readAllBytes();
		}
	}

	/**
	 * Same as readBinary, but a failure is thrown as an UnexpectedError.
	 */
	public static byte[] requireBytes(File file) {
		try {
			return readBinary(file);
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}

	public static void write(File file, String text, boolean append) throws IOException {
		writeBinary(file, text.getBytes(StandardCharsets.UTF_8), append);
	}

	public static void writeBinary(File file, byte[] bytes, boolean append) throws IOException {
		// With append false an existing file is truncated; the stream is closed even when the
		// write fails.
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/**
	 * Same as copy(source, target, true, null, null).
	 */
	public static void copy(File source, File target) throws IOException {
		copy(source, target, true, null, null);
	}

	/**
	 * Copies a file, or a directory with all its content, merging it into the target directory if
	 * that one exists. Existing target files are replaced only when overwrite is true (otherwise
	 * they are kept as they are). Under a directory, only the entries accepted by filter (when not
	 * null) are copied. When errorHandler is not null, each failure is handed to it with the file
	 * concerned and the copy goes on; otherwise the first failure is thrown.
	 */
	public static void copy(File source, File target, boolean overwrite, FilenameFilter filter,
			Listener<Pair<File, Exception>> errorHandler) throws IOException {
		try {
			if (source.isDirectory()) {
				if (!target.isDirectory()) {
					createDirectory(target);
				}
				// The filter gets the parent directory and the entry name. It applies to
				// subdirectories as well as files, so a rejected subdirectory is skipped whole.
				for (String name: source.list()) {
					if ((filter == null) || filter.accept(source, name)) {
						copy(new File(source, name), new File(target, name), overwrite, filter, errorHandler);
					}
				}
			} else if (overwrite || !target.exists()) {
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Each level of the recursion has its own catch. With a handler, a failing entry is
			// reported and its siblings are still copied; without one, the error climbs through
			// every level.
			if (errorHandler == null) {
				throw e;
			}
			errorHandler.handle(new Pair<File, Exception>(source, e));
		}
	}

	public static void delete(File file) throws IOException {
		delete(file, null, null);
	}

	/**
	 * Deletes a file, or a directory with all its content (symbolic links are deleted, not
	 * followed). A missing file is ignored. Under a directory, only the entries accepted by
	 * filter (when not null) are deleted, and the directory itself only if it ends up empty.
	 * When errorHandler is not null, each failure is handed to it with the file concerned and the
	 * deletion goes on; otherwise the first failure is thrown.
	 */
	public static void delete(File file, FilenameFilter filter, Listener<Pair<File, Exception>> errorHandler)
			throws IOException {
		try {
			// A link to a directory is deleted as a file, so the directory it points to keeps its
			// content.
			if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
				for (String name: file.list()) {
					if ((filter == null) || filter.accept(file, name)) {
						delete(new File(file, name), filter, errorHandler);
					}
				}
				// With a filter, the entries it rejected stay, and so does the directory. Without
				// one, a child whose failure went to the handler leaves the directory non-empty;
				// its deletion below then fails and is reported too.
				if ((filter != null) && (file.list().length > 0)) {
					return;
				}
			}
			Files.deleteIfExists(file.toPath());
		} catch (IOException e) {
			if (errorHandler == null) {
				throw e;
			}
			errorHandler.handle(new Pair<File, Exception>(file, e));
		}
	}

	/**
	 * Creates the directory and its missing ancestors.
	 */
	public static void createDirectory(File directory) throws IOException {
		Files.createDirectories(directory.toPath());
	}

	/**
	 * Creates the missing directories above the given file.
	 */
	public static void createAncestors(File file) throws IOException {
		// The absolute form gives a parent even for a bare name such as "a.txt", whose parent
		// would otherwise be null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			createDirectory(parent);
		}
	}

	/**
	 * Creates an empty file (and its missing ancestors). Fails if the file exists.
	 */
	public static void createFile(File file) throws IOException {
		createAncestors(file);
		Files.createFile(file.toPath());
	}

	/**
	 * Renames the file inside its directory and returns the renamed file.
	 */
	public static File rename(File file, String newName) throws IOException {
		File result = new File(file.getParentFile(), newName);
		// renameTo reports failure only by returning false; that is turned here into an
		// IOException.
		if (!file.renameTo(result)) {
			throw new IOException("Failed to rename '" + file + "' to '" + newName + "'");
		}
		return result;
	}

	/**
	 * An empty temporary file, deleted when the program exits.
	 */
	public static File createTemporaryFile() throws IOException {
		return createTemporaryFile(null);
	}

	/**
	 * An empty temporary file with the given extension (without dot, or null for none), deleted
	 * when the program exits.
	 */
	public static File createTemporaryFile(String extension) throws IOException {
		// With a null suffix the JDK uses ".tmp", and the file goes in the default temporary
		// directory.
		File result = File.createTempFile("phoyo-", (extension == null) ? null : ("." + extension));
		result.deleteOnExit();
		return result;
	}

	/**
	 * Unpacks a file pack made by FilePacker into a new temporary directory and returns that
	 * directory, which is deleted when the program exits. The stream gives the pack's catalog and
	 * is closed.
	 */
	public static File createTemporaryDirectoryFromFilePack(File packFile, InputStream catalogStream)
			throws IOException {
		FilePacker.Catalog catalog = new FilePacker.Catalog();
		// The catalog is read, and its stream closed, before any directory is created, so a bad
		// catalog leaves nothing behind.
		catalog.load(read(catalogStream));
		final File result = Files.createTempDirectory("phoyo-" + packFile.getName() + "-").toFile();
		// Registered before unpacking, so a partly unpacked directory is removed as well.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					delete(result);
				} catch (Throwable t) {
					// ignore: a file may still be in use
				}
			}
		});
		FileInputStream packInputStream = new FileInputStream(packFile);
		try {
			FilePacker.recreateCatalogFiles(catalog, packInputStream, result);
		} finally {
			packInputStream.close();
		}
		return result;
	}

	/**
	 * Moves the file (or directory) at path into its history before it gets replaced: the
	 * existing history entries (getSimilarFilePath(path, "1") to getSimilarFilePath(path,
	 * maxCount)) shift by one, the oldest one being dropped, and path becomes entry "1". With
	 * maxCount below 1, the file is just deleted.
	 */
	public static void historizeFile(String path, int maxCount) {
		try {
			// Going from the oldest entry down frees each target before the next rename. With path
			// log.txt and maxCount 2, log-1.txt moves to log-2.txt, then log.txt moves to
			// log-1.txt. A missing entry is skipped, leaving a gap instead of moving anything into
			// it.
			for (int i = maxCount; i >= 1; i--) {
				File newer = new File((i == 1) ? path : getSimilarFilePath(path, Integer.toString(i - 1)));
				if (!newer.exists()) {
					continue;
				}
				File older = new File(getSimilarFilePath(path, Integer.toString(i)));
				delete(older);
				if (!newer.renameTo(older)) {
					throw new IOException("Failed to rename '" + newer + "' to '" + older + "'");
				}
			}
			// The file has normally been renamed to entry 1 already. This removes it when maxCount
			// is below 1 and does nothing when it is missing.
			delete(new File(path));
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * The path with the suffix added to the file name, before its extension: "logs/Phoyo.log"
	 * with "1" gives "logs/Phoyo-1.log".
	 */
	public static String getSimilarFilePath(String path, String suffix) {
		File file = new File(path);
		String extension = getFileNameExtension(file.getName());
		// Only the last dot counts: "a.tar.gz" with "1" gives "a.tar-1.gz", and "README" gives
		// "README-1".
		String name = removeFileNameExtension(file.getName()) + "-" + suffix
				+ ((extension.length() > 0) ? ("." + extension) : "");
		// A bare name has a null parent, which File treats as no directory, so the result stays a
		// bare name.
		return new File(file.getParentFile(), name).getPath();
	}

	/**
	 * The text after the last dot of the file name, without the dot, or "" if there is no dot.
	 */
	public static String getFileNameExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		// A leading dot counts too: ".profile" gives "profile", while "a." gives "".
		return (index == -1) ? "" : fileName.substring(index + 1);
	}

	/**
	 * The file name without its last dot and what follows.
	 */
	public static String removeFileNameExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		return (index == -1) ? fileName : fileName.substring(0, index);
	}

	private static Path getCanonicalPath(File file) {
		try {
			// Wrapped so callers need no checked exception; canonical resolution may touch the
			// file system.
			return file.getCanonicalFile().toPath();
		} catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * Tells whether both files denote the same place once "..", "." and links are resolved.
	 */
	public static boolean canonicallyEquals(File file1, File file2) {
		return getCanonicalPath(file1).equals(getCanonicalPath(file2));
	}

	/**
	 * Tells whether file is strictly under ancestor.
	 */
	public static boolean isAncestor(File ancestor, File file) {
		Path ancestorPath = getCanonicalPath(ancestor);
		Path filePath = getCanonicalPath(file);
		// Path.startsWith compares whole names, so "/x/ab" is not under "/x/a".
		return filePath.startsWith(ancestorPath) && !filePath.equals(ancestorPath);
	}

	/**
	 * The path of file relative to ancestor, e.g. "a/b.png" for "/x/a/b.png" under "/x".
	 */
	public static File relativizeFile(File ancestor, File file) {
		// For a file outside ancestor, the result climbs with "..".
		return getCanonicalPath(ancestor).relativize(getCanonicalPath(file)).toFile();
	}

	/**
	 * The path of file relative to baseDirectory.
	 */
	public static String getRelativePath(File file, File baseDirectory) {
		return relativizeFile(baseDirectory, file).getPath();
	}

	/**
	 * Replaces DATA_DIRECTORY_PLACEHOLDER at the start of the path by the data directory path.
	 */
	public static String expandDataDirectory(String path) {
		if (path.startsWith(DATA_DIRECTORY_PLACEHOLDER)) {
			// The rest keeps its "/" separators, which File also accepts on Windows.
			return TheConstants.dataDirectoryPath + path.substring(DATA_DIRECTORY_PLACEHOLDER.length());
		}
		return path;
	}

	/**
	 * For a path under the data directory, returns it as DATA_DIRECTORY_PLACEHOLDER followed by
	 * the "/"-separated relative path, e.g. "<DATA_DIRECTORY>/templates/decor/a.png". Other paths
	 * (and already abstract ones) are returned unchanged.
	 */
	public static String abstractDataDirectory(String path) {
		File dataDirectory = new File(TheConstants.dataDirectoryPath);
		// Empty paths are returned as they are, before any canonical resolution is tried.
		if (path.length() == 0 || path.startsWith(DATA_DIRECTORY_PLACEHOLDER) || !isAncestor(dataDirectory, new File(path))) {
			return path;
		}
		// Separators become "/" so the stored form is the same on every platform: "/data/t/a.png"
		// under "/data" gives "<DATA_DIRECTORY>/t/a.png".
		return DATA_DIRECTORY_PLACEHOLDER + "/" + getRelativePath(new File(path), dataDirectory).replace(File.separatorChar, '/');
	}

	/**
	 * Runs the action; if it throws, the file is put back as it was before (or deleted if it did
	 * not exist) and the error is thrown again.
	 */
	public static void withFileRestoredInCaseOfError(File file, Runnable action) {
		File backup = null;
		try {
			if (file.exists()) {
				backup = createTemporaryFile();
				// The backup is a full copy in the temporary directory, so the action may change
				// or remove the file freely.
				copy(file, backup);
			}
			try {
				action.run();
			} catch (RuntimeException | Error e) {
				if (backup != null) {
					copy(backup, file);
				} else {
					delete(file);
				}
				throw e;
			}
		} catch (IOException e) {
			// An IOException from the backup or the restore ends up here. When restoring fails, it
			// takes the place of the action's own error.
			throw new UnexpectedError(e);
		} finally {
			if (backup != null) {
				// Done in finally, so the backup is removed whether the action succeeded, failed,
				// or the restore failed.
				backup.delete();
			}
		}
	}

	/**
	 * Lets the user choose a file to open or save. approveButtonText titles the dialog and its
	 * validation button; only the files with one of the extensions are listed (when given);
	 * initialFile (may be null) is the one selected at first. Returns the chosen path, or null if
	 * the user cancelled. A new file named without extension gets the first one.
	 */
	public static String askFilePath(Component parent, String approveButtonText, String[] extensions, File initialFile) {
		JFileChooser chooser = createFileChooser(initialFile, false, extensions);
		if (chooser.showDialog(parent, approveButtonText) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// Only a new file gets the extension, so an existing file without one is returned as
		// chosen. "photo", with png first, becomes "photo.png".
		if (!file.exists() && (extensions != null) && (extensions.length > 0)
				&& (getFileNameExtension(file.getName()).length() == 0)) {
			file = new File(file.getPath() + "." + extensions[0]);
		}
		return file.getPath();
	}

	/**
	 * Lets the user choose a directory (or a file, among those with one of the extensions when
	 * given), starting from initialFile (may be null). Returns the chosen path, or null if the user
	 * cancelled.
	 */
	public static String askPath(Component parent, String title, File initialFile, boolean directory, String[] extensions) {
		JFileChooser chooser = createFileChooser(initialFile, directory, extensions);
		chooser.setDialogTitle(title);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile().getPath();
	}

	private static JFileChooser createFileChooser(File initialFile, boolean directory, String[] extensions) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if ((extensions != null) && (extensions.length > 0)) {
			// The filter's description lists the extensions, e.g. "jpg, png".
			chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
		}
		if ((initialFile != null) && (initialFile.getPath().length() > 0)) {
			// An empty path is ignored; the absolute form lets the chooser open in the file's
			// directory.
			chooser.setSelectedFile(initialFile.getAbsoluteFile());
		}
		return chooser;
	}
}
