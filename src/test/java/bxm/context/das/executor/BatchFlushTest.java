/*
 * Tests, on the fixture's OPCTX_T table, that CONNECTED_BATCH inserts stay queued until
 * DasUtils.flushStatements or the commit, that a BATCH insert runs at once, and that a duplicate
 * key in a flushed batch comes back as DasDuplicateKeyException. It also checks how
 * DasUtils.existNextResult reports a select cut short. Each test gets a fresh fixture, and stop
 * rolls back any transaction the test left open.
 */
package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.util.List;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.RowBounds;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bxm.context.das.DasDuplicateKeyException;
import bxm.context.das.DasUtils;

/**
 * Batched inserts of a DAO in the container's transaction, and selects that stop before the last
 * row.
 */
public class BatchFlushTest {

	private OpctxFixture fx;

	@Before
	public void setUp() throws Exception {
		fx = new OpctxFixture(-1, null);
	}

	@After
	public void tearDown() throws Exception {
		fx.stop();
	}

	@Test
	public void connectedBatchInsertsAreSentAtFlushAndCommittedAtTheEnd() throws Exception {
		fx.begin();
		for (int i = 1; i <= 3; i++) {
			// A queued insert returns ConnectedBatchExecutor's constant instead of a real update
			// count.
			assertEquals(ConnectedBatchExecutor.BATCH_UPDATE_RETURN_VALUE, fx.dao.insert(i, "n"));
		}
		List<BatchResult> results = DasUtils.flushStatements();
		assertEquals(1, results.size());
		// Three queued inserts of the same SQL come back as one BatchResult with one count per
		// row.
		assertArrayEquals(new int[] { 1, 1, 1 }, results.get(0).getUpdateCounts());
		fx.dao.insert(4, "n"); // sent when the transaction ends
		// rows() reads on its own connection, so the flushed but uncommitted rows are not seen;
		// after the commit all four are.
		assertEquals(0, fx.rows());
		fx.commit();
		assertEquals(4, fx.rows());
	}

	@Test
	public void batchInsertRunsAtOnce() throws Exception {
		fx.begin();
		assertEquals(1, fx.dao.insertNow(1, "n"));
		assertTrue(DasUtils.flushStatements().isEmpty());
		fx.commit();
		assertEquals(1, fx.rows());
	}

	@Test(expected = DasDuplicateKeyException.class)
	public void flushOfAFailingBatchRowRaisesTheTranslatedException() throws Exception {
		fx.begin();
		fx.dao.insert(1, "n");
		fx.dao.insert(1, "dup");
		// The second insert reuses primary key 1, and flushing raises the translated duplicate-key
		// exception.
		DasUtils.flushStatements();
	}

	@Test
	public void existNextResultTellsWhetherTheSelectStoppedBeforeTheLastRow() throws Exception {
		fx.insertRows(3);
		// With three rows, a bound of two leaves one row unread and a bound of three reads them
		// all; selectPage(2) is expected to stop early as well.
		assertTrue(DasUtils.existNextResult(fx.dao.select(new RowBounds(0, 2))));
		assertFalse(DasUtils.existNextResult(fx.dao.select(new RowBounds(0, 3))));
		assertTrue(DasUtils.existNextResult(fx.dao.selectPage(2)));
	}
}
