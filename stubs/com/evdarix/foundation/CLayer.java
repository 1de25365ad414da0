// Stand-in for the native content driver (its library and decryption are not available here): a
// driver is opened per product, and each read handle reads a product file as it is on disk.
package com.evdarix.foundation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public final class CLayer {
    private static final Map<Long, RandomAccessFile> openFiles = new HashMap<>();
    private static long lastHandle = 0;

    private CLayer() {}

    /** Keys and the driver file are not used: this driver does no decryption. */
    public static synchronized long mlu_get_or_create_driver(String driverPath, byte[] primaryKey, byte[] secondaryKey) {
        return ++lastHandle;
    }

    /** Returns 0 when the file cannot be opened; reads on that handle then give 0. */
    public static synchronized long mlu_driver_open(long driverHandle, String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            openFiles.put(++lastHandle, file);
            return lastHandle;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Returns the number of bytes read into buffer, 0 at the end of the file. */
    public static synchronized long mlu_driver_read(long driverHandle, long readHandle, byte[] buffer, long length) {
        RandomAccessFile file = openFiles.get(readHandle);
        if (file == null) {
            return 0;
        }
        try {
            int count = file.read(buffer, 0, (int) Math.min(length, buffer.length));
            return Math.max(count, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void mlu_driver_close(long driverHandle, long readHandle) {
        RandomAccessFile file = openFiles.remove(readHandle);
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** This driver keeps no cache. */
    public static void mlu_purge_drivers_cache() {
    }
}
