package bxm.container;

public abstract class LApplicationContext {

	/**
	 * Whether this container runs batch jobs without serving online requests.
	 */
	public static boolean isBatchContextInStandAlone() {
		return Boolean.getBoolean(ApplicationContainerLoader.CONTAINER_FOR_BATCH)
				&& !Boolean.getBoolean(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE);
	}
}
