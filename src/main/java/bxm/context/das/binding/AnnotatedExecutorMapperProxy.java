package bxm.context.das.binding;

import org.apache.ibatis.session.SqlSession;

public class AnnotatedExecutorMapperProxy {

	public static <T> T newMapperProxy(Class<T> mapperInterface, SqlSession sqlSession) {
		throw new UnsupportedOperationException("data access: issue 5");
	}
}
