package bxm.transaction.jdbc;

import java.sql.Connection;

/**
 * Spring's connection holder, plus whether a connected fetch still reads from the connection.
 */
public class ConnectionHolder extends org.springframework.jdbc.datasource.ConnectionHolder {

	private boolean connectedFetchProcessing;

	public ConnectionHolder(Connection connection) {
		super(connection);
	}

	public void setConnectedFetchProcessing(boolean connectedFetchProcessing) {
		this.connectedFetchProcessing = connectedFetchProcessing;
	}
}
