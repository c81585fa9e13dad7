package bxm.context.das.session;

import org.apache.ibatis.executor.ErrorContext;
import org.apache.ibatis.session.Configuration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * DAO interface의 bean을 만드는 {@link FactoryBean}이다.<br/>
 * bean은 {@link SqlSessionTemplate} 위의 mapper proxy이며, addToConfig인 경우 interface를
 * 아직 모르는 configuration에 등록한다.
 * 
 * @param <T> DAO interface
 */
public class MapperFactoryBean<T> implements FactoryBean<T>, InitializingBean {

	private Class<T> mapperInterface;

	private boolean addToConfig = true;

	private SqlSessionTemplate sqlSessionTemplate;

	public void setMapperInterface(Class<T> mapperInterface) {
		this.mapperInterface = mapperInterface;
	}

	public void setAddToConfig(boolean addToConfig) {
		this.addToConfig = addToConfig;
	}

	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	@Override
	public void afterPropertiesSet() {
		Assert.notNull(this.mapperInterface, "Property 'mapperInterface' is required");
		Assert.notNull(this.sqlSessionTemplate, "Property 'sqlSessionTemplate' is required");

		Configuration configuration = this.sqlSessionTemplate.getConfiguration();
		if (this.addToConfig && !configuration.hasMapper(this.mapperInterface)) {
			try {
				configuration.addMapper(this.mapperInterface);
			} catch (Throwable t) {
				throw new IllegalArgumentException("Error while adding the mapper '" + this.mapperInterface + "' to configuration.", t);
			} finally {
				ErrorContext.instance().reset();
			}
		}
	}

	@Override
	public T getObject() throws Exception {
		return this.sqlSessionTemplate.getMapper(this.mapperInterface);
	}

	@Override
	public Class<T> getObjectType() {
		return this.mapperInterface;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
}
