package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Target file on disk for a received entry
 */
public final class FileTarget {

    File                   file;
    OutputStream           stream;
    public Chunk           entry;
    public FileTargetListener listener;
    /**
     * Running count of bytes written through the stream; starts at zero for each target.
     */
    long                   bytesWritten = 0;

    /**
     * Every early return leaves stream null (and file null if the name check fails), so callers
     * must check stream before writing. listener is not yet set during construction, so the
     * onError calls here only reach a listener assigned by a subclass or initializer.
     */
    public FileTarget(File dir, Chunk entry) {
        this.entry = entry;

        // Check if there's enough space available on the target volume if applicable.
        if (dir.exists()) {
            // Free space is checked only when the directory already exists; a missing directory
            // skips the check.
            long available = dir.getFreeSpace();
            long needed = entry.getSize();
            if (available < needed) {
                Log.info(this, "Not enough free space");

                if (listener != null) listener.onError(this, -1);
                return;
            }
        }

        // Suggest an output file with the same name
        File target = new File(dir, entry.getName());
        // Rejects names whose canonical path falls outside dir, such as names containing "..",
        // before anything is created on disk.
        if (!isInside(dir, target)) {
            Log.info(this, "Invalid file name " + entry.getName());

            if (listener != null) listener.onError(this, -4);
            return;
        }
        this.file = target;

        // If a file with the same name already exist at the destination directory,
        // append a number to its name to make it unique.
        String fileName = file.getName();
        int dot = fileName == null ? -1 : fileName.lastIndexOf(".");
        boolean hasExtension = dot != -1 && dot != 0;
        String baseName = hasExtension ? fileName.substring(0, dot) : fileName;
        String ext      = fileName == null ? null : (hasExtension ? fileName.substring(dot) : "");
        // Numbering starts at 1: "a.txt" becomes "a-1.txt", then "a-2.txt". A leading-dot name
        // such as ".rc" has no extension and becomes ".rc-1".
        for (int i = 0; file.exists(); ++i) {
            this.file = new File(this.file.getParentFile(), baseName + "-" + (i + 1) + ext);
        }

        // Creates any missing parent directories, since the entry name may contain subdirectories.
        this.file.getParentFile().mkdirs();

        // Check once more if there is enough space available if applicable (just for caution).
        if (dir.exists()) {
            long availableSpace = dir.getFreeSpace();
            long neededSpace    = entry.getSize();
            if (availableSpace < neededSpace) {
                Log.info(this, "Not enough free space");

                if (listener != null) listener.onError(this, -1);
                return;
            }
        }

        try {
            this.stream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.info(this, "Error creating file " + file.getPath() + ": " + e);

            if (listener != null) {
                // The file is removed only when a listener is present to be told of the failure.
                delete();
                listener.onError(this, -4);
            }
        }
    }

    /**
     * Appends the bytes and reports the running total; a target that could not be opened reports
     * its error instead, so its slot is freed.
     */
    public void write(byte[] buffer) {
        try {
            if (stream == null) throw new IOException("no open file for " + entry.getName());
            stream.write(buffer);
            bytesWritten += buffer.length;
            if (listener != null) listener.onProgress(this, bytesWritten);
        } catch (IOException e) {
            Log.info(this, "Error writing: " + e.getMessage());
            if (listener != null) listener.onError(this, -4);
        }
    }

    /**
     * Closes the file and reports completion; does nothing when no file is open.
     */
    public void finish() {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            Log.info(this, "Error closing " + file.getPath() + ": " + e);
        }
        stream = null;
        if (listener != null) listener.onComplete(this);
    }

    public void delete() {
        file.delete();
    }

    /**
     * Appending the separator stops a sibling like "/data2" from matching base "/data". Any
     * canonicalisation failure counts as outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath   = new File(base, "").getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix     = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Listen to if a FileTarget is done or encountered an error
     */
    public interface FileTargetListener {
        /**
         * total is the number of bytes written so far.
         */
        void onProgress(FileTarget source, long total);
        void onComplete(FileTarget source);
        /**
         * code -1 means not enough free space; -4 means an invalid name or a file that could not
         * be created.
         */
        void onError(FileTarget source, int code);
    }
}
