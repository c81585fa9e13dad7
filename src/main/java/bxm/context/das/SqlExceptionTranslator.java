package bxm.context.das;

import bxm.context.das.support.DasSQLErrorCodeSQLExceptionTranslator;

import java.sql.SQLException;

import javax.sql.DataSource;

public class SqlExceptionTranslator {
	
	private static DasSQLErrorCodeSQLExceptionTranslator sqlExTranslator;

	/**
	 * SQLException 내부에서 Primary Key Duplicated 여부를 판단한다.
	 * 
	 * @param ds
	 * @param sqlEx
	 * @return 중복 키 예외 여부
	 */
	public static synchronized boolean isDuplicatedKeyException(DataSource ds, SQLException sqlEx) {
		// The translator is built lazily on the first call. Later calls reuse it and ignore their
		// ds argument.
		if (sqlExTranslator == null) {
			sqlExTranslator = new DasSQLErrorCodeSQLExceptionTranslator(ds);
		}
		
		return sqlExTranslator.isDuplicatedKeyException(sqlEx);
	}
}
