package bxm.instance.loader.classloader.internal;

import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class loader of one deployed application: a URLClassLoader over the application's own URLs
 * that also keeps the class file transformers registered for the application.
 */
public abstract class AbstractApplicationClassLoader extends URLClassLoader {

	private final List<ClassFileTransformer> transformers = new CopyOnWriteArrayList<ClassFileTransformer>();

	protected AbstractApplicationClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Registers a transformer for the classes of this application.
	 */
	public void addTransformer(ClassFileTransformer transformer) {
		this.transformers.add(transformer);
	}

	/**
	 * The transformers to apply to the named class: every registered one, in registration order;
	 * an empty list when there are none.
	 */
	public List<ClassFileTransformer> checkIfInstrumentable(String targetClass) {
		return new ArrayList<ClassFileTransformer>(this.transformers);
	}
}
