package bxm.instance;

/**
 * A service operation ran past its forced timeout (in milliseconds).
 */
public class ServiceOperationTimedOutException extends NestedRuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceOperationTimedOutException(String serviceName, String operationName, int timeout, String message) {
		super(message, null);
	}
}
