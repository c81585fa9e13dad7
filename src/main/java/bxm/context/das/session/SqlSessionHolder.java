package bxm.context.das.session;

import bxm.transaction.support.ResourceHolderSupport;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.util.Assert;

/**
 * {@link SqlSession} resource holder.
 * 
 * <pre>
 * {@link #sqlSession}는 fw에서 생성한 {@link SqlSession} instance를 저장.
 * </pre>
 * 
 */
public class SqlSessionHolder extends ResourceHolderSupport {
    // =========================================
    // Fields
    // =========================================
    
    /** {@link SqlSession}. */
    private final SqlSession sqlSession;

    /** MyBatis {@link ExecutorType}. */
    private final ExecutorType executorType;

    /**
     * Framework executor type, kept alongside the MyBatis ExecutorType. The two are separate
     * enums, and both are required.
     */
    private final bxm.container.das.ExecutorType annotatedExecutorType;

    /** {@link PersistenceExceptionTranslator}. */
    private final PersistenceExceptionTranslator exceptionTranslator;

    // =========================================
    // Constructors
    // =========================================

    /**
     * DB 실행 타입 지정.
     * 
     * @param sqlSession
     *            a {@link SqlSession} instance
     * @param executorType
     *            MyBatis {@link ExecutorType}
     * @param exceptionTranslator
     *            {@link PersistenceExceptionTranslator}
     * @param annotatedExecutorType
     *            annotation 설정한 ExecutorType
     */
    public SqlSessionHolder(SqlSession sqlSession, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator,
            bxm.container.das.ExecutorType annotatedExecutorType) {

        // The session and both executor types must be non-null. The exception translator is not
        // checked and may be null.
        Assert.notNull(sqlSession, "SqlSession can not be null.");
        Assert.notNull(executorType, "ExecutorType can not be null.");
        Assert.notNull(annotatedExecutorType, "AnnotatedExecutorType can not be null.");

        this.sqlSession = sqlSession;
        this.executorType = executorType;
        this.exceptionTranslator = exceptionTranslator;
        this.annotatedExecutorType = annotatedExecutorType;
    }

    // =========================================
    // Methods for/from SuperClass/Interfaces
    // =========================================

    /**
     * {@link SqlSession}를 반환.
     * 
     * @return SqlSession
     */
    public SqlSession getSqlSession() {
        return sqlSession;
    }

    /**
     * {@link ExecutorType}를 반환.
     * 
     * @return {@link ExecutorType}
     */
    public ExecutorType getExecutorType() {
        return executorType;
    }

    /**
     * {@link PersistenceExceptionTranslator}를 반환.
     * 
     * @return {@link PersistenceExceptionTranslator}
     */
    public PersistenceExceptionTranslator getPersistenceExceptionTranslator() {
        return exceptionTranslator;
    }

    /**
     * annotation 설정한 ExecutorType 리턴.
     * 
     * @return annotated ExecutorType
     */
    public bxm.container.das.ExecutorType getAnnotatedExecutorType() {
        return annotatedExecutorType;
    }
}
