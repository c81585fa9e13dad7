package bxm.common;

/**
 * Holds the Context of the service operation the current thread runs. The container sets it when
 * the operation starts and clears it (sets null) when the operation ends.
 */
public abstract class ContextTrace {

	private static final ThreadLocal<Context> CURRENT_CONTEXT = new ThreadLocal<Context>();

	/**
	 * Sets the current thread's Context; null removes it.
	 */
	public static void setCurrentContext(Context context) {
		if (context == null) {
			CURRENT_CONTEXT.remove();
		} else {
			CURRENT_CONTEXT.set(context);
		}
	}

	/**
	 * The current thread's Context, or null outside an operation.
	 */
	public static Context getLocalContext() {
		return CURRENT_CONTEXT.get();
	}

	/**
	 * Same as getLocalContext: the Context of the operation the current thread runs, or null.
	 */
	public static Context getCurrentContext() {
		return CURRENT_CONTEXT.get();
	}
}
