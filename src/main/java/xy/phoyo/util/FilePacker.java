/*
 * Concatenates the files under a directory into one pack file, with a text catalog of each file's
 * relative path, byte offset and length, and can slice the pack back into files. Packing expands
 * the given entries recursively into relative paths and copies each file's bytes end to end
 * through FileChannel transfers, recording a Track per file. The catalog is saved only after the
 * pack stream is closed. Unpacking loads the catalog first, then copies each Track's byte range
 * into a file under the base directory, refusing paths that resolve outside it. Failures are
 * rethrown as UnexpectedError.
 */
package xy.phoyo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import xy.phoyo.error.StandardError;
import xy.phoyo.error.UnexpectedError;
import xy.phoyo.window.component.crud.AbstractPojoWrapperCrudItem;
import xy.phoyo.window.component.crud.ICrudItemControlListener;
import xy.phoyo.window.component.crud.SingleTypeCrudPanel;

public class FilePacker {

    /**
     * Catalog entry type that wraps one Track; it builds no field controls, so here it only
     * carries Track data inside the catalog model.
     */
    public static class TrackCrudItem extends AbstractPojoWrapperCrudItem<Track> {

        @Override
        protected Track createWrapped() {
            return new Track();
        }

        @Override
        protected void createFieldControls(JPanel container, ICrudItemControlListener controlListener) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * One packed file: its path relative to the base directory, the offset where its bytes start
     * in the pack, and its length in bytes.
     */
    public static class Track {
        public String filePath;
        public long position;
        public long size;
    }

    /**
     * Ordered list of TrackCrudItem entries; the catalog file holds the text from formatListString
     * and is read back with load.
     */
    public static class Catalog extends SingleTypeCrudPanel.SingleTypeCrudModel<Track> {

        public Catalog() {
            super(TrackCrudItem.class);
        }
    }

    /**
     * Needs exactly four arguments, for example --pack photos out.pack out.cat to pack every entry
     * of photos, or --unpack photos out.pack out.cat to recreate them under photos.
     */
    public static void main(String[] args) throws Exception {
        String listing = "Expected arguments: (--pack|--unpack) <directory> <packFile> <catalogFile>";
        if (args.length != 4) {
            throw new StandardError("Invalid arguments: " + Arrays.toString(args) + ".\n" + listing);
        }

        String option = args[0];
        File directory = new File(args[1]);
        File packFile = new File(args[2]);
        File catalogFile = new File(args[3]);

        if ("--pack".equals(option)) {
            // Only the top-level entry names are passed; expandFilePaths later descends into
            // subdirectories, and all paths stay relative to directory.
            String[] filePaths = directory.list();
            packFiles(packFile, catalogFile, directory, filePaths);
        }
        else if ("--unpack".equals(option)) {
            unpackFiles(packFile, catalogFile, directory);
        }
        else {
            throw new StandardError("Invalid arguments: " + Arrays.toString(args) + ".\n" + listing);
        }
    }

    /**
     * Opens the pack file for writing, which truncates any existing content. If packing throws,
     * saveCatalog is never reached, so a catalog is written only after a successful pack.
     */
    public static void packFiles(File targetPackFile, File targetCatalogFile, File baseDirectory, String... filePaths) {
        FileOutputStream packOutputStream = null;
        Catalog catalog = null;
        try {
            packOutputStream = new FileOutputStream(targetPackFile);
            catalog = createPackFile(packOutputStream, baseDirectory, filePaths);
        }
        catch (Throwable throwable) {
            throw new UnexpectedError(throwable);
        }
        finally {
            try {
                packOutputStream.close();
            }
            catch (Throwable throwable) {
                // ignore
            }
        }

        saveCatalog(catalog, targetCatalogFile);
    }

    /**
     * Turns names relative to baseDirectory into relative file paths, descending into directories
     * and joining with '/'. For example, entries a.jpg and trip, where trip holds b.jpg, give
     * a.jpg and trip/b.jpg. Order follows File.list, which is unspecified. Anything that is
     * neither a file nor a directory, such as a missing path, aborts the whole pack.
     */
    private static String[] expandFilePaths(File baseDirectory, String[] filePaths) {
        List<String> result = new ArrayList<>();

        for (String filePath: filePaths) {

            File file = new File(baseDirectory, filePath);

            if (file.isFile()) {
                result.add(filePath);
            }
            else if (file.isDirectory()) {
                for (String relativeFilePath: expandFilePaths(file, file.list())) {
                    result.add(filePath + "/" + relativeFilePath);
                }
            }
            else {
                throw new UnexpectedError("This path does not denote a file or a directory");
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Overwrites the catalog file (append is false) with the catalog's text form.
     */
    private static void saveCatalog(Catalog catalog, File targetCatalogFile) {
        try {
            FileUtils.write(targetCatalogFile, catalog.formatListString(), false);
        }
        catch (Exception exception) {
            throw new UnexpectedError(exception);
        }
    }

    /**
     * Gives each file the next free offset so contents sit back to back: files of 10 and 5 bytes
     * get tracks (0, 10) and (10, 5), and the pack is 15 bytes long. Tracks are listed in the same
     * order as the expanded paths.
     */
    public static Catalog createPackFile(FileOutputStream packOutputStream, File baseDirectory, String[] filePaths) {
        filePaths = expandFilePaths(baseDirectory, filePaths);

        Catalog catalog = new Catalog();

        FileChannel packOutputChannel = null;

        try {
            packOutputChannel = packOutputStream.getChannel();
            long position = 0;
            for (String filePath: filePaths) {
                File file = new File(baseDirectory, filePath);
                FileInputStream inputStream = null;
                FileChannel inputChannel = null;
                try {
                    inputStream = new FileInputStream(file);
                    inputChannel = inputStream.getChannel();

                    TrackCrudItem trackCrudItem = new TrackCrudItem();
                    catalog.add(trackCrudItem);
                    Track track = trackCrudItem.getWrapped();
                    track.filePath = filePath;
                    track.position = position;
                    // The length is taken from the channel once the file is opened, and the
                    // running offset advances by it before the copy.
                    track.size = inputChannel.size();
                    position += track.size;
                    // transferFrom writes at the given pack position without moving the output
                    // channel's own position, which is why the offset is passed explicitly.
                    packOutputChannel.transferFrom(inputChannel, track.position, track.size);
                }
                finally {
                    try {
                        inputChannel.close();
                    }
                    catch (Throwable throwable) {
                        // ignore
                    }
                    try {
                        inputStream.close();
                    }
                    catch (Throwable throwable) {
                        // ignore
                    }
                }
            }
            return catalog;
        }
        catch (Throwable throwable) {
            throw new UnexpectedError(throwable);
        }
        finally {
            try {
                packOutputChannel.close();
            }
            catch (Throwable throwable) {
                // ignore
            }
        }
    }

    /**
     * Reads the whole catalog before opening the pack, so a missing or unreadable catalog fails
     * before the pack is opened.
     */
    public static void unpackFiles(File sourcePackFile, File sourceCatalogFile, File baseDirectory) {
        Catalog catalog = loadCatalog(sourceCatalogFile);
        FileInputStream packInputStream = null;
        try {
            packInputStream = new FileInputStream(sourcePackFile);
            recreateCatalogFiles(catalog, packInputStream, baseDirectory);
        }
        catch (Throwable throwable) {
            throw new UnexpectedError(throwable);
        }
        finally {
            try {
                packInputStream.close();
            }
            catch (Throwable throwable) {
                // ignore
            }
        }
    }

    /**
     * Restores tracks in catalog order. Each target file is created or truncated, its missing
     * parent directories are made first, and its range is copied from the pack with transferTo.
     * transferTo reads at the given offset and leaves the pack channel's position unchanged.
     */
    public static void recreateCatalogFiles(Catalog catalog, FileInputStream packInputStream, File baseDirectory) {
        FileChannel packInputChannel = null;

        try {
            packInputChannel = packInputStream.getChannel();
            for (Track track: catalog.getUnwrappedList()) {
                // Catalog paths come from a file, so each one is checked against the base
                // directory before anything is written.
                File file = resolveInsideDirectory(baseDirectory, track.filePath);

                FileUtils.createAncestors(file);

                FileOutputStream outputStream = null;
                FileChannel outputChannel = null;

                try {
                    outputStream = new FileOutputStream(file);
                    outputChannel = outputStream.getChannel();
                    packInputChannel.transferTo(track.position, track.size, outputChannel);
                }
                finally {
                    try {
                        outputChannel.close();
                    }
                    catch (Throwable throwable) {
                        // ignore
                    }
                    try {
                        outputStream.close();
                    }
                    catch (Throwable throwable) {
                        // ignore
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw new UnexpectedError(throwable);
        }
        finally {
            try {
                packInputChannel.close();
            }
            catch (Throwable throwable) {
                // ignore
            }
        }
    }

    /**
     * Compares canonical forms, so '..' segments and symbolic links are resolved first.
     * Path.startsWith matches whole name elements: with base /data, 'x/../../y' resolves to /y and
     * is rejected, and /data2 does not count as inside /data.
     */
    private static File resolveInsideDirectory(File baseDirectory, String relativePath) throws IOException {
        File file = new File(baseDirectory, relativePath);
        if (!file.getCanonicalFile().toPath().startsWith(baseDirectory.getCanonicalFile().toPath())) {
            throw new UnexpectedError("This path is outside of the base directory: " + relativePath);
        }
        return file;
    }

    /**
     * Parses the catalog file's text into a new Catalog; read or parse failures surface as
     * UnexpectedError.
     */
    private static Catalog loadCatalog(File sourceCatalogFile) {
        Catalog catalog = new Catalog();

        try {
            catalog.load(FileUtils.read(sourceCatalogFile));
        }
        catch (Exception exception) {
            throw new UnexpectedError(exception);
        }

        return catalog;
    }
}
