package bxm.context;

import org.springframework.beans.factory.config.BeanDefinition;

/**
 * 객체 등록단계에서 metadata를 확인하기 위한 Lister이다.
 *
 */
public interface BeanRegisterationListener {
	
	/**
	 * @param beanName	beanName
	 * @param beanDefinition	beanDefinition
	 */
	void beanDefinitionRegistered(String beanName, BeanDefinition beanDefinition);
}
