package bxm.instance.loader.support;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class seen through its annotations, each with the annotations it carries.
 */
public class AnnotatedClass {

	private final AnnotationMetadata metadata;

	AnnotatedClass(AnnotationMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Each annotation of the class, in declaration order, mapped to its meta-annotations (an empty
	 * set when it has none).
	 */
	public Map<String, Set<String>> getMetaAnnotations() {
		Map<String, Set<String>> metas = new LinkedHashMap<String, Set<String>>();
		for (String annotationType : this.metadata.getAnnotationTypes()) {
			Set<String> metaTypes = this.metadata.getMetaAnnotationTypes(annotationType);
			metas.put(annotationType, metaTypes != null ? metaTypes : Collections.<String> emptySet());
		}
		return metas;
	}

	/**
	 * The attributes the class gives the named annotation; null when it does not carry it.
	 */
	public Map<String, Object> getDecorator(String annotationType) {
		return this.metadata.getAnnotationAttributes(annotationType);
	}
}
