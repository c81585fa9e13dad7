package bxm.context.das;

import org.springframework.dao.PessimisticLockingFailureException;

/**
 * Data access exception thrown when a lock cannot be acquired.
 */
public class DasCannotAcquireLockException extends PessimisticLockingFailureException {

    /**
     * This extends Spring's PessimisticLockingFailureException, so handlers for that type or for
     * DataAccessException also catch it.
     */
    private static final long serialVersionUID = 4126226204921298038L;

    /**
     * Constructor for DasCannotAcquireLockException.
     * @param msg the detail message
     */
    public DasCannotAcquireLockException(String msg) {
        super(msg);
    }

    /**
     * Constructor for DasCannotAcquireLockException.
     * @param msg the detail message
     * @param cause the root cause (usually from using a underlying
     * data access API such as JDBC)
     * @see java.sql.SQLException
     */
    public DasCannotAcquireLockException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
