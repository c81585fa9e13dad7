package bxm.context.das;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bxm.app.ApplicationDataSource;
import bxm.context.SpringLightweightApplicationContext;
import bxm.context.TestApplication;
import bxm.instance.config.LimitExceededAction;
import bxm.instance.das.DataAccessContext;
import bxm.instance.das.TypeHandler;

/**
 * A deployed application with the data source "main" on an in-memory H2 database holding the
 * table ITEM (ID primary key, NAME; its column ROWID, a UUID filled by default, stands in for
 * Oracle's ROWID pseudo-column) and the history log table BXM_BEFORE_IMG_LOG, and the
 * DataAccessContext it is given.
 */
public class DaoFixture implements DataAccessContext {

	public static final String DAO = "bxm.context.das.dao.";

	private static int databases;

	public final TestApplication application;
	public final DataSource dataSource;
	public final List<TypeHandler> typeHandlers = new ArrayList<TypeHandler>();
	/** The DWIOLogHandler the context configures, if any. */
	public Object dwHandler;
	/** The class that wraps each connection, if any. */
	public String connectionWrapperClassName;

	public DaoFixture() throws SQLException {
		String name = "das" + (++databases);
		this.application = new TestApplication(name);
		this.application.dataAccessContext = this;
		this.dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + name + "main;DB_CLOSE_DELAY=-1");
		this.application.dataSources.put("main", new ApplicationDataSource() {
			public DataSource getDatasource() {
				return dataSource;
			}
		});
		execute("create table ITEM (ROWID uuid default random_uuid(), ID int primary key, NAME varchar(20))");
		execute("create table BXM_BEFORE_IMG_LOG (TABLE_NM varchar(30), TRX_DT varchar(8), PROC_DTTM varchar(20),"
				+ " SQL_TYPE_CD char(1), DATA_BEF_AFT_TYPE_CD char(1), ROW_ID varchar(40), PK_COLUMN_NM_LIST varchar(2000),"
				+ " ALL_COLUMN_NM_LIST clob, PK_COLUMN_VAL_LIST varchar(2000), MODIFY_BEF_DATA clob, MODIFY_AFT_DATA clob,"
				+ " SQL_INPUT_DATA clob, TRX_CD varchar(20), GUID varchar(40), REVERT_RESULT_CD char(1), NANO_PROC_DTTM varchar(30))");
	}

	/** Starts the application's context with the named classes of bxm.context.das.dao as candidates. */
	public SpringLightweightApplicationContext start(String... daoClassNames) throws Exception {
		String[] candidates = new String[daoClassNames.length];
		for (int i = 0; i < candidates.length; i++) {
			candidates[i] = DAO + daoClassNames[i];
		}
		return this.application.start(null, candidates);
	}

	/** The session factory the context registered for "main". */
	public static SqlSessionFactory sessionFactory(SpringLightweightApplicationContext ctx) {
		return ctx.getBean(SqlSessionFactory.class);
	}

	public void execute(String sql) throws SQLException {
		Connection con = this.dataSource.getConnection();
		try {
			con.createStatement().execute(sql);
		} finally {
			con.close();
		}
	}

	/** The names of ITEM in ID order, read on a connection of its own. */
	public List<String> names() throws SQLException {
		return query("select NAME from ITEM order by ID");
	}

	/** The first column of each row the query finds, as text, read on a connection of its own. */
	public List<String> query(String sql) throws SQLException {
		List<String> values = new ArrayList<String>();
		Connection con = this.dataSource.getConnection();
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		} finally {
			con.close();
		}
		return values;
	}

	public int getMaxResultSet() {
		return -1;
	}

	public LimitExceededAction getLimitExceededAction() {
		return null;
	}

	public ConnectionWrapper getConnectionWrapper() {
		return this.connectionWrapperClassName == null ? null : new ConnectionWrapper() {
			public String getConnectionWrapperClassName() {
				return connectionWrapperClassName;
			}
		};
	}

	public Handler getDwHandler() {
		return this.dwHandler == null ? null : new Handler() {
			public Object getHandler() {
				return dwHandler;
			}
		};
	}

	public Handler getIoHandler() {
		return null;
	}

	public QueryInjector getQueryInjector() {
		return null;
	}

	public List<TypeHandler> getTypeHandlers() {
		return this.typeHandlers;
	}
}
