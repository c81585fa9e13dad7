package bxm.context.das;

import org.springframework.dao.TransientDataAccessException;

/**
 * Exception thrown when a resource failure is detected but operation may be retried
 * at a later date.
 */
public class DasTransientDataAccessResourceException extends TransientDataAccessException {

    /**
     * As a TransientDataAccessException, it marks failures where the same operation may succeed if
     * retried unchanged.
     */
    private static final long serialVersionUID = 3938745945389080532L;

    /**
     * Constructor for DasTransientDataAccessResourceException.
     * @param msg the detail message
     */
    public DasTransientDataAccessResourceException(String msg) {
        super(msg);
    }

    /**
     * Constructor for DasTransientDataAccessResourceException.
     * @param msg the detail message
     * @param cause the root cause from the data access API in use
     */
    public DasTransientDataAccessResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
