package bxm.context.das;

import org.springframework.dao.DataIntegrityViolationException;

/**
 * Subclass of DataIntegrityViolationException, indicating a violation
 * of a primary key or unique constraint.
 */
public class DasDuplicateKeyException extends DataIntegrityViolationException {

    /**
     * This extends Spring's DataIntegrityViolationException, so handlers for
     * DasDataIntegrityViolationException do not catch it.
     */
    private static final long serialVersionUID = -4637721114509096110L;

   /**
    * Constructor for DasDuplicateKeyException.
    * @param msg the detail message
    */
    public DasDuplicateKeyException(String msg) {
        super(msg);
    }

   /**
    * Constructor for DasDuplicateKeyException.
    * @param msg the detail message
    * @param cause the root cause from the data access API in use
    */
    public DasDuplicateKeyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
