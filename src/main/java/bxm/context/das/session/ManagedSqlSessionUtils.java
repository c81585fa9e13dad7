package bxm.context.das.session;

import java.util.List;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.dao.support.PersistenceExceptionTranslator;

public abstract class ManagedSqlSessionUtils {

	public static SqlSession getSqlSession(SqlSessionFactory sessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator, bxm.container.das.ExecutorType annotatedExecutorType) {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public static boolean isSqlSessionTransactional(SqlSession session, SqlSessionFactory sessionFactory) {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public static void closeSqlSession(SqlSession session, SqlSessionFactory sessionFactory) {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public static List<BatchResult> flushStatements() {
		throw new UnsupportedOperationException("data access: issue 5");
	}
}
