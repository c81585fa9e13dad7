/*
 * Carries a result count, and optionally a size, for a result limit exceeded while a JDBC
 * connection is still held, and exposes them to the system message mechanism as a fixed message
 * code plus argument arrays. Constructors without a size store -1, and the resolve and basic
 * argument getters add the size only when it is positive.
 */
package bxm.context.das;

import bxm.instance.SystemMessageSupport;

/**
 * Jdbc연결을 가진 상태에서 반환받을 결과의 건수가 Limit값을 넘는 경우 발생시킨다.
 */
public class ConnectedBatchLimitExceededResultsException extends RuntimeException implements SystemMessageSupport {

	private static final long serialVersionUID = -3072878195500845558L;
	private static final String MESSAGE_CODE = "BXME30013";
	private int count;
	private long size;
	
	public ConnectedBatchLimitExceededResultsException(String message, int count) {
		super(message);
		this.count = count;
		this.size = -1;
	}

	public ConnectedBatchLimitExceededResultsException(String message, int count, long size) {
		super(message);
		this.count = count;
		this.size = size;
	}
	
	public ConnectedBatchLimitExceededResultsException(String message, int count, Throwable cause) {
		super(message, cause);
		this.count = count;
		this.size = -1;
	}

	public ConnectedBatchLimitExceededResultsException(String message, int count, long size, Throwable cause) {
		super(message, cause);
		this.count = count;
		this.size = size;
	}
	
	public String getMessageCode() {
		return MESSAGE_CODE;
	}

	public Object[] getResolveArguments() {
		Object[] result = new Object[0];
		// A size of 0 is left out just like -1, so only positive sizes appear; e.g. count 500 with
		// size 2048 gives "Count : 500, Size : 2048", while count 500 with -1 gives "Count : 500".
		if (this.size > 0) {
			result = new Object[] { "Count : " + count + ", Size : " + size };
		} else {
			result = new Object[] { "Count : " + count  };
		}
		
		return result;
	}

	public Object[] getBasicArguments() {
		Object[] result = new Object[0];
		if (this.size > 0) {
			result = new Object[] { "Count : " + count + ", Size : " + size };
		} else {
			result = new Object[] { "Count : " + count  };
		}
		return result;
	}

	public Object[] getDetailArguments() {
		Object[] result = new Object[0];
		return result;
	}

    
}
