package bxm.instance.das;

import java.util.List;

import bxm.instance.config.LimitExceededAction;

/**
 * The data access settings the container gives an application.
 */
public interface DataAccessContext {

	int getMaxResultSet();

	LimitExceededAction getLimitExceededAction();

	ConnectionWrapper getConnectionWrapper();

	Handler getDwHandler();

	Handler getIoHandler();

	QueryInjector getQueryInjector();

	List<TypeHandler> getTypeHandlers();

	/** The class that wraps each connection (its constructor takes the Connection). */
	interface ConnectionWrapper {

		String getConnectionWrapperClassName();
	}

	/** A configured handler instance. */
	interface Handler {

		Object getHandler();
	}

	/** The MyBatis plugin that injects into each query. */
	interface QueryInjector {

		String getQueryInjectorClassName();
	}
}
