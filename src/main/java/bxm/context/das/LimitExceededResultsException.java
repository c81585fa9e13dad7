/*
 * Reports that a result count, and optionally a size, exceeded a limit, and hands them to the
 * system message mechanism as a fixed message code with argument arrays. Constructors without a
 * size store -1; the resolve and basic arguments show the size only when it is positive, so count
 * 10 with size 0 reads "Count : 10". Detail arguments are always an empty array.
 */
package bxm.context.das;

import bxm.instance.SystemMessageSupport;

public class LimitExceededResultsException extends RuntimeException implements SystemMessageSupport {

	private static final long serialVersionUID = -101534414310517521L;
	private static final String MESSAGE_CODE = "BXME30013";
	private int count;
	private long size;
	
	public LimitExceededResultsException(String message, int count) {
		super(message);
		this.count = count;
		this.size = -1;
	}

	/**
	 * Pass a positive size for it to appear in the message arguments.
	 */
	public LimitExceededResultsException(String message, int count, long size) {
		super(message);
		this.count = count;
		this.size = size;
	}
	
	public LimitExceededResultsException(String message, int count, Throwable cause) {
		super(message, cause);
		this.count = count;
		this.size = -1;
	}

	public LimitExceededResultsException(String message, int count, long size, Throwable cause) {
		super(message, cause);
		this.count = count;
		this.size = size;
	}
	
	public String getMessageCode() {
		return MESSAGE_CODE;
	}

	public Object[] getResolveArguments() {
		Object[] result = new Object[0];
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
