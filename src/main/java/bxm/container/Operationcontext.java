package bxm.container;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.instance.ServiceOperationTimedOutException;

/**
 * Checks the forced timeout of a service operation. The deadline is the operation's start time
 * plus its forced timeout (ServiceTraceContextImpl, in milliseconds).
 */
public abstract class Operationcontext {

	/**
	 * checkRemainTimeout(Context) for the current thread's Context.
	 */
	public static long checkRemainTimeout() {
		return checkRemainTimeout(ContextTrace.getCurrentContext());
	}

	/**
	 * Returns the milliseconds left before the operation's deadline, or -1 when there is no
	 * deadline: no context, no positive forced timeout, or a Context that carries no start time.
	 * 
	 * @throws ServiceOperationTimedOutException when the deadline has been reached
	 */
	public static long checkRemainTimeout(Context context) {
		if (!(context instanceof ServiceTraceContextImpl) || context.getForcedTimeout() <= 0) {
			return -1;
		}
		ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl) context;
		long remain = traceContext.getStartTime() + traceContext.getForcedTimeout() - System.currentTimeMillis();
		// 0 left is expired too: callers use the value as a JDBC query timeout, where 0 means none.
		if (remain <= 0) {
			throw new ServiceOperationTimedOutException(context.getServiceName(), context.getServiceOperationName(),
					(int) context.getForcedTimeout(), "TimeOut occurred while processing Operation ["
							+ context.getServiceOperationName() + "] of Service [" + context.getServiceName() + "].");
		}
		return remain;
	}
}
