/*
 * Stand-in for the container's batch runtime, which launches the jobs and is not part of this
 * module: this bean only holds the properties the context sets on it.
 */
package bxm.batch.core.repository.support;

import javax.sql.DataSource;

/**
 * Job repository bean of a batch container ("jobRepository"). It holds the batch meta tables'
 * prefix, the isolation level used when a job execution is created and the container data source.
 */
public class JobRepositoryFactory {

	private String tablePrefix;

	private String isolationLevelForCreate;

	private DataSource dataSource;

	public String getTablePrefix() {
		return tablePrefix;
	}

	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}

	public String getIsolationLevelForCreate() {
		return isolationLevelForCreate;
	}

	public void setIsolationLevelForCreate(String isolationLevelForCreate) {
		this.isolationLevelForCreate = isolationLevelForCreate;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
