/*
 * Each test builds a fresh DaoFixture with its own H2 database, fills ITEM with rows 1, 2 and 3,
 * and, where needed, sets up the fixture before startContext starts the context with ItemLogDao as
 * its only candidate. The DAO methods then update, delete, insert or select with locks. Results
 * are read back on separate connections: the remaining names through fixture.names, and the
 * history rows through the LOG query.
 */
package bxm.context.das;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.SqlSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import bxm.context.SpringLightweightApplicationContext;
import bxm.context.das.dao.Item;
import bxm.context.das.dao.ItemLogDao;
import bxm.context.das.executor.DWIOLogHandler;
import bxm.context.das.session.DasMapperMethodHandler;

/**
 * History and DW logging, list and lock updates of DAO methods.
 */
public class DaoLoggingAndBulkUpdateTest {

	/**
	 * Gives one string per log row: the before/after code, the SQL type code, then "ID=value", in
	 * processing order by the numeric NANO_PROC_DTTM. A rename of ID 1 yields "BU:ID=1" and then
	 * "FU:ID=1".
	 */
	private static final String LOG = "select DATA_BEF_AFT_TYPE_CD || SQL_TYPE_CD || ':' || PK_COLUMN_NM_LIST || '=' || PK_COLUMN_VAL_LIST"
			+ " from BXM_BEFORE_IMG_LOG order by cast(NANO_PROC_DTTM as bigint)";

	private DaoFixture fixture;
	private SpringLightweightApplicationContext ctx;
	private ItemLogDao dao;

	@Before
	public void start() throws Exception {
		fixture = new DaoFixture();
		// The rows are written over plain JDBC before the context exists, so no history is logged
		// for them.
		fixture.execute("insert into ITEM (ID, NAME) values (1, 'one'), (2, 'two'), (3, 'three')");
	}

	/**
	 * Kept apart from start so that a test can set fixture.dwHandler before the context is
	 * configured.
	 */
	private void startContext() throws Exception {
		ctx = fixture.start("ItemLogDao");
		dao = ctx.getBean(ItemLogDao.class);
	}

	@After
	public void stop() {
		if (ctx != null) {
			ctx.destroyApplicationContext();
		}
	}

	@Test
	public void historyOfUpdateAndDeleteIsLogged() throws Exception {
		startContext();
		assertEquals(1, dao.rename(1, "uno"));
		assertEquals(1, dao.delete(2));
		// The update logs a before row and an after row, and the delete logs only a before row.
		assertEquals(Arrays.asList("BU:ID=1", "FU:ID=1", "BD:ID=2"), fixture.query(LOG));
		String rowId = fixture.query("select ROWID from ITEM where ID = 1").get(0);
		// Both log rows of ID 1 carry that row's ROWID value in ROW_ID.
		assertEquals(Arrays.asList(rowId, rowId), fixture.query("select ROW_ID from BXM_BEFORE_IMG_LOG where PK_COLUMN_VAL_LIST = '1'"));
		assertTrue(fixture.query("select MODIFY_BEF_DATA from BXM_BEFORE_IMG_LOG where DATA_BEF_AFT_TYPE_CD = 'B'").get(0).contains("\"one\""));
		assertTrue(fixture.query("select MODIFY_AFT_DATA from BXM_BEFORE_IMG_LOG where DATA_BEF_AFT_TYPE_CD = 'F'").get(0).contains("\"uno\""));
		assertEquals(Arrays.asList("uno", "three"), fixture.names());
	}

	@Test
	public void historyIsLoggedThroughTheStaticApi() throws Exception {
		startContext();
		Method rename = ItemLogDao.class.getMethod("rename", int.class, String.class);
		// The handler is built only to supply its parsed fields to the static update, which runs
		// with the arguments 3 and "tres".
		DasMapperMethodHandler handler = new DasMapperMethodHandler(ItemLogDao.class, rename, DaoFixture.sessionFactory(ctx));
		assertEquals(1, DasMapperMethodHandler.update(DaoFixture.sessionFactory(ctx), DasExceptionTranslator.EXCEPTIONTRANSLATOR,
				handler.commandName, handler.annotatedExecutorType, handler.historyLog, handler.historyTable,
				ItemLogDao.class.getName(), "rename", handler.paramNames, handler.paramPositions, handler.hasNamedParameters, 3, "tres"));
		assertEquals(Arrays.asList("BU:ID=3", "FU:ID=3"), fixture.query(LOG));
	}

	@Test
	public void historyUpdateWhoseKeyStatementFindsNoRowsLogsNothing() throws Exception {
		startContext();
		// No row has ID 9, so the count is 0 and no before or after image is written.
		assertEquals(0, dao.rename(9, "nine"));
		assertEquals(Arrays.asList(), fixture.query(LOG));
	}

	/** Runs the statement it is handed and returns 10 times its count. */
	public static class TimesTenDWHandler implements DWIOLogHandler {
		/**
		 * Each call appends five values: the type, the statement id, the trimmed SQL, the
		 * parameter object and the list of method parameters.
		 */
		final List<Object> calls = new ArrayList<Object>();

		public Object process(SqlCommandType type, SqlSession sqlSession, String statementId, String sql,
				Object parameterObject, Method method, Object... methodParameters) {
			calls.addAll(Arrays.asList(type, statementId, sql.trim(), parameterObject, Arrays.asList(methodParameters)));
			// DELETE runs as a delete and every other type as an insert, and the count is
			// multiplied by ten, so one affected row returns 10.
			return 10 * (SqlCommandType.DELETE == type ? sqlSession.delete(statementId, parameterObject)
					: sqlSession.insert(statementId, parameterObject));
		}
	}

	@Test
	public void dwLoggedCallIsHandedToTheHandlerWhoseResultIsReturned() throws Exception {
		TimesTenDWHandler dw = new TimesTenDWHandler();
		fixture.dwHandler = dw;
		startContext();
		Item item = new Item(4, "four");
		assertEquals(10, dao.insert(item));
		// The parameter object is the Item itself, and the only method parameter handed to the
		// handler is "DW_ITEM".
		assertEquals(Arrays.asList(SqlCommandType.INSERT, DaoFixture.DAO + "ItemLogDao.insert",
				"insert into ITEM (ID, NAME) values (?, ?)", item, Arrays.asList("DW_ITEM")), dw.calls);
		assertEquals(Arrays.asList("one", "two", "three", "four"), fixture.names());
		// The delete also goes through the handler, which gives 10, and it still writes its before
		// row.
		assertEquals(10, dao.deleteLogged(2)); // with its history
		assertEquals(Arrays.asList("BD:ID=2"), fixture.query(LOG));
	}

	@Test
	public void listUpdateRunsOncePerElementAndSumsTheCounts() throws Exception {
		startContext();
		// Each element is inserted on its own, and the counts 1 + 1 add up to 2.
		assertEquals(2, dao.insertAll(Arrays.asList(new Item(4, "four"), new Item(5, "five"))));
		assertEquals(Arrays.asList("one", "two", "three", "four", "five"), fixture.names());
	}

	@Test
	public void listUpdateWithTwoParametersOrAParamIsRefused() throws Exception {
		startContext();
		List<Item> items = Arrays.asList(new Item(4, "four"));
		try {
			dao.insertBoth(items, items);
			fail("two parameters accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("parameter count must be 1"));
		}
		try {
			dao.insertNamed(items);
			fail("@Param accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("@Param"));
		}
		// Neither refused call wrote anything, so the three seeded rows remain.
		assertEquals(3, fixture.names().size());
	}

	@Test
	public void lockUpdaterUpdatesTheSelectedObjects() throws Exception {
		startContext();
		// The LockUpdater holds the selected Item, and update writes the changes made to
		// updatable(), returning the row count.
		LockUpdater<Item> one = dao.selectOne(1, LockUpdate.FOR_UPDATE);
		one.updatable().setName("uno");
		assertEquals(1, one.update());

		// IDs 2 and 3 are selected, and both are renamed in upper case.
		LockUpdater<List<Item>> fromTwo = dao.selectFrom(2, LockUpdate.FOR_UPDATE);
		assertEquals(2, fromTwo.updatable().size());
		for (Item item : fromTwo.updatable()) {
			item.setName(item.getName().toUpperCase());
		}
		assertEquals(2, fromTwo.update());
		assertEquals(Arrays.asList("uno", "TWO", "THREE"), fixture.names());
	}

	@Test
	public void lockUpdaterOfASelectFindingNothingIsNull() throws Exception {
		startContext();
		// When the select finds no row, the result is null instead of a LockUpdater.
		assertNull(dao.selectOne(9, LockUpdate.FOR_UPDATE));
	}
}
