package adobe.robohelp.server.utils;

import adobe.robohelp.server.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provides Compress/decompress services for various formats.
 *
 */
public class Compress {

    private final static Logger LOGGER = Logger.getLogger(Compress.class.getName());

    private static final int COPY_BUF_SIZE = 1024;


    /**
     * @param from Name of file to be gzip'ed
     * @param to Name of gzip'ed file to be built
     */
    public static void gzipFile(String from, String to) throws IOException {
        // Both streams start as null so the finally block can close whichever one was opened.
        // Closing the gzip stream writes the trailer, so the output is only complete after that
        // block runs.
        FileInputStream in = null;
        GZIPOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new GZIPOutputStream(new FileOutputStream(to));
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            FileUtil.quietClose(in);
            FileUtil.quietClose(out);
        }
    }

    /**
     * Entries are named relative to dir, so dir itself never appears. For example, dir/a/b.txt
     * becomes the directory entry "a/" plus the file entry "a/b.txt".
     */
    public static void zipDirectoryContents(File dir, File zipfile) throws IOException, IllegalArgumentException {
        // Check that the directory is a directory
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory:  " + dir);
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipfile));
            // Get list of files
            File[] children = dir.listFiles();
            for (File child : children) {
                String childName = child.getName();
                // Protect against zipping up parent and self
                if (!childName.equals(".") && !childName.equals("..")) {
                    addFileToZip(child, out, "");
                }
            }
        } finally {
            FileUtil.quietClose(out);
        }
    }

    /**
     * Appends the given file, or a directory with its contents, to the output ZIP stream.
     *
     * @param file file or directory to add
     * @param out ZIP stream to write to
     * @param parentPath entry path of the parent inside the archive
     * @throws IOException
     */
    private static void addFileToZip(File file, ZipOutputStream out, String parentPath) throws IOException {
        // A null or vanished file adds nothing rather than failing, so a file removed during the
        // walk is skipped.
        if (file == null || !file.exists()) {
            return;
        }
        // The separator is added only below a non-empty parent, so top-level entries carry no
        // leading "/". For example, parent "a" and file "b.txt" give "a/b.txt".
        if (!parentPath.isEmpty()) {
            parentPath += "/";
        }
        parentPath += file.getName();
        if (file.isFile()) {
            FileInputStream in = null;
            byte[] buffer = new byte[4096];

            try {
                in = new FileInputStream(file);
                // Add ZIP entry to output stream.
                ZipEntry entry = new ZipEntry(parentPath);
                // The input is opened before the entry is started, so an unreadable file throws
                // before any entry header is written.
                out.putNextEntry(entry);
                // Transfer bytes from the file to the ZIP file
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                // Complete the entry
                out.closeEntry();
            } finally {
                FileUtil.quietClose(in);
            }
        } else {
            // The trailing "/" is what makes ZipEntry.isDirectory true on extraction. Writing this
            // entry keeps empty directories in the archive.
            ZipEntry dirEnry = new ZipEntry(parentPath + "/");
            out.putNextEntry(dirEnry);
            out.closeEntry();
            // Get list of files
            File[] children = file.listFiles();
            for (File child : children) {
                String childName = child.getName();
                // Protect against zipping up parent and self
                if (!childName.equals(".") && !childName.equals("..")) {
                    addFileToZip(child, out, parentPath);
                }
            }
        }
    }


    /**
     * @param dir Directory you want to zip
     * @param zipfile File to generate
     */
    public static void zipDirectory(File dir, File zipfile) throws IOException, IllegalArgumentException {
        // Check that the directory is a directory
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory:  " + dir);
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipfile));
            // Only files get entries here and no directory entries are written, so empty
            // directories do not appear in the archive.
            addFolderToZip(dir, out, "");
        } finally {
            FileUtil.quietClose(out);
        }
    }


    /**
     * Adds the files of a folder, recursively, to a ZIP stream.
     *
     * @param folder folder to add
     * @param out ZIP stream to write to
     * @param parentPath entry path of the folder inside the archive
     * @throws IOException
     */
    private static void addFolderToZip(File folder, ZipOutputStream out, String parentPath) throws IOException {
        if (folder == null || !folder.isDirectory()) {
            return;
        }

        // create a string array of all the files in the directory folder
        String[] entries = folder.list();
        byte[] buf = new byte[4096];
        // for each entry in the list, add files to streams
        if (!parentPath.isEmpty()) {
            parentPath += "/";
        }
        for (int i = 0; i < entries.length; i++) {
            File f = new File(folder, entries[i]);
            if (f.isDirectory()) {
                // The child path is passed without a trailing "/" because the callee appends it.
                addFolderToZip(f, out, parentPath + f.getName());
            } else {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(f);
                    ZipEntry entry = new ZipEntry(parentPath + f.getName());
                    // The entry is left open here. The next putNextEntry, or closing the stream,
                    // ends it.
                    out.putNextEntry(entry);
                    int bytesRead;
                    while ((bytesRead = in.read(buf)) != -1) {
                        out.write(buf, 0, bytesRead);
                    }
                } finally {
                    FileUtil.quietClose(in);
                }
            }
        }
    }

    /**
     *  Unzips the content of zip input stream to a given destination folder.
     *
     *  @param zipFile
     *  @param destFolder
     *
     * @throws IOException
     */
    public static void unZipFileToFolder(File zipFile, File destFolder) throws IOException {
        if (!destFolder.exists()) {
            destFolder.mkdirs();
        }
        OutputStream out = null;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        // The root is resolved once to its canonical form. Each entry's canonical path has ".."
        // and links resolved before the comparison.
        String destRoot = destFolder.getCanonicalPath();
        try {
            ZipEntry ze = null;
            while ((ze = in.getNextEntry()) !=null) {
                String entryName = ze.getName();
                File destFile = new File(destFolder, entryName);
                // Reject entries that would be written outside the destination folder
                String destPath = destFile.getCanonicalPath();
                // Comparing against root plus separator stops a sibling such as "/tmp/out2" from
                // matching the root "/tmp/out". An entry "../x" under "/tmp/out" resolves to
                // "/tmp/x" and is rejected.
                if (!destPath.equals(destRoot) && !destPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("Zip entry is outside of the destination folder: " + entryName);
                }
                // The check runs before mkdirs, so a rejected directory entry creates nothing.
                if(ze.isDirectory()) {
                    destFile.mkdirs();
                    continue;
                }
                try {
                    FileUtil.CreateFile(destFile);
                    out = new FileOutputStream(destFile);
                    byte[] buf = new byte[1024];
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not at the
                    // end of the archive.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // out is reassigned for each entry and closed after each one.
                    FileUtil.quietClose(out);
                }
            }
        } finally {
            FileUtil.quietClose(in);
        }
    }



    /**
     * Inject an archive into a given zip archive.
     * The source archive will be injected with the zlib deflate method.
     *
     * @param arcSource file to inject
     * @param arcTarget zip archive to inject into
     * @param optPath path prefix of the injected entry
     * @param updateIfFound replace an existing entry of the same name
     * @param outFile file the resulting archive is copied to
     * @throws Exception
     */
    public static void injectArchive(File arcSource, File arcTarget, String optPath, boolean updateIfFound, File outFile) throws Exception {
        // The result is built in a temp file and then copied to outFile. The temp file is deleted
        // in the finally block whatever the outcome.
        ZipOutputStream tempZipOutStream = null;
        File targetTempZipFile = null;
        try {
            if (!arcSource.exists()) {
                throw new Exception("Source archive file does not exist: " + arcSource);
            }
            if (!arcTarget.exists()) {
                throw new Exception("Target archive file does not exist: " + arcTarget);
            }
            if (optPath == null) {
                optPath = "";
            }
            // The temp file sits beside the target. For example, /d/help.zip gives
            // /d/tempzip-help.zip.
            targetTempZipFile = new File(arcTarget.getParentFile(), "tempzip-" + arcTarget.getName());
            tempZipOutStream = new ZipOutputStream(new FileOutputStream(targetTempZipFile));
            boolean found = false;
            ZipFile arcTargetZipFile = new ZipFile(arcTarget);
            // No separator is inserted, so optPath must end in "/" to act as a folder. For
            // example, "lib/" + "a.jar" gives "lib/a.jar".
            String arcSourcePath = optPath + arcSource.getName();
            try {
            	Enumeration e = arcTargetZipFile.entries();
            	while (e.hasMoreElements()) {
            		ZipEntry entry = (ZipEntry)e.nextElement();
            		// The name match ignores case, and found stays true once any entry has
            		// matched.
            		boolean matches = entry.getName().equalsIgnoreCase(arcSourcePath);
            		found = found || matches;
                    // When updating, the old entry is dropped here and the source is added after
                    // the loop. Otherwise the old entry is copied unchanged.
                    if (updateIfFound && matches) {
                        LOGGER.fine("Skipping existing version of archive: " + entry.getName());
                        continue;
                    }
                    InputStream in = arcTargetZipFile.getInputStream(entry);
                    LOGGER.fine("Copying original target contents to temp target: " + entry.getName());
                    copyEntryToStream(entry, in, tempZipOutStream);
            	}

            // The file is closed here and again in finally. ZipFile.close has no effect on a file
            // that is already closed.
            if (arcTargetZipFile != null) {
                LOGGER.fine("closing 1st " + arcTargetZipFile.getName());
                arcTargetZipFile.close();
            }
            } finally {
            	if (arcTargetZipFile != null) {
                    LOGGER.fine("closing 2nd " + arcTargetZipFile.getName());
            		arcTargetZipFile.close();
            	}
            }
            // When a match exists and updateIfFound is false, the target's own entry is kept and
            // the source is not added.
            if (!found || updateIfFound) {
                FileInputStream arcSourceInStream = new FileInputStream(arcSource);
                ZipEntry newEntry = new ZipEntry(arcSourcePath);
                LOGGER.fine("Adding: " + newEntry.getName());
                copyEntryToStream(newEntry, arcSourceInStream, tempZipOutStream);
                arcSourceInStream.close();
            }
            // The stream must be closed before copying so the central directory is written. The
            // second close in finally is then ignored.
            tempZipOutStream.close();
            FileUtil.copyFile(targetTempZipFile, outFile);
        } catch (Exception ex) {
            // Every failure is rethrown wrapped, with the source, target and prefix in the
            // message.
            Exception newEx = new Exception("Could not inject '" + arcSource + "' into '" + arcTarget + "' with path prefix '" + optPath + "'", ex);
            LOGGER.log(Level.SEVERE, newEx.getMessage(), newEx);
            throw newEx;
        } finally {
            if (tempZipOutStream != null) {
                tempZipOutStream.close();
            }
            if (targetTempZipFile != null) {
                FileUtil.deleteFile(targetTempZipFile);
            }
        }
    }

    /**
     * Writes the input stream as a new entry named like the given entry and closes the input stream.
     *
     * @param zipEntry entry whose name is used
     * @param inputStream content of the entry
     * @param zipOutStream ZIP stream to write to
     * @throws IOException
     */
    private static void copyEntryToStream(ZipEntry zipEntry, InputStream inputStream, ZipOutputStream zipOutStream) throws IOException {
        // Only the name is carried into a fresh ZipEntry. Size, CRC, time and method are not
        // copied, and the data is recompressed with the stream's default method.
        try {
            zipOutStream.putNextEntry(new ZipEntry(zipEntry.getName()));
            byte[] buffer = new byte[COPY_BUF_SIZE];
            int got = 0;
            while ((got = inputStream.read(buffer, 0, buffer.length)) > 0) {
                zipOutStream.write(buffer, 0, got);
            }
            zipOutStream.closeEntry();
            inputStream.close();
        } finally {
            zipOutStream.closeEntry();
            inputStream.close();
        }
    }

     /**
     * Inject multiple files into a zip archive.
     *
     * @param arcSourceFileList files to inject
     * @param arcTarget zip archive to inject into
     * @param optPath path prefix of the injected entries
     * @param updateIfFound replace existing entries of the same name
     * @param outFile file the resulting archive is copied to
     * @throws Exception
     */
    public static void injectArchive(Collection arcSourceFileList, File arcTarget, String optPath, boolean updateIfFound, File outFile) throws Exception {
        LOGGER.info("Injecting '" + arcSourceFileList + "' into '" + arcTarget + "' with path prefix '" + optPath + "'");
        // The method works on a "copy-" file beside the target. This copy is made before the try
        // block, so a failure here is not wrapped.
        File workingArchive = new File(arcTarget.getParentFile(), "copy-" + arcTarget.getName());
        FileUtil.copyFile(arcTarget, workingArchive);
        LOGGER.fine("Copied the " + arcTarget + "to " + workingArchive);
        ZipOutputStream tempZipOutStream = null;
        File targetTempZipFile = null;
        try {
            if (optPath == null) {
                optPath = "";
            }
            // The map is keyed by entry path, so a later source with the same name replaces an
            // earlier one. Matching is case-sensitive, unlike the single-file variant.
            Hashtable srcFilesToInject = new Hashtable();
            Iterator arcSourceFileIter = arcSourceFileList.iterator();
            while (arcSourceFileIter.hasNext()) {
                File arcSourceFile = (File)arcSourceFileIter.next();
                String arcSourcePath = optPath + arcSourceFile.getName();
                if (!arcSourceFile.exists()) {
                    throw new Exception("Source archive file does not exist: " + arcSourceFile);
                }
                srcFilesToInject.put(arcSourcePath, arcSourceFile);
            }
            if (!workingArchive.exists()) {
                throw new Exception("Target archive file does not exist: " + workingArchive);
            }
            targetTempZipFile = new File(workingArchive.getParentFile(), "tempzip-" + workingArchive.getName());
            tempZipOutStream = new ZipOutputStream(new FileOutputStream(targetTempZipFile));
            LOGGER.fine("TARGET temp file: " + targetTempZipFile);
            ZipFile arcTargetZipFile = new ZipFile(workingArchive);
            try {
            	File arcSource = null;
            	String arcSourcePath = null;
                Enumeration e = arcTargetZipFile.entries();
                while (e.hasMoreElements()) {
            		ZipEntry entry = (ZipEntry)e.nextElement();
                    // Every matched key is removed, whether it was replaced or kept. Keys left
                    // afterwards are sources with no existing entry.
                    boolean found = srcFilesToInject.containsKey(entry.getName());
                    if (found) {
                        arcSourcePath = entry.getName();
                        arcSource = (File)srcFilesToInject.get(entry.getName());
                    }
                    if (updateIfFound && found) {
                        FileInputStream arcSourceInStream = new FileInputStream(arcSource);
                        ZipEntry newEntry = new ZipEntry(arcSourcePath);
                        LOGGER.fine("Updating file: " + newEntry.getName());
                        copyEntryToStream(newEntry, arcSourceInStream, tempZipOutStream);
                        srcFilesToInject.remove(entry.getName());
                        arcSourceInStream.close();
                        continue;
                    }
                    InputStream in = arcTargetZipFile.getInputStream(entry);
                    LOGGER.fine("Copying original target contents to temp target: " + entry.getName());
                    copyEntryToStream(entry, in, tempZipOutStream);
                    in.close();
                    // The existing entry is kept, so it must not be added again
                    srcFilesToInject.remove(entry.getName());
                }
                // Hashtable iteration order is unspecified, so new entries are not appended in
                // input order.
                Iterator fileToInjectIter = srcFilesToInject.keySet().iterator();
                while (fileToInjectIter.hasNext()) {
                    arcSourcePath = (String)fileToInjectIter.next();
                    arcSource = (File)srcFilesToInject.get(arcSourcePath);
                    FileInputStream arcSourceInStream = new FileInputStream(arcSource);
                    ZipEntry newEntry = new ZipEntry(arcSourcePath);
                    LOGGER.fine("Adding new file: " + newEntry.getName());
                    copyEntryToStream(newEntry, arcSourceInStream, tempZipOutStream);
                    arcSourceInStream.close();
                }
                if (arcTargetZipFile != null) {
                    arcTargetZipFile.close();
                    arcTargetZipFile = null;
                }
            } finally {
                if (arcTargetZipFile != null) {
                    arcTargetZipFile.close();
                    arcTargetZipFile = null;
                }
            }
            tempZipOutStream.close();
            FileUtil.copyFile(targetTempZipFile, outFile);
            // The working copy is deleted only on success. A failed delete counts as an error even
            // though outFile is already written.
            if (!workingArchive.delete()) {
                throw new Exception("Failed to delete " + workingArchive);
            } else {
                LOGGER.fine("Deleted: " + workingArchive);
            }
        } catch (Exception ex) {
            Exception newEx = new Exception("Could not inject '" + arcSourceFileList + "' into '" + arcTarget + "' with path prefix '" + optPath + "'", ex);
            LOGGER.log(Level.SEVERE, newEx.getMessage(), newEx);
            throw newEx;
        } finally {
            if (tempZipOutStream != null) {
                tempZipOutStream.close();
                tempZipOutStream = null;
            }
            if (targetTempZipFile != null) {
                FileUtil.deleteFile(targetTempZipFile);
            }
        }
    }

}
