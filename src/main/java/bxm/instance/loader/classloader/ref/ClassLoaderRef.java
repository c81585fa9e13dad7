package bxm.instance.loader.classloader.ref;

import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.resource.ResourceLoader;

/**
 * An application's class loader together with the {@link ResourceLoader} that reads resources and
 * class metadata through it.
 */
public class ClassLoaderRef {

	private final ApplicationClassLoader classLoader;

	private final ResourceLoader resourceLoader;

	public ClassLoaderRef(ApplicationClassLoader classLoader) {
		this.classLoader = classLoader;
		this.resourceLoader = new ResourceLoader(classLoader);
	}

	public ApplicationClassLoader getClassLoader() {
		return this.classLoader;
	}

	public ResourceLoader getResourceLoader() {
		return this.resourceLoader;
	}
}
