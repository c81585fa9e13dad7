/*
 * Exercises CONNECTED_BATCH selects of OpctxDao on three rows, checking that the returned list
 * streams rows from an open statement and gives its session back once it is read to the end,
 * disconnected or disposed with the operation. setUp takes the session count after inserting the
 * rows, so each test compares against it to see whether a connection is still held. Some tests
 * switch ConnectedFastResultSetHandler to async mode with a small queue and restore the defaults
 * in finally, so later tests start from the usual settings.
 */
package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bxm.container.ApplicationContextTrace;
import bxm.context.das.DasUtils;
import bxm.context.das.logging.ConnectionLogger;

/**
 * A CONNECTED_BATCH select of a DAO: the list reads from the open statement until the last row, a
 * disconnect or the end of the operation.
 */
public class ConnectedSelectTest {

	private OpctxFixture fx;
	private int connections;

	@Before
	public void setUp() throws Exception {
		fx = new OpctxFixture(-1, null);
		fx.insertRows(3);
		connections = fx.connections();
	}

	@After
	public void tearDown() throws Exception {
		fx.stop();
	}

	/**
	 * Drains the iterator into a list of ids; reading to the end is what lets a connected list
	 * return its connection.
	 */
	private static List<Integer> ids(Iterator<OpctxFixture.Row> it) {
		List<Integer> ids = new ArrayList<Integer>();
		while (it.hasNext()) {
			ids.add(it.next().id);
		}
		return ids;
	}

	@Test
	public void connectedListReadsTheRowsFromTheOpenStatement() throws Exception {
		List<OpctxFixture.Row> list = fx.dao.selectConnected();
		assertTrue(list instanceof ConnectedDasResultList);
		// While unread, the list holds one extra database session open.
		assertEquals(connections + 1, fx.connections());
		assertEquals("[1, 2, 3]", ids(list.iterator()).toString());
		assertEquals(connections, fx.connections());
	}

	@Test
	public void rowWithoutValuesIsReadAsNullAndTheRowsAfterItFollow() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (OpctxFixture.Row row : fx.dao.selectConnectedWithEmptyRow()) {
			// The row without values arrives as null, so its id cannot be read directly.
			ids.add(row == null ? null : row.id);
		}
		assertEquals(Arrays.asList(1, null, 3), ids);
		assertEquals(connections, fx.connections());
	}

	/** Keeps the statements prepared. */
	@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = Connection.class))
	public static class Statements implements Interceptor {
		final List<Statement> prepared = new ArrayList<Statement>();

		public Object intercept(Invocation invocation) throws Throwable {
			// proceed runs first because the prepared Statement is its result; it is recorded and
			// returned unchanged.
			Object statement = invocation.proceed();
			prepared.add((Statement) statement);
			return statement;
		}

		public Object plugin(Object target) {
			return Plugin.wrap(target, this);
		}

		public void setProperties(Properties properties) {
		}
	}

	@Test
	public void statementOfAHandledOrEmptyConnectedSelectIsClosedWithinTheTransaction() throws Exception {
		Statements statements = new Statements();
		// Registered before begin so that both selects below are prepared through it.
		fx.configuration().addInterceptor(statements);
		fx.begin();
		final List<Object> rows = new ArrayList<Object>();
		fx.dao.selectConnectedEach(new ResultHandler() {
			public void handleResult(ResultContext context) {
				rows.add(context.getResultObject());
			}
		});
		assertEquals(3, rows.size());
		fx.execute("delete from OPCTX_T");
		assertFalse(fx.dao.selectConnected().iterator().hasNext());
		// One statement per select, the handled one and the empty one, and both must be closed
		// before the commit.
		assertEquals(2, statements.prepared.size());
		for (Statement statement : statements.prepared) {
			assertTrue(statement.isClosed());
		}
		fx.commit();
	}

	@Test
	public void asyncConnectedListReadsEveryRowEveryTime() throws Exception {
		// SYSTEM_RANGE(4, 50) adds rows 4 to 50, giving 50 rows with the three from setUp.
		fx.execute("insert into OPCTX_T select X, 'r' from SYSTEM_RANGE(4, 50)");
		// With a queue size of 1 the producer can run at most one row ahead, and each of the 200
		// runs must still yield all 50 rows.
		OpctxFixture.async(true, 1);
		try {
			for (int i = 0; i < 200; i++) {
				assertEquals(50, ids(fx.dao.selectConnected().iterator()).size());
			}
			fx.execute("delete from OPCTX_T");
			assertFalse(fx.dao.selectConnected().iterator().hasNext());
		} finally {
			OpctxFixture.async(false, 1000);
		}
	}

	@Test
	public void asyncDisconnectEndsTheProducer() throws Exception {
		OpctxFixture.async(true, 1);
		try {
			Iterator<OpctxFixture.Row> it = fx.dao.selectConnected().iterator();
			it.next(); // the producer queues row 2 and waits to queue row 3
			Thread producer = null;
			// The producer thread is picked out by a class name ending in ResultQueue; the last
			// live match is kept.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().endsWith("ResultQueue") && thread.isAlive()) {
					producer = thread;
				}
			}
			// Disconnecting the iterator must let the blocked producer thread finish within five
			// seconds.
			assertTrue(DasUtils.disconnectDasExecutor(it));
			producer.join(5000);
			assertFalse(producer.isAlive());
		} finally {
			OpctxFixture.async(false, 1000);
		}
	}

	@Test
	public void connectedSelectLeavesTheContainerTransactionAbleToCommit() throws Exception {
		OpctxFixture.async(true, 1000);
		try {
			readAndCommit();
		} finally {
			OpctxFixture.async(false, 1000);
		}
		// The same read and commit is run again on a new fixture whose connections are wrapped by
		// ConnectionLogger.
		fx.stop();
		fx = new OpctxFixture(-1, null, ConnectionLogger.class.getName());
		fx.insertRows(3);
		readAndCommit();
	}

	private void readAndCommit() throws Exception {
		fx.begin();
		assertEquals("[1, 2, 3]", ids(fx.dao.selectConnected().iterator()).toString());
		fx.commit();
	}

	@Test
	public void disconnectDasExecutorClosesTheListOrItsIterator() throws Exception {
		List<OpctxFixture.Row> list = fx.dao.selectConnected();
		Iterator<OpctxFixture.Row> it = list.iterator();
		it.next();
		// Disconnecting the list also ends an iterator already taken from it, and its session is
		// given back.
		assertTrue(DasUtils.disconnectDasExecutor(list));
		assertFalse(it.hasNext());
		assertEquals(connections, fx.connections());

		it = fx.dao.selectConnected().iterator();
		assertTrue(DasUtils.disconnectDasExecutor(it));
		assertFalse(it.hasNext());
		assertEquals(connections, fx.connections());
	}

	@Test
	public void endOfTheOperationClosesAnOpenList() throws Exception {
		Iterator<OpctxFixture.Row> it = fx.dao.selectConnected().iterator();
		it.next();
		// Disposing the operation's trace closes the list left half read.
		ApplicationContextTrace.dispose();
		assertFalse(it.hasNext());
		assertEquals(connections, fx.connections());
	}
}
