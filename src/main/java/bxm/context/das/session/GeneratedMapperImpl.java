/*
 * Defines the setters through which a generated mapper implementation receives its MyBatis session
 * factory, its session template and a Spring exception translator.
 */
package bxm.context.das.session;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.dao.support.PersistenceExceptionTranslator;

public interface GeneratedMapperImpl {

	void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory);
	void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate);
	void setPersistenceExceptionTranslator(
			PersistenceExceptionTranslator persistenceExceptionTranslator);
}
