/*
 * Tests starting an application's lightweight context through TestApplication: each test builds an
 * application from a name and, optionally, a parent loader, a package it defines and referenced
 * application names, starts it from an optional XML location and candidate class names, then
 * checks the resulting beans. Reference contexts are anonymous SpringLightweightApplicationContext
 * subclasses whose getOriginalBeanFactory gives a prepared bean factory, or contexts started
 * earlier. Each test destroys every context it started, and tests that set system properties clear
 * them in finally blocks so later tests see the defaults.
 */
package bxm.context;

import static org.junit.Assert.*;

import bxm.app.LightweightApplicationContext;
import bxm.context.testapp.CounterBean;
import bxm.context.testapp.EventRecorder;
import bxm.context.testapp.FailingBean;
import bxm.context.testapp.Greeter;
import bxm.context.testapp.ValuedBean;
import bxm.context.testapp.GreetingService;
import bxm.instance.loader.resource.Resource;
import bxm.instance.loader.resource.ResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Starting an application's context, its reference contexts, its flags and lifecycle.
 */
public class ApplicationContextStartTest {

	/**
	 * Candidate class names are built by appending a simple class name to this package prefix.
	 */
	private static final String APP = "bxm.context.testapp.";
	/**
	 * Adds the XML-defined beans; startsAndLooksUpBeans expects its xmlGreeter to greet with
	 * "hey".
	 */
	private static final String XML = "classpath:bxm/context/testapp/app-context.xml";

	/**
	 * A fresh folder for each test, used only by the resource loader test for deployed files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Dependencies resolved through a context's bean factory. */
	public Greeter greeter;
	/**
	 * A Runnable type that no context defines, so an optional dependency on this field resolves to
	 * nothing.
	 */
	public Runnable task;

	@Test
	public void startsAndLooksUpBeans() throws Exception {
		TestApplication app = new TestApplication("app");
		// EventRecorder is defined before the refresh finishes, so it records
		// ContextRefreshedEvent.
		SpringLightweightApplicationContext ctx = app.start(XML, APP + "GreetingService", APP + "CounterBean",
				APP + "EventRecorder");
		try {
			assertTrue(ctx.getBean("greetingService") instanceof GreetingService);
			assertNotNull(ctx.getBean("counter"));
			assertTrue(ctx.getBean("eventRecorder", EventRecorder.class).events.contains("ContextRefreshedEvent"));
			assertEquals("hey you", ctx.getBean("xmlGreeter", Greeter.class).greet("you"));
			// The two Greeter beans are greetingService and the XML's xmlGreeter.
			assertEquals(2, ctx.getBeansOfType(Greeter.class).size());
			// Only the GreetingService bean ends up in the application's services map, under its
			// bean name.
			assertSame(ctx.getBean(GreetingService.class), app.services.get("greetingService"));
			assertEquals(1, app.services.size());
		}
		finally {
			ctx.destroyApplicationContext();
		}
	}

	@Test
	public void refreshDefinesTheScannedBeansAgain() throws Exception {
		SpringLightweightApplicationContext ctx = new TestApplication("shop").start(XML, APP + "GreetingService",
				APP + "CounterBean", APP + "EventRecorder");
		// Captured before a second refresh; the refresh, post-initialization with no reference
		// contexts and pre-instantiation must give the same names in the same order.
		List<String> names = Arrays.asList(ctx.getBeanDefinitionNames());
		ctx.refresh();
		ctx.postInitialization(new LightweightApplicationContext[0]);
		ctx.preInstantiate();
		assertEquals(names, Arrays.asList(ctx.getBeanDefinitionNames()));
		assertTrue(ctx.getBean("eventRecorder", EventRecorder.class).events.contains("ContextRefreshedEvent"));
		ctx.destroyApplicationContext();
	}

	@Test
	public void absentConfigLocationIsSkippedAndEachContextHasItsOwnId() throws Exception {
		TestApplication app = new TestApplication("absent");
		// The missing location is skipped instead of failing the start, so the candidate is still
		// defined.
		SpringLightweightApplicationContext first = app.start("classpath:META-INF/absent-context.xml", APP + "CounterBean");
		// A second context of the same application, with neither XML nor candidates, must get a
		// distinct id.
		SpringLightweightApplicationContext second = app.start(null);
		assertTrue(first.containsBean("counter"));
		assertFalse(first.getId().equals(second.getId()));
		first.destroyApplicationContext();
		second.destroyApplicationContext();
	}

	@Test
	public void ownFactoryComesBeforeTheReferenceContextsAndAnOptionalDependencyMayBeMissing() throws Exception {
		final DefaultListableBeanFactory refFactory = new DefaultListableBeanFactory();
		RootBeanDefinition prototype = new RootBeanDefinition(Object.class);
		prototype.setScope(BeanDefinition.SCOPE_PROTOTYPE);
		// The reference factory defines xmlGreeter as a prototype, while the own XML defines it as
		// a singleton.
		refFactory.registerBeanDefinition("xmlGreeter", prototype);
		TestApplication app = new TestApplication("own");
		app.references.add(new SpringLightweightApplicationContext("ref") {
			@Override
			public ConfigurableListableBeanFactory getOriginalBeanFactory() {
				return refFactory;
			}
		});
		SpringLightweightApplicationContext ctx = app.start(XML, APP + "GreetingService");
		try {
			// The own factory's singleton answers before the reference's prototype definition.
			assertFalse(ctx.isPrototype("xmlGreeter"));
			ConfigurableListableBeanFactory factory = ctx.getBeanFactory();
			// With required false and no Runnable bean anywhere, resolution gives null instead of
			// throwing.
			assertNull(factory.resolveDependency(new DependencyDescriptor(getClass().getField("task"), false), "own"));
			try {
				// With required true, Greeter matches both greetingService and xmlGreeter, so
				// resolution must fail.
				factory.resolveDependency(new DependencyDescriptor(getClass().getField("greeter"), true), "own");
				fail();
			}
			catch (BeanCreationException ex) {
				// The non-unique failure arrives wrapped in a BeanCreationException.
				assertTrue(ex.getCause() instanceof NoUniqueBeanDefinitionException);
			}
		}
		finally {
			ctx.destroyApplicationContext();
		}
	}

	@Test
	public void referenceContextsAnswerInTheOrderTheyAreGiven() throws Exception {
		TestApplication app = new TestApplication("ordered");
		// Added in the order b then a, each factory holds a singleton "shared" whose value is its
		// context name.
		for (String name : new String[] { "b", "a" }) {
			final DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
			factory.registerSingleton("shared", name);
			app.references.add(new SpringLightweightApplicationContext(name) {
				@Override
				public ConfigurableListableBeanFactory getOriginalBeanFactory() {
					return factory;
				}
			});
		}
		SpringLightweightApplicationContext ctx = app.start(null);
		// b was added first, so its value wins although a sorts earlier.
		assertEquals("b", ctx.getBean("shared"));
		ctx.destroyApplicationContext();
	}

	@Test
	public void referencingApplicationGetsBeansOfTheReferencedOne() throws Exception {
		// base defines the test application's classes itself, under the test class loader.
		TestApplication base = new TestApplication("base", getClass().getClassLoader(), "bxm.context.testapp");
		SpringLightweightApplicationContext baseCtx = base.start(null, APP + "GreetingService");
		ClassLoader baseLoader = base.getClassLoaderRef().getClassLoader();
		// user's loader has base's loader as parent and names base as a referenced application.
		TestApplication user = new TestApplication("user", baseLoader, null, "base");
		user.references.add(baseCtx);
		SpringLightweightApplicationContext userCtx = user.start(null, APP + "CounterBean");
		try {
			Object service = baseCtx.getBean("greetingService");
			assertSame(service, userCtx.getBean("greetingService"));
			assertSame(service, userCtx.getBeanFromContext("greetingService"));
			// Greeter is loaded through base's loader so the type lookup matches base's bean.
			assertSame(service, userCtx.getBeanFromContext(baseLoader.loadClass(APP + "Greeter")));
			assertSame(baseCtx.getBeanFactory(), userCtx.getContainingBeanFactory("greetingService"));
			// Beans of the referencing application never become visible in the referenced one.
			assertFalse(baseCtx.containsBean("counter"));
		}
		finally {
			userCtx.destroyApplicationContext();
			baseCtx.destroyApplicationContext();
		}
	}

	@Test
	public void lazyApplicationAndFilteredBeansAreNotPreInstantiated() throws Exception {
		TestApplication lazy = new TestApplication("lazy");
		lazy.lazyInit = true;
		// CounterBean.created is a static count shared by tests, so it is compared against its
		// value before the start.
		int created = CounterBean.created;
		SpringLightweightApplicationContext ctx = lazy.start(null, APP + "GreetingService", APP + "CounterBean");
		// A lazy application creates no counter and registers no service at start; the first
		// getBean creates one.
		assertEquals(created, CounterBean.created);
		assertTrue(lazy.services.isEmpty());
		ctx.getBean("counter");
		assertEquals(created + 1, CounterBean.created);
		ctx.destroyApplicationContext();

		TestApplication filtered = new TestApplication("filtered");
		filtered.lazyInitFilteringRequired = true;
		// Only CounterBean is filtered to lazy init, so GreetingService is still created and
		// registered.
		filtered.lazyInitFiltered.add(APP + "CounterBean");
		ctx = filtered.start(null, APP + "GreetingService", APP + "CounterBean");
		assertEquals(created + 1, CounterBean.created);
		assertEquals(1, filtered.services.size());
		ctx.getBean("counter");
		assertEquals(created + 2, CounterBean.created);
		ctx.destroyApplicationContext();
	}

	@Test
	public void publishesLifecycleEventsAndCloses() throws Exception {
		SpringLightweightApplicationContext ctx = new TestApplication("app").start(null, APP + "EventRecorder");
		EventRecorder recorder = ctx.getBean("eventRecorder", EventRecorder.class);
		ctx.start();
		assertTrue(ctx.isRunning());
		ctx.stop();
		ctx.destroyApplicationContext();
		assertFalse(ctx.isActive());
		// Refresh, start, stop and close arrive in that order; destroying closes the context and
		// makes it inactive.
		assertEquals(Arrays.asList("ContextRefreshedEvent", "ContextStartedEvent", "ContextStoppedEvent",
				"ContextClosedEvent"), recorder.events);
	}

	@Test
	public void onlyPredefinedProcessorsLeaveListenersToTheDetector() throws Exception {
		TestApplication app = new TestApplication("predefined");
		app.useOnlyPredefinedBeanProcessors = true;
		SpringLightweightApplicationContext ctx = app.start(null, APP + "EventRecorder");
		EventRecorder recorder = ctx.getBean("eventRecorder", EventRecorder.class);
		// Only predefined processors run at refresh, so the recorder is not yet a listener when
		// ContextRefreshedEvent is published.
		assertFalse(recorder.events.contains("ContextRefreshedEvent"));
		// Created after refresh, the listener is added by the ApplicationListenerDetector.
		ctx.start();
		assertTrue(recorder.events.contains("ContextStartedEvent"));
		ctx.destroyApplicationContext();
	}

	@Test
	public void beanTypeMetadataAnswersTypeLookupsFromClassMetadata() throws Exception {
		String[] candidates = { APP + "GreetingService", APP + "PrototypeGreeter" };
		SpringLightweightApplicationContext ctx = new TestApplication("types").start(null, candidates);
		// Without the metadata index, includeNonSingletons false leaves out PrototypeGreeter.
		assertEquals(Arrays.asList("greetingService"), Arrays.asList(ctx.getBeanNamesForType(Greeter.class, false, false)));
		ctx.destroyApplicationContext();
		// Set before the next start so that context answers type lookups from class metadata.
		System.setProperty(ApplicationAware.BEANTYPE_USEMETADATA, "true");
		try {
			ctx = new TestApplication("metadata").start("classpath:bxm/context/testapp/metadata-context.xml",
					APP + "GreetingService", APP + "PrototypeGreeter", APP + "FailingBean", APP + "ValuedBean");
			// The metadata index does not tell singletons from prototypes; a factory bean of unknown
			// product type does not match.
			assertEquals(2, ctx.getBeanNamesForType(Greeter.class, false, false).length);
			// A definition without a class name stays; one removed at pre-instantiation leaves the index.
			assertEquals("hello metadata", ctx.getBean("greeting"));
			// FailingBean fails at pre-instantiation and is removed, so no name of its type
			// remains.
			assertEquals(0, ctx.getBeanNamesForType(FailingBean.class).length);
			// A value is resolved although no bean is of its type.
			assertEquals("metadata", ctx.getBean(ValuedBean.class).mode);
			ctx.destroyApplicationContext();
		}
		finally {
			System.clearProperty(ApplicationAware.BEANTYPE_USEMETADATA);
		}
	}

	@Test
	public void namedCandidateIsDefinedWithoutTheOtherJsrAnnotationAtHand() throws Exception {
		SpringLightweightApplicationContext ctx = new TestApplication("named").start(null, APP + "NamedBean");
		// NamedBean is defined under its full class name as bean name.
		assertTrue(ctx.containsBean(APP + "NamedBean"));
		ctx.destroyApplicationContext();
	}

	@Test
	public void profileOfACandidateMustBeActive() throws Exception {
		SpringLightweightApplicationContext ctx = new TestApplication("noprofile").start(null, APP + "ProfiledBean");
		// With no active profile the candidate's profile does not match and it is not defined.
		assertFalse(ctx.containsBean("profiledBean"));
		ctx.destroyApplicationContext();
		// Activating the profile through the system property lets the profiled candidate be
		// defined.
		System.setProperty("spring.profiles.active", "loader-test");
		try {
			ctx = new TestApplication("profile").start(null, APP + "ProfiledBean");
			assertTrue(ctx.containsBean("profiledBean"));
			ctx.destroyApplicationContext();
		}
		finally {
			System.clearProperty("spring.profiles.active");
		}
	}

	@Test
	public void unknownNameFailsAfterTheReferenceContextsWereAsked() throws Exception {
		final List<String> asked = new ArrayList<String>();
		TestApplication app = new TestApplication("asking");
		app.references.add(new SpringLightweightApplicationContext("ref") {
			@Override
			public ConfigurableListableBeanFactory getOriginalBeanFactory() {
				asked.add(getApplicationName());
				return new DefaultListableBeanFactory();
			}
		});
		SpringLightweightApplicationContext ctx = app.start(null);
		// Forgets the calls made during start so only those of the failing lookup are counted.
		asked.clear();
		try {
			ctx.getBean("noSuchBean");
			fail();
		}
		catch (NoSuchBeanDefinitionException ex) {
			assertEquals("noSuchBean", ex.getBeanName());
		}
		// The reference context was asked once before the unknown name failed.
		assertEquals(Arrays.asList("ref"), asked);
		ctx.destroyApplicationContext();
	}

	@Test
	public void beanFailingInPreInstantiationIsRemovedAndTheOthersComeUp() throws Exception {
		TestApplication app = new TestApplication("failing");
		SpringLightweightApplicationContext ctx = app.start(null, APP + "FailingBean", APP + "GreetingService");
		// The failing definition is removed instead of aborting the start, and GreetingService
		// still registers.
		assertFalse(ctx.containsBeanDefinition("failingBean"));
		assertNotNull(app.services.get("greetingService"));
		ctx.destroyApplicationContext();
	}

	@Test
	public void typeLookupAcrossContextsWithTwoMatchesNamesBoth() throws Exception {
		// "user" defines the application classes and references "base", whose loader sees them.
		TestApplication user = new TestApplication("user", getClass().getClassLoader(), "bxm.context.testapp", "base");
		// base uses user's loader as parent, so it sees the classes user defines.
		TestApplication base = new TestApplication("base", user.getClassLoaderRef().getClassLoader(), null);
		SpringLightweightApplicationContext baseCtx = base.start(XML);
		user.references.add(baseCtx);
		SpringLightweightApplicationContext userCtx = user.start(null, APP + "GreetingService");
		try {
			userCtx.getBeanFromContext(user.getClassLoaderRef().getClassLoader().loadClass(APP + "Greeter"));
			fail();
		}
		catch (NoSuchBeanDefinitionException ex) {
			// Two matches across contexts: the message names both user's greetingService and
			// base's xmlGreeter.
			assertTrue(ex.getMessage(), ex.getMessage().contains("greetingService"));
			assertTrue(ex.getMessage(), ex.getMessage().contains("xmlGreeter"));
		}
		finally {
			userCtx.destroyApplicationContext();
			baseCtx.destroyApplicationContext();
		}
	}

	@Test
	public void resourceLoaderFindsArchiveEntriesAndFilesAndReadsJdkClasses() throws Exception {
		File dir = this.tmp.newFolder("deployed");
		new File(dir, "META-INF/jobs").mkdirs();
		File job = new File(dir, "META-INF/jobs/job.xml");
		new FileOutputStream(job).close();
		File par = new File(dir, "app.par");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(par));
		// The archive holds directory entries and one empty job.xml, so the par pattern has
		// exactly one match.
		for (String entry : new String[] { "META-INF/", "META-INF/jobs/", "META-INF/jobs/job.xml" }) {
			jar.putNextEntry(new JarEntry(entry));
		}
		jar.close();
		ResourceLoader loader = new TestApplication("resources").getClassLoaderRef().getResourceLoader();

		// The par location is rewritten to a jar URL, which the next assertion shows as file path,
		// "!/" and entry.
		Resource[] entries = loader.getResources("par:file:" + par.getAbsolutePath() + "@/META-INF/**/*.xml");
		assertEquals(1, entries.length);
		assertEquals("jar:file:" + par.getAbsolutePath() + "!/META-INF/jobs/job.xml", entries[0].getURL().toString());
		Resource[] files = loader.getResources("file:" + dir.getAbsolutePath() + "/META-INF/jobs/**/*.xml");
		// Canonical files are compared so differing spellings of the same path still match.
		assertEquals(job.getCanonicalFile(), files[0].getFile().getCanonicalFile());
		// JDK 17 class files are too new for Spring's reader: described from the loaded class.
		assertEquals("java.util.AbstractList", loader.getMetadataReader("java.util.ArrayList").getClassMetadata()
				.getSuperClassName());
		try {
			// A class that neither Spring's reader nor the class loader can find ends in an
			// IOException.
			loader.getMetadataReader("bxm.context.testapp.NoSuchClass");
			fail();
		}
		catch (IOException expected) {
		}
	}
}
