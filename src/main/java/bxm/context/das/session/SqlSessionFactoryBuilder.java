package bxm.context.das.session;

import bxm.app.ApplicationDataSource;
import bxm.instance.das.DataAccessContext;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * {@link ManagedSqlSessionFactory} instance를 build
 * 
 */
public class SqlSessionFactoryBuilder {
    // =========================================
    // Methods regardless of an inheritance
    // =========================================
    /**
     * {@link SqlSessionFactory} build.
     * 
     * @param configuration
     *            {@link Configuration} instance
     * @param dataSourceName
     *            DataSource key name
     * @param appDs
     *            {@link ApplicationDataSource} instance
     * @param dasContext
     *            {@link DataAccessContext} instance
     * 
     * @return {@link ManagedSqlSessionFactory} instance
     */
    public SqlSessionFactory build(Configuration configuration, String dataSourceName, ApplicationDataSource appDs, DataAccessContext dasContext) {
        // Creates a new ManagedSqlSessionFactory on every call. The arguments are passed through
        // without null checks.
        return new ManagedSqlSessionFactory(configuration, dataSourceName, appDs, dasContext);
    }
}
