package bxm.context.das;

import java.sql.SQLException;

import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * Like Spring's InvalidResultSetAccessException: the task, the SQL and the SQLException the database raised.
 */
public class DasInvalidResultSetAccessException extends InvalidDataAccessResourceUsageException {

	private static final long serialVersionUID = 1L;

	public DasInvalidResultSetAccessException(String task, String sql, SQLException ex) {
		super(task + "; invalid ResultSet access for SQL [" + sql + "]; " + ex.getMessage(), ex);
	}
}
