package bxm.context.das.executor;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bxm.container.ApplicationContextTrace;
import bxm.context.das.DasUtils;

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
	public void asyncConnectedListReadsEveryRow() throws Exception {
		Field async = ConnectedFastResultSetHandler.class.getDeclaredField("isConnectedBatchAsync");
		async.setAccessible(true);
		async.set(null, true); // what -Dconnected.batch.async=true gives when the class loads
		try {
			assertEquals("[1, 2, 3]", ids(fx.dao.selectConnected().iterator()).toString());
		} finally {
			async.set(null, false);
		}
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
