package bxm.container;

/**
 * The system properties by which the container tells its applications how it runs.
 */
public interface ApplicationContainerLoader {

	/** "true" when the container runs batch jobs. */
	String CONTAINER_FOR_BATCH = "bxm.container.batch";

	/** "true" when a batch container also serves online requests. */
	String CONTAINER_FOR_BATCH_ONLINE = "bxm.container.batch.online";

	/** The id of the batch job to load. */
	String BATCH_JOB_IDENTIFIER = "bxm.container.batch.job";

	/** A directory or file searched first for the batch job. */
	String PREFERENTIAL_JOBS_PATH = "bxm.container.batch.jobs.path";
}
