package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.apache.ibatis.session.RowBounds;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bxm.common.ContextTrace;
import bxm.container.Operationcontext;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.das.DasUtils;
import bxm.instance.ServiceOperationTimedOutException;

/**
 * The forced timeout of the current operation: statements get a query timeout, fetches stop,
 * batches are cancelled, and the time spent in the database is added to the context.
 */
public class OperationTimeoutTest {

	private OpctxFixture fx;
	private ServiceTraceContextImpl ctx;

	@Before
	public void setUp() throws Exception {
		fx = new OpctxFixture(-1, null);
		ctx = new ServiceTraceContextImpl(); // the operation starts now
		ContextTrace.setCurrentContext(ctx);
	}

	@After
	public void tearDown() throws Exception {
		fx.stop();
	}

	private static Throwable rootCause(Throwable e) {
		return e.getCause() == null ? e : rootCause(e.getCause());
	}

	@Test
	public void expiredOperationRaisesTimedOut() {
		assertEquals(-1, Operationcontext.checkRemainTimeout(ctx));
		ctx.setForcedTimeout(1000);
		assertTrue(Operationcontext.checkRemainTimeout() > 0);
		ctx.setStartTime(System.currentTimeMillis() - 1000);
		try {
			fx.dao.select(RowBounds.DEFAULT);
			fail();
		} catch (RuntimeException e) {
			assertTrue(rootCause(e) instanceof ServiceOperationTimedOutException);
		}
	}

	@Test
	public void statementGetsTheRemainingTimeAsQueryTimeout() {
		ctx.setForcedTimeout(1000); // a 1 s query timeout
		long start = System.currentTimeMillis();
		try {
			fx.dao.selectSlow(1, 3000); // 3 s
			fail();
		} catch (RuntimeException e) {
			assertEquals("57014", ((SQLException) rootCause(e)).getSQLState()); // H2: cancelled or timed out
		}
		assertTrue(System.currentTimeMillis() - start < 2500);
	}

	@Test
	public void longFetchStopsWithTimedOut() {
		ctx.setForcedTimeout(300); // below the 1 s query timeout, so the statement runs to its end
		try {
			fx.dao.selectSlow(10, 40); // 400 ms
			fail();
		} catch (RuntimeException e) {
			assertTrue(rootCause(e) instanceof ServiceOperationTimedOutException);
		}
	}

	@Test
	public void batchPastTheDeadlineIsCancelled() throws Exception {
		fx.begin();
		ctx.setForcedTimeout(300); // cancelled at 300 ms, before the 1 s query timeout
		fx.dao.insertSlow(1); // 2000 rows: 2 s
		long start = System.currentTimeMillis();
		try {
			DasUtils.flushStatements();
			fail();
		} catch (RuntimeException e) {
			assertEquals("57014", ((SQLException) rootCause(e)).getSQLState());
		}
		assertTrue(System.currentTimeMillis() - start < 800);
	}

	@Test
	public void dataAccessTimeIsAddedToTheContext() throws Exception {
		fx.dao.selectSlowConnected(5); // 40 rows: 200 ms
		assertTrue(ctx.getDataAccessTime() >= 150);
	}
}
