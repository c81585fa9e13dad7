package bxm.context.das.executor;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionSynchronizationUtils;

import bxm.common.ContextTrace;
import bxm.container.ApplicationContextTrace;
import bxm.context.SpringLightweightApplicationContext;
import bxm.context.das.DaoFixture;
import bxm.context.das.session.ManagedConfiguration;
import bxm.instance.config.LimitExceededAction;
import bxm.omm.predict.Predictable;
import bxm.transaction.jdbc.ConnectionHolder;

/**
 * DaoFixture's application started with OpctxDao on the table OPCTX_T (ID, NAME), with the given
 * result limit; SLOW(ms, v) sleeps ms and returns v. The container's part: its transaction and
 * the end of the operation.
 */
public class OpctxFixture extends DaoFixture {

	public final SpringLightweightApplicationContext context;
	public final OpctxDao dao;
	private final int maxResultSet;
	private final LimitExceededAction action;
	private Connection txConnection;

	public OpctxFixture(int maxResultSet, LimitExceededAction action) throws Exception {
		this(maxResultSet, action, null);
	}

	public OpctxFixture(int maxResultSet, LimitExceededAction action, String connectionWrapperClassName) throws Exception {
		this.maxResultSet = maxResultSet;
		this.action = action;
		this.connectionWrapperClassName = connectionWrapperClassName;
		execute("create table OPCTX_T (ID int primary key, NAME varchar(20))");
		execute("create alias SLOW for \"" + OpctxFixture.class.getName() + ".slow\"");
		context = application.start(null, OpctxDao.class.getName());
		dao = context.getBean(OpctxDao.class);
	}

	/**
	 * What -Dconnected.batch.async and -Dconnected.batch.async.queue.size give when
	 * ConnectedFastResultSetHandler loads; async(false, 1000) sets the defaults back.
	 */
	public static void async(boolean async, int queueSize) throws Exception {
		for (Object[] value : new Object[][] { { "isConnectedBatchAsync", async }, { "connectedBatchAsyncQueueSize", queueSize } }) {
			Field field = ConnectedFastResultSetHandler.class.getDeclaredField((String) value[0]);
			field.setAccessible(true);
			field.set(null, value[1]);
		}
	}

	public ManagedConfiguration configuration() {
		return (ManagedConfiguration) sessionFactory(context).getConfiguration();
	}

	/** The container's transaction begins: its connection is bound for the data source. */
	public void begin() throws SQLException {
		txConnection = dataSource.getConnection();
		txConnection.setAutoCommit(false);
		TransactionSynchronizationManager.initSynchronization();
		TransactionSynchronizationManager.setActualTransactionActive(true);
		TransactionSynchronizationManager.bindResource(dataSource, new ConnectionHolder(txConnection));
	}

	/** The container's transaction commits. */
	public void commit() throws SQLException {
		TransactionSynchronizationUtils.triggerBeforeCommit(false);
		TransactionSynchronizationUtils.triggerBeforeCompletion();
		txConnection.commit();
		TransactionSynchronizationUtils.triggerAfterCompletion(TransactionSynchronization.STATUS_COMMITTED);
		end();
	}

	/** The operation ends: the thread is cleared, a transaction left open is rolled back, the context stops. */
	public void stop() throws SQLException {
		ApplicationContextTrace.dispose();
		ContextTrace.setCurrentContext(null);
		if (txConnection != null) {
			txConnection.rollback();
			end();
		}
		context.destroyApplicationContext();
	}

	private void end() throws SQLException {
		TransactionSynchronizationManager.clear();
		TransactionSynchronizationManager.unbindResource(dataSource);
		txConnection.close();
		txConnection = null;
	}

	public void insertRows(int n) throws SQLException {
		for (int i = 1; i <= n; i++) {
			execute("insert into OPCTX_T values (" + i + ", 'r" + i + "')");
		}
	}

	public int count(String sql) throws SQLException {
		Connection con = dataSource.getConnection();
		try {
			ResultSet rs = con.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	/** The rows of OPCTX_T, read on a connection of its own. */
	public int rows() throws SQLException {
		return count("select count(*) from OPCTX_T");
	}

	/** The connections open on the database, this one's included. */
	public int connections() throws SQLException {
		return count("select count(*) from INFORMATION_SCHEMA.SESSIONS");
	}

	public static String slow(int ms, String value) throws InterruptedException {
		Thread.sleep(ms);
		return value;
	}

	@Override
	public int getMaxResultSet() {
		return maxResultSet;
	}

	@Override
	public LimitExceededAction getLimitExceededAction() {
		return action;
	}

	/** Collects the messages of the named log4j logger from the given level on, and only there. */
	public static List<String> capture(String loggerName, Level level) {
		Collector collector = new Collector();
		Logger logger = Logger.getLogger(loggerName);
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		logger.setLevel(level);
		logger.addAppender(collector);
		return collector.messages;
	}

	public static class Collector extends AppenderSkeleton {
		public final List<String> messages = new ArrayList<String>();

		protected void append(LoggingEvent event) {
			messages.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	}

	/** A row whose message is 50 long. */
	public static class Row implements Predictable {
		public Integer id;
		public String name;

		public int predictMessageLength() {
			return 50;
		}
	}
}
