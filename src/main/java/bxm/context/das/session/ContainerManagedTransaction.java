package bxm.context.das.session;

import bxm.instance.das.DataAccessContext;
import bxm.transaction.jdbc.DataSourceUtils;
import bxm.transaction.support.TransactionSynchronizationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ibatis.transaction.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.ConnectionHolder;

/**
 * 컨테이너가 관리하는 트랜잭션에 참여하는 mybatis 트랜잭션이다.<br/>
 * 컨테이너가 dataSource에 대해 ConnectionHolder를 bind한 경우 그 connection을 사용하고,
 * 아니면 자신의 connection을 얻는다. 자신이 얻은 connection만 commit, rollback, close 한다.
 * JTA 트랜잭션에서는 commit, rollback을 하지 않는다.
 */
public class ContainerManagedTransaction implements Transaction {

	private static final Logger logger = LoggerFactory.getLogger(ContainerManagedTransaction.class);

	private final DataSource dataSource;

	private final boolean jta;

	/** The connection this transaction works on, before any wrapping. */
	private Connection connection;

	/** The connection handed out: the wrapper around connection, or connection itself. */
	private Connection exposedConnection;

	/** True when the connection is not the one the container bound for the data source. */
	private boolean owned;

	/** True when this transaction switched auto-commit off and must switch it back on close. */
	private boolean resetAutoCommit;

	private Constructor<?> connectionWrapper;

	/**
	 * @param connection a connection to use, or null to take the bound one or a new one on first use
	 * @param dataSource the data source the container binds its connection for
	 * @param dasContext data access settings of the application (the wrapper comes from ManagedConfiguration)
	 * @param jta true when the current transaction manager is the JTA one
	 */
	public ContainerManagedTransaction(Connection connection, DataSource dataSource, DataAccessContext dasContext, boolean jta) {
		this.dataSource = dataSource;
		this.jta = jta;
		if (connection != null) {
			setConnection(connection);
		}
	}

	/**
	 * Sets the constructor (taking a Connection) that wraps the connection when it is handed out.
	 */
	void setConnectionWrapper(Constructor<?> connectionWrapper) {
		this.connectionWrapper = connectionWrapper;
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (this.connection == null) {
			Object resource = TransactionSynchronizationManager.getResource(this.dataSource);
			if (resource instanceof ConnectionHolder && ((ConnectionHolder) resource).getConnectionHandle() != null) {
				setConnection(((ConnectionHolder) resource).getConnection());
			} else {
				setConnection(this.dataSource.getConnection());
			}
		}
		if (this.exposedConnection == null) {
			this.exposedConnection = wrap(this.connection);
		}
		return this.exposedConnection;
	}

	private void setConnection(Connection connection) {
		this.connection = connection;
		this.owned = !DataSourceUtils.isConnectionTransactional(connection, this.dataSource);
		if (this.owned && !this.jta) {
			try {
				// Like MyBatis's JdbcTransaction: statements of one session commit together.
				if (connection.getAutoCommit()) {
					connection.setAutoCommit(false);
					this.resetAutoCommit = true;
				}
			} catch (SQLException e) {
				logger.warn("auto-commit of connection [{}] could not be switched off.", connection, e);
			}
		}
		logger.trace("connection [{}] of data source [{}] is used, owned [{}], jta [{}].", connection, this.dataSource, this.owned, this.jta);
	}

	private Connection wrap(Connection connection) throws SQLException {
		if (this.connectionWrapper == null) {
			return connection;
		}
		try {
			Object wrapper = this.connectionWrapper.newInstance(connection);
			// An InvocationHandler (such as ConnectionLogger) wraps the connection as a proxy.
			return (Connection) (wrapper instanceof InvocationHandler ? Proxy.newProxyInstance(
					this.connectionWrapper.getDeclaringClass().getClassLoader(), new Class<?>[] { Connection.class },
					(InvocationHandler) wrapper) : wrapper);
		} catch (Exception e) {
			throw new SQLException("connection wrapper [" + this.connectionWrapper.getDeclaringClass().getName() + "] failed.", e);
		}
	}

	@Override
	public void commit() throws SQLException {
		if (this.connection != null && this.owned && !this.jta) {
			this.connection.commit();
		}
	}

	@Override
	public void rollback() throws SQLException {
		if (this.connection != null && this.owned && !this.jta) {
			this.connection.rollback();
		}
	}

	@Override
	public void close() throws SQLException {
		if (this.connection != null && this.owned) {
			try {
				if (this.resetAutoCommit) {
					this.connection.setAutoCommit(true);
				}
			} finally {
				this.connection.close();
			}
		}
	}
}
