package bxm.container;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancels statements that run past the deadline of their service operation. A statement is
 * registered with its deadline before it runs and unregistered when it returns; one still
 * registered when its deadline passes is cancelled with Statement.cancel().
 */
public class OperationTimeoutManager {

	private static Logger logger = LoggerFactory.getLogger(OperationTimeoutManager.class);

	private static final OperationTimeoutManager INSTANCE = new OperationTimeoutManager();

	/** By identity: MyBatis's statement-logging proxy cannot answer hashCode. */
	private final Map<Statement, ScheduledFuture<?>> registered = new IdentityHashMap<Statement, ScheduledFuture<?>>();

	private final ScheduledThreadPoolExecutor timer;

	private OperationTimeoutManager() {
		timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "OperationTimeoutManager");
				thread.setDaemon(true);
				return thread;
			}
		});
		timer.setRemoveOnCancelPolicy(true);
	}

	public static OperationTimeoutManager getOperationTimeOutManager() {
		return INSTANCE;
	}

	/**
	 * Registers the statement to be cancelled at expireTimeMillis (System.currentTimeMillis time).
	 */
	public synchronized void addOperationTimeoutResource(long expireTimeMillis, final Statement statement) {
		registered.put(statement, timer.schedule(new Runnable() {
			public void run() {
				// Only a statement still registered is cancelled; it may have returned just now.
				if (unregister(statement)) {
					try {
						logger.warn("operation timed out, statement [{}] is cancelled.", statement);
						statement.cancel();
					} catch (SQLException e) {
						logger.warn("statement cancel failed.", e);
					}
				}
			}
		}, expireTimeMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
	}

	/**
	 * Unregisters the statement, so it is not cancelled; does nothing if it is not registered.
	 */
	public void cancelOperationTimeoutResource(Statement statement) {
		unregister(statement);
	}

	private synchronized boolean unregister(Statement statement) {
		ScheduledFuture<?> future = registered.remove(statement);
		if (future != null) {
			future.cancel(false);
		}
		return future != null;
	}
}
