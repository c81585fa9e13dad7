package bxm.context.das;

import org.springframework.dao.NonTransientDataAccessException;

/**
 * Permission denied exception thrown when the underlying resource denied a 
 * permission attempt.
 */
public class DasPermissionDeniedDataAccessException extends NonTransientDataAccessException {

	/**
	 * Only a message-and-cause constructor exists, so the underlying cause is always supplied.
	 */
	private static final long serialVersionUID = 769198455606119577L;

	/**
	 * Constructor for DasPermissionDeniedDataAccessException.
	 * @param msg the detail message
	 * @param cause the root cause from the data access API in use
	 */
	public DasPermissionDeniedDataAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
