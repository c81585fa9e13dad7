package bxm.context.das;

import java.sql.SQLException;

import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * Like Spring's BadSqlGrammarException: the task, the SQL and the SQLException the database raised.
 */
public class DasBadSqlGrammarException extends InvalidDataAccessResourceUsageException {

	private static final long serialVersionUID = 1L;

	public DasBadSqlGrammarException(String task, String sql, SQLException ex) {
		super(task + "; bad SQL grammar [" + sql + "]; " + ex.getMessage(), ex);
	}
}
