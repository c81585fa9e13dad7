package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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
		assertEquals(connections + 1, fx.connections());
		assertEquals("[1, 2, 3]", ids(list.iterator()).toString());
		assertEquals(connections, fx.connections());
	}

	@Test
	public void rowWithoutValuesIsReadAsNullAndTheRowsAfterItFollow() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (OpctxFixture.Row row : fx.dao.selectConnectedWithEmptyRow()) {
			ids.add(row == null ? null : row.id);
		}
		assertEquals(Arrays.asList(1, null, 3), ids);
		assertEquals(connections, fx.connections());
	}

	@Test
	public void asyncConnectedListReadsEveryRowEveryTime() throws Exception {
		fx.execute("insert into OPCTX_T select X, 'r' from SYSTEM_RANGE(4, 50)");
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
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().endsWith("ResultQueue") && thread.isAlive()) {
					producer = thread;
				}
			}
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
		ApplicationContextTrace.dispose();
		assertFalse(it.hasNext());
		assertEquals(connections, fx.connections());
	}
}
