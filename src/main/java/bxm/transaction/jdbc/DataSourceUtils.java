package bxm.transaction.jdbc;

/**
 * The container's DataSourceUtils: Spring's.
 */
public abstract class DataSourceUtils extends org.springframework.jdbc.datasource.DataSourceUtils {
}
