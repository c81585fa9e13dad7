/*
 * Runs MyBatis updates and queries over one transaction, reusing one prepared statement per SQL
 * text and annotated executor type. CONNECTED_BATCH updates are added to the JDBC batch and return
 * a marker value. Other updates run at once and return the driver's count. Queries first flush
 * pending batches, then run under an optional operation timeout while the elapsed time is added to
 * the trace context. Flushing executes the batches in the order they were added, then closes and
 * forgets every statement. setConnected keeps a count of connected users, and close leaves the
 * executor open while that count is above zero.
 */
package bxm.context.das.executor;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.OperationTimeoutManager;
import bxm.container.Operationcontext;
import bxm.container.ServiceTraceContextImpl;
import bxm.container.das.ExecutorType;
import bxm.context.das.session.ManagedExecutorTypeContext;
import bxm.transaction.jdbc.ConnectionHolder;
import bxm.transaction.jdbc.DataSourceUtils;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.BaseExecutor;
import org.apache.ibatis.executor.BatchExecutorException;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.executor.statement.CallableStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedBatchExecutor extends BaseExecutor {
	
	/**
	 * Returned by doUpdate instead of a row count for CONNECTED_BATCH updates; it works out to
	 * -2147482646, a negative value that a real update count cannot equal.
	 */
	public static final int BATCH_UPDATE_RETURN_VALUE = Integer.MIN_VALUE + 1002;

    /**
     * Kept index-aligned with batchResultList: the statement at index i belongs to the BatchResult
     * at index i, and the flush and close loops rely on that pairing.
     */
    private final List<Statement> statementList = new ArrayList<Statement>();
    private final List<BatchResult> batchResultList = new ArrayList<BatchResult>();
    /**
     * Key is the SQL text followed by the executor type name, so the same SQL used as a batch and
     * as an immediate update gets two separate statements.
     */
    private Map<String, Statement> usedStatements = new HashMap<String, Statement>();
    private String currentSql;
    /**
     * True while connectedCount is above zero; close(boolean) skips the superclass close while it
     * is set.
     */
    private boolean connectedStatus;
    private AtomicInteger connectedCount = new AtomicInteger(0);
    /**
     * May be null when the two-argument constructor is used, in which case setConnected never
     * consults the transaction-bound connection holder.
     */
    private DataSource dataSource;

    private static Logger logger = LoggerFactory.getLogger(ConnectedBatchExecutor.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn these trace
     * messages on or off.
     */
    private static final boolean traceEnabled = logger.isTraceEnabled();
    
    /**
     * Read once when the class loads; when true, doQuery neither reads the trace context nor
     * registers a timeout.
     */
    private static boolean isStandAloneBatchContext = LApplicationContext.isBatchContextInStandAlone();
    

    /**
     * Builds an executor with no data source, so setConnected takes only its non-holder branch.
     */
    public ConnectedBatchExecutor(Configuration configuration, Transaction transaction) {
        this(configuration, transaction, null);
    }
    
    public ConnectedBatchExecutor(Configuration configuration, Transaction transaction,
    		DataSource dataSource) {
    	super(configuration, transaction);
    	this.dataSource = dataSource;
    }


    /**
     * Prepares a statement the first time a key is seen, then either adds the bound parameters to
     * the JDBC batch or executes the update immediately on that reused statement.
     */
    @Override
    public int doUpdate(MappedStatement ms, Object parameterObject) throws SQLException {
        final Configuration configuration = ms.getConfiguration();
        final StatementHandler handler = configuration.newStatementHandler(this, ms, parameterObject, RowBounds.DEFAULT, null, null);
        final BoundSql boundSql = handler.getBoundSql();
        final String sql = boundSql.getSql();
        
        ExecutorType userAnnotatedExecType = ManagedExecutorTypeContext.getUserAnnotatedExecutorType();
        
        // A missing annotation counts as SIMPLE, so the key and the branch below always have a
        // type name.
        if(userAnnotatedExecType == null) {
        	userAnnotatedExecType = ExecutorType.SIMPLE;
        }
        
        // For example, "UPDATE T SET A=?" under CONNECTED_BATCH gives the key "UPDATE T SET
        // A=?CONNECTED_BATCH".
        final String stmtKey = sql + userAnnotatedExecType.name();
        
        
        Statement stmt = usedStatements.get(stmtKey);
        // On first use the statement is prepared on the transaction's connection and registered at
        // the same index in both lists, so a later flush can find it.
        if (stmt == null) {
        	Connection connection = getConnection(ms.getStatementLog());
        	stmt = handler.prepare(connection);
            
            currentSql = sql;
            usedStatements.put(stmtKey, stmt);
            statementList.add(stmt);
            
            // The result's class tells doFlushStatements and close whether this statement holds a
            // pending batch or was already executed.
            if(ExecutorType.CONNECTED_BATCH == userAnnotatedExecType) {
            	batchResultList.add(new BatchResult(ms, sql, parameterObject));
            } else {
            	batchResultList.add(new ConsumedBatchResult(ms, sql, parameterObject));
            }
        }
        
        if(ExecutorType.CONNECTED_BATCH == userAnnotatedExecType) {
        	handler.parameterize(stmt);
        	handler.batch(stmt);

        	// 대량처리배치시에는 update된 record count를 가져오지 않는다. 대신 
        	// CONNECTION BATCH INSERT는 INTEGER.MIN_VALUE + 1002를 리턴하고,
        	// CONSUMED BATCH INSERT는 아래의 handler.update(stmt)를 타 record count가 리턴된다.
        	return BATCH_UPDATE_RETURN_VALUE;
        } 

    	// Immediate path: the reused statement is rebound with this call's parameters and
    	// executed, and the driver's update count is returned.
    	handler.parameterize(stmt);
        return handler.update(stmt);
    }

    @SuppressWarnings("unchecked")
	@Override
    public List doQuery(MappedStatement ms, Object parameterObject, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {

    	Statement stmt = null;
    	ResultSetHandler rsHandler = null;
    	List resultList = null;
    	try {
	        // Executes and closes every pending batch before reading, so the query sees those
	        // writes and the batch lists start empty.
	        flushStatements();
	        final Configuration configuration = ms.getConfiguration();
	        final StatementHandler handler = configuration.newStatementHandler(this, ms, parameterObject, rowBounds, resultHandler, boundSql);
	        Connection connection = getConnection(ms.getStatementLog());
	        stmt = handler.prepare(connection);
	        handler.parameterize(stmt);
	        // A plain Statement (statement type STATEMENT) is executed with the SQL itself.
	        PreparedStatement ps = stmt instanceof PreparedStatement ? (PreparedStatement) stmt : null;
	        
	        // A value of -1 means no timeout applies; the finally block uses it to decide whether
	        // to deregister the statement.
	        long remainTimeout = -1;

	        long now = System.currentTimeMillis();

	        Context traceContext = null;

	        try {
	            if(!isStandAloneBatchContext){
		            traceContext = ContextTrace.getCurrentContext();
		            remainTimeout = Operationcontext.checkRemainTimeout(traceContext);
		
		            // The statement is registered with the timeout manager at an absolute
		            // deadline, the current time plus the remaining milliseconds.
		            if (remainTimeout != -1) {
		                OperationTimeoutManager.getOperationTimeOutManager().addOperationTimeoutResource(System.currentTimeMillis() + remainTimeout, stmt);
		                if (traceEnabled) {
		                	logger.trace("set forced query time out [{}] for statement[{}] applied.", remainTimeout, stmt);
		                }
		            }
		        

	            }
                // A PreparedStatement runs with its bound parameters, and a plain Statement is
                // given the SQL text.
                if (ps != null) {
                    ps.execute();
                } else {
                    stmt.execute(boundSql.getSql());
                }

            } finally {

	            // Runs even when execution fails, so the data access time also counts failed
	            // calls; in a standalone batch context traceContext stays null and nothing is
	            // added.
	            if(traceContext != null)
	                ((ServiceTraceContextImpl)traceContext).setDataAccessTime(traceContext.getDataAccessTime() + (System.currentTimeMillis() - now));	            

	            // The statement is deregistered as soon as execution returns, so fetching the
	            // result set below runs outside the forced timeout.
	            if (remainTimeout != -1) {
                    OperationTimeoutManager.getOperationTimeOutManager().cancelOperationTimeoutResource(stmt);
                    if (traceEnabled) {
                    	logger.trace("set forced query time out canceled. {}", stmt);
                    }
	            }
            }
            rsHandler = configuration.newResultSetHandler(this, ms, rowBounds, handler.getParameterHandler(), resultHandler, handler.getBoundSql());
            resultList = rsHandler.handleResultSets(stmt);

            // Stored-procedure calls also copy their output parameters into the parameter object
            // after the result sets are read.
            if (handler instanceof CallableStatementHandler) {
                rsHandler.handleOutputParameters((CallableStatement)stmt);
            }
            
            return resultList;
    	} finally {
    		/*
    		 * a connected result list keeps reading from the statement,
    		 * so the statement is left open in that case.
    		 */
    		if(!(resultList instanceof ConnectedDasResultList)) {
    			// Closing also removes the statement from statementList; a ConnectedDasResultList
    			// keeps its statement open so it can go on reading from it.
    			closeStatement(stmt);
    		}
    	}

    }

    /**
     * Always returns the shared null key and clears the local cache on each call, so no query is
     * answered from the local cache; a closed executor throws instead.
     */
    @Override
    public CacheKey createCacheKey(MappedStatement ms, Object parameterObject, RowBounds rowBounds, BoundSql boundSql) {
        if (isClosed()) {
            throw new ExecutorException("Executor was closed.");
        }

        clearLocalCache();
        return CacheKey.NULL_CACHE_KEY;
    }

    /**
     * Executes each pending batch in the order it was added and collects its results; the finally
     * block closes and forgets every statement on every path, including rollback and failure.
     */
    @Override
    public List<BatchResult> doFlushStatements(boolean isRollback) throws SQLException {
    	
        if (traceEnabled) {
        	logger.trace("doFlushStatements {}", isRollback);
        }
        try {
            List<BatchResult> results = new ArrayList<BatchResult>();
            // On rollback nothing is executed and an empty list is returned, but the finally block
            // still closes all statements and clears the lists.
            if (isRollback) {
                return Collections.EMPTY_LIST;
            }
            int n = statementList.size();
            for (int i = 0; i < n; i++) {
                Statement stmt = statementList.get(i);
                BatchResult batchResult = batchResultList.get(i);

                // Immediate updates already ran in doUpdate, so they are neither executed again
                // nor returned.
                if(batchResult instanceof ConsumedBatchResult) {
                	continue;
                }
                
		        long remainTimeout = -1;

		        long now = System.currentTimeMillis();

		        // Unlike doQuery, the trace context and timeout are consulted here even in a
		        // standalone batch context.
		        Context traceContext = ContextTrace.getCurrentContext(); // for checkRemainTimeout


		        try {
		            remainTimeout = Operationcontext.checkRemainTimeout(traceContext);

		            if (remainTimeout != -1) {
		                OperationTimeoutManager.getOperationTimeOutManager().addOperationTimeoutResource(System.currentTimeMillis() + remainTimeout, stmt);
		                if (traceEnabled) {
		                	logger.trace("set forced query time out [{}] for statement[{}] applied.", remainTimeout, stmt);
		                }
		            }

		            batchResult.setUpdateCounts(stmt.executeBatch());
		            MappedStatement ms = batchResult.getMappedStatement();
		            Object parameter = batchResult.getParameterObject();
		            KeyGenerator keyGenerator = ms.getKeyGenerator();
		            // For JDBC generated keys, the keys produced by the batch are read from the
		            // statement into the parameter object right after execution.
		            if (keyGenerator instanceof Jdbc3KeyGenerator) {
		            	Jdbc3KeyGenerator jdbc3KeyGenerator = (Jdbc3KeyGenerator) keyGenerator;
		            	jdbc3KeyGenerator.processAfter(this, ms, stmt, parameter);
		            } 
		        } catch (BatchUpdateException e) {
		            	
	                // The number of update counts the driver reports before failing gives the
	                // failing position; for example, 3 counts at batch index i=1 produce "batch
	                // index #2 executor position #4" and "3 prior sub executor(s) completed
	                // successfully".
	                int position = e.getUpdateCounts() == null ? 0 : e.getUpdateCounts().length;
	    
	                StringBuffer message = new StringBuffer();
	                message.append(batchResult.getMappedStatement().getId())
	                    .append(" (batch index #")
	                    .append(i + 1)
	                    .append(" executor position #")
	                    .append(position + 1)
	                    .append(")")
	                    .append(" failed.");
	                if (position > 0) {
	                    message.append(" ")
	                        .append(position)
	                        .append(" prior sub executor(s) completed successfully, but will be rolled back.");
	                }
	                // The exception carries only the results of batches that finished before this
	                // one.
	                throw new BatchExecutorException(message.toString(), e, results, batchResult);
		            	
		        } finally {
		            if(traceContext != null){
		                ((ServiceTraceContextImpl)traceContext).setDataAccessTime(
		                		traceContext.getDataAccessTime() + (System.currentTimeMillis() - now));	                	
		            }
		            if (remainTimeout != -1) {
		                OperationTimeoutManager.getOperationTimeOutManager().cancelOperationTimeoutResource(stmt);
		                if (traceEnabled) {
		                	logger.trace("set forced query time out canceled. {}", stmt);
		                }
		            }

		        }
		                
		        results.add(batchResult);

            }
            return results;
        } finally {
        	// flush가 될 때에는 대량처리배치건 이든 아니든 내 자신이 창조한 statement 등은 모두 닫는다.
        	Statement[] stmts = statementList.toArray(new Statement[statementList.size()]);
        	// Iterates over a copy because closeStatement removes each statement from
        	// statementList, which leaves that list empty afterwards.
        	for(Statement stmt : stmts) {
        		closeStatement(stmt);
        	}
        	
            currentSql = null;
            usedStatements.clear();
            batchResultList.clear();
            // statementList clear 포함
        }
    }

    /**
     * After the superclass closes the statement, it is also dropped from statementList, which
     * shortens that list but not batchResultList.
     */
    @Override
    protected void closeStatement(Statement statement) {

        if (traceEnabled) {
        	logger.trace("closeStatement invoked [{}], current connected [{}].", statement, connectedStatus);
        }
        super.closeStatement(statement);
        if (traceEnabled) {
        	logger.trace("statement [{}] is closed.", statement);
        }
        statementList.remove(statement); // remove만 처리.
    }

	/**
	 * On forced rollback, pending CONNECTED_BATCH parameters are discarded with clearBatch,
	 * ignoring driver errors; the connection is closed only when no connected user remains.
	 */
	@Override
	public void close(boolean forceRollback) {
        if (traceEnabled) {
        	logger.trace("close invoked [{}], current connected [{}].", forceRollback, connectedStatus);
        }
		if(forceRollback) {
	        int n = statementList.size();
	        for (int i = 0; i < n; i++) {
	    		BatchResult batchResult = batchResultList.get(i);
	    		/*
	    		 * for transaction rollback support & co-use with connected method.
	    		 */
	    		if(batchResult instanceof ConsumedBatchResult) {
	    			continue;
	    		}
	            Statement stmt = statementList.get(i);
	            try {
	            	stmt.clearBatch();
	            } catch (SQLException e) {
	            	// nothing to do
	            }                    
	        }
		}
		if(!connectedStatus) {
			super.close(forceRollback);
		}
	}
        
    /**
     * Counts connected users. For example, two connect calls raise the count to 2, and then two
     * disconnect calls bring it back to 0 and clear connectedStatus. When isZeroCount is true the
     * counter is untouched, count stays 0 and connectedStatus keeps its value.
     */
    public void setConnected(boolean connected, boolean isZeroCount) {
		if(isClosed()) {
			return;
		}
		int count = 0;

		if(!isZeroCount) {			
			count = !connected?connectedCount.decrementAndGet():connectedCount.incrementAndGet();
			connectedStatus = count > 0;
		}
        
		ConnectionHolder conHolder = null;
    
		// When a connection holder is bound to the data source, the holder is flagged if the
		// connection is transactional; otherwise the executor is closed at once.
		if(dataSource != null && (conHolder = (ConnectionHolder)TransactionSynchronizationManager.getResource(dataSource)) != null) {
            Connection connection = null;
			try {
				// A connection wrapper's proxy is asked about the connection it wraps.
				connection = ConnectedFastResultSetHandler.unwrapConnection(this.getTransaction().getConnection());
			} catch (SQLException e) {
				// A failed lookup only logs, leaving connection null for the transactional check
				// below.
				logger.error("getTransaction().getConnection() is failed.", e);
			}
            if(DataSourceUtils.isConnectionTransactional(connection, dataSource)) {
            	if (traceEnabled) {
            		logger.trace("set connectedFetchProcessing [{}/{}] {}.", connectedStatus, count, this);
                }
            	conHolder.setConnectedFetchProcessing(connectedStatus);
            }else {
            	if (traceEnabled) {
            		logger.trace("close immediate.");
            	}
				close(false);
            }
            
		} else if(!connected) {
			/*
			 * in case usage getConnection from getTransaction() method
			 * then need to release
			 * after that if TransactionSynchronizationManager is not active
			 * close this statement immediate.
			 * for invoke once when use count is reached 0
			 */
			if(!TransactionSynchronizationManager.isSynchronizationActive()) {
				if (traceEnabled) {
					logger.trace("close immediate.");
				}
				close(false);
			}
		}
    }

	// marks a statement that is executed immediately instead of batched.
	private class ConsumedBatchResult extends BatchResult {
		
		/**
		 * Takes the same arguments as a plain BatchResult; only the subclass type matters to the
		 * flush and close loops.
		 */
		public ConsumedBatchResult(MappedStatement mappedStatement, String sql, Object parameterObject) {
			super(mappedStatement, sql, parameterObject);
		}
		
	}
}
