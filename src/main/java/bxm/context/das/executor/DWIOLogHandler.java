package bxm.context.das.executor;

import java.lang.reflect.Method;

import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.SqlSession;

/**
 * Runs a mapped statement for a DAO method; the result stands in for the matching SqlSession call,
 * so it must have the same type that call would return.
 */
public interface DWIOLogHandler {
    /**
     * @param type
     *            SqlCommandType
     * @param sqlSession
     *            SqlSession
     * @param statementId
     *            String
     * @param sql
     *            String
     * @param parameterObject
     *            Object
     * @param method
     *            MappedStatement Method
     * @param methodParameters
     *            method parameter
     * @return method execute result value . This value must be same as super
     *         type DAO's sqlSession.select or sqlSession.update etc...
     * @throws Exception
     *             all exception types will be handled by mybatis facility.
     */
    public Object process(SqlCommandType type, SqlSession sqlSession, String statementId, String sql, Object parameterObject, Method method,
            Object... methodParameters) throws Exception;

}
