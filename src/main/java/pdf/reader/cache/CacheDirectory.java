package pdf.reader.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache directory manager.
 * Cleans up at startup and maps source paths to cached file paths.
 */
public final class CacheDirectory {

    public final Map<String, String> keyToPath = new HashMap<>();

    static public CacheDirectory instance;

    public File directory;

    public CacheDirectory(Context context) {
        File cacheDirectory = context.getCacheDir();
        // A fixed subdirectory name under the app cache directory.
        directory = new File(cacheDirectory, "d5de27cf248f963c6be4904d");
        ensureDirectory();
    }

    static public CacheDirectory getInstance(Context context) {

        if(instance == null) {
            instance = new CacheDirectory(context);
        }

        return instance;
    }

    // Initializes the cache directory by creating it if necessary and emptying any leftover files.
    public void ensureDirectory() {

        // Locks on this instance, the same lock getEncryptedFile holds while it reads and writes
        // keyToPath.
        synchronized (this) {

            if (!directory.isDirectory()) {
                boolean success = directory.mkdirs();
                if (!success) {
                    Log.e("CacheDirectory", "Failed to create: " + directory.getAbsolutePath());
                }
            }

            // Empty any existing files from a previous run.
            emptyDirectory(directory);

            // Android's MediaScanner does not scan a directory if it contains a file called ".nomedia".
            try {
                boolean success = new File(directory, ".nomedia").createNewFile();
                if (!success) {
                    throw new IOException("Failed to createNewFile()");
                }

            } catch (IOException e) {
                // A failure here is only logged; setup continues without the marker file.
                e.printStackTrace();
            }

        }

    }

    // Empties a directory; subdirectories, if any, are emptied as well.
    public final void emptyDirectory(File dir) {

        // listFiles returns null when dir is not a directory or cannot be read.
        File[] files = dir.listFiles();
        if (files == null) {
            Log.e("CacheDirectory", "emptyDirectory() failure on IOException listFiles() is null");
            return;
        }

        for (File file : files) {

            // Subdirectories are emptied but not deleted themselves.
            if (file.isDirectory()) {
                emptyDirectory(file);
            } else {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

        }

    }

}
