/*
 * Turns a mapper interface method into a MyBatis statement call and runs it through a session
 * obtained from ManagedSqlSessionUtils. The constructor inspects the method once: it builds the
 * statement id from the interface and method names, records the return shape, finds which
 * arguments are RowBounds or ResultHandler, names the other arguments, and reads the executor and
 * history annotations. It then checks that the statement exists in the factory configuration. The
 * static select, insert, update and delete methods take such values as arguments and share one
 * flow: pick the MyBatis executor type and the annotated one, publish the annotated one to
 * ManagedExecutorTypeContext, run the statement, commit when the session is not transactional,
 * translate failures, and in finally reset the context, clear the session cache and close the
 * session. Update and delete can also write the affected rows to a history table around the
 * statement.
 */
package bxm.context.das.session;

import bxm.common.util.StringUtils;
import bxm.container.LApplicationContext;
import bxm.container.das.DasExecutor;
import bxm.container.das.DasHistory;
import bxm.container.das.ExecutorType;
import bxm.context.das.DasExceptionTranslator;
import bxm.context.das.executor.HistoryLogHandler;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.MapKey;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.support.PersistenceExceptionTranslator;

public class DasMapperMethodHandler {

	public static final String PAGECOUNT_PARAM_NAME = "pageCount";

	/**
	 * Computed once at class load from the constant with String.hashCode, so a caller can compare
	 * hash values without recomputing it.
	 */
	public static final int PAGECOUNT_HASHCODE = PAGECOUNT_PARAM_NAME.hashCode();

	private static Logger logger = LoggerFactory.getLogger(DasMapperMethodHandler.class);

	/**
	 * Read once when the class loads, so raising the log level to TRACE later does not enable the
	 * trace calls guarded by this flag.
	 */
	private static final boolean traceEnabled = logger.isTraceEnabled();

	/**
	 * Also fixed at class load. When true, every static operation here asks for a BATCH MyBatis
	 * executor whatever the factory default is, and methods without a DasExecutor annotation
	 * default to BATCH.
	 */
	private static final boolean isStandAloneBatchContext = LApplicationContext.isBatchContextInStandAlone();

	/**
	 * Instance copy of the shared translator; the static operations cannot read it and use the
	 * translator passed to them instead.
	 */
	final PersistenceExceptionTranslator exceptionTranslator = DasExceptionTranslator.EXCEPTIONTRANSLATOR;

	public SqlSessionFactory sessionFactory;

	public ExecutorType annotatedExecutorType;

	public SqlCommandType commandType;

	/**
	 * Statement id of the form declaring-interface-name dot method-name, e.g.
	 * sample.UserMapper.findById; the same id is looked up in the configuration and is the prefix
	 * of the history key statement.
	 */
	public String commandName;

	public List<String> paramNames = new ArrayList<>();

	/**
	 * Argument indexes of every parameter that is neither RowBounds nor ResultHandler, in
	 * declaration order.
	 */
	public List<Integer> paramPositions = new ArrayList<>();

	public boolean hasNamedParameters;

	public boolean returnList;

	public boolean returnMap;

	public boolean returnVoid;

	public String mapKey;

	public boolean historyLog;
	public String historyTable;

	/**
	 * Argument indexes of the ResultHandler and RowBounds parameters, or null when the method has
	 * none; a second parameter of either kind is rejected in setupMethodSignature.
	 */
	private Integer resultHandlerIndex;
	private Integer rowBoundsIndex;

	/**
	 * Order matters: setupFields must set commandName before validateStatement and
	 * setupCommandType look it up, so a missing statement fails construction with a
	 * BindingException before any session is opened.
	 */
	public DasMapperMethodHandler(Class<?> declaringInterface, Method method, SqlSessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
		// getParamNameFromAnnotation may turn this to true during setupMethodSignature, so the
		// reset has to come before that call.
		this.hasNamedParameters = false;

		setupFields(declaringInterface, method);
		setupMethodSignature(method);
		validateStatement();

		setupCommandType();
	}

	/**
	 * Runs a statement with no parameter object and returns its single row, or null when there is
	 * none. Every other static operation below repeats the steps of this one: executor choice,
	 * session lookup, context set, execute, conditional commit, exception translation, cleanup.
	 */
	public static Object selectOne(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType) {
		// A standalone batch context forces BATCH; otherwise the factory's configured default
		// applies, e.g. a factory set to REUSE yields REUSE here.
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		// The reassigned argument is what both the session lookup and the executor context
		// receive, so a null argument is replaced before either uses it.
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		// The translator and annotated executor type go along to ManagedSqlSessionUtils, which
		// decides which session is handed out; this method releases it only through
		// closeSqlSession.
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			// Set inside the try so the finally block resets it even when the statement throws.
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			// MyBatis fails here when the statement returns more than one row, and that failure is
			// a PersistenceException, so it goes through the translation below.
			Object result = sqlSession.selectOne(statement);

			// A session bound to a surrounding transaction is left for that transaction to commit
			// or roll back; only a standalone session is committed here.
			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			// Strips reflection wrappers so the checks below see the underlying exception.
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			// Only MyBatis PersistenceException is offered to the translator; every other
			// exception keeps its own type.
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			// Unchecked exceptions and errors are rethrown as they are; a remaining checked
			// exception is wrapped in UndeclaredThrowableException because these methods declare
			// none.
			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			// Cleanup runs in this order: reset the executor context, drop the session's local
			// cache so rows cached by this call are not served to a later call when the session
			// outlives this one, then release the session.
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Same flow as the no-argument selectOne, with getParam first turning the raw arguments into
	 * one parameter object; the cast to T is unchecked, so a wrong expected type shows up as a
	 * ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T selectOne(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters,
								  Object... parameters) {
		// Parameters are resolved before a session is taken, so an out-of-range index in
		// paramPositions fails without opening a session.
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			Object result = sqlSession.selectOne(statement, parameter);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return (T) result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Returns every row of the statement as a list; when there are no rows MyBatis returns an
	 * empty list, not null.
	 */
	public static List selectList(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType) {
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			List result = sqlSession.selectList(statement);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * The parameter object passed on may be null, a single raw argument or a name-to-argument map,
	 * depending on getParam.
	 */
	public static List selectList(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			List result = sqlSession.selectList(statement, parameter);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * MyBatis applies rowBounds to skip and limit rows, e.g. new RowBounds(20, 10) returns rows 21
	 * to 30; it is passed separately and never enters the parameter object.
	 */
	public static List selectList(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, RowBounds rowBounds, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			List result = sqlSession.selectList(statement, parameter, rowBounds);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Builds a map keyed by the mapKey property of each row, e.g. mapKey "id" turns rows with id 1
	 * and 2 into a map with keys 1 and 2.
	 */
	public static Map selectMap(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, String mapKey) {
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			Map result = sqlSession.selectMap(statement, mapKey);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Same as the form above, but the statement also receives the resolved parameter object.
	 */
	public static Map selectMap(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, String mapKey, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			Map result = sqlSession.selectMap(statement, parameter, mapKey);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Combines the map key with row bounds, so only the rows inside the bounds become map entries.
	 */
	public static Map selectMap(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, String mapKey, RowBounds rowBounds, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			Map result = sqlSession.selectMap(statement, parameter, mapKey, rowBounds);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Rows are pushed to the handler one at a time and nothing is returned; a standalone session
	 * is still committed afterwards.
	 */
	public static void select(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, ResultHandler handler, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			sqlSession.select(statement, parameter, handler);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}
		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Handler form with no parameter object; the handler sees every row the statement returns.
	 */
	public static void select(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, ResultHandler handler) {
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);

		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			sqlSession.select(statement, handler);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}
		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Handler form with row bounds; the handler only sees rows inside the bounds.
	 */
	public static void select(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, RowBounds rowBounds, ResultHandler handler, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters,
							  Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			sqlSession.select(statement, parameter, rowBounds, handler);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}
		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Returns the count MyBatis reports; under a BATCH executor the statement is queued and the
	 * count does not give the rows actually written.
	 */
	public static int insert(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType) {
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			int result = sqlSession.insert(statement);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}
			return result;
		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * The resolved parameter object is what the insert statement reads its values from.
	 */
	public static int insert(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType, List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext ? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);
			int result = sqlSession.insert(statement, parameter);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;
		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * With history on, a companion statement named after this one plus __getKeyForHistory selects
	 * the keys of the rows about to change, e.g. sample.UserMapper.updateName reads keys from
	 * sample.UserMapper.updateName__getKeyForHistory. HistoryLogHandler records the before image,
	 * the update runs, then the after image is recorded with the same keys.
	 */
	public static int update(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement,
			ExecutorType annotatedExecutorType, boolean historyLog, String historyTable, String mapperClassName, String mapperMethodName) {
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);

			// commit 대상 목록을 select
			List<Map<String, Object>> beforeKeys = null;
			// Both conditions are needed: historyLog true with a table name lacking text skips all
			// history work and runs the plain update.
			if (historyLog && StringUtils.hasText(historyTable)) {
				// No parameter is passed, so the key statement has to find its keys without one;
				// if the companion statement id does not exist, the lookup fails and the update
				// never runs.
				beforeKeys = sqlSession.selectList(statement + "__getKeyForHistory");
				if (traceEnabled) {
					logger.trace("beforekeys is [{}].", beforeKeys);
				}

				// select된 이력 데이터가 있는 경우 before data를 이력 테이블에 insert한다.
				if (beforeKeys.size() > 0) {
					// Uses the session's own connection, so the history rows are written on the
					// same connection, and so in the same transaction, as the update.
					HistoryLogHandler.logBeforeData(sqlSession.getConnection(), mapperClassName, mapperMethodName, "update", historyTable, beforeKeys);
				}
			}

			// 실행
			int result = sqlSession.update(statement);

			// select된 이력 데이터가 있는 경우 after data를 이력 테이블에 insert한다.
			if (beforeKeys != null && beforeKeys.size() > 0) {
				// beforeKeys stays null when history is off, which is why the null check is needed
				// before the size check.
				HistoryLogHandler.logAfterData(sqlSession.getConnection(), mapperClassName, mapperMethodName, "update", historyTable, beforeKeys);
			}

			// Commit comes after both history steps, so for a standalone session the history rows
			// and the update are committed together.
			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	public static int update(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement,
			ExecutorType annotatedExecutorType, boolean historyLog, String historyTable, String mapperClassName, String mapperMethodName,
			List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		// This is the same flow as the no-argument update. The mapper's parameter object goes to the
		// update and to its key statement.
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);

			// commit 대상 목록을 select
			List<Map<String, Object>> beforeKeys = null;
			if (historyLog && StringUtils.hasText(historyTable)) {
				// Unlike the no-argument form, the key statement receives the same parameter
				// object as the update, so both can filter on the same values.
				beforeKeys = sqlSession.selectList(statement + "__getKeyForHistory", parameter);
				if (traceEnabled) {
					logger.trace("beforekeys is [{}].", beforeKeys);
				}

				// select된 이력 데이터가 있는 경우 before data를 이력 테이블에 insert한다.
				if (beforeKeys.size() > 0) {
					HistoryLogHandler.logBeforeData(sqlSession.getConnection(), mapperClassName, mapperMethodName, "update", historyTable, beforeKeys);
				}
			}

			int result = sqlSession.update(statement, parameter);

			// select된 이력 데이터가 있는 경우 after data를 이력 테이블에 insert한다.
			if (beforeKeys != null && beforeKeys.size() > 0) {
				HistoryLogHandler.logAfterData(sqlSession.getConnection(), mapperClassName, mapperMethodName, "update", historyTable, beforeKeys);
			}

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	/**
	 * Only the before image is recorded here; no after step follows the delete.
	 */
	public static int delete(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType,
			boolean historyLog, String historyTable, String mapperClassName, String mapperMethodName) {
		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);

			// commit 대상 목록을 select
			List<Map<String, Object>> beforeKeys = null;
			if (historyLog && StringUtils.hasText(historyTable)) {
				// Without a parameter object the key statement has to find the rows to be deleted
				// on its own.
				beforeKeys = sqlSession.selectList(statement + "__getKeyForHistory");
				if (traceEnabled) {
					logger.trace("beforekeys is [{}].", beforeKeys);
				}

				// select된 이력 데이터가 있는 경우 before data를 이력 테이블에 insert한다.
				if (beforeKeys.size() > 0) {
					// Writes the rows that the delete is about to remove, using the session's
					// connection.
					HistoryLogHandler.logBeforeData(sqlSession.getConnection(), mapperClassName, mapperMethodName, "delete", historyTable, beforeKeys);
				}
			}

			int result = sqlSession.delete(statement);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	public static int delete(SqlSessionFactory sessionFactory, PersistenceExceptionTranslator exceptionTranslator, String statement, ExecutorType annotatedExecutorType,
			boolean historyLog, String historyTable, String mapperClassName, String mapperMethodName,
			List<String> paramNames, List<Integer> paramPositions, boolean hasNamedParameters, Object... parameters) {
		// The resolved parameter goes to the delete and to its key statement.
		Object parameter = getParam(paramPositions, paramNames, hasNamedParameters, parameters);

		org.apache.ibatis.session.ExecutorType execType = isStandAloneBatchContext? org.apache.ibatis.session.ExecutorType.BATCH : sessionFactory.getConfiguration().getDefaultExecutorType();
		annotatedExecutorType = defineAnnotatedExecutor(sessionFactory, execType, annotatedExecutorType);
		SqlSession sqlSession = ManagedSqlSessionUtils.getSqlSession(sessionFactory, execType, exceptionTranslator, annotatedExecutorType);

		try {
			ManagedExecutorTypeContext.setUserAnnotatedExecutorType(annotatedExecutorType);

			// commit 대상 목록을 select
			List<Map<String, Object>> beforeKeys = null;
			if (historyLog && StringUtils.hasText(historyTable)) {
				beforeKeys = sqlSession.selectList(statement + "__getKeyForHistory", parameter);
				if (traceEnabled) {
					logger.trace("beforekeys is [{}].", beforeKeys);
				}

				// select된 이력 데이터가 있는 경우 before data를 이력 테이블에 insert한다.
				if (beforeKeys.size() > 0) {
					// Before image of the rows matched by the same parameter object that the
					// delete receives.
					HistoryLogHandler.logBeforeData(sqlSession.getConnection(), mapperClassName, mapperMethodName, "delete", historyTable, beforeKeys);
				}
			}

			int result = sqlSession.delete(statement, parameter);

			if (!ManagedSqlSessionUtils.isSqlSessionTransactional(sqlSession, sessionFactory)) {
				sqlSession.commit();
			}

			return result;

		} catch (Throwable t) {
			Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
			if ((exceptionTranslator != null && unwrapped instanceof PersistenceException)) {
				unwrapped = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
			}

			if (unwrapped instanceof RuntimeException) {
				throw (RuntimeException) unwrapped;
			} else if (unwrapped instanceof Error) {
				throw (Error) unwrapped;
			} else {
				throw new UndeclaredThrowableException(unwrapped);
			}
		} finally {
			ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
			sqlSession.clearCache();
			ManagedSqlSessionUtils.closeSqlSession(sqlSession, sessionFactory);
		}
	}

	// Without an annotated executor type, the session's executor type decides.
	private static ExecutorType defineAnnotatedExecutor(SqlSessionFactory sessionFactory, org.apache.ibatis.session.ExecutorType execType, ExecutorType annotatedExecutorType) {
		// A non-null argument is returned unchanged; only null is mapped from the MyBatis type,
		// e.g. BATCH to BATCH, REUSE to REUSE, and SIMPLE or any other value to SIMPLE.
		if (annotatedExecutorType == null) {
			if (org.apache.ibatis.session.ExecutorType.BATCH == execType) {
				annotatedExecutorType = ExecutorType.BATCH;
			} else if (org.apache.ibatis.session.ExecutorType.REUSE == execType) {
				annotatedExecutorType = ExecutorType.REUSE;
			} else {
				annotatedExecutorType = ExecutorType.SIMPLE;
			}
		}

		if(traceEnabled) {
			logger.trace("using annotated Executor Type [{}].", annotatedExecutorType);
		}
		return annotatedExecutorType;
	}

	/**
	 * Builds the single parameter object that MyBatis receives from the raw arguments, using the
	 * positions and names collected in setupMethodSignature.
	 */
	private static Object getParam(List<Integer> paramPositions, List<String> paramNames, boolean hasNamedParameters, Object[] args) {
		final int paramCount = paramPositions.size();

		// A method with no ordinary arguments, or a call with a null argument array, yields null.
		if (args == null || paramCount == 0) {
			return null;
		} else if (!hasNamedParameters && paramCount == 1) {
			return args[paramPositions.get(0)];
		} else {
			// Otherwise a new map per call: find(@Param("id") Long id, RowBounds rb, String name)
			// has paramPositions [0, 2] and paramNames ["id", "1"], giving {id=args[0],
			// 1=args[2]}; two unannotated arguments give keys "0" and "1".
			final Map<String, Object> param = new HashMap<>();
			for (int i = 0; i < paramCount; i++) {
				param.put(paramNames.get(i), args[paramPositions.get(i)]);
			}
			return param;
		}
	}

	private void setupFields(Class<?> declaringInterface, Method method) {
		// Uses the binary class name, so a nested interface yields Outer$Inner.method as the
		// statement id.
		this.commandName = declaringInterface.getName() + "." + method.getName();
	}

	private void setupMethodSignature(Method method) {
		if (method.getReturnType().equals(void.class)) {
			this.returnVoid = true;
		}
		// isAssignableFrom means that List and any List implementation as return type both set
		// this flag.
		if (List.class.isAssignableFrom(method.getReturnType())) {
			this.returnList = true;
		}
		if (Map.class.isAssignableFrom(method.getReturnType())) {
			// The annotation's value names the row property used as map key in selectMap.
			MapKey mapKeyAnnotation = method.getAnnotation(MapKey.class);
			if (mapKeyAnnotation != null) {
				this.mapKey = mapKeyAnnotation.value();
				this.returnMap = true;
			}
		}

		Class<?>[] argTypes = method.getParameterTypes();
		for (int i = 0; i < argTypes.length; i++) {
			// RowBounds and ResultHandler are recorded by index only and are kept out of
			// paramNames and paramPositions, so they never reach the parameter object.
			if (RowBounds.class.isAssignableFrom(argTypes[i])) {
				if (this.rowBoundsIndex != null) {
					throw new BindingException(method.getName() + " cannot have multiple RowBoudns parameters");
				}
				this.rowBoundsIndex = i;
			} else if (ResultHandler.class.isAssignableFrom(argTypes[i])) {
				if (this.resultHandlerIndex != null) {
					throw new BindingException(method.getName() + " cannot have multiple ResultHandler parameters");
				}
				this.resultHandlerIndex = i;
			} else {
				// The default name is the number of ordinary arguments seen so far, not the
				// argument's own index, so skipped RowBounds or ResultHandler arguments leave no
				// gaps in the names.
				String paramName = String.valueOf(this.paramPositions.size());
				paramName = getParamNameFromAnnotation(method, i, paramName);
				this.paramNames.add(paramName);
				this.paramPositions.add(i);
			}
		}

		// Without @DasExecutor the default is BATCH in a standalone batch context and SIMPLE
		// otherwise, so this field is never null once construction finishes.
		DasExecutor annotatedExecutor = method.getAnnotation(DasExecutor.class);
		if (annotatedExecutor != null) {
			this.annotatedExecutorType = annotatedExecutor.executor();
		} else {
			this.annotatedExecutorType = (isStandAloneBatchContext? ExecutorType.BATCH : ExecutorType.SIMPLE);
		}

		DasHistory history = method.getAnnotation(DasHistory.class);
		if (history != null) {
			this.historyLog = true;
			// Only the trimmed name is kept, so surrounding spaces in the annotation do not reach
			// the history table name.
			this.historyTable = history.table().trim();
		}
	}

	private String getParamNameFromAnnotation(Method method, int i, String paramName) {
		// getParameterAnnotations is indexed by argument position, the same i the caller loops
		// over.
		final Object[] paramAnnos = method.getParameterAnnotations()[i];
		for (int j = 0; j < paramAnnos.length; j++) {
			// A @Param on any one argument marks the whole method as named, so getParam builds a
			// map even when there is only one ordinary argument.
			if (paramAnnos[j] instanceof Param) {
				hasNamedParameters = true;
				paramName = ((Param) paramAnnos[j]).value();
			}
		}
		return paramName;
	}

	private void setupCommandType() {
		// validateStatement has already found this id, so the lookup here returns the statement
		// and only its command type can still fail.
		MappedStatement ms = sessionFactory.getConfiguration().getMappedStatement(this.commandName);
		this.commandType = ms.getSqlCommandType();
		// Rejecting UNKNOWN here makes a bad mapping fail when the handler is built rather than on
		// its first call.
		if (SqlCommandType.UNKNOWN == this.commandType) {
			throw new BindingException("Unknown execution method for : " + this.commandName);
		}
	}

	/**
	 * This runs before setupCommandType, and any lookup failure is rethrown as a BindingException
	 * that names the statement id.
	 */
	private void validateStatement() {
		try {
			// The returned statement is ignored; only whether the lookup throws matters.
			sessionFactory.getConfiguration().getMappedStatement(this.commandName);
		} catch (Exception e) {
			// The original lookup exception stays attached as the cause.
			throw new BindingException("Invalid bound statement (not found) : " + this.commandName, e);
		}
	}

}
