package bxm.context.das.logging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;

import bxm.context.DeployedResourceScannerConfigurer;

/**
 * Invocation handler of a Connection proxy: logs the SQL of each statement prepared on the
 * connection to the data access logger (DEBUG) and passes every call on to the wrapped
 * connection, which getConnection() gives back.
 */
public class ConnectionLogger implements InvocationHandler {

	private static final Logger logger = DeployedResourceScannerConfigurer.dataAccessLogger;

	private final Connection connection;

	public ConnectionLogger(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (("prepareStatement".equals(method.getName()) || "prepareCall".equals(method.getName()))
				&& logger.isDebugEnabled()) {
			logger.debug("==>  Preparing: {}", args[0]);
		}
		try {
			return method.invoke(connection, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
