/*
 * Extends MyBatis Configuration so that mapper XML parsing can be put off, caching stays off, and
 * executors and result-set handlers are chosen by a framework-level executor type. The constructor
 * reads JVM system properties for scripting and null handling. It also takes an optional
 * connection-wrapper constructor, a DW log handler and an I/O handler from the DataAccessContext.
 * In lazy mode, builders given to registerMapperBuilder wait in mapperBuilders until getMapper
 * takes out and parses the one named after the requested type. Every mapper and statement access
 * then locks that same map, so parsing and lookups cannot interleave.
 */
package bxm.context.das.session;

import bxm.common.util.StringUtils;
import bxm.container.das.ExecutorType;
import bxm.context.das.binding.AnnotatedMapperRegistry;
import bxm.context.das.executor.ConnectedBatchExecutor;
import bxm.context.das.executor.ConnectedFastResultSetHandler;
import bxm.context.das.executor.DWIOLogHandler;
import bxm.context.das.executor.HasNextAwareFastResultSetHandler;
import bxm.context.das.executor.ManagedBatchExecutor;
import bxm.context.das.executor.ManagedReuseExecutor;
import bxm.context.das.executor.ManagedSimpleExecutor;
import bxm.context.das.xml.InjectedXMLMapperBuilder;
import bxm.instance.das.DataAccessContext;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.executor.CachingExecutor;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.NestedResultSetHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.type.JdbcType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SqlMapConfig를 처음 읽어 들일때, 모든 mapper에 대한 parsing을 skip할 수 있는
 * 기능을 추가한 configuration class.
 */
public class ManagedConfiguration extends Configuration {
	private Logger logger = LoggerFactory.getLogger(ManagedConfiguration.class);
    /**
     * hasMapper, addMapper and getMapper below all use this registry instead of calling the
     * inherited super methods.
     */
    protected AnnotatedMapperRegistry mapperRegistry = new AnnotatedMapperRegistry(this);
    /**
     * Keys are mapper namespaces, but getMapper looks builders up by the mapper type's fully
     * qualified name. A builder is therefore parsed only when its namespace equals that class
     * name. The synchronized wrapper guards single calls, while the lazy-mode methods lock the map
     * itself so that a parse and a lookup cannot overlap.
     */
    protected Map<String, InjectedXMLMapperBuilder> mapperBuilders = Collections.synchronizedMap(new HashMap<String, InjectedXMLMapperBuilder>());
    
    private DataAccessContext dasContext;

    private boolean lazyInit;
    
    /**
     * Stays null unless the context names a wrapper class, that class has a public constructor
     * taking one Connection, and loading it succeeds.
     */
    private Constructor<?> connectionWrapperConstructor;
    
    private DWIOLogHandler dwioLogHandler;
    
    private SqlSessionIOHandler ioHandler;
    
    public ManagedConfiguration(DataAccessContext dasContext, boolean lazyInit) {
    	// Clears the inherited cacheEnabled field that newExecutor reads; the isCacheEnabled
    	// override separately reports false whatever the field holds.
    	setCacheEnabled(false);
    	this.dasContext = dasContext;
        this.lazyInit = lazyInit;
        
        // With the empty default, hasLength is false, so an unset property leaves the aliases as
        // they are. A set value is resolved as an existing alias or a class name and registered
        // under the alias velocity.
        String typeAliasVelocityValue = System.getProperty("bxm.mybatis.typeAlias.velocity", "");
        if (StringUtils.hasLength(typeAliasVelocityValue)) {
        	typeAliasRegistry.registerAlias("velocity", typeAliasRegistry.resolveAlias(typeAliasVelocityValue));
        }
        
        // This runs after the velocity alias is registered, so the property may name that alias.
        String defaultScriptingLanguageValue = System.getProperty("bxm.mybatis.setting.defaultScriptingLanguage", "");
        if (StringUtils.hasLength(defaultScriptingLanguageValue)) {
        	this.setDefaultScriptingLanguage(typeAliasRegistry.resolveAlias(defaultScriptingLanguageValue));
        }
        logger.trace("bxm.mybatis.typeAlias.velocity : [{}]", typeAliasVelocityValue);
        logger.trace("bxm.mybatis.setting.defaultScriptingLanguage : [{}], Configuration's defaultScriptingLanguage : [{}]", defaultScriptingLanguageValue, getDefaultScriptingLanuageInstance());
        
        /**
         * statement에 jdbcType이 지정되어 있지 않는 변수에 null이 들어올 경우
         *	사용이 되는 JdbcType을 설정한다.
         */
        String jdbcTypeForNullValue = System.getProperty("bxm.mybatis.setting.jdbcTypeForNull", "");
        // JdbcType.valueOf needs an exact enum constant name such as NULL or VARCHAR; any other
        // text throws IllegalArgumentException out of the constructor.
        if (StringUtils.hasLength(jdbcTypeForNullValue)) {
        	this.setJdbcTypeForNull(JdbcType.valueOf(jdbcTypeForNullValue));
        }
        logger.trace("bxm.mybatis.setting.jdbcTypeForNull : [{}], Configuration's jdbcTypeForNull : [{}]", jdbcTypeForNullValue, getJdbcTypeForNull());
        
        /**
         * 결과 조회시 해당 컬럼에 null이 들어올 경우
         * setter(Map의 경우 put)를 호출할 것인지 여부
         */
        boolean callSettersOnNulls = Boolean.parseBoolean(System.getProperty("bxm.mybatis.setting.callSettersOnNulls", "false"));
        // This setting is always applied. An unset property parses as false, and any text other
        // than true (ignoring case) also gives false.
        this.setCallSettersOnNulls(callSettersOnNulls);
        logger.trace("bxm.mybatis.setting.callSettersOnNulls : [{}], Configuration's callSettersOnNulls : [{}]", callSettersOnNulls, isCallSettersOnNulls());
        
        String wrapperClsNm = null;
    	// The assignment inside the condition runs only after both null checks pass; a blank class
    	// name skips wrapper setup.
    	if (this.dasContext != null && this.dasContext.getConnectionWrapper() != null
    			&& StringUtils.hasText(wrapperClsNm = this.dasContext.getConnectionWrapper().getConnectionWrapperClassName())) {
    		try {
        		// The class is loaded through the thread's context class loader. Any failure,
        		// including a missing Connection constructor, is only logged, so the constructor
        		// stays null and construction carries on.
        		Class<?> wrapperClass = Thread.currentThread().getContextClassLoader().loadClass(wrapperClsNm);
        		connectionWrapperConstructor = wrapperClass.getConstructor(Connection.class);
    		} catch(Throwable th) {
    			logger.warn("connection wrapper constructor preparation is failed.", th);
    		}
    	}
    	
    	if (this.dasContext != null && this.dasContext.getDwHandler() != null) {
    		try {
    			// Unlike the wrapper, a handler that cannot be fetched or is not a DWIOLogHandler
    			// stops construction with an IllegalStateException.
    			this.dwioLogHandler = (DWIOLogHandler) this.dasContext.getDwHandler().getHandler();
    		} catch(Throwable th) {
    			logger.error("dwioLogHandler is not prepared.", th);
    			throw new IllegalStateException("dwioLogHandler is not prepared", th);
    		}
    	}
    	
    	if (this.dasContext != null && this.dasContext.getIoHandler() != null) {
    		try {
    			// Follows the same rule as the DW handler: a failed lookup or failed cast becomes
    			// an IllegalStateException.
    			this.ioHandler = (SqlSessionIOHandler) this.dasContext.getIoHandler().getHandler();
    		} catch(Throwable th) {
    			logger.error("ioHandler is not prepared.", th);
    			throw new IllegalStateException("ioHandler is not prepared", th);
    		}
    	}
    }
    
    @Override
    public boolean isCacheEnabled() {
        return false;
    }
    
    /**
     * Returns null when no wrapper is configured or its preparation failed, so callers must check
     * for null.
     */
    public Constructor<?> getConnectionWrapper() {
    	return this.connectionWrapperConstructor;
    }
    
    public DWIOLogHandler getDWIOLogHandler() {
    	return this.dwioLogHandler;
    }
    
    public SqlSessionIOHandler getIoHandler() {
    	return this.ioHandler;
    }
    
    @Override
    public StatementHandler newStatementHandler(Executor executor, MappedStatement mappedStatement, Object parameterObject,
            RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) {
        StatementHandler handler = new RoutingStatementHandler(executor, mappedStatement, parameterObject, rowBounds, resultHandler, boundSql);
        StatementHandler statementHandler = (StatementHandler) interceptorChain.pluginAll(handler);
        return statementHandler;
    }
    
    @Override
    public ResultSetHandler newResultSetHandler(Executor executor, MappedStatement mappedStatement, RowBounds rowBounds,
            ParameterHandler parameterHandler, ResultHandler resultHandler, BoundSql boundSql) {
        ResultSetHandler resultSetHandler;
        if (mappedStatement.hasNestedResultMaps()) {
            resultSetHandler = new NestedResultSetHandler(executor, mappedStatement, parameterHandler, resultHandler, boundSql, rowBounds);
        } else {
            ExecutorType annotatedExecutorType = null;
            // ConnectedFastResultSetHandler is used only when the executor is a
            // ConnectedBatchExecutor and the thread's type from ManagedExecutorTypeContext is
            // CONNECTED_BATCH. The assignment inside the condition runs only once the executor
            // check has passed. For example, a BATCH annotation also gets a ConnectedBatchExecutor
            // from newExecutor, but here it falls back to HasNextAwareFastResultSetHandler.
            if (!(executor instanceof ConnectedBatchExecutor)
                    || (annotatedExecutorType = ManagedExecutorTypeContext.getUserAnnotatedExecutorType()) == null
                        || annotatedExecutorType != ExecutorType.CONNECTED_BATCH) {
                resultSetHandler = new HasNextAwareFastResultSetHandler(executor, mappedStatement, parameterHandler, resultHandler, boundSql, rowBounds, this.dasContext);
            } else {
                resultSetHandler = new ConnectedFastResultSetHandler(executor, mappedStatement, parameterHandler, resultHandler, boundSql, rowBounds, this.dasContext);
            }
        }
        
        // Plugins wrap whichever handler was chosen, including the nested-result one.
        ResultSetHandler interceptedSetHandler = (ResultSetHandler) interceptorChain.pluginAll(resultSetHandler);
        return interceptedSetHandler;
    }
    
    /**
     * The framework type is checked first: CONNECTED_BATCH or BATCH returns a
     * ConnectedBatchExecutor at once. That executor skips both the caching wrapper and the
     * interceptor chain.
     */
    public Executor newExecutor(Transaction transaction, org.apache.ibatis.session.ExecutorType executorType, ExecutorType annotatedExecutorType) {
    	// CONNECTED_BATCH, BATCH로 지정된 경우 ConnectedBatchExecutor를 사용한다.
    	if (ExecutorType.CONNECTED_BATCH == annotatedExecutorType || ExecutorType.BATCH == annotatedExecutorType) {
    		return new ConnectedBatchExecutor(this, transaction);
    	}
    	
        // A null MyBatis type falls back to the configured default, and a null default falls back
        // to SIMPLE. For example, null with a default of REUSE yields a ManagedReuseExecutor.
        executorType = executorType == null ? defaultExecutorType : executorType;
        executorType = executorType == null ? org.apache.ibatis.session.ExecutorType.SIMPLE : executorType;

        Executor executor;
        if (org.apache.ibatis.session.ExecutorType.BATCH == executorType) {
            executor = new ManagedBatchExecutor(this, transaction);
        } else if (org.apache.ibatis.session.ExecutorType.REUSE == executorType) {
            executor = new ManagedReuseExecutor(this, transaction);
        } else {
            executor = new ManagedSimpleExecutor(this, transaction);
        }

        // Since the constructor set cacheEnabled to false, this branch runs only if
        // setCacheEnabled(true) is called later.
        if (cacheEnabled) {
            executor = new CachingExecutor(executor);
        }

        Executor interceptedExecutor = (Executor) interceptorChain.pluginAll(executor);
        return interceptedExecutor;
    }
    
    /**
     * Selects executors the same way as the three-argument form, except that the data source
     * reaches only the ConnectedBatchExecutor; the Managed executors get just the transaction.
     */
    public Executor newExecutor(Transaction transaction, org.apache.ibatis.session.ExecutorType executorType, ExecutorType annotatedExecutorType, final DataSource dataSource) {
    	// CONNECTED_BATCH, BATCH로 지정된 경우 ConnectedBatchExecutor를 사용한다.
    	if (ExecutorType.CONNECTED_BATCH == annotatedExecutorType || ExecutorType.BATCH == annotatedExecutorType) {
    		return new ConnectedBatchExecutor(this, transaction, dataSource);
    	}
    	
        executorType = executorType == null ? defaultExecutorType : executorType;
        executorType = executorType == null ? org.apache.ibatis.session.ExecutorType.SIMPLE : executorType;

        Executor executor;
        if (org.apache.ibatis.session.ExecutorType.BATCH == executorType) {
            executor = new ManagedBatchExecutor(this, transaction);
        } else if (org.apache.ibatis.session.ExecutorType.REUSE == executorType) {
            executor = new ManagedReuseExecutor(this, transaction);
        } else {
            executor = new ManagedSimpleExecutor(this, transaction);
        }

        if (cacheEnabled) {
            executor = new CachingExecutor(executor);
        }

        Executor interceptedExecutor = (Executor) interceptorChain.pluginAll(executor);
        return interceptedExecutor;
    }
    
    public void registerMapperBuilder(String namespace, InjectedXMLMapperBuilder mapperBuilder) {
        // A second registration under the same namespace replaces the earlier builder. The builder
        // stays unparsed until a getMapper call with a matching type name removes it.
        mapperBuilders.put(namespace, mapperBuilder);
    }
    
    @Override
    public boolean hasMapper(Class type) {
        if (lazyInit) {
            // Locking the map that getMapper parses under keeps this check from running in the
            // middle of a pending builder's parse.
            synchronized (mapperBuilders) {
                return mapperRegistry.hasMapper(type);
            }
        } else {
            return mapperRegistry.hasMapper(type);
        }
    }
    
    @Override
    public <T> void addMapper(Class<T> type) {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                // In lazy mode, registration holds the mapperBuilders lock, so it cannot overlap a
                // parse started by getMapper.
                mapperRegistry.addMapper(type);
            }
        } else {
            mapperRegistry.addMapper(type);
        }
    }

    @Override
    public <T> T getMapper(Class<T> type, SqlSession sqlSession) {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                // The builder is removed before parsing, so each namespace is parsed at most once,
                // and a later call goes straight to the registry. If parse throws, the builder is
                // already gone and is not retried.
                InjectedXMLMapperBuilder builder = mapperBuilders.remove(type.getName());
                if (builder != null) {
                    builder.parse();
                }
            }
        }
        // This call runs outside the lock, after any parse has finished. In eager mode, no
        // builders are consulted at all.
        return mapperRegistry.getMapper(type, sqlSession);
    }
    
    @Override
    public boolean hasStatement(String statementName) {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                // Nothing here starts a parse, so in lazy mode this sees only statements from
                // builders that getMapper has already parsed.
                return super.hasStatement(statementName);
            }
        } else {
            return super.hasStatement(statementName);
        }
    }

    @Override
    public void addMappedStatement(MappedStatement ms) {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                // If a parse under getMapper adds statements through this method on the same
                // thread, the reentrant monitor lets it go ahead without deadlock.
                super.addMappedStatement(ms);
            }
        } else {
            super.addMappedStatement(ms);
        }
    }

    @Override
    public Collection<String> getMappedStatementNames() {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                // The lock covers only fetching the collection; a caller iterating it afterwards
                // does so outside the lock.
                return super.getMappedStatementNames();
            }
        } else {
            return super.getMappedStatementNames();
        }
    }

    @Override
    public Collection<MappedStatement> getMappedStatements() {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                return super.getMappedStatements();
            }
        } else {
            return super.getMappedStatements();
        }
    }

    @Override
    public MappedStatement getMappedStatement(String id, boolean validateIncompleteStatements) {
        if (lazyInit) {
            synchronized (mapperBuilders) {
                // In lazy mode, the lookup runs under the lock, together with any completion of
                // incomplete statements that validateIncompleteStatements asks for.
                return super.getMappedStatement(id, validateIncompleteStatements);
            }
        } else {
            return super.getMappedStatement(id, validateIncompleteStatements);
        }
    }
}
