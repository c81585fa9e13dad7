package bxm.context.das;

import org.springframework.dao.NonTransientDataAccessException;

/**
 * Exception thrown when attempting to insert or update data resulting in 
 * a violation of an integrity constraint.
 */
public class DasDataIntegrityViolationException extends NonTransientDataAccessException {

    /**
     * This extends NonTransientDataAccessException directly, not Spring's
     * DataIntegrityViolationException, so handlers for Spring's type do not catch it.
     */
    private static final long serialVersionUID = -9216000090863547529L;

    /**
     * Constructor for DasDataIntegrityViolationException.
     * @param msg the detail message
     */
    public DasDataIntegrityViolationException(String msg) {
        super(msg);
    }

    /**
     * Constructor for DasDataIntegrityViolationException.
     * @param msg the detail message
     * @param cause the root cause from the data access API in use
     */
    public DasDataIntegrityViolationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
