package bxm.context;

import bxm.app.Application;

/**
 * {@link Application}으로 부터 관리되는 대상 객체를 인식하기 위한 interface이다.
 *
 */
public interface ApplicationAware {
	
	/**
	 * SpringContainer관리 대상 객체의 Type을 결정함에 있어 metadata를 참고하도록 설정한다.
	 */
	String BEANTYPE_USEMETADATA = "beantype.usemetadata";
	
	/**
	 * 객체를 소유하고 있는 {@link Application}을 반환한다.
	 */
	Application getApplication();
}
