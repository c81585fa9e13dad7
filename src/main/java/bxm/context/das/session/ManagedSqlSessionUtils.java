package bxm.context.das.session;

import bxm.transaction.jdbc.DataSourceUtils;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.util.Assert;

/**
 * {@link SqlSession}의 생성, 컨테이너 트랜잭션과의 동기화, 반환을 처리한다.<br/>
 * 트랜잭션 동기화가 활성화된 경우 session은 {@link SqlSessionFactory}를 key로 bind된
 * {@link SqlSessionPerExecutorHolder}에 executor 종류별로 보관되어 트랜잭션 안에서 재사용되고,
 * 트랜잭션이 끝날 때 commit, close 된다.
 */
public abstract class ManagedSqlSessionUtils {

	private static final Logger logger = LoggerFactory.getLogger(ManagedSqlSessionUtils.class);

	/**
	 * Returns the session bound to the current transaction for these executor types, or opens one.
	 * An opened session is bound to the transaction when transaction synchronization is active.
	 */
	public static SqlSession getSqlSession(SqlSessionFactory sessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator, bxm.container.das.ExecutorType annotatedExecutorType) {
		Assert.notNull(sessionFactory, "No SqlSessionFactory specified");
		Assert.notNull(executorType, "No ExecutorType specified");

		SqlSessionPerExecutorHolder perExecutorHolder = (SqlSessionPerExecutorHolder) TransactionSynchronizationManager.getResource(sessionFactory);
		if (perExecutorHolder != null && perExecutorHolder.isSynchronizedWithTransaction()) {
			SqlSessionHolder holder = perExecutorHolder.getSqlSessionHolder(executorType, annotatedExecutorType);
			if (holder != null) {
				holder.requested();
				logger.trace("transactional SqlSession [{}] is reused.", holder.getSqlSession());
				return holder.getSqlSession();
			}
		}

		SqlSession session = sessionFactory instanceof ManagedSqlSessionFactory
				? ((ManagedSqlSessionFactory) sessionFactory).openSession(executorType, annotatedExecutorType)
				: sessionFactory.openSession(executorType);

		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			if (perExecutorHolder == null) {
				perExecutorHolder = new SqlSessionPerExecutorHolder(session, executorType, annotatedExecutorType, exceptionTranslator, true, true);
				perExecutorHolder.setSynchronizedWithTransaction(true);
				TransactionSynchronizationManager.bindResource(sessionFactory, perExecutorHolder);
				TransactionSynchronizationManager.registerSynchronization(new SqlSessionSynchronization(perExecutorHolder, sessionFactory));
			} else {
				perExecutorHolder.setSqlSession(session, executorType, annotatedExecutorType, exceptionTranslator, true, true);
			}
			logger.trace("SqlSession [{}] is registered for transaction synchronization.", session);
		}
		return session;
	}

	/**
	 * True when the session is one bound to the current transaction for this factory.
	 */
	public static boolean isSqlSessionTransactional(SqlSession session, SqlSessionFactory sessionFactory) {
		return findHolder(session, sessionFactory) != null;
	}

	/**
	 * Releases a session bound to the current transaction (it is closed when the transaction
	 * ends) and closes any other.
	 */
	public static void closeSqlSession(SqlSession session, SqlSessionFactory sessionFactory) {
		SqlSessionHolder holder = findHolder(session, sessionFactory);
		if (holder != null) {
			holder.released();
		} else {
			session.close();
		}
	}

	/**
	 * Flushes the batched statements of every session bound to the current thread; a failure comes
	 * out translated by the session's exception translator.
	 */
	public static List<BatchResult> flushStatements() {
		List<BatchResult> results = new ArrayList<BatchResult>();
		for (Object resource : TransactionSynchronizationManager.getResourceMap().values()) {
			if (resource instanceof SqlSessionPerExecutorHolder) {
				for (SqlSessionHolder holder : ((SqlSessionPerExecutorHolder) resource).getHoldingSessionHolders()) {
					try {
						results.addAll(holder.getSqlSession().flushStatements());
					} catch (PersistenceException p) {
						throw translate(holder, p);
					}
				}
			}
		}
		return results;
	}

	private static RuntimeException translate(SqlSessionHolder holder, PersistenceException p) {
		if (holder.getPersistenceExceptionTranslator() != null) {
			DataAccessException translated = holder.getPersistenceExceptionTranslator().translateExceptionIfPossible(p);
			if (translated != null) {
				return translated;
			}
		}
		return p;
	}

	private static SqlSessionHolder findHolder(SqlSession session, SqlSessionFactory sessionFactory) {
		SqlSessionPerExecutorHolder perExecutorHolder = (SqlSessionPerExecutorHolder) TransactionSynchronizationManager.getResource(sessionFactory);
		if (perExecutorHolder != null) {
			for (SqlSessionHolder holder : perExecutorHolder.getHoldingSessionHolders()) {
				if (holder.getSqlSession() == session) {
					return holder;
				}
			}
		}
		return null;
	}

	/**
	 * Commits the bound sessions before the transaction commits and closes them when it completes.
	 * The connection itself is committed by the container's transaction manager.
	 */
	private static final class SqlSessionSynchronization extends TransactionSynchronizationAdapter {

		private final SqlSessionPerExecutorHolder perExecutorHolder;

		private final SqlSessionFactory sessionFactory;

		private boolean holderActive = true;

		public SqlSessionSynchronization(SqlSessionPerExecutorHolder perExecutorHolder, SqlSessionFactory sessionFactory) {
			this.perExecutorHolder = perExecutorHolder;
			this.sessionFactory = sessionFactory;
		}

		@Override
		public int getOrder() {
			// right before the connection synchronization
			return DataSourceUtils.CONNECTION_SYNCHRONIZATION_ORDER - 1;
		}

		@Override
		public void suspend() {
			if (this.holderActive) {
				TransactionSynchronizationManager.unbindResource(this.sessionFactory);
			}
		}

		@Override
		public void resume() {
			if (this.holderActive) {
				TransactionSynchronizationManager.bindResource(this.sessionFactory, this.perExecutorHolder);
			}
		}

		@Override
		public void beforeCommit(boolean readOnly) {
			// flushes batched statements; the transaction does not commit a connection it does not own.
			if (TransactionSynchronizationManager.isActualTransactionActive()) {
				for (SqlSessionHolder holder : this.perExecutorHolder.getHoldingSessionHolders()) {
					try {
						holder.getSqlSession().commit();
					} catch (PersistenceException p) {
						throw translate(holder, p);
					}
				}
			}
		}

		@Override
		public void beforeCompletion() {
			// closed now when no caller holds a session any more, since afterCompletion may run
			// on another thread.
			for (SqlSessionHolder holder : this.perExecutorHolder.getHoldingSessionHolders()) {
				if (holder.isOpen()) {
					return;
				}
			}
			TransactionSynchronizationManager.unbindResource(this.sessionFactory);
			this.holderActive = false;
			closeAll();
		}

		@Override
		public void afterCompletion(int status) {
			if (this.holderActive) {
				TransactionSynchronizationManager.unbindResourceIfPossible(this.sessionFactory);
				this.holderActive = false;
				closeAll();
			}
			for (SqlSessionHolder holder : this.perExecutorHolder.getHoldingSessionHolders()) {
				holder.reset();
			}
		}

		private void closeAll() {
			for (SqlSessionHolder holder : this.perExecutorHolder.getHoldingSessionHolders()) {
				holder.getSqlSession().close();
			}
		}
	}
}
