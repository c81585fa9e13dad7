package bxm.app;

import javax.sql.DataSource;

/**
 * A data source the container configures for an application.
 */
public interface ApplicationDataSource {

	DataSource getDatasource();
}
