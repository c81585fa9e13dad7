package bxm.context.das.binding;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.SqlSession;

/**
 * Mapper interface의 proxy이다. interface method 호출마다 {@link AnnotatedMapperMethod}로
 * "interface 이름.method 이름"의 mapped statement를 실행한다.
 */
public class AnnotatedExecutorMapperProxy<T> implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<T> mapperInterface;

	private final SqlSession sqlSession;

	private AnnotatedExecutorMapperProxy(Class<T> mapperInterface, SqlSession sqlSession) {
		this.mapperInterface = mapperInterface;
		this.sqlSession = sqlSession;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode, toString are the proxy's own.
		if (Object.class.equals(method.getDeclaringClass())) {
			try {
				return method.invoke(this, args);
			} catch (Throwable t) {
				throw ExceptionUtil.unwrapThrowable(t);
			}
		}
		return new AnnotatedMapperMethod(this.mapperInterface, method, this.sqlSession).execute(args);
	}

	@SuppressWarnings("unchecked")
	public static <T> T newMapperProxy(Class<T> mapperInterface, SqlSession sqlSession) {
		ClassLoader classLoader = mapperInterface.getClassLoader();
		Class<?>[] interfaces = new Class[] { mapperInterface };
		return (T) Proxy.newProxyInstance(classLoader, interfaces, new AnnotatedExecutorMapperProxy<T>(mapperInterface, sqlSession));
	}
}
