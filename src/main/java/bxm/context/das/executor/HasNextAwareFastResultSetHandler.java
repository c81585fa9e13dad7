/*
 * Maps MyBatis result rows while noting whether the result set held a further row, and enforces
 * row-count and estimated-size limits. handleResultSet chooses the handler: with no caller handler
 * it collects rows into a HasNextAwareResultHandler and adds that list to the results, and in all
 * cases it closes the result set in a finally block. handleRowValues skips the RowBounds offset,
 * then maps each row, passes it on and tests the limits. It throws or warns as the
 * DataAccessContext's LimitExceededAction says, and at the end stores the last rs.next() outcome
 * on the collecting handler.
 */
package bxm.context.das.executor;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.ApplicationContainerLoader;
import bxm.container.LApplicationContext;
import bxm.container.Operationcontext;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.das.LimitExceededResultsException;
import bxm.instance.config.LimitExceededAction;
import bxm.instance.das.DataAccessContext;
import bxm.omm.predict.Predictable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.result.DefaultResultContext;
import org.apache.ibatis.executor.resultset.FastResultSetHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 覆盖了原有的实现,目的是为了识别是否有下一行数据，
 * 并检查结果集的行数/大小是否超过限制
 *
 */
public class HasNextAwareFastResultSetHandler extends FastResultSetHandler{

   private Logger logger = LoggerFactory.getLogger(HasNextAwareFastResultSetHandler.class);

   private DataAccessContext  dasContext;
   private static boolean batchContext = Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH));
   private static boolean batchOnlineContext = Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE));
   /**
    * When true, every row skips both the periodic timeout check and the limit checks.
    */
   private static boolean isStandAloneBatchContext = LApplicationContext.isBatchContextInStandAlone();

   public HasNextAwareFastResultSetHandler(Executor executor, MappedStatement mappedStatement,
                                           ParameterHandler parameterHandler, ResultHandler resultHandler,
                                           BoundSql boundSql, RowBounds rowBounds, DataAccessContext dasContext) {
	   super(executor, mappedStatement, parameterHandler, resultHandler, boundSql, rowBounds);
	   this.dasContext = dasContext;
   }
     protected void handleResultSet(ResultSet rs, ResultMap resultMap, List multipleResults, ResultColumnCache resultColumnCache)
     throws SQLException {
    	 try {
            if (resultHandler == null) {
               HasNextAwareResultHandler defaultResultHandler = new HasNextAwareResultHandler();
               handleRowValues(rs, resultMap, defaultResultHandler, rowBounds, resultColumnCache);
               multipleResults.add(defaultResultHandler.getResultList());
             } else {
               handleRowValues(rs, resultMap, resultHandler, rowBounds, resultColumnCache);
             }
           } finally {
			     closeResultSet(rs);
           }
     }
     protected void handleRowValues(ResultSet rs, ResultMap resultMap, ResultHandler resultHandler, RowBounds rowBounds,ResultColumnCache resultColumnCache)
     throws SQLException {
       Context context = ContextTrace.getCurrentContext();
       ServiceTraceContextImpl traceContext = context instanceof ServiceTraceContextImpl ? (ServiceTraceContextImpl)context :
    	   null;
       DefaultResultContext resultContext = new DefaultResultContext();
       skipRows(rs, rowBounds);
       boolean rsNext = false;
       // A missing DataAccessContext leaves -1, meaning no count limit. The size limit comes from
       // a system property that is parsed on every call, and a non-numeric value makes
       // Long.parseLong throw NumberFormatException.
       int maxResultSet = dasContext != null ? dasContext.getMaxResultSet() : -1;
		    long maxResultSize=Long.parseLong(System.getProperty("bxm.dbio.max.resultset.size", "-1"));
		    // Timeout checks run every tenth of the row limit but no more often than every 10
		    // rows: a limit of 500 gives 50, a limit of 50 gives 5, which is raised to 10, and no
		    // limit gives -1, also raised to 10. This uses the DataAccessContext limit, before any
		    // trace-context override below.
		    int checkCount = maxResultSet > 0 ? (maxResultSet / 10) : -1;
       checkCount = checkCount < 10 ? 10 : checkCount;
       int count = 0;
		     long size =0;
       boolean warnPrinted = false;
       // Positive limits on the current ServiceTraceContextImpl replace the DataAccessContext
       // count limit and the system-property size limit.
       if(traceContext!=null && traceContext.getMaxResultsetCount() > 0){
			       maxResultSet = (int)traceContext.getMaxResultsetCount();
       }
		     if(traceContext!=null && traceContext.getMaxResultsetSize() > 0){
         maxResultSize = traceContext.getMaxResultsetSize();
       }
       // rs.next() runs first, so when the loop stops on the RowBounds limit or a stopped context,
       // the cursor has already moved onto an unread row and rsNext stays true. It is false only
       // when the rows ran out.
       while ((rsNext = rs.next()) && resultContext.getResultCount() < rowBounds.getLimit() && !resultContext.isStopped()) {
         if (!isStandAloneBatchContext && (count%checkCount) == 0) {
    	 		Operationcontext.checkRemainTimeout();
		     }
         ResultMap discriminatedResultMap = resolveDiscriminatedResultMap(rs, resultMap, null);
         Object rowValue = getRowValue(rs, discriminatedResultMap, null, resultColumnCache);
         resultContext.nextResultObject(rowValue);
         resultHandler.handleResult(resultContext);
				     // The single & makes ++count run on every row whenever the first test passes,
				     // even with no row limit, and the timeout check above relies on it. Once past the
				     // limit, every further row is checked.
				     if (!isStandAloneBatchContext && (maxResultSet > 0) & (++count > maxResultSet)) {
					     // With a size limit and a Predictable row, size is estimated as count
					     // times this row's predicted length; for example, 1001 rows of length 200
					     // give 200200. It is tested only after count has passed maxResultSet, and
					     // nothing happens while the estimate stays within the limit.
					     if (maxResultSize > 0 && (rowValue instanceof Predictable)) {
						     size = (count * ((Predictable)rowValue).predictMessageLength());
						     if (logger.isTraceEnabled()) {
							     logger.trace("record count [{}], predictMessageLength() [{}], size [{}].", count, ((Predictable)rowValue).predictMessageLength(), size);
							     }
					     			    	if (size > maxResultSize) {
       				// ERROR throws at once; WARN logs only the first time, tracked by warnPrinted;
       				// otherwise the row is kept with no message.
       				if(dasContext != null && LimitExceededAction.ERROR == dasContext.getLimitExceededAction()){
								     throw new LimitExceededResultsException(String.format("current resultset count/size [%d/%d] is exceeded max-resultset-size limit [%d].", count, size, maxResultSize), maxResultSet, maxResultSize);
							     }else if(dasContext != null && LimitExceededAction.WARN == dasContext.getLimitExceededAction() && !warnPrinted){
								     logger.warn("current resultset count/size [{}/{}] is exceeded max-resultset-size limit [{}].", count, size, maxResultSize);
							     		        warnPrinted = true;
       				}
       			}
					     }else {
					     		// Without a size limit, or when the row is not Predictable,
					     		// passing the count limit alone triggers the action.
					     		if(dasContext != null && LimitExceededAction.ERROR == dasContext.getLimitExceededAction()){
							     throw new LimitExceededResultsException("current resultset count is exceeded max-resultset limit [" + maxResultSet + "].", maxResultSet);
							     }else if(dasContext != null && LimitExceededAction.WARN == dasContext.getLimitExceededAction() && !warnPrinted){
							     logger.warn("current resultset count is exceeded max-resultset limit [{}/{}].", count, maxResultSet);
								     warnPrinted = true;
						     }
						     }
				     		    }
       }
		     // The summary warning repeats with the final count after the loop. Its message is
		     // chosen by whether a size limit is set, not by which check fired.
		     if (warnPrinted) {
		     if (maxResultSize > 0) {
				     logger.warn("current resultset count/size [{}/{}] is exceeded max-resultset-size limit [{}].", count, size, maxResultSize);
			     }else {
				     logger.warn("current resultset count is exceeded max-resultset limit [{}/{}].", count, maxResultSet);
			     }
       }
       // Only the collecting handler made in handleResultSet carries this flag; a caller-supplied
       // handler never gets it.
       if(resultHandler instanceof HasNextAwareResultHandler){
    	   ((HasNextAwareResultHandler)resultHandler).setExistNextResult(rsNext);
       }
     }

}
