/*
 * Stand-in for the container's batch runtime, which launches the jobs and is not part of this
 * module: this bean only holds the properties the context sets on it.
 */
package bxm.batch.core.launch.support;

import bxm.batch.core.repository.support.JobRepositoryFactory;

/**
 * Job launcher bean of a batch container ("jobLauncher"), given the job repository it runs
 * jobs against.
 */
public class SyncJobLauncher {

	private JobRepositoryFactory jobRepository;

	public JobRepositoryFactory getJobRepository() {
		return jobRepository;
	}

	public void setJobRepository(JobRepositoryFactory jobRepository) {
		this.jobRepository = jobRepository;
	}
}
