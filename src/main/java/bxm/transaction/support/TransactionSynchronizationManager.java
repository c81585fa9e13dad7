package bxm.transaction.support;

/**
 * Spring's transaction synchronization, plus the class of the transaction manager that runs the
 * current thread's transaction.
 */
public abstract class TransactionSynchronizationManager extends
		org.springframework.transaction.support.TransactionSynchronizationManager {

	private static final ThreadLocal<Class<?>> currentTransactionManagerClass = new ThreadLocal<Class<?>>();

	public static Class<?> getCurrentTransactionManagerClass() {
		return currentTransactionManagerClass.get();
	}

	public static void setCurrentTransactionManagerClass(Class<?> transactionManagerClass) {
		currentTransactionManagerClass.set(transactionManagerClass);
	}
}
