package bxm.das.spi.mybatis;

import bxm.instance.das.DataAccessContext;

import java.util.Properties;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;

/**
 * 기본 query injector plugin이다. application이 다른 injector를 설정하지 않은 경우 사용되며,
 * statement를 바꾸지 않는다.
 */
public class QueryInjector implements Interceptor {

	private DataAccessContext dasContext;

	public void setDasContext(DataAccessContext dasContext) {
		this.dasContext = dasContext;
	}

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		return invocation.proceed();
	}

	@Override
	public Object plugin(Object target) {
		// nothing is injected, so nothing is wrapped
		return target;
	}

	@Override
	public void setProperties(Properties properties) {
		// no properties
	}
}
