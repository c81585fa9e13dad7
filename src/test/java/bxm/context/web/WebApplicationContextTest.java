/*
 * Runs the lightweight application context on a mock servlet context. A successful start publishes
 * the context under the root attribute, and destroy removes it again. A failed start publishes the
 * throwable instead. Deferred instantiation waits while a bean request is queued and then creates
 * every singleton, unless a bean's constructor interrupts it partway. Each test builds its context
 * with init and checks creation through created.
 */
package bxm.context.web;

import static org.junit.Assert.*;

import bxm.app.GetBeanTask;
import bxm.context.SpringLightweightApplicationContext;
import bxm.context.TestApplication;
import bxm.context.WebApplicationContext;
import bxm.instance.NestedRuntimeException;

import java.util.LinkedList;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ServletContextAware;

/**
 * The web application context a servlet context gives, and deferred instantiation.
 */
public class WebApplicationContextTest {

	/**
	 * The servlet-context attribute that holds the published context, or the throwable after a
	 * failed start.
	 */
	private static final String ROOT = WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE;
	private static final String XML = "classpath:bxm/context/web/web-context.xml";

	/**
	 * Keeps the servlet context it is given, so a test can reach the published attribute through a
	 * bean.
	 */
	public static class Aware implements ServletContextAware {
		public ServletContext servletContext;

		public void setServletContext(ServletContext servletContext) {
			this.servletContext = servletContext;
		}
	}

	/** Interrupts the deferred instantiation of the context set here when it is created. */
	public static class Interrupting {
		/**
		 * Volatile because a test writes it and the constructor may run on the deployer thread;
		 * while it is null the constructor does nothing.
		 */
		public static volatile SpringLightweightApplicationContext context;

		public Interrupting() {
			if (context != null) {
				context.interruptedDeferredInstantiate();
			}
		}
	}

	/**
	 * Every bean-factory post-processing throws, so any context that registers this processor
	 * fails during start with the message "broken processor".
	 */
	public static class FailingProcessor implements BeanFactoryPostProcessor {
		public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
			throw new FatalBeanException("broken processor");
		}
	}

	/**
	 * Initializes a context named "web" from the given XML with the class loader, application and
	 * candidates of a fresh TestApplication.
	 */
	private static SpringLightweightApplicationContext init(ServletContext sc, String xml) throws Exception {
		TestApplication app = new TestApplication("web");
		SpringLightweightApplicationContext ctx = new SpringLightweightApplicationContext("web");
		ctx.initializeApplicationContext(sc, xml, app.getClassLoaderRef(), app, new Object(), new Object(),
				app.candidates());
		return ctx;
	}

	/**
	 * True only once the singleton instance exists in the original bean factory; a bean that is
	 * merely defined does not count.
	 */
	private static boolean created(SpringLightweightApplicationContext ctx, String name) {
		return ctx.getOriginalBeanFactory().containsSingleton(name);
	}

	@Test
	public void startPublishesTheContextAndDestroyRemovesIt() throws Exception {
		MockServletContext sc = new MockServletContext();
		final boolean[] destroyed = new boolean[1];
		// A DisposableBean left in the servlet context; the destroyed flag shows whether
		// destroying the application context reaches it.
		sc.setAttribute("org.springframework.left", new DisposableBean() {
			public void destroy() {
				destroyed[0] = true;
			}
		});
		SpringLightweightApplicationContext ctx = init(sc, XML);
		// preInstantiate runs before initialize, which then reports success with true.
		ctx.preInstantiate();
		assertTrue(ctx.initialize());
		Object published = sc.getAttribute(ROOT);
		assertTrue(published instanceof WebApplicationContext);
		Aware aware = ctx.getBean("aware", Aware.class);
		assertSame(aware, ((WebApplicationContext)published).getBean("aware"));
		// The servlet context injected into the bean holds the very context that was published.
		assertSame(published, aware.servletContext.getAttribute(ROOT));

		ctx.destroyApplicationContext();
		assertNull(sc.getAttribute(ROOT));
		assertTrue(destroyed[0]);
	}

	@Test
	public void failingStartPublishesTheThrowable() throws Exception {
		MockServletContext sc = new MockServletContext();
		try {
			init(sc, "classpath:bxm/context/web/failing-context.xml");
			fail();
		}
		catch (NestedRuntimeException ex) {
			// The exception's cause is the same throwable object stored under the root attribute.
			assertSame(ex.getCause(), sc.getAttribute(ROOT));
			assertEquals("broken processor", ((Throwable)sc.getAttribute(ROOT)).getMessage());
		}
	}

	@Test
	public void deferredInstantiationGivesWayToRequestsAndCreatesEverySingleton() throws Exception {
		final SpringLightweightApplicationContext ctx = init(new MockServletContext(), XML);
		final LinkedList<GetBeanTask> queue = new LinkedList<GetBeanTask>();
		final Object lock = new Object();
		// While this request for "aware" sits in the queue, deferred instantiation waits instead
		// of creating beans.
		GetBeanTask request = new GetBeanTask("web", 1, "aware", null, (Object[])null);
		queue.add(request);
		Thread deployer = new Thread() {
			public void run() {
				ctx.deferredInstantiate(queue, lock);
			}
		};
		deployer.start();
		try {
			// 300 ms later "aware" still does not exist, which shows the deployer is holding back
			// for the queued request.
			Thread.sleep(300);
			assertFalse(created(ctx, "aware"));
			// The request is removed under the queue's monitor, and notify on the lock passed to
			// deferredInstantiate lets the deployer carry on.
			synchronized (queue) {
				queue.remove(request);
			}
			synchronized (lock) {
				lock.notify();
			}
			deployer.join(5000);
			// Every bean, including "last", is created once nothing is queued and nothing
			// interrupts.
			assertTrue(created(ctx, "aware") && created(ctx, "interrupting") && created(ctx, "last"));
			assertTrue(ctx.initialize());
		}
		finally {
			// Interrupting and joining in finally ends the deployer thread even when an assertion
			// above failed.
			ctx.interruptedDeferredInstantiate();
			deployer.join(5000);
			ctx.destroyApplicationContext();
		}
	}

	@Test
	public void interruptedDeferredInstantiationStopsBeforeTheRest() throws Exception {
		SpringLightweightApplicationContext ctx = init(new MockServletContext(), XML);
		// The "interrupting" bean's constructor now interrupts this context, so instantiation
		// stops after it and "last" is never created.
		Interrupting.context = ctx;
		try {
			ctx.deferredInstantiate(new LinkedList<GetBeanTask>(), new Object());
			assertTrue(created(ctx, "aware") && created(ctx, "interrupting"));
			assertFalse(created(ctx, "last"));
			// initialize returns false after an interrupted deferred instantiation.
			assertFalse(ctx.initialize());
		}
		finally {
			// Cleared so that "interrupting" beans created by other tests do not interrupt their
			// contexts.
			Interrupting.context = null;
			ctx.destroyApplicationContext();
		}
	}
}
