package bxm.instance.loader.support;

import java.net.URL;

/**
 * The metadata of one class of an application and the URL of its class file.
 */
public class MetadataReader {

	private final URL resourceURL;

	private final AnnotationMetadata annotationMetadata;

	public MetadataReader(URL resourceURL, org.springframework.core.type.AnnotationMetadata metadata) {
		this.resourceURL = resourceURL;
		this.annotationMetadata = new AnnotationMetadata(metadata);
	}

	public URL getResourceURL() {
		return this.resourceURL;
	}

	public ClassMetadata getClassMetadata() {
		return this.annotationMetadata;
	}

	public AnnotationMetadata getAnnotationMetadata() {
		return this.annotationMetadata;
	}

	@Override
	public String toString() {
		return this.annotationMetadata.getClassName() + " [" + this.resourceURL + "]";
	}
}
