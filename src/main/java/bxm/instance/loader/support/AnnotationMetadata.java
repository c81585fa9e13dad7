package bxm.instance.loader.support;

import java.util.Map;
import java.util.Set;

/**
 * The annotations of a class, read from its class file. Annotation types are given by class name.
 */
public class AnnotationMetadata extends ClassMetadata {

	private final org.springframework.core.type.AnnotationMetadata metadata;

	public AnnotationMetadata(org.springframework.core.type.AnnotationMetadata metadata) {
		super(metadata);
		this.metadata = metadata;
	}

	/**
	 * The annotations present on the class itself.
	 */
	public Set<String> getAnnotationTypes() {
		return this.metadata.getAnnotationTypes();
	}

	/**
	 * The annotations present on the given annotation of the class, at any depth; null when the
	 * class does not carry that annotation.
	 */
	public Set<String> getMetaAnnotationTypes(String annotationType) {
		return this.metadata.getMetaAnnotationTypes(annotationType);
	}

	/**
	 * The attributes of the given annotation of the class, defaults included; null when the class
	 * does not carry it.
	 */
	public Map<String, Object> getAnnotationAttributes(String annotationType) {
		return this.metadata.getAnnotationAttributes(annotationType);
	}

	public boolean hasAnnotation(String annotationType) {
		return this.metadata.hasAnnotation(annotationType);
	}

	/**
	 * Whether one of the annotations of the class carries the given one.
	 */
	public boolean hasMetaAnnotation(String metaAnnotationType) {
		return this.metadata.hasMetaAnnotation(metaAnnotationType);
	}

	/**
	 * Whether a method of the class carries the given annotation (directly or as a meta-annotation).
	 */
	public boolean hasAnnotatedMethod(String annotationType) {
		return this.metadata.hasAnnotatedMethods(annotationType);
	}

	public AnnotatedClass getAnnotatedClass() {
		return new AnnotatedClass(this);
	}
}
