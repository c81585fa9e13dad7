package bxm.context.das.xml;

import bxm.context.das.session.ManagedConfiguration;
import bxm.instance.das.DataAccessContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * mapper XML을 application class loader를 thread context class loader로 하여 mybatis의
 * {@link XMLMapperBuilder}로 parsing 한다. 그래서 mapper의 namespace, result type 등 application의
 * class를 찾을 수 있다.<br/>
 * lazy 모드에서는 namespace로 {@link ManagedConfiguration}에 등록만 하고, 그 namespace의 mapper를
 * 처음 요청할 때 parsing 한다.
 */
public class InjectedXMLMapperBuilder {

	private static final Logger logger = LoggerFactory.getLogger(InjectedXMLMapperBuilder.class);

	private final WeakReference<ClassLoader> loaderRef;

	private final Configuration configuration;

	/** Read on parse; null when the builder was given a stream. */
	private final Resource mapperResource;

	private InputStream inputStream;

	private final String resource;

	private final Map<String, XNode> sqlFragments;

	public InjectedXMLMapperBuilder(WeakReference<ClassLoader> loaderRef, DataAccessContext dasContext, Configuration configuration, Resource mapperResource, String resource, Map<String, XNode> sqlFragments) {
		this(loaderRef, configuration, mapperResource, null, resource, sqlFragments);
	}

	public InjectedXMLMapperBuilder(WeakReference<ClassLoader> loaderRef, DataAccessContext dasContext, Configuration configuration, InputStream inputStream, String resource, Map<String, XNode> sqlFragments) {
		this(loaderRef, configuration, null, inputStream, resource, sqlFragments);
	}

	private InjectedXMLMapperBuilder(WeakReference<ClassLoader> loaderRef, Configuration configuration, Resource mapperResource, InputStream inputStream, String resource, Map<String, XNode> sqlFragments) {
		this.loaderRef = loaderRef;
		this.configuration = configuration;
		this.mapperResource = mapperResource;
		this.inputStream = inputStream;
		this.resource = resource;
		this.sqlFragments = sqlFragments;
	}

	/**
	 * Parses the mapper XML with the application class loader as the thread context class loader.
	 */
	public void parse() {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		ClassLoader applicationLoader = this.loaderRef == null ? null : this.loaderRef.get();
		try {
			if (applicationLoader != null) {
				thread.setContextClassLoader(applicationLoader);
			}
			if (this.inputStream == null) {
				this.inputStream = this.mapperResource.getInputStream();
			}
			logger.debug("mapper resource [{}] is parsed.", this.resource);
			new XMLMapperBuilder(this.inputStream, this.configuration, this.resource, this.sqlFragments).parse();
		} catch (IOException e) {
			throw new BuilderException("Failed to read mapper resource [" + this.mapperResource + "]. Cause: " + e, e);
		} finally {
			thread.setContextClassLoader(previous);
			closeStream();
		}
	}

	/**
	 * Lazy mode: registers this builder under the namespace, to be parsed on the first getMapper of
	 * the namespace's interface. The namespace is marked as loaded so that adding the interface to
	 * the configuration before then does not load its XML a second way.
	 */
	public void registerMapperBuilder(String namespace) {
		((ManagedConfiguration) this.configuration).registerMapperBuilder(namespace, this);
		this.configuration.addLoadedResource("namespace:" + namespace);
	}

	private void closeStream() {
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
