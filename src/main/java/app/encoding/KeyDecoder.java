/*
 * Turns a hex string into bytes, two digits per byte, and throws IllegalArgumentException on an
 * odd length or on any character that is not a hex digit.
 */
package app.encoding;

/**
 * Decodes the content keys, which are given as hex strings.
 */
public final class KeyDecoder {

    private KeyDecoder() {}

    /**
     * Two hex digits per byte, e.g. "0aff" gives {10, -1}. A null key gives null.
     */
    public static byte[] decode(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits in key");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit takes upper or lower case and returns -1 for anything else, which
            // the check below catches.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in key at " + 2 * i);
            }
            // The high digit fills the top four bits: "ff" gives 255, which the cast wraps to -1.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
