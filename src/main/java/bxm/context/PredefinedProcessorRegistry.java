/*
 * Maps the bean names Spring uses for its internal annotation processors to the processor class
 * names, in one map for the online environment and one for batch. As interface fields they are
 * implicitly public, static and final, but the maps themselves are ordinary mutable HashMaps
 * filled by instance initializer blocks.
 */
package bxm.context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.annotation.RequiredAnnotationBeanPostProcessor;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;

/**
 * 기본 Bean Registration
 * 
 */
public interface PredefinedProcessorRegistry {
	
	// internal online Environment processor
	static Map<String, String> PREDEFINED_ONLINE_PROCESSORS = new HashMap<String, String>(){
		{
			// Keys are the internal bean names under which Spring's annotation config registers
			// these processors.
			this.put("org.springframework.context.annotation.internalAutowiredAnnotationProcessor", AutowiredAnnotationBeanPostProcessor.class.getName());
			this.put("org.springframework.context.annotation.internalRequiredAnnotationProcessor" ,  RequiredAnnotationBeanPostProcessor.class.getName());
			this.put("org.springframework.context.annotation.internalCommonAnnotationProcessor" ,  CommonAnnotationBeanPostProcessor.class.getName());
			// The value is a string, so this interface needs no compile-time reference to the JPA
			// support class.
			this.put("org.springframework.context.annotation.internalPersistenceAnnotationProcessor" ,  "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor");
		}
	};
	
	// internal batch Environment processor
	static Map<String, String> PREDEFINED_BATCH_PROCESSORS = new HashMap<String, String>(){
		{
			// The batch map repeats the four online entries and adds step scope and the batch
			// namespace post-processor, six entries in all.
			this.put("org.springframework.context.annotation.internalAutowiredAnnotationProcessor", AutowiredAnnotationBeanPostProcessor.class.getName());
			this.put("org.springframework.context.annotation.internalRequiredAnnotationProcessor" ,  RequiredAnnotationBeanPostProcessor.class.getName());
			this.put("org.springframework.context.annotation.internalCommonAnnotationProcessor" ,  CommonAnnotationBeanPostProcessor.class.getName());
			this.put("org.springframework.context.annotation.internalPersistenceAnnotationProcessor" ,  "org.springframework.orm.jpa.support.PersistenceAnnotationBeanPostProcessor");
			this.put("org.springframework.batch.core.scope.internalStepScope",  "org.springframework.batch.core.scope.StepScope");
			// Here the key and the value are the same class name.
			this.put("bxm.batch.core.configuration.xml.BatchCoreNamespacePostProcessor",  "bxm.batch.core.configuration.xml.BatchCoreNamespacePostProcessor");
			
		}
	};
	
	/**
	 * This is an alias, not a copy: it refers to the same map instance as
	 * PREDEFINED_BATCH_PROCESSORS, so a change through either name shows in both.
	 */
	static Map<String, String> PREDEFINED_ALL_PROCESSORS = PREDEFINED_BATCH_PROCESSORS;
	
}
