/*
 * Static file helpers for the shell: unpacking nested archives from a package, copying files and
 * bundled assets, recursive deletion that does not descend through symbolic links, and whole-file
 * byte reads and writes. Most streams and the zip file are closed through closeQuietly in finally
 * blocks, so a failing close is swallowed rather than replacing the operation's own exception.
 */
package com.taptap.payment.shell;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class FileUtils {
    /**
     * Ignores null and swallows any exception from close, so it can be called on streams that were
     * never opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Only entries that end in .zip or .apk are copied. Each is flattened into dir under its last
     * path segment, so a/b/x.apk becomes dir/x.apk, and entries with the same file name overwrite
     * each other in entry order.
     */
    public static void extractPlugin(File pluginApk, File dir) throws Throwable {
        ZipFile pluginZip = new ZipFile(pluginApk);
        try {
            Enumeration<? extends ZipEntry> entries = pluginZip.entries();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            byte[] buffer = new byte[4096];
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();
                // Entry names that contain ../ are skipped so that no entry is written outside
                // dir.
                if (name.contains("../")) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    continue;
                }
                if (name.endsWith(".zip") || name.endsWith(".apk")) {
                    String saveName = name.substring(name.lastIndexOf("/") + 1);
                    File fileOut = new File(dir, saveName);
                    fileOut.delete();
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(fileOut));
                    InputStream is = new BufferedInputStream(pluginZip.getInputStream(zipEntry));
                    int readBytes;
                    while ((readBytes = is.read(buffer, 0, 4096)) != -1) {
                        os.write(buffer, 0, readBytes);
                    }
                    is.close();
                    os.close();
                }
            }
        } finally {
            closeQuietly(pluginZip);
        }
    }

    /**
     * Determines whether the specified file is a Symbolic Link rather than an actual file.
     * <p>
     * Will not return true if there is a Symbolic Link anywhere in the path, only if the specific file is.
     *
     * @param file the file to check
     * @return true if the file denotes a Symbolic Link
     * @throws IOException if an IO error occurs while checking the file
     */
    public static boolean isSymlink(File file) throws IOException {
        Objects.requireNonNull(file, "File must not be null");
        File fileInCanonicalDir;
        if (file.getParentFile() != null) {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        } else {
            fileInCanonicalDir = file;
        }

        // Only the parent is made canonical. So if the file itself is a link to /data/x, its
        // canonical form is /data/x while its absolute form keeps the link name, and the two
        // differ.
        return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }

    public static void copyFile(File src, File tar) throws IOException {
        // Copying a file onto itself would truncate the source when the output is opened, so
        // identical canonical paths return without doing anything.
        if (src.getCanonicalPath().equals(tar.getCanonicalPath())) {
            return;
        }
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(tar);
            FileChannel srcChannel = is.getChannel();
            FileChannel tarChannel = os.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            int result;
            while (true) {
                buffer.clear();
                result = srcChannel.read(buffer);
                if (result == -1) break;

                // Flips the buffer by hand: the limit becomes the number of bytes just read and
                // the position goes back to 0, so write sends exactly those bytes.
                buffer.limit(buffer.position());
                buffer.position(0);
                tarChannel.write(buffer);
            }
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    public static void copyFileFromAssets(Context context, String src, File tar) throws IOException {
        // Creates missing parent folders first, because FileOutputStream does not create them,
        // then copies the named asset over tar.
        File parent = tar.getParentFile();
        if (parent != null) {
            if (!parent.exists()) {
                parent.mkdirs();
            }

        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getResources().getAssets().open(src);
            os = new FileOutputStream(tar);
            int len;
            byte[] temp = new byte[1024];
            while ((len = is.read(temp)) > 0) {
                os.write(temp, 0, len);
            }
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    public static void deleteDirectory(File dir) {
        deleteDirectory(dir, true);
    }

    /**
     * With isRoot false the contents of dir are removed but dir itself remains. Children are
     * always deleted with isRoot true.
     */
    public static void deleteDirectory(File dir, boolean isRoot) {
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            boolean isSymlink;
            try {
                // A directory that is a symbolic link is removed as a link, without touching the
                // contents of its target. If the check fails, the directory is treated as a real
                // one.
                isSymlink = isSymlink(dir);
            } catch (Throwable e) {
                isSymlink = false;
            }
            if (!isSymlink) {
                String[] children = dir.list();
                // list() returns null on an I/O error, and then only the final delete is
                // attempted.
                if (children != null) {
                    for (String child : children) {
                        deleteDirectory(new File(dir, child), true);
                    }
                }
            }
        }
        if (isRoot) {
            try {
                dir.delete();
            } catch (Throwable ignore) {

            }
        }
    }

    public static byte[] readFromFile(File file) throws IOException {
        FileInputStream is = null;
        byte[] data;
        try {
            is = new FileInputStream(file);
            // Sizes the array from available() and fills it with a single read call.
            int available = is.available();
            data = new byte[available];
            is.read(data);
        } finally {
            closeQuietly(is);
        }
        return data;
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        FileOutputStream os = null;
        try {
            // Creates or truncates the file and then writes all of data.
            os = new FileOutputStream(file);
            os.write(data);
        } finally {
            closeQuietly(os);
        }
    }
}
