/*
 * Each stream pairs a product's shared driver handle with its own read handle from CLayer. The
 * constructor creates the driver once per product under a global lock and opens the path. Reads
 * then pass through to the driver until close releases the read handle and purges the driver
 * cache.
 */
package app.content;

import com.evdarix.foundation.CLayer;

import java.io.InputStream;

// Reads a product file through the native content driver.
public class DriverInputStream extends InputStream {
    /**
     * Static so that the check and set of product.driverHandle happen as one step for every
     * instance and thread.
     */
    public static final Object LOCK = new Object();
    public boolean closed = false;
    public long driverHandle;
    public long readHandle;

    public DriverInputStream(ContentProduct product,
                             String path,
                             String driverPath,
                             byte[] primaryKey,
                             byte[] secondaryKey) {
        synchronized(LOCK) {
            // One driver per product, created on first use
            if(product.driverHandle == -1) {
                product.driverHandle = CLayer.mlu_get_or_create_driver(
                        driverPath,
                        primaryKey,
                        secondaryKey);
            }

            this.driverHandle = product.driverHandle;
            this.readHandle = CLayer.mlu_driver_open(
                    this.driverHandle,
                    path);
        }
    }

    @Override
    public synchronized void close() {
        // close may run from both the caller and finalize; the flag makes the second call return
        // early.
        if(this.closed) {
            return;
        }

        this.closed = true;

        CLayer.mlu_driver_close(this.driverHandle, this.readHandle);
        CLayer.mlu_purge_drivers_cache();
    }

    @Override
    public void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    @Override
    public int read() {
        int ch = -1;
        byte[] chRaw = new byte[1];
        if(CLayer.mlu_driver_read(this.driverHandle, this.readHandle, chRaw, 1) == 1) {
            // Masked to 0..255, so a byte such as -1 returns 255 and cannot be taken for end of
            // stream.
            ch = (int)chRaw[0] & 0xff;
        }
        return ch;
    }
    @Override
    public int read(byte[] b) {
        int readCount = (int) CLayer.mlu_driver_read(
                this.driverHandle,
                this.readHandle,
                b,
                b.length);

        // A count of 0 is turned into -1, the InputStream end-of-stream value that read loops wait
        // for.
        if(readCount == 0) {
            readCount = -1;
        }
        return readCount;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        byte[] buf = new byte[len];
        int readCount = (int) CLayer.mlu_driver_read(
                this.driverHandle,
                this.readHandle,
                buf,
                len);

        // The driver call takes no offset, so bytes land in a fresh buffer first and are then
        // copied to b starting at off.
        System.arraycopy(buf, 0, b, off, len);

        if(readCount == 0) {
            readCount = -1;
        }
        return readCount;
    }
}
