/*
 * An unchecked exception with a message and a cause, both passed to RuntimeException.
 */
package bxm.instance;

public class NestedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NestedRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
