package bxm.context;

import bxm.app.Application;
import bxm.app.GetBeanTask;
import bxm.instance.loader.support.MetadataReader;

import java.util.LinkedList;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.support.ServletContextAwareProcessor;

/**
 * The application context of an application the container deploys with a servlet context.
 * Besides the web settings it can instantiate its singletons deferred: one at a time by the
 * deployer, while the bean requests of other threads go first.
 */
public class WebApplicationContext extends XmlApplicationContext implements
		ConfigurableWebApplicationContext, Initialized {

	/**
	 * getBean wakes only one thread waiting on the deployer lock, so a waiting deployer looks at
	 * the queue again after this many milliseconds at the latest.
	 */
	private static final long GIVE_WAY_WAIT_MILLIS = 100;

	private Logger logger = LoggerFactory.getLogger(WebApplicationContext.class);
	private ServletContext servletContext;
	private ServletConfig servletConfig;
	private String namespace;
	private LinkedList<GetBeanTask> deferredQueue;
	private Object deployerLock;
	private volatile boolean deferredInitInterrupted;
	private volatile boolean instantiated;

	public WebApplicationContext(Application application, Object singletonLock,
			Object initializationLock, Set<MetadataReader> beanCandidates) {
		super(application, singletonLock, initializationLock, beanCandidates);
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return this.servletContext;
	}

	public void setServletConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	public ServletConfig getServletConfig() {
		return this.servletConfig;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return this.namespace;
	}

	@Override
	public String[] getConfigLocations() {
		return super.getConfigLocations();
	}

	/**
	 * The queue other threads' getBean calls put their requests in while the singletons are
	 * instantiated deferred.
	 */
	public void setDeferredInitializerQueue(LinkedList<GetBeanTask> deferredQueue) {
		this.deferredQueue = deferredQueue;
	}

	/**
	 * The lock getBean calls notify when they have finished.
	 */
	public void setDeployerLock(Object lock) {
		this.deployerLock = lock;
	}

	/**
	 * With true, a running deferred instantiation stops before the next singleton.
	 */
	public void setDeferredInitInterrupted(boolean interrupted) {
		this.deferredInitInterrupted = interrupted;
		Object lock = this.deployerLock;
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Whether the singletons have been instantiated, the deferred pass to its end. onceInit does
	 * not change the answer.
	 */
	public boolean initialized(boolean onceInit) {
		return this.instantiated;
	}

	@Override
	protected void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		beanFactory.addBeanPostProcessor(new ServletContextAwareProcessor(this.servletContext, this.servletConfig));
		super.postProcessBeanFactory(beanFactory);
	}

	/**
	 * Without a queue and a lock the singletons are instantiated at once, as in
	 * XmlApplicationContext. With both, the factory delegate queues the getBean requests of
	 * other threads in the queue, and the singletons are instantiated one by one, each only when
	 * the queue is empty.
	 */
	@Override
	protected void preInstantiate() {
		if (this.deferredQueue == null || this.deployerLock == null) {
			super.preInstantiate();
			this.instantiated = true;
			return;
		}
		Application application = getApplication();
		logger.info("application [{}] deferred preInstantiate started.", application.getApplicationName());

		ConfigurableListableBeanFactoryDelegate factory = (ConfigurableListableBeanFactoryDelegate)getBeanFactory();
		ConfigurableListableBeanFactory beanFactory = factory.getDelegate();
		beanFactory.setTempClassLoader(null);
		beanFactory.freezeConfiguration();
		factory.setPqueue(this.deferredQueue);
		factory.setDeployerLock(this.deployerLock);

		if (!application.isLazyInit()) {
			for (String beanName : beanFactory.getBeanDefinitionNames()) {
				if (!giveWay()) {
					logger.info("deferred preInstantiate of [{}] is interrupted before [{}].",
							application.getApplicationName(), beanName);
					return;
				}
				// The deployer's own task is never queued; requests of other threads carry 1.
				factory.deferredInstantiateSingletons(application,
						new GetBeanTask(application.getApplicationName(), 0, beanName, null, (Object[])null));
			}
		}
		this.instantiated = true;
		logger.info("beanfactory of [{}] deferred initialization is finished.", application.getApplicationName());
	}

	/**
	 * Waits while the queue holds requests. The deployer's own lookups do not queue, and those a
	 * created bean makes are taken out again before it returns, so every request found here is
	 * another thread's. Returns false once the pass is interrupted.
	 */
	private boolean giveWay() {
		synchronized (this.deployerLock) {
			while (!this.deferredInitInterrupted && hasRequests()) {
				try {
					this.deployerLock.wait(GIVE_WAY_WAIT_MILLIS);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					this.deferredInitInterrupted = true;
				}
			}
		}
		return !this.deferredInitInterrupted;
	}

	private boolean hasRequests() {
		synchronized (this.deferredQueue) {
			return !this.deferredQueue.isEmpty();
		}
	}
}
