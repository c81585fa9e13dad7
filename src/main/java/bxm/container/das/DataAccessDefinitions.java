/*
 * Names the data access annotation by its class name; the meta-annotation name is the same
 * annotation.
 */
package bxm.container.das;

public interface DataAccessDefinitions {

	interface AnnotatedConfig {

		String DATAACCESS_OBJECT_ANNOTATION_CLASSNAME = "bxm.container.annotation.BxmDataAccess";

		String DATAACCESS_OBJECT_METAANNOTATION_CLASSNAME = DATAACCESS_OBJECT_ANNOTATION_CLASSNAME;
	}
}
