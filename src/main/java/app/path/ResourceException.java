/*
 * A checked exception carrying a message and its cause; PathEncoder raises it for a plist it can
 * read but not parse.
 */
package app.path;

/**
 * A content file that could be read but is not what it should be, such as a malformed plist.
 */
public class ResourceException extends Exception {

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
