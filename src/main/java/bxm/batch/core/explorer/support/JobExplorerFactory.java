/*
 * Stand-in for the container's batch runtime, which launches the jobs and is not part of this
 * module: this bean only holds the properties the context sets on it.
 */
package bxm.batch.core.explorer.support;

import javax.sql.DataSource;

/**
 * Job explorer bean of a batch container ("jobExplorer"), reading the batch meta tables through
 * the container data source.
 */
public class JobExplorerFactory {

	private DataSource dataSource;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
