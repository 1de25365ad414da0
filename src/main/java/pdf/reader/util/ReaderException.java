package pdf.reader.util;

/**
 * Exception containing a human-friendly error message (optional).
 */
public class ReaderException extends Exception {

    /**
     * msg may be null; it is handed unchanged to Exception.
     */
    public ReaderException(String msg) {
        super(msg);
    }

}
