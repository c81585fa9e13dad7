package bxm.common.util;

import java.util.UUID;

public abstract class SystemUtils {

	/**
	 * System property that makes the bean factories log each bean they handle.
	 */
	public static final String FACTORY_VERBOSE = "bxm.factory.verbose";

	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}

	public static boolean isFactoryVerbse() {
		return Boolean.getBoolean(FACTORY_VERBOSE);
	}
}
