/*
 * Checks how row limits on a select behave under each LimitExceededAction. ERROR fails with a
 * LimitExceededResultsException inside a DataAccessException and closes the result set. WARN and
 * IGNORE return every row, with or without warnings. Row-count and size limits set on the current
 * operation context take precedence. Each test assigns its own OpctxFixture, either directly or
 * through select, and tearDown stops whichever fixture the test left in fx.
 */
package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Test;
import org.springframework.dao.DataAccessException;

import bxm.common.ContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.das.ConnectedBatchLimitExceededResultsException;
import bxm.context.das.LimitExceededResultsException;
import bxm.instance.config.LimitExceededAction;

/**
 * DataAccessContext.getMaxResultSet with each LimitExceededAction, and the limits of the operation.
 */
public class ResultLimitTest {

	/**
	 * Replaced by every test with a fixture built for that test's limit and action, then stopped
	 * in tearDown.
	 */
	private OpctxFixture fx;

	@After
	public void tearDown() throws Exception {
		fx.stop();
	}

	/**
	 * Builds a fixture with the given limit and action, inserts the given number of rows and reads
	 * them all with RowBounds.DEFAULT, so only the fixture's limit can cut the read short;
	 * select(2, WARN, 5), for example, reads 5 rows against a limit of 2.
	 */
	private List<OpctxFixture.Row> select(int maxResultSet, LimitExceededAction action, int rows) throws Exception {
		fx = new OpctxFixture(maxResultSet, action);
		fx.insertRows(rows);
		return fx.dao.select(RowBounds.DEFAULT);
	}

	/** Tells whether the result set was closed when the result set handler failed. */
	@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class))
	public static class ClosedOnError implements Interceptor {
		/**
		 * Stays null until handleResultSets fails; the Boolean.TRUE check below therefore also
		 * fails when no failure happened at all.
		 */
		Boolean closed;

		public Object intercept(Invocation invocation) throws Throwable {
			// The result set is fetched before proceeding so that it can still be inspected once
			// the handler has thrown.
			ResultSet rs = ((Statement) invocation.getArgs()[0]).getResultSet();
			try {
				return invocation.proceed();
			} catch (InvocationTargetException e) {
				closed = rs.isClosed();
				throw e;
			}
		}

		public Object plugin(Object target) {
			return Plugin.wrap(target, this);
		}

		public void setProperties(Properties properties) {
		}
	}

	@Test
	public void errorRaisesLimitExceededAndClosesTheResultSet() throws Exception {
		// A limit of 2 with 3 rows inserted: the third row crosses the limit.
		fx = new OpctxFixture(2, LimitExceededAction.ERROR);
		ClosedOnError watch = new ClosedOnError();
		// Registered before any select runs, so the result set handler created for the query gets
		// wrapped by the interceptor.
		fx.configuration().addInterceptor(watch);
		fx.insertRows(3);
		try {
			fx.dao.select(RowBounds.DEFAULT);
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getRootCause() instanceof LimitExceededResultsException);
		}
		assertEquals(Boolean.TRUE, watch.closed);
	}

	@Test
	public void warnReturnsAllRowsAndWarnsOnceAtTheLimit() throws Exception {
		List<String> log = OpctxFixture.capture(HasNextAwareFastResultSetHandler.class.getName(), Level.WARN);
		// All 5 rows come back despite a limit of 2.
		assertEquals(5, select(2, LimitExceededAction.WARN, 5).size());
		// the warning at the first row past the limit, then the summary with the final count
		assertEquals(Arrays.asList("WARN current resultset count is exceeded max-resultset limit [3/2].",
				"WARN current resultset count is exceeded max-resultset limit [5/2]."), log);
	}

	@Test
	public void ignoreReturnsAllRowsSilently() throws Exception {
		List<String> log = OpctxFixture.capture(HasNextAwareFastResultSetHandler.class.getName(), Level.WARN);
		assertEquals(5, select(2, LimitExceededAction.IGNORE, 5).size());
		assertTrue(log.isEmpty());
	}

	@Test
	public void limitOfTheOperationOverridesTheDataAccessContext() throws Exception {
		// The operation allows 2 rows while the fixture allows 10, so the 3 inserted rows fail
		// only because of the operation's limit.
		ServiceTraceContextImpl ctx = new ServiceTraceContextImpl();
		ctx.setMaxResultsetCount(2);
		ContextTrace.setCurrentContext(ctx);
		try {
			select(10, LimitExceededAction.ERROR, 3);
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getRootCause() instanceof LimitExceededResultsException);
		}
	}

	/**
	 * The timeout makes the test fail rather than hang if the asynchronous reading never delivers
	 * a row.
	 */
	@Test(timeout = 10000)
	public void connectedListStopsPastTheSizeLimitOfTheOperationAlsoWhenReadAsync() throws Exception {
		ServiceTraceContextImpl ctx = new ServiceTraceContextImpl();
		ctx.setMaxResultsetSize(100); // rows are 50 long: the third makes 150
		ContextTrace.setCurrentContext(ctx);
		// The fixture's count limit of 1 does not stop the connected list at its second row below;
		// only the operation's size limit stops it.
		fx = new OpctxFixture(1, LimitExceededAction.ERROR);
		fx.insertRows(4);
		// The same three reads run first without and then with asynchronous reading.
		for (boolean async : new boolean[] { false, true }) {
			OpctxFixture.async(async, 1000);
			Iterator<OpctxFixture.Row> it = fx.dao.selectConnected().iterator();
			it.next();
			it.next();
			try {
				it.next();
				fail();
			} catch (ConnectedBatchLimitExceededResultsException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("[3/150]"));
			} finally {
				// Switched back off in every pass, so a failed assertion cannot leave asynchronous
				// reading on for later tests.
				OpctxFixture.async(false, 1000);
			}
		}
	}
}
