/*
 * Wraps the manifest parsed from an unpacked bundle directory with its keys.
 */
package app.content;

import android.net.Uri;

public class ContentBundle {
    final public ContentManifest manifest;

    public ContentBundle(ContentKeys keys, Uri uri) {
        this.manifest = new ContentManifest(keys, uri);
    }
}
