/*
 * MyBatis type handler that binds a parameter as a JDBC string and reads result columns back as
 * strings, logging each call at debug level. BaseTypeHandler deals with null parameters and calls
 * setNonNullParameter only for non-null ones.
 */
package bxm.context.das.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleStringTypeHandler extends BaseTypeHandler {

    private Logger logger = LoggerFactory.getLogger(ExampleStringTypeHandler.class);

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
            throws SQLException {
        logger.debug("parameter[{}] type [{}] value [{}] is handled.", new Object[] { i, jdbcType, parameter });
        // The cast means a non-String parameter fails with ClassCastException before anything is
        // bound.
        ps.setString(i, (String) parameter);
    }

    @Override
    public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
        logger.debug("result [{}] is handled.", columnName);
        // For SQL NULL, getString returns null, so no wasNull check is needed here or in the other
        // two getters.
        return rs.getString(columnName);
    }

    @Override
    public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        logger.debug("result [{}] is handled.", columnIndex);
        return cs.getString(columnIndex);
    }

    public Object getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        logger.debug("result [{}] is handled.", columnIndex);
        return rs.getString(columnIndex);
    }

}
