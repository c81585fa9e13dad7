package bxm.context.das.session;

import bxm.context.das.executor.ExecutorAware;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.defaults.DefaultSqlSession;

/**
 * executor에 대한 getter를 제공하는 ExecutorAware 인터페이스 구현체이다.
 * 
 */
public class ManagedSqlSession extends DefaultSqlSession implements ExecutorAware {
	
	/**
	 * Held separately because DefaultSqlSession keeps its executor private and offers no getter.
	 */
	private Executor internalExecutor;
	
	/**
	 * 생성자
	 * 
	 * @param configuration
	 * @param executor
	 * @param autoCommit
	 */
	@Deprecated
	public ManagedSqlSession(Configuration configuration, Executor executor, boolean autoCommit) {
		// autoCommit is dropped. Both constructors end up in the same two-argument form.
		this(configuration, executor);
	}
	
	/**
	 * 생성자
	 * 
	 * @param configuration
	 * @param executor
	 */
	public ManagedSqlSession(Configuration configuration, Executor executor) {
		super(configuration, executor);
		this.internalExecutor = executor;
	}
	
	@Override
	public Executor getExecutor() {
		return this.internalExecutor;
	}
	
}
