package bxm.context.das.xml;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.session.Configuration;
import org.springframework.core.io.Resource;

import bxm.instance.das.DataAccessContext;

public class InjectedXMLMapperBuilder {

	public InjectedXMLMapperBuilder(WeakReference<ClassLoader> loaderRef, DataAccessContext dasContext, Configuration configuration, Resource mapperResource, String resource, Map<String, XNode> sqlFragments) {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public InjectedXMLMapperBuilder(WeakReference<ClassLoader> loaderRef, DataAccessContext dasContext, Configuration configuration, InputStream inputStream, String resource, Map<String, XNode> sqlFragments) {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public void parse() {
		throw new UnsupportedOperationException("data access: issue 5");
	}

	public void registerMapperBuilder(String namespace) {
		throw new UnsupportedOperationException("data access: issue 5");
	}
}
