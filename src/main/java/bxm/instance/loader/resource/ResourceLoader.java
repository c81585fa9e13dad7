package bxm.instance.loader.resource;

import bxm.instance.loader.support.MetadataReader;

import java.io.IOException;
import java.net.URL;

import org.springframework.core.NestedIOException;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.StandardAnnotationMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * Finds the resources and reads the class metadata of an application through its class loader.
 */
public class ResourceLoader {

	/**
	 * Prefix of an entry inside an application archive: <code>par:file:/x.par@/path</code> is the
	 * entry <code>path</code> of the archive <code>/x.par</code>.
	 */
	private static final String PAR_URL_PREFIX = "par:";

	private static final String PAR_ENTRY_SEPARATOR = "@/";

	private final ClassLoader classLoader;

	private final PathMatchingResourcePatternResolver resolver;

	private final MetadataReaderFactory metadataReaderFactory;

	public ResourceLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
		this.resolver = new PathMatchingResourcePatternResolver(classLoader);
		this.metadataReaderFactory = new CachingMetadataReaderFactory(classLoader);
	}

	/**
	 * The resources matching an Ant-style location pattern (<code>file:</code>,
	 * <code>classpath:</code>, <code>classpath*:</code>, <code>jar:</code> or
	 * <code>par:file:/x.par@/path</code>).
	 */
	public Resource[] getResources(String locationPattern) throws IOException {
		String pattern = locationPattern;
		if (pattern.startsWith(PAR_URL_PREFIX)) {
			int separator = pattern.indexOf(PAR_ENTRY_SEPARATOR);
			if (separator < 0) {
				throw new IOException("no archive entry in [" + locationPattern + "]");
			}
			pattern = "jar:" + pattern.substring(PAR_URL_PREFIX.length(), separator) + "!/"
					+ pattern.substring(separator + PAR_ENTRY_SEPARATOR.length());
		}
		org.springframework.core.io.Resource[] found = this.resolver.getResources(pattern);
		Resource[] resources = new Resource[found.length];
		for (int i = 0; i < found.length; i++) {
			resources[i] = new Resource(found[i]);
		}
		return resources;
	}

	/**
	 * The metadata of the named class, read from its class file without loading it. A class file
	 * Spring's reader cannot parse (a newer class file version, such as the JDK's own classes) is
	 * described from the loaded class instead.
	 */
	public MetadataReader getMetadataReader(String className) throws IOException {
		try {
			org.springframework.core.type.classreading.MetadataReader reader = this.metadataReaderFactory
					.getMetadataReader(className);
			return new MetadataReader(reader.getResource().getURL(), reader.getAnnotationMetadata());
		}
		catch (NestedIOException ex) {
			if (!(ex.getCause() instanceof IllegalArgumentException)) {
				throw ex;
			}
			Class<?> clazz;
			try {
				clazz = Class.forName(className, false, this.classLoader);
			}
			catch (Throwable th) {
				throw new NestedIOException("class [" + className + "] can not be read nor loaded", th);
			}
			URL url = this.classLoader.getResource(ClassUtils.convertClassNameToResourcePath(className)
					+ ClassUtils.CLASS_FILE_SUFFIX);
			return new MetadataReader(url, new StandardAnnotationMetadata(clazz, true));
		}
	}
}
