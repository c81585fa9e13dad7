/*
 * Tracks which mapper interfaces are registered against a MyBatis Configuration and hands out
 * proxies for them. addMapper skips non-interfaces and rejects duplicates. It registers an
 * interface whose namespace is already loaded as is; otherwise it parses the interface's
 * annotations and drops the registration if parsing fails. getMapper serves only registered types
 * and wraps any failure to create a proxy in a BindingException.
 */
package bxm.context.das.binding;

import java.util.HashSet;
import java.util.Set;

import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.builder.annotation.MapperAnnotationBuilder;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;

public class AnnotatedMapperRegistry {
	private Configuration configuration;
	private Set<Class<?>> knownMappers = new HashSet();

	public AnnotatedMapperRegistry(Configuration configuration) {
		this.configuration = configuration;
	}

	public <T> T getMapper(Class<T> type, SqlSession sqlSession) {
		if (!this.knownMappers.contains(type)) {
			throw new BindingException("Type [" + type + "] is not known to the MapperRegistry");
		}
		try {
			return AnnotatedExecutorMapperProxy.newMapperProxy(type, sqlSession);
		}
		catch (Exception e) {
			throw new BindingException("Error getting mapper instance, Cause: " + e, e);
		}
	}

	public boolean hasMapper(Class<?> type) {
		return this.knownMappers.contains(type);
	}

	public void addMapper(Class<?> type) {
		if (!type.isInterface()) {
			return;
		}
		if (this.knownMappers.contains(type)) {
			throw new BindingException("Type [" + type
					+ "] is already known to the AnnotatedMapperRegistry.");
		}

		// A namespace already loaded, e.g. from XML, is registered without parsing its
		// annotations.
		if (this.configuration.isResourceLoaded("namespace:" + type.getName())) {
			this.knownMappers.add(type);
			return;
		}

		boolean loadCompleted = false;
		try {
			// The type is added before parsing, and the finally block removes it if parse throws,
			// so a failed load leaves no entry behind.
			this.knownMappers.add(type);
			MapperAnnotationBuilder parser = new MapperAnnotationBuilder(this.configuration, type);
			parser.parse();
			loadCompleted = true;
		}
		finally {
			if (!loadCompleted)
				this.knownMappers.remove(type);
		}
	}
}
