package bxm.context;

import bxm.instance.loader.classloader.ref.ClassLoaderRef;

/**
 * Spring 관리객체가 {@link Application} 동적재구성기능을 지원하기 위해 사용한다. <br>
 * 동적 재로딩시 내부에 보유하고 있던 관련 객체의 {@link ClassLoader} 정보를 갱신하기 위하여 사용됨.
 *
 */
public interface ClassLoaderRefAware {
	/**
	 * {@link ClassLoader}정보를 설정한다.
	 * @param classLoaderRef   {@link ClassLoader} 정보
	 */
	void setClassLoaderRef(ClassLoaderRef classLoaderRef);
	/**
	 * {@link ClassLoader}를 반환한다.
	 * @return	{@link ClassLoader} 정보
	 */
	ClassLoaderRef getClassLoaderRef();
}
