/*
 * Tests translate real H2 errors from a class-wide in-memory database, whose ITEM table holds the
 * single row ID 1. failing runs a statement that must fail and returns its SQLException. translate
 * wraps that exception in a PersistenceException shaped like a MyBatis one and hands it to the
 * translator built for the data source.
 */
package bxm.context.das;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.ibatis.exceptions.PersistenceException;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.MyBatisSystemException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.SQLErrorCodesFactory;

import bxm.context.das.support.DasSQLErrorCodeSQLExceptionTranslator;

/**
 * SQL errors of H2 translated into the Das* exceptions.
 */
public class DasExceptionTranslatorTest {

	private static JdbcDataSource dataSource;
	/**
	 * A single connection stays open for the whole class and runs every failing statement.
	 */
	private static Connection connection;

	@BeforeClass
	public static void createTable() throws SQLException {
		dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:translator;DB_CLOSE_DELAY=-1");
		connection = dataSource.getConnection();
		connection.createStatement().execute("CREATE TABLE ITEM (ID INT PRIMARY KEY)");
		connection.createStatement().execute("INSERT INTO ITEM VALUES (1)");
	}

	@AfterClass
	public static void close() throws SQLException {
		connection.close();
	}

	private static SQLException failing(String sql) {
		// The statement is closed whether the execution fails or not.
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(sql);
		} catch (SQLException e) {
			return e;
		}
		// A statement that succeeds makes the test fail here, instead of handing null to the
		// translator.
		throw new AssertionError("no error from " + sql);
	}

	private static DataAccessException translate(SQLException cause) {
		// The message names the statement after "may involve", and the translated messages are
		// expected to begin with that name.
		PersistenceException pe = new PersistenceException("\n### Error updating database.\n"
				+ "### The error may involve demo.ItemDao.insert-Inline\n### Cause: " + cause, cause);
		return DasExceptionTranslator.dasExceptionTranslator(dataSource).translateExceptionIfPossible(pe);
	}

	@Test
	public void duplicateKeyAndBadSqlAreTranslatedWithTheTaskOfTheStatement() {
		// ID 1 already exists, so this insert breaks the primary key.
		DataAccessException duplicate = translate(failing("INSERT INTO ITEM VALUES (1)"));
		assertEquals(DasDuplicateKeyException.class, duplicate.getClass());
		assertTrue(duplicate.getMessage(), duplicate.getMessage().startsWith("demo.ItemDao.insert-Inline"));

		DataAccessException badSql = translate(failing("SELEC ID FROM ITEM"));
		assertEquals(DasBadSqlGrammarException.class, badSql.getClass());
		assertTrue(badSql.getMessage(), badSql.getMessage().startsWith("demo.ItemDao.insert-Inline"));
	}

	@Test
	public void onlyPersistenceExceptionsWithAnSqlCauseAreTranslatedToDasExceptions() {
		DasExceptionTranslator translator = DasExceptionTranslator.dasExceptionTranslator(dataSource);
		// A PersistenceException without an SQLException cause becomes a MyBatisSystemException,
		// and a non-persistence exception is not translated at all, which gives null.
		assertTrue(translator.translateExceptionIfPossible(new PersistenceException("no sql", new IllegalStateException()))
				instanceof MyBatisSystemException);
		assertNull(translator.translateExceptionIfPossible(new IllegalStateException()));
	}

	@Test
	public void duplicatedKeyIsToldApartFromOtherErrors() {
		assertTrue(SqlExceptionTranslator.isDuplicatedKeyException(dataSource, failing("INSERT INTO ITEM VALUES (1)")));
		assertFalse(SqlExceptionTranslator.isDuplicatedKeyException(dataSource, failing("SELECT NOPE FROM ITEM")));
	}

	@Test
	public void duplicatedKeyOfADatabaseWhoseCodesAreSqlStates() {
		DasSQLErrorCodeSQLExceptionTranslator translator = new DasSQLErrorCodeSQLExceptionTranslator(dataSource);
		// Spring's PostgreSQL error codes are matched on the SQL state, so the duplicate is
		// recognised from state "23505" even though the vendor code is 0.
		translator.setSqlErrorCodes(SQLErrorCodesFactory.getInstance().getErrorCodes("PostgreSQL"));
		SQLException uniqueViolation = new SQLException("duplicate key value violates unique constraint", "23505", 0);
		assertTrue(translator.isDuplicatedKeyException(uniqueViolation));
		assertTrue(translator.translate("insert", null, uniqueViolation) instanceof DasDuplicateKeyException);
	}
}
