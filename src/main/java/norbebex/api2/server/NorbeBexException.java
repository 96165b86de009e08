package norbebex.api2.server;

/**
 * Checked exception for data the converters cannot handle, such as an unknown geometry type or
 * byte order.
 */
public class NorbeBexException extends Exception {
    public NorbeBexException(String message) {
        super(message);
    }
}
