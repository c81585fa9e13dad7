/*
 * Converts runtime exceptions raised through MyBatis into Spring DataAccessException types. SQL
 * failures go to a DasSQLErrorCodeSQLExceptionTranslator built from a DataSource, other
 * persistence failures are wrapped in MyBatisSystemException, and any other exception yields null
 * so the caller leaves it untranslated. One shared instance is created lazily by the synchronized
 * factory, and later calls return it whatever DataSource they pass.
 */
package bxm.context.das;

import bxm.context.das.support.DasSQLErrorCodeSQLExceptionTranslator;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ibatis.exceptions.PersistenceException;
import org.mybatis.spring.MyBatisSystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;

public class DasExceptionTranslator implements PersistenceExceptionTranslator {

	Logger logger = LoggerFactory.getLogger(DasExceptionTranslator.class);

	private static final String MYBATIS_ERROR_CONTEXT_OBJECT_PREFIX = "### The error may involve ";
	private static final String MYBATIS_ERROR_CONTEXT_SQL_PREFIX = "### SQL: ";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
	
	public static DasExceptionTranslator EXCEPTIONTRANSLATOR;
	private SQLExceptionTranslator exceptionTranslator;

	public static synchronized DasExceptionTranslator dasExceptionTranslator(DataSource dataSource) {
		if (EXCEPTIONTRANSLATOR == null) {
			EXCEPTIONTRANSLATOR = new DasExceptionTranslator(dataSource);
		}
		return EXCEPTIONTRANSLATOR;
	}

	private DasExceptionTranslator(DataSource dataSource) {
		initExceptionTranslator(dataSource);
	}

	@Override
	public DataAccessException translateExceptionIfPossible(RuntimeException e) {
		if (e instanceof PersistenceException) {
			PersistenceException pe = (PersistenceException) e;
			// Unwraps one nested PersistenceException level, so the SQLException check and the
			// message parsing below act on the inner exception.
			if (pe.getCause() instanceof PersistenceException) {
				pe = (PersistenceException) pe.getCause();
			}
			// The full message is the fallback task text; if several lines start with the
			// error-context prefix, the last one wins, e.g. the line "### The error may involve
			// a.b.select" yields "a.b.select".
			String task = pe.getMessage() + "\n";
			if (pe.getCause() instanceof SQLException) {
				// SQLException 메시지에서 작업명 추출
				if (pe.getMessage() != null) {
					String [] exceptionMessage = pe.getMessage().split(LINE_SEPARATOR);
					for (int i = 0; i < exceptionMessage.length; i++) {
						if (exceptionMessage[i] != null) {
							if (exceptionMessage[i].startsWith(MYBATIS_ERROR_CONTEXT_OBJECT_PREFIX)) {
								task = exceptionMessage[i].substring(MYBATIS_ERROR_CONTEXT_OBJECT_PREFIX.length());
							}
						}
					}
				}
				return exceptionTranslator.translate(task, null, (SQLException) pe.getCause());
			} else {
				return new MyBatisSystemException(pe);
			}
		}
		return null;
	}
	
	private synchronized void initExceptionTranslator(DataSource dataSource) {
		exceptionTranslator = new DasSQLErrorCodeSQLExceptionTranslator(dataSource);
	}

}
