/*
 * Static helpers for the voice files: they build paths for record and download folders under a
 * caller-given root, create directories, move files by copying and deleting, write streams to
 * files and delete files or trees. Most problems are reported as a false return rather than
 * thrown. Every copying path ends in writeStream, which closes the input it is given.
 */
package sdk.optional.voice;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import timber.log.Timber;

public class FileUtils {

    /**
     * Throwing here keeps the class static-only, even through reflection.
     */
    private FileUtils() {
        throw new IllegalArgumentException("you can't instantiate me");
    }

    private static final String TAG = FileUtils.class.getSimpleName();

    // 录音文件
    public static String getRecordDir(String rootDir) {
        // E.g. root /data/x gives /data/x/audio/record/; the trailing slash lets callers append a
        // file name directly, as getRecordFile does.
        return rootDir + "/audio/record/";
    }

    /**
     * Returns the absolute path, which File gives without the trailing slash, whether or not
     * mkdirs succeeded; mkdirs reports failure by returning false, so the catch only sees
     * exceptions such as SecurityException.
     */
    public static String ensureRecordDir(String rootDir) {
        File file = new File(getRecordDir(rootDir));
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                Timber.tag(TAG).e(e.toString());
            }
        }
        return file.getAbsolutePath();
    }

    // 下载文件
    public static String getDownloadDir(String rootDir) {
        return rootDir + "/audio/download/";
    }

    public static File getDownloadFile(String rootDir, String vid) {
        return new File(getDownloadDir(rootDir) + vid + ".wav");
    }

    public static String generateVoiceId() {
        return "voice_" + UUID.randomUUID().toString();
    }

    public static String toWavName(String fileName) {
        return fileName + ".wav";
    }

    public static File getRecordFile(String rootDir, String fileName) {
        return new File(getRecordDir(rootDir) + fileName + ".wav");
    }

    /**
     * An existing non-directory at the path counts as failure, and so does a null dir, such as the
     * parent of a bare file name.
     */
    public static boolean ensureDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.exists()) {
            return dir.isDirectory();
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * The source is deleted after a successful copy.
     */
    public static boolean moveFile(File from, File to) {
        return copyFileWithCheck(from, to, true);
    }

    public static boolean writeStreamToFile(InputStream in, File dest) {
        // If an existing destination cannot be deleted, nothing is written and the stream is left
        // open for the caller to close.
        if (dest.exists()) {
            if (!dest.delete()) {
                return false;
            }
        }
        if (!ensureDir(dest.getParentFile())) {
            return false;
        }
        return writeStream(dest, in);
    }

    //----------- private method --------//
    private static boolean copyFileWithCheck(File from, File to, boolean removeOld) {
        if (from == null || to == null) {
            return false;
        }
        // Copying a file onto itself is refused, since deleting the destination first would
        // destroy the source.
        if (from.equals(to)) {
            return false;
        }
        if (!from.exists() || !from.isFile()) {
            return false;
        }
        // The destination is deleted before copying, so a later failure can leave neither old nor
        // new content at to.
        if (to.exists()) {
            if (!to.delete()) {
                return false;
            }
        }
        if (!ensureDir(to.getParentFile())) {
            return false;
        }
        try {
            // The && short-circuits, so a failed copy keeps the source, and the source is deleted
            // only when removeOld is set; a failed delete returns false even though the copy
            // exists.
            return writeStream(to, new FileInputStream(from)) && (!removeOld || deleteFileIfExists(from));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true for a missing directory and false for a plain file; it stops at the first entry
     * it cannot delete and leaves the rest in place.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory == null) {
            return false;
        }

        if (!directory.exists()) {
            return true;
        }

        if (!directory.isDirectory()) {
            return false;
        }

        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error, and then only the final delete of the directory
        // is tried.
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        return false;
                    }
                } else if (file.isDirectory() && !deleteRecursively(file)) {
                    return false;
                }
            }
        }
        return directory.delete();
    }

    public static boolean deleteFileIfExists(File file) {
        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            return true;
        }

        return file.isFile() && file.delete();
    }

    private static boolean writeStream(File file, InputStream in) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] data = new byte[8 * 1024];
            int count;
            while ((count = in.read(data, 0, 8 * 1024)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The input is closed too, so callers hand over ownership of in.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
