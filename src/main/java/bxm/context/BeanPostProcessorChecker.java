/*
 * Logs, at info level, each ordinary bean that finishes initialization while the factory still has
 * fewer post-processors registered than the expected count, so such beans may have missed some
 * processing. The bean is always returned unchanged.
 */
package bxm.context;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 부적절한 {@link BeanPostProcessor} 등록을 디버깅하기 위해 사용한다.
 *
 */
public class BeanPostProcessorChecker implements BeanPostProcessor{

	private Logger logger = LoggerFactory.getLogger(BeanPostProcessorChecker.class);
	/**
	 * The weak reference keeps this checker from holding the factory in memory; once the factory
	 * is collected, the check is skipped.
	 */
	private final WeakReference<ConfigurableListableBeanFactory> beanFactoryRef;
	private final int beanPostProcessorTargetCount;

	public BeanPostProcessorChecker(ConfigurableListableBeanFactory beanFactory, int beanPostProcessorTargetCount) {
		this.beanFactoryRef = new WeakReference<ConfigurableListableBeanFactory>(beanFactory);
		this.beanPostProcessorTargetCount = beanPostProcessorTargetCount;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName){
		ConfigurableListableBeanFactory factory = null;
		
		// For example, with a target count of 5 and 3 processors registered, a bean is logged.
		// Beans that are themselves BeanPostProcessors, and null beans, are never logged.
		if((bean != null) 
				&& !(bean instanceof BeanPostProcessor)
				&& (factory = beanFactoryRef.get()) != null
				&& factory.getBeanPostProcessorCount() < this.beanPostProcessorTargetCount){
			logger.info("Bean '{}' of type [{}] is not eligible for getting processed by all BeanPostProcessors (for example: not eligible for auto-proxying)",
					beanName,
					bean.getClass());
			
		}
		return bean;
	}

}
