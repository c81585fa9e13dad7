/*
 * Each test builds a fresh DaoFixture with its own in-memory database, sets up the fixture or the
 * application as the case needs, and starts the context with ItemDao, plus OrphanDao in one case,
 * as candidates. stop destroys the context after each test. Tests that set thread-bound state,
 * such as the current ContextTrace or the bound transaction resources, reset it in finally so that
 * later tests on the same thread start clean.
 */
package bxm.context.das;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.ibatis.transaction.TransactionException;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.StringTypeHandler;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mybatis.spring.MyBatisSystemException;
import org.springframework.core.NestedIOException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationUtils;

import bxm.app.ApplicationResourceInitializer;
import bxm.common.ContextTrace;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.DeployedResourceScannerConfigurer;
import bxm.context.SpringLightweightApplicationContext;
import bxm.context.das.dao.Item;
import bxm.context.das.dao.ItemDao;
import bxm.context.das.dao.OrphanDao;
import bxm.context.das.executor.OpctxFixture;
import bxm.context.das.logging.ConnectionLogger;
import bxm.context.das.session.ContainerManagedTransactionFactory;
import bxm.context.das.session.DasMapperMethodHandler;
import bxm.context.das.session.SqlSessionFactoryBean;
import bxm.context.das.session.SqlSessionPerExecutorHolder;
import bxm.instance.ServiceOperationTimedOutException;
import bxm.instance.das.TypeHandler;
import bxm.transaction.jdbc.ConnectionHolder;
import bxm.transaction.support.TransactionSynchronizationManager;

/**
 * A DAO interface of a deployed application runs its mapped statements.
 */
public class DataAccessObjectTest {

	private DaoFixture fixture;
	private SpringLightweightApplicationContext ctx;

	@Before
	public void start() throws Exception {
		fixture = new DaoFixture();
	}

	@After
	public void stop() {
		if (ctx != null) {
			ctx.destroyApplicationContext();
		}
	}

	@Test
	public void daoRunsItsStatements() throws Exception {
		ctx = fixture.start("ItemDao");
		ItemDao dao = ctx.getBean(ItemDao.class);
		for (int id = 1; id <= 4; id++) {
			// IDs 1 to 4 get the names odd1, even, odd3 and even.
			assertEquals(1, dao.insert(new Item(id, id % 2 == 0 ? "even" : "odd" + id)));
		}
		assertEquals(1, dao.rename(3, "even"));
		assertEquals(1, dao.delete(4));
		// Renaming 3 to "even" and deleting 4 leaves odd1, even, even in ID order.
		assertEquals(Arrays.asList("odd1", "even", "even"), fixture.names());

		assertEquals("even", dao.selectOne(2).getName());
		assertNull(dao.selectOne(9));
		// An offset of 1 and a limit of 1 skip ID 1 and return only ID 2.
		List<Item> page = dao.selectAll(new RowBounds(1, 1));
		assertEquals(1, page.size());
		assertEquals(2, page.get(0).getId());
		List<Item> first = dao.selectFrom(2, 1);
		assertEquals(1, first.size());
		assertEquals(2, first.get(0).getId());
		// The map is keyed by ID and holds the two "even" rows, 2 and 3.
		Map<Integer, Item> byId = dao.selectByName("even");
		assertEquals(2, byId.size());
		assertEquals(3, byId.get(3).getId());
		final List<Integer> ids = new ArrayList<Integer>();
		// The handler receives each row in turn and returns nothing to the caller, so the IDs are
		// gathered here.
		dao.selectEach(new ResultHandler() {
			public void handleResult(ResultContext context) {
				ids.add(((Item) context.getResultObject()).getId());
			}
		});
		assertEquals(Arrays.asList(1, 2, 3), ids);
	}

	@Test(expected = BindingException.class)
	public void methodWithoutStatementFailsWithBindingError() throws Exception {
		ctx = fixture.start("ItemDao");
		// count has no mapped statement, so the call raises a BindingException.
		ctx.getBean(ItemDao.class).count();
	}

	@Test
	public void duplicateKeyRaisesDasDuplicateKeyException() throws Exception {
		ctx = fixture.start("ItemDao");
		ItemDao dao = ctx.getBean(ItemDao.class);
		dao.insert(new Item(1, "one"));
		try {
			dao.insert(new Item(1, "again"));
			fail("duplicate key accepted");
		} catch (DasDuplicateKeyException e) {
			// The message begins with the full statement id, and the table still holds only the
			// first row.
			assertTrue(e.getMessage(), e.getMessage().startsWith(DaoFixture.DAO + "ItemDao.insert"));
		}
		assertEquals(Arrays.asList("one"), fixture.names());
	}

	@Test
	public void staticApiOfGeneratedMappersRunsOnTheSameFactory() throws Exception {
		ctx = fixture.start("ItemDao");
		SqlSessionFactory factory = DaoFixture.sessionFactory(ctx);
		PersistenceExceptionTranslator translator = DasExceptionTranslator.EXCEPTIONTRANSLATOR;
		ctx.getBean(ItemDao.class).insert(new Item(1, "one"));

		Method rename = ItemDao.class.getMethod("rename", int.class, String.class);
		// The handler instance only supplies parsed fields; the static update runs on the same
		// factory with the arguments 1 and "uno".
		DasMapperMethodHandler handler = new DasMapperMethodHandler(ItemDao.class, rename, factory);
		assertEquals(1, DasMapperMethodHandler.update(factory, translator, handler.commandName, handler.annotatedExecutorType,
				handler.historyLog, handler.historyTable, ItemDao.class.getName(), "rename", handler.paramNames,
				handler.paramPositions, handler.hasNamedParameters, 1, "uno"));
		assertEquals(Arrays.asList("uno"), fixture.names());
		// Here the statement id is given in full, with parameter name "0" at position 0, no named
		// parameters and the argument 1.
		Item item = DasMapperMethodHandler.selectOne(factory, translator, DaoFixture.DAO + "ItemDao.selectOne", null,
				Arrays.asList("0"), Arrays.asList(0), false, 1);
		assertEquals("uno", item.getName());
	}

	@Test
	public void mapperThatCannotBeParsedWithFailFastAndConnectionThatCannotBeHadAreRaised() throws Exception {
		SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
		factoryBean.setDataSource(fixture.dataSource);
		// A bare "<mapper>" cannot be parsed, and with failFast set, afterPropertiesSet throws a
		// NestedIOException.
		factoryBean.setMapperLocations(Collections.<String, Resource> singletonMap("broken", new ByteArrayResource("<mapper>".getBytes())));
		factoryBean.setFailFast(true);
		try {
			factoryBean.afterPropertiesSet();
			fail("a factory without its mapper was built");
		} catch (NestedIOException expected) {
		}
		DataSource noDriver = new DriverManagerDataSource("jdbc:nodriver:x");
		try {
			// No driver accepts the URL, so no connection can be had, and newTransaction reports
			// this as a TransactionException.
			new ContainerManagedTransactionFactory(noDriver, null).newTransaction(noDriver, TransactionIsolationLevel.READ_COMMITTED, false);
			fail("a transaction without a connection was made");
		} catch (TransactionException expected) {
		}
	}

	@Test
	public void limitOfTheOperationWithoutADataAccessContextStopsNoSelect() throws Exception {
		// Without a DataAccessContext, the limit of 1 set on the operation below does not cut the
		// two-row select.
		fixture.application.dataAccessContext = null;
		ctx = fixture.start("ItemDao");
		ItemDao dao = ctx.getBean(ItemDao.class);
		dao.insert(new Item(1, "one"));
		dao.insert(new Item(2, "two"));
		ServiceTraceContextImpl operation = new ServiceTraceContextImpl();
		operation.setMaxResultsetCount(1);
		ContextTrace.setCurrentContext(operation);
		try {
			assertEquals(2, dao.selectAll(RowBounds.DEFAULT).size());
		} finally {
			// The current context is thread-bound, so it is cleared even when the assertion fails.
			ContextTrace.setCurrentContext(null);
		}
	}

	@Test
	public void lazySessionFactoryParsesTheMapperOnFirstUseOfTheDao() throws Exception {
		fixture.application.sessionfactoryLazyinit = true;
		ctx = fixture.start("ItemDao");
		Configuration configuration = DaoFixture.sessionFactory(ctx).getConfiguration();
		// With lazy init, the mapper is not yet parsed after start, and the first DAO call parses
		// it.
		assertFalse(configuration.hasStatement(DaoFixture.DAO + "ItemDao.insert"));
		ctx.getBean(ItemDao.class).insert(new Item(1, "one"));
		assertTrue(configuration.hasStatement(DaoFixture.DAO + "ItemDao.insert"));
		assertEquals(Arrays.asList("one"), fixture.names());
	}

	@Test
	public void typeHandlerOfTheDataAccessContextIsAppliedAndOneThatCannotLoadIsNamed() throws Exception {
		// The first handler class loads and applies to String parameters; the second cannot be
		// loaded and must only be reported as a warning.
		fixture.typeHandlers.add(new TypeHandler(UpperCaseTypeHandler.class.getName(), "java.lang.String", null));
		fixture.typeHandlers.add(new TypeHandler("bxm.NoSuchTypeHandler", "java.lang.String", null));
		List<String> log = OpctxFixture.capture(DeployedResourceScannerConfigurer.class.getName(), Level.WARN);
		ctx = fixture.start("ItemDao");
		ctx.getBean(ItemDao.class).insert(new Item(1, "one"));
		// "one" is bound through UpperCaseTypeHandler, so it is stored as "ONE".
		assertEquals(Arrays.asList("ONE"), fixture.names());
		assertEquals(Arrays.asList("WARN configed typehandler [bxm.NoSuchTypeHandler] is not applied."), log);
	}

	@Test
	public void destroyingTheBeansOfAClosedContextLogsNoFailure() throws Exception {
		List<String> log = OpctxFixture.capture("org.springframework.beans.factory.support.DisposableBeanAdapter", Level.WARN);
		ctx = fixture.start("ItemDao");
		ctx.getBean(ItemDao.class);
		ctx.destroyApplicationContext();
		// Destroying the singletons a second time, after the context is closed, must log no WARN
		// from DisposableBeanAdapter.
		ctx.getOriginalBeanFactory().destroySingletons(); // as at finalization
		assertEquals(Arrays.asList(), log);
	}

	/** Binds String parameters in upper case. */
	public static class UpperCaseTypeHandler extends StringTypeHandler {
		@Override
		public void setNonNullParameter(PreparedStatement ps, int i, String parameter, JdbcType jdbcType) throws SQLException {
			// Only non-null values reach this method, so toUpperCase always has a string to work
			// on.
			ps.setString(i, parameter.toUpperCase());
		}
	}

	@Test
	public void connectionWrapperOfTheDataAccessContextWrapsTheConnections() throws Exception {
		// The class name is handed to the context through the fixture's getConnectionWrapper.
		fixture.connectionWrapperClassName = ConnectionLogger.class.getName();
		List<String> log = OpctxFixture.capture("bxm.context.das.logging", Level.DEBUG);
		ctx = fixture.start("ItemDao");
		ctx.getBean(ItemDao.class).insert(new Item(1, "one"));
		// The wrapped connection logs the SQL it prepares at DEBUG under bxm.context.das.logging.
		assertTrue(log.toString(), log.toString().contains("insert into ITEM (ID, NAME) values (?, ?)"));
		assertEquals(Arrays.asList("one"), fixture.names());
	}

	@Test
	public void daoOnAnUnknownDataSourceIsLeftOutWithAWarning() throws Exception {
		List<String> warnings = new ArrayList<String>();
		Logger logger = Logger.getLogger(ApplicationResourceInitializer.class);
		// Keeps only WARN messages from the ApplicationResourceInitializer logger.
		Appender appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.WARN) {
					warnings.add(event.getRenderedMessage());
				}
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		logger.addAppender(appender);
		try {
			ctx = fixture.start("ItemDao", "OrphanDao");
		} finally {
			logger.removeAppender(appender);
		}
		assertNotNull(ctx.getBean(ItemDao.class));
		// OrphanDao gets no bean while ItemDao is registered, and exactly one warning names it.
		assertEquals(0, ctx.getBeanNamesForType(OrphanDao.class).length);
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0), warnings.get(0).contains(DaoFixture.DAO + "OrphanDao"));
	}

	@Test
	public void daoJoinsTheContainerTransactionAndItsSessionIsCommittedAtItsEnd() throws Exception {
		ctx = fixture.start("ItemDao");
		ItemDao dao = ctx.getBean(ItemDao.class);
		SqlSessionFactory factory = DaoFixture.sessionFactory(ctx);
		// the container's transaction manager: its connection bound for the data source
		Connection con = fixture.dataSource.getConnection();
		// With autocommit off, every DAO change stays uncommitted on this connection until
		// con.commit below.
		con.setAutoCommit(false);
		TransactionSynchronizationManager.initSynchronization();
		TransactionSynchronizationManager.setActualTransactionActive(true);
		// Binding the holder under the data source key makes the DAO's session run on this
		// connection.
		TransactionSynchronizationManager.bindResource(fixture.dataSource, new ConnectionHolder(con));
		try {
			dao.insert(new Item(1, "one"));
			dao.rename(1, "uno");
			assertEquals("uno", dao.selectOne(1).getName());
			// The fixture reads on a connection of its own, which does not yet see the uncommitted
			// rows.
			assertEquals(Arrays.asList(), fixture.names());
			ResultSet onContainerConnection = con.createStatement().executeQuery("select NAME from ITEM");
			assertTrue(onContainerConnection.next());
			assertEquals("uno", onContainerConnection.getString(1));
			SqlSessionPerExecutorHolder holder = (SqlSessionPerExecutorHolder) TransactionSynchronizationManager.getResource(factory);
			// All three DAO calls share one session holder, bound under the factory key.
			assertEquals(1, holder.getHoldingSessionHolders().size());

			// The synchronization callbacks fire in the order a transaction manager uses: before
			// commit, before completion, the commit itself, then after completion.
			TransactionSynchronizationUtils.triggerBeforeCommit(false);
			TransactionSynchronizationUtils.triggerBeforeCompletion();
			con.commit();
			TransactionSynchronizationUtils.triggerAfterCompletion(TransactionSynchronization.STATUS_COMMITTED);
		} finally {
			// The synchronizations and the binding are thread-bound, so they are cleared even when
			// an assertion fails.
			TransactionSynchronizationManager.clear();
			TransactionSynchronizationManager.unbindResource(fixture.dataSource);
		}
		assertNull(TransactionSynchronizationManager.getResource(factory));
		// The factory's holder is gone after completion, yet the connection stays open because the
		// test, acting as the container, owns it and closes it.
		assertFalse(con.isClosed());
		con.close();
		assertEquals(Arrays.asList("uno"), fixture.names());
	}

	@Test
	public void remainingTimeOfTheOperationIsTheQueryTimeout() throws Exception {
		ctx = fixture.start("ItemDao");
		ItemDao dao = ctx.getBean(ItemDao.class);
		// With no current operation, the query timeout is 0.
		assertEquals(0, dao.queryTimeout());
		ServiceTraceContextImpl operation = new ServiceTraceContextImpl();
		operation.setStartTime(System.currentTimeMillis());
		operation.setForcedTimeout(30000);
		ContextTrace.setCurrentContext(operation);
		try {
			// The operation has just started with a forced timeout of 30000, so all 30000 remain.
			assertEquals(30000, dao.queryTimeout());
			// A start 30000 earlier leaves no time, so the insert fails with
			// ServiceOperationTimedOutException as the root cause and writes no row.
			operation.setStartTime(System.currentTimeMillis() - 30000);
			try {
				dao.insert(new Item(1, "late"));
				fail("statement ran past the deadline");
			} catch (MyBatisSystemException e) {
				assertTrue(e.getRootCause() instanceof ServiceOperationTimedOutException);
			}
		} finally {
			ContextTrace.setCurrentContext(null);
		}
		assertEquals(Arrays.asList(), fixture.names());
	}
}
