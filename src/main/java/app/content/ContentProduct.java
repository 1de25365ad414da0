/*
 * Describes one manifest product and opens its files through DriverInputStream, which shares one
 * native driver handle per product across streams.
 */
package app.content;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

public class ContentProduct {
    public ContentManifest manifest;
    public String href;
    public Uri uri;
    /**
     * -1 marks that no driver has been created yet; DriverInputStream fills it on the first open.
     */
    public long driverHandle = -1;
    public String key;
    public ContentKeys keys;

    public ContentProduct(ContentManifest manifest,
                          String href,
                          String readerName,
                          String readerVersion,
                          String type,
                          Boolean encrypted,
                          String key,
                          ContentKeys keys,
                          String title,
                          String subtitle) {
        this.manifest = manifest;
        this.href = href;
        // The product URI is the manifest root with href appended as a path segment.
        this.uri = Uri.withAppendedPath(manifest.root, href);

        this.key = key;
        this.keys = keys;
    }

    // Returns null when the stream cannot be opened.
    public InputStream openStream(String path) {
        InputStream productStream = null;
        try {
            // The driver path is the key file under the manifest root when key is set, else null;
            // any failure here is logged with its stack trace.
            productStream = new DriverInputStream(
                    this,
                    this.uri.getPath() + "/" + path,
                    this.key != null ? this.manifest.root.getPath() + "/" + this.key : null,
                    this.keys.primaryKey,
                    this.keys.secondaryKey);
        } catch (Exception e) {
            Log.e("MLFoundation", e.toString(), e);
        }
        return productStream;
    }
}
