/*
 * A MyBatis BatchExecutor that switches off the session's local query cache: each cache-key
 * request empties that cache and returns the shared null key, so no earlier result is found.
 */
package bxm.context.das.executor;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.BatchExecutor;
import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;

/**
 * 托管的BatchExecutor
 *
 */
public class ManagedBatchExecutor extends BatchExecutor {

    public ManagedBatchExecutor(Configuration configuration, Transaction transaction) {
        super(configuration, transaction);
    }

    /*
     * 清除localCache中缓存的数据，并返回空的CacheKey。
     */
    @Override
    public CacheKey createCacheKey(MappedStatement ms, Object parameterObject, RowBounds rowBounds, BoundSql boundSql) {
        if (isClosed()) {
            throw new ExecutorException("Executor was closed.");
        }
        // Clearing on every call, not only on commit or rollback, makes each query start with an
        // empty local cache.
        clearLocalCache();
        return CacheKey.NULL_CACHE_KEY;
    }

}
