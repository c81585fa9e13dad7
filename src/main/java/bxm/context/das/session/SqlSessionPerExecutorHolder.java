/*
 * Keeps one MyBatis session holder in each of four slots, chosen from the MyBatis executor type
 * and the annotated executor type, so that sessions of different executor kinds can be held side
 * by side. setSqlSession wraps the session in a new holder, files it in a slot and records it in
 * an ordered set of every holder added; the getters read the same slots using the same selection
 * rules. A slot is overwritten whenever a new holder maps to it, while the set keeps each distinct
 * holder that was ever added.
 */
package bxm.context.das.session;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.springframework.dao.support.PersistenceExceptionTranslator;

public class SqlSessionPerExecutorHolder {

	/**
	 * Holder-level flag, separate from each SqlSessionHolder's own flag; the constructor passes
	 * its argument only to the new holder, so this stays false until
	 * setSynchronizedWithTransaction is called.
	 */
	private boolean synchronizedWithTransaction = false;
	
	private SqlSessionHolder connectedBatchSessionHolder;
	
	private SqlSessionHolder batchSessionHolder;
	
	private SqlSessionHolder simpleSessionHolder;
	
	private SqlSessionHolder reuseSessionHolder;
	
	/**
	 * Ordered by insertion so callers iterating it see holders in the order they were registered;
	 * the capacity of 4 matches the number of slots.
	 */
	private Set<SqlSessionHolder> holdingSessions = new LinkedHashSet<SqlSessionHolder>(4);
	
	public SqlSessionPerExecutorHolder(SqlSession sqlSession, ExecutorType executorType, bxm.container.das.ExecutorType annotatedExecutorType, PersistenceExceptionTranslator exceptionTranslator, 
			boolean synchronizedWithTransaction, boolean requested){
		setSqlSession(sqlSession, executorType, annotatedExecutorType, exceptionTranslator, synchronizedWithTransaction, requested);
	}
	
	public void setSynchronizedWithTransaction(boolean synchronizedWithTransaction) {
		this.synchronizedWithTransaction = synchronizedWithTransaction;
	}
	
	public boolean isSynchronizedWithTransaction(){
		return synchronizedWithTransaction;
	}
	
	/**
	 * The transaction flag and the requested mark are applied to the new holder before it is
	 * stored, so a holder is never visible in a slot without them.
	 */
	public void setSqlSession(SqlSession sqlSession, ExecutorType executorType, bxm.container.das.ExecutorType annotatedExecutorType, PersistenceExceptionTranslator exceptionTranslator, 
			boolean synchronizedWithTransaction, boolean requested) throws IllegalStateException {
		SqlSessionHolder holder = new SqlSessionHolder(sqlSession, executorType, exceptionTranslator, annotatedExecutorType);
		holder.setSynchronizedWithTransaction(synchronizedWithTransaction);
		if(requested){
			holder.requested();
		}
		// The annotated type wins over the MyBatis type: annotated BATCH with MyBatis SIMPLE lands
		// in the connected-batch slot, MyBatis BATCH with any other annotated type lands in the
		// batch slot, and a null or SIMPLE MyBatis type falls to the simple slot.
		if(bxm.container.das.ExecutorType.CONNECTED_BATCH == annotatedExecutorType || bxm.container.das.ExecutorType.BATCH == annotatedExecutorType) {
			this.connectedBatchSessionHolder = holder; 
		}else if(org.apache.ibatis.session.ExecutorType.BATCH == executorType){
			this.batchSessionHolder = holder; 
		}else if(org.apache.ibatis.session.ExecutorType.REUSE == executorType){
			this.reuseSessionHolder = holder; 
		}else {
			this.simpleSessionHolder = holder; 
		}
		// Set.add returns false when an equal holder is already present; the slot above has
		// already been reassigned by then, so the exception does not undo that assignment.
		boolean existed = !this.holdingSessions.add(holder);
		if(existed){
			throw new IllegalStateException("Already sqlSessionHolder for annotatedExecutoy [" + annotatedExecutorType + "]bound to holder.");
		}
	}
	
	/**
	 * Uses the same precedence as setSqlSession, so a lookup finds a session only with the type
	 * pair that stored it; an empty slot yields null rather than an exception.
	 */
	public SqlSession getSqlSession(org.apache.ibatis.session.ExecutorType executorType, bxm.container.das.ExecutorType annotatedExecutorType){
		if(bxm.container.das.ExecutorType.CONNECTED_BATCH == annotatedExecutorType || bxm.container.das.ExecutorType.BATCH == annotatedExecutorType) {
			return null == this.connectedBatchSessionHolder ? null : this.connectedBatchSessionHolder.getSqlSession(); 
		}else if(org.apache.ibatis.session.ExecutorType.BATCH == executorType){
			return null == this.batchSessionHolder ? null : this.batchSessionHolder.getSqlSession(); 
		}else if(org.apache.ibatis.session.ExecutorType.REUSE == executorType){
			return null == this.reuseSessionHolder ? null : this.reuseSessionHolder.getSqlSession(); 
		}else {
			return null == this.simpleSessionHolder ? null : this.simpleSessionHolder.getSqlSession(); 
		}
	}
	
	public SqlSessionHolder getSqlSessionHolder(org.apache.ibatis.session.ExecutorType executorType, bxm.container.das.ExecutorType annotatedExecutorType){
		if(bxm.container.das.ExecutorType.CONNECTED_BATCH == annotatedExecutorType || bxm.container.das.ExecutorType.BATCH == annotatedExecutorType) {
			return this.connectedBatchSessionHolder; 
		}else if(org.apache.ibatis.session.ExecutorType.BATCH == executorType){
			return this.batchSessionHolder; 
		}else if(org.apache.ibatis.session.ExecutorType.REUSE == executorType){
			return this.reuseSessionHolder; 
		}else {
			return this.simpleSessionHolder; 
		}
	}
	
	/**
	 * Returns the live set, not a copy, so changes made by the caller alter this holder's record
	 * of sessions.
	 */
	public Set<SqlSessionHolder> getHoldingSessionHolders(){
		return this.holdingSessions;
	}
	
	public SqlSessionHolder getConnectedBatchSessionHolder() {
		return connectedBatchSessionHolder;
	}
	
	public SqlSessionHolder getBatchSessionHolder() {
		return batchSessionHolder;
	}
	
	public SqlSessionHolder getSimpleSessionHolder() {
		return simpleSessionHolder;
	}
	
	public SqlSessionHolder getReuseSessionHolder() {
		return reuseSessionHolder;
	}
}
