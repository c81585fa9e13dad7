package bxm.instance.loader.classloader.context;

import bxm.app.LightweightApplicationContext;
import bxm.instance.loader.classloader.internal.AbstractApplicationClassLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Enumeration;

/**
 * The class loader of one named application, over its URLs, knowing the names of the applications
 * it references. It keeps a weak reference to the context built on it and whether that context is
 * being initialized.
 */
public class ApplicationClassLoader extends AbstractApplicationClassLoader {

	private final String applicationName;

	private final String[] referencedApplicationNames;

	private volatile WeakReference<LightweightApplicationContext> applicationContextRef;

	private volatile boolean applicationContextInitializing;

	public ApplicationClassLoader(String applicationName, URL[] urls, String[] referencedApplicationNames,
			ClassLoader parent) {
		super(urls, parent);
		this.applicationName = applicationName;
		this.referencedApplicationNames = referencedApplicationNames != null ? referencedApplicationNames
				: new String[0];
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public String[] getReferencedApplicationNames() {
		return this.referencedApplicationNames.clone();
	}

	/**
	 * The resources of that name in this application's own URLs; parent loaders are not asked.
	 */
	public Enumeration<URL> getApplicationResources(String name) throws IOException {
		return findResources(name);
	}

	public void setApplicationContextRef(WeakReference<LightweightApplicationContext> ref) {
		this.applicationContextRef = ref;
	}

	public void setApplicationContextInitializaing(boolean initializing) {
		this.applicationContextInitializing = initializing;
	}

	@Override
	public String toString() {
		return "[ApplicationClassLoader:" + this.applicationName + "]";
	}
}
