/*
 * Wraps a Spring refreshable application context behind the LightweightApplicationContext
 * interface, building either a web context bound to a servlet context or a non-web XML context.
 * initializeApplicationContext must run first. It records the class loader ref, registers a weak
 * back-reference on the class loader, then configures and refreshes the Spring context and stores
 * it in the volatile context field that the lifecycle and bean lookup methods read. The lifecycle
 * hooks dispatch on the concrete context type, and lookups forward either to the Spring context or
 * to its delegating bean factory. destroyApplicationContext closes the context and clears Spring
 * attributes from the servlet context.
 */
package bxm.context;

import bxm.app.Application;
import bxm.app.GetBeanTask;
import bxm.app.LightweightApplicationContext;
import bxm.common.util.StringUtils;
import bxm.instance.NestedRuntimeException;
import bxm.instance.loader.classloader.ref.ClassLoaderRef;
import bxm.instance.loader.support.MetadataReader;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.context.support.AbstractRefreshableConfigApplicationContext;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;

public class SpringLightweightApplicationContext implements
		LightweightApplicationContext {

	private Logger logger = LoggerFactory.getLogger(LightweightApplicationContext.class);
	private String applicationId;
	/**
	 * Assigned once in initializeApplicationContext, before refresh, so another thread may see a
	 * context that is not yet active; checkStatus tests exactly that. Stays assigned even when
	 * refresh fails.
	 */
	private volatile AbstractRefreshableApplicationContext context;
	/**
	 * Non-null only in web mode; destroyApplicationContext sets it back to null after cleanup.
	 */
	private volatile ServletContext servletContext;
	private ClassLoaderRef loaderRef;

	public SpringLightweightApplicationContext(String applicationId) {
		this.applicationId = applicationId;
	}
	
	/**
	 * Initialize the root application context, as a web application context
	 * when a servlet context is given.
	 */
	public void initializeApplicationContext(
			ServletContext sc,
			String configLocation,
			ClassLoaderRef loaderRef,
			Application application, 
			Object singletonLock,
			Object initializationLock,
			Set<MetadataReader> beanCandidates) {
		logger.info("Initializing Spring root ApplicationContext. using classloader [{}]",
				loaderRef.getClassLoader());
		this.loaderRef = loaderRef;
		// The weak reference lets the class loader reach this context without keeping this object
		// strongly reachable.
		loaderRef.getClassLoader().setApplicationContextRef(new WeakReference<LightweightApplicationContext>(this));
		try {
			AbstractApplicationContext context = null;
			if (sc != null) {
				// All later attribute writes and removals go through this delegate rather than the
				// raw servlet context.
				this.servletContext = new ServletContextDelegate(sc);
				context = new WebApplicationContext(application, singletonLock, initializationLock, beanCandidates);
				ConfigurableWebApplicationContext wac = (ConfigurableWebApplicationContext)context;
				// Picks the id source by servlet version: 2.4 gives major 2, minor 4 and uses the
				// display name from web.xml, while 2.5 or 3.0 takes the else branch and uses the
				// context path.
				if (sc.getMajorVersion() == 2 && sc.getMinorVersion() < 5) {
					// Servlet <= 2.4: resort to name specified in web.xml, if any.
					String servletContextName = sc.getServletContextName();
					wac.setId(ConfigurableWebApplicationContext.APPLICATION_CONTEXT_ID_PREFIX + 
							ObjectUtils.getDisplayString(servletContextName));
				}
				else {
					// Servlet 2.5's getContextPath available
					try {
						// Called reflectively; any reflection failure becomes an
						// IllegalStateException, which the outer catch logs and rethrows as
						// NestedRuntimeException. A context path of "/shop" yields the id prefix
						// followed by "/shop", and a null path adds an empty string.
						String contextPath = (String) ServletContext.class.getMethod("getContextPath").invoke(sc);
						wac.setId(ConfigurableWebApplicationContext.APPLICATION_CONTEXT_ID_PREFIX + 
								ObjectUtils.getDisplayString(contextPath));
					}
					catch (Exception ex) {
						throw new IllegalStateException("Failed to invoke Servlet 2.5 getContextPath method", ex);
					}
				}	
				wac.setServletContext(this.servletContext);
				// A null or blank location leaves the context's default config locations in place.
				if (StringUtils.hasText(configLocation)) {
					wac.setConfigLocation(configLocation);
				}
				this.context = (AbstractRefreshableApplicationContext)wac;
				// The context is published under the root attribute before refresh; if refresh
				// fails, the catch overwrites this attribute with the throwable.
				this.servletContext.setAttribute(
						WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
			}
			else {
				context = new XmlApplicationContext(application, singletonLock, initializationLock, beanCandidates);
				// The id joins the application id with the wrapper's identity string, for example
				// "app1: bxm.context.SpringLightweightApplicationContext@1b6d3586".
				context.setId(this.applicationId + ": " + ObjectUtils.identityToString(this));
				if (StringUtils.hasText(configLocation)) {
					((XmlApplicationContext)context).setConfigLocation(configLocation);
				}
				this.context = (AbstractRefreshableApplicationContext)context;
			}
			
			// The loader ref is handed over before refresh so that it is already set while bean
			// definitions load.
			if (context instanceof ClassLoaderRefAware) {
				((ClassLoaderRefAware)context).setClassLoaderRef(loaderRef);
			}
			
			// Any failure here, including Errors, goes to the catch below, and this.context keeps
			// the unrefreshed context.
			context.refresh();
			logger.info("Spring root ApplicationContext [{}] is initialized.",
					(application != null) ? application.getApplicationName() : "null");
		}
		catch (Throwable th) {
			logger.error("application context creation is failed.", th);
			// Store the throwable as ServletContext attribute.
			if (this.servletContext != null) {
				this.servletContext.setAttribute(
						WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, th);
			}
			// Every failure leaves as an unchecked NestedRuntimeException carrying the original
			// message.
			throw new NestedRuntimeException(th.getMessage(), th);
		}
	}

	/**
	 * Passes the referenced contexts to whichever concrete context type is held; for any other
	 * type, or a null context, this does nothing.
	 */
	public void postInitialization(LightweightApplicationContext[] refCtxs) {
		if (this.context instanceof WebApplicationContext) {
			((WebApplicationContext)this.context).postInitialization(refCtxs);
		}
		else if (this.context instanceof XmlApplicationContext) {
			((XmlApplicationContext)this.context).postInitialization(refCtxs);
		}
	}

	public void preInstantiate() {
		if (this.context instanceof WebApplicationContext) {
			((WebApplicationContext)this.context).preInstantiate();
		}
		else if (this.context instanceof XmlApplicationContext) {
			((XmlApplicationContext)this.context).preInstantiate();
		}
	}

	/**
	 * Deferred instantiation applies only to web contexts. The queue and lock are set before
	 * preInstantiate runs, and for non-web contexts the call is a no-op.
	 */
	public void deferredInstantiate(LinkedList<GetBeanTask> deferredQueue, Object lock) {
		if (this.context instanceof WebApplicationContext) {
			WebApplicationContext wctx = ((WebApplicationContext)this.context);
			wctx.setDeferredInitializerQueue(deferredQueue);
			wctx.setDeployerLock(lock);
			wctx.preInstantiate();
		}
	}

	public void interruptedDeferredInstantiate() {
		if (this.context instanceof WebApplicationContext) {
			WebApplicationContext wctx = ((WebApplicationContext)this.context);
			// Sets only a flag on the web context; no work is stopped from here.
			wctx.setDeferredInitInterrupted(true);
		}
	}

	public ClassLoaderRef getClassLoaderRef() {
		return this.loaderRef;
	}

	/**
	 * Returns false when the context does not implement Initialized, which includes a null context
	 * because instanceof is false for null.
	 */
	public boolean initialize() {
		if (this.context instanceof Initialized) {
			return ((Initialized)context).initialized(true);
		}
		return false;
	}
	
	/**
	 * Close the root web application context of this web app.
	 * @see org.springframework.context.ConfigurableApplicationContext#close()
	 */
	public void destroyApplicationContext() {
		// Skips a context that was never created or is already closed, so a second call does
		// nothing.
		if (this.context != null && this.context.isActive()) {
			logger.info("closing Spring root ApplicationContext [{}].", this.context);
			try {
				this.context.close();
			}
			finally {
				// Remove context attribute
				if (this.servletContext != null) {
					this.servletContext.removeAttribute(
							WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
					
					cleanupServletContextAttributes();
					this.servletContext = null;
				}
			}
		}
	}
	
	public String getApplicationName() {
		return this.applicationId;
	}

	/**
	 * These forwarding methods dereference context directly and throw NullPointerException if
	 * called before initializeApplicationContext.
	 */
	public String getId() {
		return this.context.getId();
	}

	public String getDisplayName() {
		return this.context.getDisplayName();
	}

	public long getStartupDate() {
		return this.context.getStartupDate();
	}

	public boolean isRunning() {
		return this.context.isRunning();
	}

	public boolean isActive() {
		return this.context.isActive();
	}

	public void start() {
		this.context.start();
	}

	public void stop() {
		this.context.stop();
	}

	public void refresh() {
		this.context.refresh();
	}

	/**
	 * The cast requires the bean factory to be a ConfigurableListableBeanFactoryDelegate; any
	 * other factory raises ClassCastException.
	 */
	public ConfigurableListableBeanFactory getContainingBeanFactory(String name) {
		return ((ConfigurableListableBeanFactoryDelegate)this.context.
				getBeanFactory()).getContainingBeanFactory(name);
	}

	public boolean containsBeanDefinition(String beanName) {
		return this.context.containsBeanDefinition(beanName);
	}

	public int getBeanDefinitionCount() {
		return this.context.getBeanDefinitionCount();
	}

	public BeanDefinition getMergedBeanDefinition(String name)
			throws BeansException {
		return this.context.getBeanFactory().getMergedBeanDefinition(name);
	}

	public String[] getBeanDefinitionNames() {
		return this.context.getBeanDefinitionNames();
	}

	public String[] getBeanNamesForType(Class<?> type) {
		return this.context.getBeanNamesForType(type);
	}

	public String[] getBeanNamesForType(Class<?> type,
			boolean includeNonSingletons, boolean allowEagerInit) {
		return this.context.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
	}

	public ConfigurableListableBeanFactory getBeanFactory() {
		return this.context.getBeanFactory();
	}

	/**
	 * Returns the factory wrapped by the delegate, bypassing the delegate's cross-factory lookup.
	 */
	public ConfigurableListableBeanFactory getOriginalBeanFactory() {
		return ((ConfigurableListableBeanFactoryDelegate)this.context.
				getBeanFactory()).getDelegate();
	}

	public <T> Map<String, T> getBeansOfType(Class<T> type)
			throws NestedRuntimeException {
		return this.context.getBeansOfType(type);
	}

	public <T> Map<String, T> getBeansOfType(Class<T> type,
			boolean includeNonSingletons, boolean allowEagerInit)
			throws NestedRuntimeException {
		return this.context.getBeansOfType(type, includeNonSingletons, allowEagerInit);
	}

	public Map<String, Object> getBeansWithAnnotation(
			Class<? extends Annotation> annotationType)
			throws NestedRuntimeException {
		return this.context.getBeansWithAnnotation(annotationType);
	}

	public <A extends Annotation> A findAnnotationOnBean(String beanName,
			Class<A> annotationType) {
		return this.context.findAnnotationOnBean(beanName, annotationType);
	}

	public Object getBean(String name) throws NestedRuntimeException {
		return this.context.getBean(name);
	}
	
	/**
	 * Resolves the bean only in the factory that holds a definition for the name, with an
	 * unchecked cast to T at the call site's type.
	 */
	public <T> T getBeanFromContext(String name) throws NestedRuntimeException {
		ConfigurableListableBeanFactoryDelegate factory = (ConfigurableListableBeanFactoryDelegate)this.context.
				getBeanFactory();
		factory = factory.getContainingBeanFactory(name);
		if (factory == null) {
			throw new NoSuchBeanDefinitionException(name);
		}
		else {
			return (T)factory.getBean(name);
		}
	}

	public <T> T getBean(String name, Class<T> requiredType)
			throws NestedRuntimeException {
		return this.context.getBean(name, requiredType);
	}

	public <T> T getBean(Class<T> requiredType) throws NestedRuntimeException {
		return this.context.getBean(requiredType);
	}
	
	public <T> T getBeanFromContext(Class<T> requiredType)
			throws NestedRuntimeException {
		ConfigurableListableBeanFactoryDelegate factory = (ConfigurableListableBeanFactoryDelegate)this.context.
				getBeanFactory();
		ConfigurableListableBeanFactoryDelegate[] factories = factory.
				getContainingBeanFactories(requiredType);
		if (factories != null && factories.length > 0) {
			// Keyed by factory, so each factory contributes at most one entry, holding the last
			// name it reported. With factory A reporting x and y and factory B reporting z, the
			// size is 2 and the exception lists y and z. With only A reporting x and y, the size
			// is 1 and A.getBean(requiredType) decides.
			Map<ConfigurableListableBeanFactoryDelegate, String> beanNames = 
					new HashMap<ConfigurableListableBeanFactoryDelegate, String>();
			for (ConfigurableListableBeanFactoryDelegate fac : factories) {
				String[] names = fac.getDelegate().getBeanNamesForType(requiredType);
				if (names != null && names.length > 0) {
					for (String name : names) {
						beanNames.put(fac, name);
					}
				}
			}
			if (beanNames.size() == 1) {
				return beanNames.keySet().iterator().next().getBean(requiredType);
			}
			else {
				throw new NoSuchBeanDefinitionException(requiredType,
						"expected single bean but found " + 
						beanNames.size() + ": " + beanNames.values());
			}
		}
		else {
			// Raised when no factory claims the type, whether the result is null or an empty
			// array.
			throw new NoSuchBeanDefinitionException(requiredType);
		}
	}

	public Object getBean(String name, Object... args)
			throws NestedRuntimeException {
		return this.context.getBean(name, args);
	}

	public boolean containsBean(String name) {
		return this.context.containsBean(name);
	}

	public boolean isFactoryBean(String name) throws NestedRuntimeException {
		return this.context.getBeanFactory().isFactoryBean(name);
	}

	public boolean isSingleton(String name) throws NestedRuntimeException {
		return this.context.isSingleton(name);
	}

	public boolean isPrototype(String name) throws NestedRuntimeException {
		return this.context.isPrototype(name);
	}

	public boolean isTypeMatch(String name, Class<?> targetType)
			throws NestedRuntimeException {
		return this.context.isTypeMatch(name, targetType);
	}

	public Class<?> getType(String name) throws NestedRuntimeException {
		return this.context.getType(name);
	}

	public String[] getAliases(String name) {
		return this.context.getAliases(name);
	}
	
	/**
	 * Called only from destroyApplicationContext while servletContext is non-null. Only attributes
	 * whose names start with "org.springframework." are examined.
	 */
	private void cleanupServletContextAttributes() {
		// Destroy disposable Spring attributes left in the servlet context.
		Enumeration attrNames = servletContext.getAttributeNames();
		while (attrNames.hasMoreElements()) {
			String attrName = (String)attrNames.nextElement();
			if (attrName.startsWith("org.springframework.")) {
				Object attrValue = servletContext.getAttribute(attrName);
				if (attrValue instanceof DisposableBean) {
					try {
						((DisposableBean)attrValue).destroy();
					}
					catch (Throwable ex) {
						// A failing destroy is logged and the loop continues with the remaining
						// attributes.
						logger.warn(ex.getMessage(), ex);
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[SpringLightweightApplicationContext:");
		buffer.append(" context: ");
		buffer.append(this.context);
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Package-private guard that throws when the context was never created or is no longer active,
	 * for example after destroyApplicationContext.
	 */
	void checkStatus() {
		if (this.context == null || !this.context.isActive()) {
			throw new IllegalStateException(
					"current application context is not initialized.");
		}
	}
	
}
