package bxm.context.das;

import org.springframework.dao.PessimisticLockingFailureException;

/**
 * Exception thrown when the underlying resource denied a lock
 * attempt that resulted in a deadlock.
 */
public class DasDeadlockLoserDataAccessException extends PessimisticLockingFailureException {

    /**
     * Only a message-and-cause constructor exists, so a cause must always be supplied.
     */
    private static final long serialVersionUID = 8955846972018613235L;

    /**
     * Constructor for DasDeadlockLoserDataAccessException.
     * @param msg the detail message
     * @param cause the root cause from the data access API in use
     */
    public DasDeadlockLoserDataAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
}
