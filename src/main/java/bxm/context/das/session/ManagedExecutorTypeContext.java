package bxm.context.das.session;

import bxm.container.das.ExecutorType;

/**
 * mybatis가 사용할 executor type을 thread 단위로 지정하기 위한 클래스이다.
 */
public class ManagedExecutorTypeContext {

	/**
	 * Per-thread value that is null until set. Pooled threads keep it across tasks unless
	 * resetUserAnnotatedExecutorType is called.
	 */
	private static final ThreadLocal<ExecutorType> CURRENT_USER_ANNOTATEDEXECUTORTYPE = new ThreadLocal<ExecutorType>();
	
	/**
	 * mybatis가 사용할 executor를 지정한다.
	 * 
	 * @param annotatedExecutorType Executor type (e.g. CONNECTED_BATCH, BATCH..)
	 */
	public static void setUserAnnotatedExecutorType(ExecutorType annotatedExecutorType) {
		CURRENT_USER_ANNOTATEDEXECUTORTYPE.set(annotatedExecutorType);
	}
	
	/**
	 * mybatis가 사용한 executor를 제거한다.
	 */
	public static void resetUserAnnotatedExecutorType() {
		CURRENT_USER_ANNOTATEDEXECUTORTYPE.remove();
	}
	
	/**
	 * mybatis가 사용하려는 executor를 반환한다.
	 * 
	 * @return Executor type
	 */
	public static ExecutorType getUserAnnotatedExecutorType() {
		return CURRENT_USER_ANNOTATEDEXECUTORTYPE.get();
	}
}
