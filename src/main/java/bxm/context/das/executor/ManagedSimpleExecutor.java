package bxm.context.das.executor;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.executor.SimpleExecutor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;

/**
 * A SimpleExecutor that keeps no local cache.
 */
public class ManagedSimpleExecutor extends SimpleExecutor {

    public ManagedSimpleExecutor(Configuration configuration, Transaction transaction) {
        super(configuration, transaction);
    }

    @Override
    public CacheKey createCacheKey(MappedStatement ms, Object parameterObject, RowBounds rowBounds, BoundSql boundSql) {
        if (isClosed()) {
            throw new ExecutorException("Executor was closed.");
        }
        clearLocalCache();
        return CacheKey.NULL_CACHE_KEY;
    }

}
