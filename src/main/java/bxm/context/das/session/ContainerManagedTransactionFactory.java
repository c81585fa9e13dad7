/*
 * Builds MyBatis Transaction objects, each a ContainerManagedTransaction that carries a
 * connection, a data source and the data-access context given to the constructor. At each creation
 * the factory checks whether the transaction manager class reported by
 * TransactionSynchronizationManager is exactly JtaTransactionManager, and passes that flag along.
 * Only the overload that takes an isolation level opens a connection itself. The other overloads
 * use the connection the caller supplies.
 */
package bxm.context.das.session;

import bxm.instance.das.DataAccessContext;
import bxm.transaction.jta.JtaTransactionManager;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.transaction.TransactionException;
import org.apache.ibatis.transaction.TransactionFactory;

/**
 * JTA 트랜잭션 환경에서 사용하고자 구현한 트랜잭션 팩토리 클래스이다.<br/>
 * java.sql.Connection은 dataSource, dasContext 정보와 함께 전달한다.
 * 
 */
public class ContainerManagedTransactionFactory implements TransactionFactory {

	private final DataSource dataSource;
	private final DataAccessContext dasContext;
	
	/**
	 * 트랜잭션 팩토리 클래스 생성자
	 * 
	 * @param dataSource
	 * @param dasContext
	 */
	public ContainerManagedTransactionFactory(final DataSource dataSource, final DataAccessContext dasContext) {
		this.dataSource = dataSource;
		this.dasContext = dasContext;
	}
	
	@Deprecated
	public Transaction newTransaction(final Connection conn, final boolean autoCommit) {
		// The JTA flag is worked out on each call rather than stored, so it follows the manager
		// class that is current when the transaction is made. Because the comparison uses ==, a
		// subclass of JtaTransactionManager gives false.
		return new ContainerManagedTransaction(conn, dataSource, dasContext, TransactionSynchronizationManager.getCurrentTransactionManagerClass() == JtaTransactionManager.class);
	}

	@Deprecated
	public Transaction newTransaction(final DataSource dataSource, final Connection conn, final boolean autoCommit) {
		// The dataSource parameter shadows the field, so this overload passes the caller's data
		// source instead of the one given to the constructor. As in the other overloads,
		// autoCommit is ignored.
		return new ContainerManagedTransaction(conn, dataSource, dasContext, TransactionSynchronizationManager.getCurrentTransactionManagerClass() == JtaTransactionManager.class);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.ibatis.transaction.TransactionFactory#setProperties(java.util.Properties)
	 */
	@Override
	public void setProperties(Properties properties) {
		// do nothing
	}

	@Override
	public Transaction newTransaction(Connection conn) {
		return new ContainerManagedTransaction(conn, dataSource, dasContext, TransactionSynchronizationManager.getCurrentTransactionManagerClass() == JtaTransactionManager.class);
	}

	@Override
	public Transaction newTransaction(DataSource dataSource, TransactionIsolationLevel level, boolean autoCommit) {
		Connection conn = null;
		try {
			// The connection comes from the parameter data source, and the level and autoCommit
			// arguments are never applied to it. An SQLException is rethrown as MyBatis's
			// unchecked TransactionException, with the cause kept.
			conn = dataSource.getConnection();
		} catch (SQLException e) {
			throw new TransactionException("Error getting a connection.  Cause: " + e, e);
		}
		return new ContainerManagedTransaction(conn, dataSource, dasContext, TransactionSynchronizationManager.getCurrentTransactionManagerClass() == JtaTransactionManager.class);
	}

}
