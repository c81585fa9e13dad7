package bxm.context.das;

import org.springframework.dao.PessimisticLockingFailureException;

/**
 * Data access exception thrown when a transaction cannot be serialized.
 */
public class DasCannotSerializeTransactionException extends PessimisticLockingFailureException {

    /**
     * This extends PessimisticLockingFailureException, so code catching Spring's locking failures
     * or DataAccessException handles serialization failures too.
     */
    private static final long serialVersionUID = 8264093762231124130L;

    /**
     * Constructor for DasCannotSerializeTransactionException.
     * @param msg the detail message
     */
    public DasCannotSerializeTransactionException(String msg) {
        super(msg);
    }

    /**
     * Constructor for DasCannotSerializeTransactionException.
     * @param msg the detail message
     * @param cause the root cause from the data access API in use
     * @see java.sql.SQLException
     */
    public DasCannotSerializeTransactionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
