package bxm.context;

import bxm.app.Application;
import bxm.app.ApplicationDataSource;
import bxm.app.LightweightApplicationContext;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.das.DataAccessContext;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.service.ContainerManagedService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Test fixture, a deployed application as the container hands it over: <code>new
 * TestApplication("app").start("classpath:x.xml", "a.B", "a.C")</code> gives a started context
 * (initialized, reference contexts set, singletons pre-instantiated) over the test classes, with
 * those classes as candidates; set the public fields before start.
 */
public class TestApplication implements Application {

	public boolean lazyInit;
	public boolean lazyInitFilteringRequired;
	/** Class names checkLazyInitRuleFilter accepts. */
	public final Set<String> lazyInitFiltered = new HashSet<String>();
	public boolean useOnlyPredefinedBeanProcessors;
	public ApplicationLoadingMode loadingMode = ApplicationLoadingMode.COLD;
	public boolean sessionfactoryLazyinit;
	/** An in-memory H2 database named after the application. */
	public DataSource containerDataSource;
	public DataAccessContext dataAccessContext;
	public final Map<String, ApplicationDataSource> dataSources = new HashMap<String, ApplicationDataSource>();
	/** The contexts handed to postInitialization on start. */
	public final List<LightweightApplicationContext> references = new ArrayList<LightweightApplicationContext>();
	/** What the context registered through registerServiceInstance. */
	public final Map<String, ContainerManagedService> services = new LinkedHashMap<String, ContainerManagedService>();

	private final String name;
	private final ClassLoaderRef classLoaderRef;
	private final File deployedTarget;

	/**
	 * An application over the test classes, which the test class loader finds first.
	 */
	public TestApplication(String name) {
		this(name, TestApplication.class.getClassLoader(), null);
	}

	/**
	 * An application over the test classes whose class loader has the given parent; classes and
	 * resources under isolatedPackage (e.g. "a.b") are hidden from that parent, so the application
	 * class loader defines them itself.
	 */
	public TestApplication(String name, ClassLoader parent, String isolatedPackage, String... referencedApplicationNames) {
		this.name = name;
		this.containerDataSource = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		URL root = TestApplication.class.getProtectionDomain().getCodeSource().getLocation();
		this.deployedTarget = new File(URI.create(root.toString()));
		ClassLoader parentToUse = isolatedPackage == null ? parent : new HidingClassLoader(parent, isolatedPackage);
		this.classLoaderRef = new ClassLoaderRef(new ApplicationClassLoader(name, new URL[] { root },
				referencedApplicationNames, parentToUse));
	}

	/**
	 * The candidate metadata of the named classes, read through this application's loader.
	 */
	public Set<MetadataReader> candidates(String... classNames) throws IOException {
		Set<MetadataReader> candidates = new LinkedHashSet<MetadataReader>();
		for (String className : classNames) {
			candidates.add(this.classLoaderRef.getResourceLoader().getMetadataReader(className));
		}
		return candidates;
	}

	/**
	 * Does the container's part: initializes the context, hands it the references and
	 * pre-instantiates it.
	 */
	public SpringLightweightApplicationContext start(String configLocation, String... candidateClassNames) throws IOException {
		SpringLightweightApplicationContext ctx = new SpringLightweightApplicationContext(this.name);
		ctx.initializeApplicationContext(null, configLocation, this.classLoaderRef, this, new Object(), new Object(),
				candidates(candidateClassNames));
		ctx.postInitialization(this.references.toArray(new LightweightApplicationContext[this.references.size()]));
		ctx.preInstantiate();
		return ctx;
	}

	public String getApplicationName() {
		return this.name;
	}

	public File getDeployedTarget() {
		return this.deployedTarget;
	}

	public ClassLoaderRef getClassLoaderRef() {
		return this.classLoaderRef;
	}

	public boolean isLazyInit() {
		return this.lazyInit;
	}

	public boolean isLazyInitFilteringRequired() {
		return this.lazyInitFilteringRequired;
	}

	public boolean checkLazyInitRuleFilter(String name, ResourceLoader loader) {
		return this.lazyInitFiltered.contains(name);
	}

	public boolean isUseOnlyPredefinedBeanProcessors() {
		return this.useOnlyPredefinedBeanProcessors;
	}

	public ApplicationLoadingMode getApplicationLoadingMode() {
		return this.loadingMode;
	}

	public boolean isSessionfactroyLazyinit() {
		return this.sessionfactoryLazyinit;
	}

	public DataSource getContainerDataSource() {
		return this.containerDataSource;
	}

	public DataAccessContext getDataAccessContext() {
		return this.dataAccessContext;
	}

	public Map<String, ApplicationDataSource> getDataSources() {
		return this.dataSources;
	}

	public void registerServiceInstance(String beanName, ContainerManagedService service) {
		this.services.put(beanName, service);
	}

	/** Hides the classes and resources of one package (and its subpackages) from its parent. */
	private static class HidingClassLoader extends ClassLoader {

		private final String classPrefix;
		private final String resourcePrefix;

		HidingClassLoader(ClassLoader parent, String hiddenPackage) {
			super(parent);
			this.classPrefix = hiddenPackage + ".";
			this.resourcePrefix = hiddenPackage.replace('.', '/') + "/";
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.startsWith(this.classPrefix)) {
				throw new ClassNotFoundException(name);
			}
			return super.loadClass(name, resolve);
		}

		@Override
		public URL getResource(String name) {
			return name.startsWith(this.resourcePrefix) ? null : super.getResource(name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			return name.startsWith(this.resourcePrefix) ? Collections.<URL> emptyEnumeration() : super.getResources(name);
		}
	}
}
