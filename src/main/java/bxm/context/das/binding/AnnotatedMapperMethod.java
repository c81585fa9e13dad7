/*
 * Binds one mapper interface method to a MyBatis mapped statement and runs it through an
 * SqlSession. The constructor derives the statement id from the interface and method names. It
 * reads the method's return type, parameters and annotations once, then checks that the statement
 * exists and has a known command type. execute wraps the bound arguments in a map keyed by the
 * integer attribute constants, adds executor, history, DW-log and list-update markers, and
 * dispatches to insert, update, delete or one of the select forms. A select whose signature has a
 * LockUpdate parameter returns a LockUpdater proxy, whose update call runs a companion statement
 * on the same session.
 */
package bxm.context.das.binding;

import bxm.container.LApplicationContext;
import bxm.container.das.DasDWLogging;
import bxm.container.das.DasExecutor;
import bxm.container.das.DasHistory;
import bxm.container.das.DasListUpdate;
import bxm.container.das.ExecutorType;
import bxm.context.das.LockUpdate;
import bxm.context.das.LockUpdater;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.MapKey;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotatedMapperMethod {

	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Integer keys of the map passed to the SqlSession calls in this class; the bound argument
	 * goes under PARAM_ATTRIBUTE_NAME and the other keys carry execution markers next to it.
	 */
	public static final Integer PARAM_ATTRIBUTE_NAME = 1;
	public static final Integer EXECUTOR_ATTRIBUTE_NAME = 2; // executorType
	public static final Integer HISTORYTABLE_ATTRIBUTE_NAME = 3;
	public static final Integer COMMANDTYPE_ATTRIBUTE_NAME = 4;
	public static final Integer MAPPERCLASSNAME_ATTRIBUTE_NAME = 5;
	public static final Integer MAPPERMETHODNAME_ATTRIBUTE_NAME = 6;
	public static final Integer LISTUPDATE_ATTRIBUTE_NAME = 7;
	public static final Integer DWIOLOGTABLE_ATTRIBUTE_NAME = 8;
	/**
	 * Key that executeForList looks up in a Map parameter to cap the row count when the method has
	 * no RowBounds argument.
	 */
	public static final String PAGECOUNT_PARAM_NAME = "pageCount";

	private SqlSession sqlSession;
	private Configuration configuration;

	private SqlCommandType type;
	/**
	 * Statement id of the form interface name + "." + method name, e.g. a.b.UserMapper.findById;
	 * every setup step after setupFields relies on it.
	 */
	private String commandName;
	private Class<?> declaringInterface;
	private Method method;

	/**
	 * Return-shape flags set by setupMethodSignature; execute tests them in the order
	 * void-with-handler, list, map, single row.
	 */
	private boolean returnList;
	private boolean returnMap;
	private boolean returnVoid;

	private String mapKey;
	
	private boolean historyLog;
	private String historyTable;

	private boolean dwlog;
	private String dwTable;

	private boolean listUpdate;
	
	/**
	 * True when any parameter type is a LockUpdate; such parameters are flagged and never bound as
	 * values.
	 */
	private boolean lockUpdate;

	/**
	 * Positions of the RowBounds and ResultHandler arguments in the args array, or null when the
	 * method declares none.
	 */
	private Integer resultHandlerIndex;
	private Integer rowBoundsIndex;
	private ExecutorType annotatedExecutorType;
	private List<String> paramNames;
	private List<Integer> paramPositions;

	private boolean hasNamedParameters;
	boolean isStandAloneBatchContext = LApplicationContext.isBatchContextInStandAlone();

	/**
	 * The setup calls run in this order because validateStatement and setupCommandType look up
	 * commandName, and validateStatement turns a missing statement into a BindingException before
	 * setupCommandType reads its type.
	 */
	public AnnotatedMapperMethod(Class<?> declaringInterface, Method method, SqlSession sqlSession) {
		this.paramNames = new ArrayList<String>();
		this.paramPositions = new ArrayList<Integer>();
		this.sqlSession = sqlSession;
		this.method = method;
		this.configuration = sqlSession.getConfiguration();

		this.hasNamedParameters = false;

		this.declaringInterface = declaringInterface;
		setupFields();
		setupMethodSignature();
		validateStatement();
		setupCommandType();
	}

	/**
	 * Dispatches on the command type fixed at construction. Writes return what the session's
	 * insert, update or delete returns; selects return a list, a map, a single row, or null after
	 * streaming rows to a ResultHandler.
	 */
	public Object execute(Object[] args) {
		Object result = null;
		if (SqlCommandType.INSERT == this.type) {
			Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
			paramMap.put(PARAM_ATTRIBUTE_NAME, getParam(args));
			paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.INSERT);
			if (annotatedExecutorType != null) {
				paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
			}
			if (this.dwlog) {
				paramMap.put(DWIOLOGTABLE_ATTRIBUTE_NAME, this.dwTable);
			}
			// The history table, declaring class name and method name are always added together.
			if (this.historyLog) {
				paramMap.put(HISTORYTABLE_ATTRIBUTE_NAME, this.historyTable);
				paramMap.put(MAPPERCLASSNAME_ATTRIBUTE_NAME, this.method.getDeclaringClass().getName());
				paramMap.put(MAPPERMETHODNAME_ATTRIBUTE_NAME, this.method.getName());
			}
			// Stored as Boolean true; without @DasListUpdate the key is absent.
			if (this.listUpdate) {
				paramMap.put(LISTUPDATE_ATTRIBUTE_NAME, listUpdate);
			}
			result = this.sqlSession.insert(this.commandName, paramMap);
		} else if (SqlCommandType.UPDATE == this.type) {
			Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
			paramMap.put(PARAM_ATTRIBUTE_NAME, getParam(args));
			paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.UPDATE);

			if (annotatedExecutorType != null) {
				paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
			}
			
			if (this.dwlog) {
				paramMap.put(DWIOLOGTABLE_ATTRIBUTE_NAME, this.dwTable);
			}
			if (this.historyLog) {
				paramMap.put(HISTORYTABLE_ATTRIBUTE_NAME, this.historyTable);
				paramMap.put(MAPPERCLASSNAME_ATTRIBUTE_NAME, this.method.getDeclaringClass().getName());
				paramMap.put(MAPPERMETHODNAME_ATTRIBUTE_NAME, this.method.getName());
			}
			if (this.listUpdate) {
				paramMap.put(LISTUPDATE_ATTRIBUTE_NAME, listUpdate);
			}

			result = this.sqlSession.update(this.commandName, paramMap);
		} else if (SqlCommandType.DELETE == this.type) {
			Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
			paramMap.put(PARAM_ATTRIBUTE_NAME, getParam(args));
			paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.DELETE);

			if (annotatedExecutorType != null) {
				paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
			}

			if (this.dwlog) {
				paramMap.put(DWIOLOGTABLE_ATTRIBUTE_NAME, this.dwTable);
			}
			if (this.historyLog) {
				paramMap.put(HISTORYTABLE_ATTRIBUTE_NAME, this.historyTable);
				paramMap.put(MAPPERCLASSNAME_ATTRIBUTE_NAME, this.method.getDeclaringClass().getName());
				paramMap.put(MAPPERMETHODNAME_ATTRIBUTE_NAME, this.method.getName());
			}
			if (this.listUpdate) {
				paramMap.put(LISTUPDATE_ATTRIBUTE_NAME, listUpdate);
			}
			result = this.sqlSession.delete(this.commandName, paramMap);
		} else if (SqlCommandType.SELECT == this.type) {
			// A void method with a ResultHandler argument streams rows to the handler and leaves
			// result null, so the lock-update wrapping below is skipped.
			if (this.returnVoid && this.resultHandlerIndex != null) {
				executeWithResultHandler(args);
			} else if (this.returnList) {
				result = executeForList(args);
			} else if (this.returnMap) {
				result = executeForMap(args);
			} else {
				Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
				paramMap.put(PARAM_ATTRIBUTE_NAME, getParam(args));
				paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.SELECT);

				if (annotatedExecutorType != null) {
					paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
				}
				result = this.sqlSession.selectOne(this.commandName, paramMap);
			}
			// With a LockUpdate parameter, a non-null result is wrapped so the caller can later
			// write it back; if the declared return type cannot hold a LockUpdater, the call fails
			// after the query has already run.
			if(lockUpdate && result != null) {
				if(!LockUpdater.class.isAssignableFrom(method.getReturnType())) {
					throw new IllegalArgumentException("return type LockUpdater is required.");
				}
				final Object target = result;
				final String command = commandName;
				// The proxy keeps only a weak reference to the session, so it does not keep the
				// session alive; update throws IllegalStateException once the session has been
				// collected.
				final WeakReference<SqlSession> sessionRef = new WeakReference<SqlSession>(sqlSession);
				// The proxy implements only LockUpdater and is defined in the mapper interface's
				// class loader.
				return Proxy.newProxyInstance(this.declaringInterface.getClassLoader(), new Class<?>[] {LockUpdater.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							// update runs statement commandName + "__update__for__" with the
							// fetched result as its parameter and flags List results for list
							// update; updatable returns the fetched object itself; any other
							// method is invoked reflectively on the result.
							if("update".equals(method.getName())) {
								SqlSession uSession = sessionRef.get();
								if(uSession == null) {
									throw new IllegalStateException("sqlSession already invalidated.");
								}
								Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
								paramMap.put(PARAM_ATTRIBUTE_NAME, target);
								paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.UPDATE);
								
								if (dwlog) {
									paramMap.put(DWIOLOGTABLE_ATTRIBUTE_NAME, dwTable);
								}
								if(target instanceof List) {
									paramMap.put(LISTUPDATE_ATTRIBUTE_NAME, Boolean.TRUE);
								}
								return uSession.update(command + "__update__for__", paramMap);
							} else if("updatable".equals(method.getName())) {
								return target;
							}
							return method.invoke(target, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
			}
		} else {
			throw new BindingException("Unknown execution method for : " + this.commandName);
		}
		return result;
	}

	/**
	 * Called only when resultHandlerIndex is set; a declared RowBounds argument limits the rows
	 * handed to the handler.
	 */
	private void executeWithResultHandler(Object[] args) {
		Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
		paramMap.put(PARAM_ATTRIBUTE_NAME, getParam(args));
		paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.SELECT);
		if (annotatedExecutorType != null) {
			paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
		}
		if (this.rowBoundsIndex != null) {
			RowBounds rowBounds = (RowBounds) args[this.rowBoundsIndex.intValue()];
			this.sqlSession.select(this.commandName, paramMap, rowBounds, (ResultHandler) args[this.resultHandlerIndex.intValue()]);
		} else {
			this.sqlSession.select(this.commandName, paramMap, (ResultHandler) args[this.resultHandlerIndex.intValue()]);
		}

	}

	/**
	 * The row limit comes first from a RowBounds argument, then from an Integer pageCount entry in
	 * a Map parameter (pageCount 20 gives offset 0, limit 20); otherwise the full list is
	 * returned.
	 */
	private List executeForList(Object[] args) {
		List result = null;
		Object pcParam = null;
		Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
		Object parameters = getParam(args);
		paramMap.put(PARAM_ATTRIBUTE_NAME, parameters);
		paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.SELECT);
		if (annotatedExecutorType != null) {
			paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
		}
		if (this.rowBoundsIndex != null) {
			RowBounds rowBounds = (RowBounds) args[this.rowBoundsIndex.intValue()];
			result = this.sqlSession.selectList(this.commandName, paramMap, rowBounds);
		} else if (parameters instanceof Map && (pcParam = ((Map) parameters).get(PAGECOUNT_PARAM_NAME)) != null && pcParam instanceof Integer) {
			// Parameter 기반 RowBounds 구성.
			int pageCount = (Integer) pcParam;
			RowBounds rowBounds = new RowBounds(RowBounds.NO_ROW_OFFSET, pageCount);
			result = this.sqlSession.selectList(this.commandName, paramMap, rowBounds);
		} else {
			result = this.sqlSession.selectList(this.commandName, paramMap);
		}
		return result;
	}

	private Map executeForMap(Object[] args) {
		Map result = null;
		Map<Integer, Object> paramMap = new HashMap<Integer, Object>();
		paramMap.put(PARAM_ATTRIBUTE_NAME, getParam(args));
		paramMap.put(COMMANDTYPE_ATTRIBUTE_NAME, SqlCommandType.SELECT);
		if (annotatedExecutorType != null) {
			paramMap.put(EXECUTOR_ATTRIBUTE_NAME, annotatedExecutorType);
		}
		if (this.rowBoundsIndex != null) {
			RowBounds rowBounds = (RowBounds) args[this.rowBoundsIndex.intValue()];
			result = this.sqlSession.selectMap(this.commandName, paramMap, this.mapKey, rowBounds);
		} else {
			result = this.sqlSession.selectMap(this.commandName, paramMap, this.mapKey);
		}
		return result;
	}

	private Object getParam(Object[] args) {
		int paramCount = this.paramPositions.size();
		if ((args == null) || (paramCount == 0)) {
			return null;
		} else {
			// A list-update method must take exactly one unnamed value parameter, so the list
			// reaches the statement unwrapped.
			if (this.listUpdate && paramCount != 1) {
				throw new IllegalArgumentException("Invalid argument type " + DasListUpdate.class.getName() + " detected. parameter count must be 1.");
			}
			if (this.listUpdate && this.hasNamedParameters) {
				throw new IllegalArgumentException("Invalid argument type " + DasListUpdate.class.getName() + " detected. \n Parameter must not have @Param annotation.\n Please check input type's alias.");
			}
			
			if ((!this.hasNamedParameters) && (paramCount == 1)) {
				Object param = args[this.paramPositions.get(0)];
				// A LockUpdater proxy is rejected as the input to any statement.
				if(param instanceof LockUpdater) {
					throw new IllegalArgumentException("Invalid argument type " + LockUpdater.class.getName() + " detected.");
				}
				return param;
			} else {
				Map<String, Object> params = new HashMap();

				for (int i = 0; i < paramCount; i++) {
					String paramName = this.paramNames.get(i);
					Object param = args[this.paramPositions.get(i)];
					if(param instanceof LockUpdater) {
						throw new IllegalArgumentException("Invalid argument type " + LockUpdater.class.getName() + " detected.");
					}
					params.put(paramName, param);
				}
				return params;
			}
		}
	}

	private void setupFields() {
		this.commandName = (this.declaringInterface.getName() + "." + this.method.getName());
	}

	/**
	 * Reads the signature once to set the return shape, the special parameter positions, the name
	 * and position lists for value parameters, and the executor, history, list-update and DW-log
	 * settings from annotations.
	 */
	private void setupMethodSignature() {
		Class<?> returnType = method.getReturnType();
		
		Class<?>[] argTypes = method.getParameterTypes();
		if(logger.isTraceEnabled()) {
			logger.trace("returnType [{}], argTypes.length [{}]", method.getReturnType(), argTypes.length);
			for (int i = 0; i < argTypes.length; i++) {
				logger.trace("argTypes [{}] : [{}]", i, argTypes[i]);
			}
		}
		// return type이 LockUpdater인 경우, 마지막 파라미터를 제외한 메소드의 return type을 사용.
		if(LockUpdater.class.isAssignableFrom(returnType)) {
			// For find(Long, LockUpdate) returning LockUpdater, the shape comes from find(Long).
			// With one or no parameters, the sibling is looked up with no parameters. If no
			// sibling is found, the exception is swallowed and LockUpdater stays the return type,
			// so no list or map flag is set.
			int paramCnt = (argTypes != null && argTypes.length > 1) ? argTypes.length - 1 : 0;
			Class<?>[] tParams = new Class[paramCnt];
			for(int i = 0; i < tParams.length; i++) {
				tParams[i] = argTypes[i];
			}
			Method subMd = null;
			try {
				subMd = method.getDeclaringClass().getDeclaredMethod(method.getName(), tParams);
			} catch(Throwable th) {
			}
			if(subMd != null) {
				returnType = subMd.getReturnType();
			}
		}
		if (returnType.equals(Void.TYPE)) {
			this.returnVoid = true;
		}
		if (List.class.isAssignableFrom(returnType)) {
			this.returnList = true;
		}
		// A Map return without @MapKey leaves returnMap false, so execute sends it through
		// selectOne.
		if (Map.class.isAssignableFrom(returnType)) {
			MapKey mapKeyAnnotation = method.getAnnotation(MapKey.class);
			if (mapKeyAnnotation != null) {
				this.mapKey = mapKeyAnnotation.value();
				this.returnMap = true;
			}
		}
		// Each parameter is classified once: RowBounds and ResultHandler may each appear at most
		// once, a LockUpdate only sets the flag, and every other parameter becomes a bound value.
		for (int i = 0; i < argTypes.length; i++) {
			if (RowBounds.class.isAssignableFrom(argTypes[i])) {
				if (this.rowBoundsIndex != null) {
					throw new BindingException(this.method.getName() + " cannot have multiple RowBoudns parameters");
				}

				this.rowBoundsIndex = Integer.valueOf(i);
			} else if (ResultHandler.class.isAssignableFrom(argTypes[i])) {
				if (this.resultHandlerIndex != null) {
					throw new BindingException(this.method.getName() + " cannot have multiple ResultHandler parameters");
				}

				this.resultHandlerIndex = Integer.valueOf(i);
			} else  if (LockUpdate.class.isAssignableFrom(argTypes[i])) {
				// LockUpdate입력이 존재하는 경우, back pointer를 이용한 갱신작업을 stub작업이 추가됨.
				this.lockUpdate = true;
			} else {
				// The default name is the count of value parameters so far, not the argument
				// index, so RowBounds, ResultHandler and LockUpdate parameters leave no gaps in
				// the names.
				String paramName = String.valueOf(this.paramPositions.size());
				paramName = getParamNameFromAnnotation(i, paramName);
				this.paramNames.add(paramName);
				this.paramPositions.add(Integer.valueOf(i));
			}
		}
		// @DasExecutor takes precedence; without it, the default depends on whether the
		// application runs as a standalone batch context.
		DasExecutor annotatedExecutor = method.getAnnotation(DasExecutor.class);
		if (annotatedExecutor != null) {
			annotatedExecutorType = annotatedExecutor.executor();
		} else {
			annotatedExecutorType = isStandAloneBatchContext ? ExecutorType.BATCH : ExecutorType.SIMPLE;
		}
		
		DasHistory history = method.getAnnotation(DasHistory.class);
		if (history != null) {
			this.historyLog = true;
			// Table names from annotations are trimmed of surrounding whitespace.
			this.historyTable = history.table().trim();
		}
		DasListUpdate listUpdated = method.getAnnotation(DasListUpdate.class);
		if (listUpdated != null) {
			listUpdate = true;
		}
		DasDWLogging dw = method.getAnnotation(DasDWLogging.class);
		if (dw != null) {
			this.dwlog = true;
			this.dwTable = dw.table().trim();
		}
		if(logger.isTraceEnabled()) {
			logger.trace("hasNamedParameters [{}], returnVoid [{}], returnList [{}], mapKey [{}], returnMap [{}], rowBoundsIndex [{}]"
					, this.hasNamedParameters, this.returnVoid, this.returnList, this.mapKey, this.returnMap, this.rowBoundsIndex);
			logger.trace("resultHandlerIndex [{}], lockUpdate [{}], paramPositions.size() [{}], paramNames.size() [{}]"
					, this.resultHandlerIndex, this.lockUpdate, this.paramPositions.size(), this.paramNames.size());
			for (int i = 0; i < paramPositions.size(); i++) {
				logger.trace("paramPositions[{}] : [{}]", i, paramPositions.get(i));
			}
			for (int i = 0; i < paramNames.size(); i++) {
				logger.trace("paramNames[{}] : [{}]", i, paramNames.get(i));
			}
			logger.trace("annotatedExecutorType [{}], listUpdate[{}], dwlog [{}]"
					,this.annotatedExecutorType, this.listUpdate, this.dwlog);
		}
	}

	private String getParamNameFromAnnotation(int i, String paramName) {
		Object[] paramAnnos = method.getParameterAnnotations()[i];
		for (int j = 0; j < paramAnnos.length; j++) {
			if ((paramAnnos[j] instanceof Param)) {
				this.hasNamedParameters = true;
				paramName = ((Param) paramAnnos[j]).value();
			}
		}
		return paramName;
	}

	/**
	 * UNKNOWN is rejected here, so execute only ever sees a concrete command type.
	 */
	private void setupCommandType() {
		MappedStatement ms = this.configuration.getMappedStatement(this.commandName);
		this.type = ms.getSqlCommandType();
		if (SqlCommandType.UNKNOWN == this.type)
			throw new BindingException("Unknown execution method for : " + this.commandName);
	}

	/**
	 * Turns a failed lookup into a BindingException that names the statement id.
	 */
	private void validateStatement() {
		try {
			this.configuration.getMappedStatement(this.commandName);
		} catch (Exception e) {
			throw new BindingException("Invalid bound statement (not found) : " + this.commandName, e);
		}
	}
}
