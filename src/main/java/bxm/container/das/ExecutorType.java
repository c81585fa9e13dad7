/*
 * Executor types DasExecutor selects for a data access method, SIMPLE by default.
 */
package bxm.container.das;

public enum ExecutorType {
	SIMPLE, REUSE, BATCH, CONNECTED_BATCH
}
