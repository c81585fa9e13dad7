package bxm.context.das.session;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.ibatis.transaction.Transaction;

import bxm.instance.das.DataAccessContext;

public class ContainerManagedTransaction implements Transaction {

	public ContainerManagedTransaction(Connection connection, DataSource dataSource, DataAccessContext dasContext, boolean jta) {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public Connection getConnection() {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public void commit() {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public void rollback() {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public void close() {
		throw new UnsupportedOperationException("data access: issue 5");
	}
}
