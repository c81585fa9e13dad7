/*
 * Holds, as constants, the annotation class names that mark service and bean classes, and the
 * service operation annotation class.
 */
package bxm.service;

import bxm.container.annotation.BxmServiceOperation;

public interface ServiceDefinitions {

	interface AnnotatedConfig {

		String MANAGED_OBJECT_ANNOTATION_CLASSNAME = "bxm.container.annotation.BxmService";

		/**
		 * Service objects carry the same annotation as managed objects.
		 */
		String SERVICE_OBJECT_ANNOTATION_CLASSNAME = MANAGED_OBJECT_ANNOTATION_CLASSNAME;

		String BEAN_OBJECT_ANNOTATION_CLASSNAME = "bxm.container.annotation.BxmBean";

		Class<?> SERVICEOPERATION_ANNOTATION_CLASS = BxmServiceOperation.class;
	}
}
