package bxm.context.das;

import org.springframework.dao.NonTransientDataAccessResourceException;

/**
 * Data access exception thrown when a resource fails completely and the failed
 * operation cannot be reattempted.
 */
public class DasDataAccessResourceFailureException extends NonTransientDataAccessResourceException {

    /**
     * As a NonTransientDataAccessResourceException, it signals that retrying the same operation is
     * not expected to succeed.
     */
    private static final long serialVersionUID = -7447773458626301018L;

    /**
     * Constructor for DasDataAccessResourceFailureException.
     * @param msg the detail message
     */
    public DasDataAccessResourceFailureException(String msg) {
        super(msg);
    }

    /**
     * Constructor for DasDataAccessResourceFailureException.
     * @param msg the detail message
     * @param cause the root cause from the data access API in use
     * @see java.sql.SQLException
     */
    public DasDataAccessResourceFailureException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
