/*
 * Derives bean names from class annotations, read through the resource loader's metadata reader.
 * It checks the bean-object annotation first, then the service annotation, then @Component, then
 * any annotation meta-annotated with @Component, and determineManagedName turns the matching
 * annotation's attributes into the name. If no annotation matches, the full class name is used. A
 * blank class name or any failure yields a generated GUID instead.
 */
package bxm.context;

import bxm.app.ApplicationResourceInitializer;
import bxm.app.DeployedResourceDefinitionScanner;
import bxm.common.util.SystemUtils;
import bxm.instance.loader.resource.ResourceLoader;
import bxm.instance.loader.support.AnnotatedClass;
import bxm.instance.loader.support.MetadataReader;
import bxm.service.ServiceDefinitions;

import java.beans.Introspector;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Container 초기화 시, 관리대상 객체에 대해 bean name을 생성하기 위하여 사용된다.
 *
 */
public class ManagedResourceBeanNameGenerator  implements BeanNameGenerator{
	public static final String NONAME_ANNOTATED_BEAN_ATTRIBUTE = ManagedResourceBeanNameGenerator.class.getName() + "_NONAME_ANNOTATED_BEAN_ATTRIBUTE";
	private final ResourceLoader resourceLoader;
	
	/**
	 * 생성자
	 * @param loader	bean이 로딩될 {@link ResourceLoader}
	 */
	public ManagedResourceBeanNameGenerator(ResourceLoader loader){
		this.resourceLoader = loader;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.support.BeanNameGenerator#generateBeanName(org.springframework.beans.factory.config.BeanDefinition, org.springframework.beans.factory.support.BeanDefinitionRegistry)
	 */
	@Override
	public String generateBeanName(BeanDefinition beanDefinition, BeanDefinitionRegistry beandefinitionregistry) {
		
		// determine beanname of spring-managed object
		String beanClassName = StringUtils.hasText(beanDefinition.getBeanClassName()) ? beanDefinition.getBeanClassName() : null;
		// A null or blank class name skips every lookup and gets a fresh GUID, so such definitions
		// get a different name on each call.
		if(beanClassName != null){
			try {

				MetadataReader reader = resourceLoader.getMetadataReader(beanClassName);
				// annotation으로 이름이 결정되지 않으면 class명을 사용한다.
				String managedName = beanClassName;

				// The order of these branches matters: a class with both the bean-object
				// annotation and @Component takes its name from the bean-object attributes.
				if(reader.getAnnotationMetadata().hasAnnotation(ServiceDefinitions.AnnotatedConfig.BEAN_OBJECT_ANNOTATION_CLASSNAME)){
					managedName = DeployedResourceDefinitionScanner.determineManagedName(reader.getAnnotationMetadata().getAnnotationAttributes(ServiceDefinitions.AnnotatedConfig.BEAN_OBJECT_ANNOTATION_CLASSNAME) ,beanClassName);
				}

				// define @service beans
				else if(reader.getAnnotationMetadata().hasAnnotation(ServiceDefinitions.AnnotatedConfig.SERVICE_OBJECT_ANNOTATION_CLASSNAME)){
					managedName = DeployedResourceDefinitionScanner.determineManagedName(reader.getAnnotationMetadata().getAnnotationAttributes(ServiceDefinitions.AnnotatedConfig.SERVICE_OBJECT_ANNOTATION_CLASSNAME) , beanClassName);
				}

				// define spring @component beans
				else if(reader.getAnnotationMetadata().hasAnnotation(Component.class.getName())){
					managedName = DeployedResourceDefinitionScanner.determineManagedName(reader.getAnnotationMetadata().getAnnotationAttributes(Component.class.getName()), beanClassName);
				}

				// define spring @component meta annotaion beans
				else if(reader.getAnnotationMetadata().hasMetaAnnotation(Component.class.getName())){					
					// This branch finds the annotation on the class whose meta-annotation set
					// contains @Component, and passes that annotation's own attributes (from
					// getDecorator) to determineManagedName.
					AnnotatedClass annotatedClass = reader.getAnnotationMetadata().getAnnotatedClass();
					Map<String, Set<String>> metas = annotatedClass.getMetaAnnotations();
					for(Map.Entry<String, Set<String>> meta : metas.entrySet()){
						if(meta.getValue().contains(Component.class.getName())){
							managedName = DeployedResourceDefinitionScanner.determineManagedName(annotatedClass.getDecorator(meta.getKey()), beanClassName);
							// When several annotations qualify, the first one in the map's
							// iteration order decides the name.
							break;
						}
					}
				}

				return managedName;

			} catch (Exception e) {
				// The exception is not passed to the registry. Control falls through to the GUID
				// return below.
				ApplicationResourceInitializer.logger.warn("bean name generation is failed." , e);
			}
		}

		return SystemUtils.generateGUID();
	}

	/**
	 * @param definition	{@link BeanDefinition}
	 * @return	beanName
	 */
	protected String buildDefaultBeanName(BeanDefinition definition) {
		// For example, "a.b.OrderService" becomes "orderService". Introspector.decapitalize leaves
		// a name that starts with two capitals unchanged, so "URLHandler" stays "URLHandler".
		String shortClassName = ClassUtils.getShortName(definition.getBeanClassName());
		return Introspector.decapitalize(shortClassName);
	}
}
