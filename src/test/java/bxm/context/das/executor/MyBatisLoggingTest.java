/*
 * Checks where MyBatis statement logs go: to the current context's exclusive appender when its
 * level is DEBUG, nowhere when it is WARN, and to the DAO's log4j logger once no context is set. A
 * second test drives a ManagedSqlSession by hand over a connection proxied by ConnectionLogger and
 * checks both the logged SQL and that disposing the list closes the raw connection. tearDown
 * clears any transaction synchronization and the thread's executor type that a test left behind.
 */
package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.jdbc.JdbcTransaction;
import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import bxm.common.ContextTrace;
import bxm.common.logging.ApplicationLogLevel;
import bxm.container.ServiceTraceContextImpl;
import bxm.container.das.ExecutorType;
import bxm.context.das.logging.ConnectionLogger;
import bxm.context.das.session.ManagedConfiguration;
import bxm.context.das.session.ManagedExecutorTypeContext;
import bxm.context.das.session.ManagedSqlSession;

/**
 * MyBatis's statement log through EsIBatisLogger, and the data access log of ConnectionLogger.
 */
public class MyBatisLoggingTest {

	/**
	 * Matched exactly, trailing space included; the ConnectionLogger test compares the trimmed
	 * form.
	 */
	private static final String SQL = "DEBUG ==>  Preparing: select ID, NAME from OPCTX_T order by ID ";

	private OpctxFixture fx;

	@Before
	public void setUp() throws Exception {
		fx = new OpctxFixture(-1, null);
	}

	@After
	public void tearDown() throws Exception {
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.clear();
		}
		ManagedExecutorTypeContext.resetUserAnnotatedExecutorType();
		fx.stop();
	}

	@Test
	public void levelAndExclusiveAppenderOfTheContextDecideTheMyBatisLog() throws Exception {
		// capture turns off additivity, so only this collector receives messages under the DAO's
		// logger name.
		List<String> log4j = OpctxFixture.capture(OpctxDao.class.getName(), Level.DEBUG);
		OpctxFixture.Collector exclusive = new OpctxFixture.Collector();
		ServiceTraceContextImpl ctx = new ServiceTraceContextImpl();
		ctx.setLoggingLevel(ApplicationLogLevel.DEBUG);
		ctx.setExclusiveLoggingAppender(exclusive);
		ContextTrace.setCurrentContext(ctx);

		fx.dao.select(RowBounds.DEFAULT);
		assertTrue(exclusive.messages.toString(), exclusive.messages.contains(SQL));
		// With a context set, nothing reaches log4j even at DEBUG.
		assertEquals(Collections.emptyList(), log4j);
		exclusive.messages.clear();
		// Covers the statements prepared by ConnectedBatchExecutor as well as the plain ones.
		fx.dao.selectConnected(); // the statements of ConnectedBatchExecutor too
		fx.dao.insert(1, "n");
		assertTrue(exclusive.messages.toString(), exclusive.messages.contains(SQL));
		assertTrue(exclusive.messages.toString(),
				exclusive.messages.contains("DEBUG ==>  Preparing: insert into OPCTX_T (ID, NAME) values (?, ?) "));

		exclusive.messages.clear();
		ctx.setLoggingLevel(ApplicationLogLevel.WARN);
		fx.dao.select(RowBounds.DEFAULT);
		assertEquals(Collections.emptyList(), exclusive.messages);
		assertEquals(Collections.emptyList(), log4j);

		ContextTrace.setCurrentContext(null); // log4j decides
		fx.dao.select(RowBounds.DEFAULT);
		assertTrue(log4j.toString(), log4j.contains(SQL));
	}

	@Test
	public void connectionLoggerLogsTheSqlAndIsUnwrappedOnDispose() throws Exception {
		fx.insertRows(2);
		List<String> log = OpctxFixture.capture("bxm.context.das.logging", Level.DEBUG);
		Connection raw = fx.dataSource.getConnection();
		Connection logged = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
				new ConnectionLogger(raw));
		// in a transaction the executor stays open when the list disconnects, and destroy closes the connection
		TransactionSynchronizationManager.initSynchronization();
		// The executor type is also set on the thread, and tearDown resets it.
		ManagedExecutorTypeContext.setUserAnnotatedExecutorType(ExecutorType.CONNECTED_BATCH);
		ManagedConfiguration configuration = fx.configuration();
		ConnectedDasResultList<?> list = (ConnectedDasResultList<?>) new ManagedSqlSession(configuration, configuration.newExecutor(
				new JdbcTransaction(logged), null, ExecutorType.CONNECTED_BATCH, fx.dataSource)).selectList(OpctxDao.class.getName() + ".select");
		// Only the one Preparing line reaches the logging package's logger, before any row is
		// read.
		assertEquals(Collections.singletonList(SQL.trim()), log);
		list.iterator().next();
		// Disposing unwraps the logging proxy and closes the underlying connection, which is
		// checked on raw.
		list.dispose();
		assertTrue(raw.isClosed());
	}
}
