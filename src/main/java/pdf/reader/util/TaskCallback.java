package pdf.reader.util;

/**
 * Task callback with a single completion method.
 */
public interface TaskCallback {

    /**
     * A single abstract method, so callers can pass a lambda.
     */
    void onComplete();

}
