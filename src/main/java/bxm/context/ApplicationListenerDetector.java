/*
 * Records, as each bean definition is merged, which bean names are singletons, and after a bean is
 * initialized adds it to the context as a listener only if it is an ApplicationListener whose name
 * was recorded. Spring merges a bean's definition before it initializes the bean, so the record is
 * in place when the check runs. Prototype and other non-singleton listeners are never added.
 */
package bxm.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Adds every singleton {@link ApplicationListener} bean to the context once it is initialized.
 */
class ApplicationListenerDetector implements MergedBeanDefinitionPostProcessor {

	private final AbstractApplicationContext applicationContext;

	/**
	 * A concurrent map, so callbacks on different threads can share it; only singleton names are
	 * put, always with TRUE.
	 */
	private final Map<String, Boolean> singletonNames = new ConcurrentHashMap<String, Boolean>();

	public ApplicationListenerDetector(AbstractApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class<?> beanType, String beanName) {
		if (beanDefinition.isSingleton()) {
			this.singletonNames.put(beanName, Boolean.TRUE);
		}
	}

	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String beanName) {
		// Boolean.TRUE.equals also rejects a name never recorded, for which get returns null.
		if (bean instanceof ApplicationListener && Boolean.TRUE.equals(this.singletonNames.get(beanName))) {
			this.applicationContext.addApplicationListener((ApplicationListener<?>) bean);
		}
		return bean;
	}
}
