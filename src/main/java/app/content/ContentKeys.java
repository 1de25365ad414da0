/*
 * Holds the two key byte arrays, each decoded from a string by KeyDecoder when the object is
 * built.
 */
package app.content;

import android.content.Context;

import app.encoding.KeyDecoder;

public class ContentKeys {
    final public byte[] primaryKey;
    final public byte[] secondaryKey;

    public ContentKeys(Context context, String primaryKey, String secondaryKey) {
        this.primaryKey = KeyDecoder.decode(primaryKey);
        this.secondaryKey = KeyDecoder.decode(secondaryKey);
    }
}
