/*
 * main builds one ExampleApplication per deployment, each owning a ClassLoaderRef over its
 * directory and the maps its context reads or fills. ExampleApplication.start drives a
 * SpringLightweightApplicationContext through initializeApplicationContext, postInitialization and
 * preInstantiate in that order. The greeting application gets its scanned classes, its XML
 * configuration and an H2 table for its DAO. The client gets none of these, only a class loader
 * under greeting's and greeting's context as a reference.
 */
package bxm.example;

import bxm.app.Application;
import bxm.app.ApplicationDataSource;
import bxm.app.LightweightApplicationContext;
import bxm.context.SpringLightweightApplicationContext;
import bxm.instance.config.ApplicationLoadingMode;
import bxm.instance.das.DataAccessContext;
import bxm.instance.loader.classloader.context.ApplicationClassLoader;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.MetadataReader;
import bxm.service.ContainerManagedService;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.springframework.context.ApplicationListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Plays the container's part for the compiled example application given as the first argument (a
 * directory of its classes and META-INF/app-context.xml): deploys it, starts its context, prints
 * what the context holds, starts a second application that references it, then destroys both.
 */
public class ExampleContainer {

	public static void main(String[] args) throws Exception {
		File deployed = new File(args[0]).getAbsoluteFile();

		ExampleApplication greeting = new ExampleApplication("greeting", deployed, ExampleContainer.class.getClassLoader());
		// The application's data source "notes", an in-memory H2 database holding the table its DAO uses.
		final DataSource notes = new DriverManagerDataSource("jdbc:h2:mem:notes;DB_CLOSE_DELAY=-1");
		// The URL's DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection
		// closes, so the table is still there when the DAO connects.
		new JdbcTemplate(notes).execute("create table NOTE (ID int primary key, TEXT varchar(40))");
		// Registered under the name NoteDao's annotation gives as its datasource, before start
		// builds the context.
		greeting.dataSources.put("notes", new ApplicationDataSource() {
			public DataSource getDatasource() {
				return notes;
			}
		});
		// The configuration is a file: location inside the deployed directory, and the candidates
		// are every class found there.
		SpringLightweightApplicationContext greetingCtx = greeting.start("file:" + deployed + "/META-INF/app-context.xml",
				greeting.scanClasses());
		greetingCtx.start();
		System.out.println("[greeting] beans by name:");
		// welcome is named by no annotation in the application, so it comes from the XML
		// configuration.
		for (String name : new String[] { "greeter", "counter", "eventLog", "welcome" }) {
			System.out.println("  " + name + " = " + greetingCtx.getBean(name));
		}
		System.out.println("[greeting] services by type: " + greetingCtx.getBeansOfType(ContainerManagedService.class));
		System.out.println("[greeting] listeners by type: " + greetingCtx.getBeansOfType(ApplicationListener.class));
		System.out.println("[greeting] services registered with the application: " + greeting.services);
		// The bean is cast to Callable, not NoteBook. call inserts ids 1 and 2, so running it
		// twice on the same database breaks the primary key.
		System.out.println("[greeting] notes written and read back through the DAO NoteDao: "
				+ ((Callable<?>) greetingCtx.getBean("noteBook")).call());

		// The second application sees the classes of the first through its class loader and its beans
		// through the reference contexts.
		File clientDir = new File(deployed.getParentFile(), "client");
		// The sibling directory stays empty, which is why the client starts with no configuration
		// and no candidates.
		clientDir.mkdirs();
		ExampleApplication client = new ExampleApplication("client", clientDir,
				greeting.getClassLoaderRef().getClassLoader(), "greeting");
		// A null configuration and an empty candidate set give the client no beans of its own, so
		// getBean("greeter") below is answered through greetingCtx passed as a reference.
		SpringLightweightApplicationContext clientCtx = client.start(null, Collections.<MetadataReader> emptySet(),
				greetingCtx);
		System.out.println("[client] greeter from the referenced application = " + clientCtx.getBean("greeter"));

		// Fetched while the context is live, so it can be printed after stop and destroy with
		// whatever events they caused.
		Object eventLog = greetingCtx.getBean("eventLog");
		// Client first, because it references the greeting context, which is stopped and destroyed
		// only after it.
		clientCtx.destroyApplicationContext();
		greetingCtx.stop();
		greetingCtx.destroyApplicationContext();
		System.out.println("[greeting] events the listener received: " + eventLog);
	}

	/**
	 * A deployed application: a directory of classes and configuration with its own class loader.
	 */
	static class ExampleApplication implements Application {

		final Map<String, ContainerManagedService> services = new LinkedHashMap<String, ContainerManagedService>();
		final Map<String, ApplicationDataSource> dataSources = new LinkedHashMap<String, ApplicationDataSource>();
		private final String name;
		private final File deployed;
		private final ClassLoaderRef classLoaderRef;
		private final DataSource containerDataSource;

		ExampleApplication(String name, File deployed, ClassLoader parent, String... referencedApplicationNames)
				throws Exception {
			this.name = name;
			this.deployed = deployed;
			this.classLoaderRef = new ClassLoaderRef(new ApplicationClassLoader(name,
					new URL[] { deployed.toURI().toURL() }, referencedApplicationNames, parent));
			// Each application gets its own in-memory database named after it, e.g.
			// jdbc:h2:mem:greeting.
			this.containerDataSource = new DriverManagerDataSource("jdbc:h2:mem:" + name);
		}

		/** The metadata of every class in the deployed directory: the context picks its beans from them. */
		Set<MetadataReader> scanClasses() throws Exception {
			Set<MetadataReader> candidates = new LinkedHashSet<MetadataReader>();
			ResourceLoader loader = this.classLoaderRef.getResourceLoader();
			// The canonical root ends in a separator, so cutting its length off a canonical file
			// path leaves the package-relative path.
			String root = this.deployed.getCanonicalPath() + File.separator;
			for (Resource resource : loader.getResources("file:" + root + "**/*.class")) {
				String path = resource.getFile().getCanonicalPath();
				// E.g. root /d/ and path /d/bxm/example/app/Note.class give bxm/example/app/Note,
				// then bxm.example.app.Note after the separator replacement.
				String className = path.substring(root.length(), path.length() - ".class".length());
				candidates.add(loader.getMetadataReader(className.replace(File.separatorChar, '.')));
			}
			return candidates;
		}

		SpringLightweightApplicationContext start(String configLocation, Set<MetadataReader> candidates,
				LightweightApplicationContext... references) {
			SpringLightweightApplicationContext ctx = new SpringLightweightApplicationContext(this.name);
			// In order: initialize, hand over the references, then preInstantiate. This method
			// does not call ctx.start; main calls it itself, and only for greeting.
			ctx.initializeApplicationContext(null, configLocation, this.classLoaderRef, this, new Object(),
					new Object(), candidates);
			ctx.postInitialization(references);
			ctx.preInstantiate();
			return ctx;
		}

		public String getApplicationName() {
			return this.name;
		}

		public File getDeployedTarget() {
			return this.deployed;
		}

		public ClassLoaderRef getClassLoaderRef() {
			return this.classLoaderRef;
		}

		public boolean isLazyInit() {
			return false;
		}

		public boolean isLazyInitFilteringRequired() {
			return false;
		}

		public boolean checkLazyInitRuleFilter(String name, ResourceLoader loader) {
			return false;
		}

		public boolean isUseOnlyPredefinedBeanProcessors() {
			return false;
		}

		public ApplicationLoadingMode getApplicationLoadingMode() {
			return ApplicationLoadingMode.COLD;
		}

		public boolean isSessionfactroyLazyinit() {
			return false;
		}

		public DataSource getContainerDataSource() {
			return this.containerDataSource;
		}

		public DataAccessContext getDataAccessContext() {
			return null;
		}

		public Map<String, ApplicationDataSource> getDataSources() {
			return this.dataSources;
		}

		public void registerServiceInstance(String beanName, ContainerManagedService service) {
			this.services.put(beanName, service);
		}
	}
}
