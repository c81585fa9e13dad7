package bxm.context;

import bxm.instance.loader.resource.ResourceLoader;

/**
 * Lazy Init 객체 구성을 위해 Bean이 바인딩된 실제 객체의 참조가 필요할 때, 
 * 필요에 의한 바인딩이 기존 구성된 다른 Lazy Init 객체 및 즉시 생성객체에 대한 참조로 처리될 수 있는지 결정한다.
 *
 */
public interface LazyInitFilter {
	
	/**
	 * Lazy Init 객체 구성을 위해 Bean이 바인딩된 실제 객체의 참조가 필요할 때, 
     * 필요에 의한 바인딩이 기존 구성된 다른 Lazy Init 객체 및 즉시 생성객체에 대한 참조로 처리될 수 있는지 결정한다.
	 * @param name	객체 명
	 * @param loader {@link ResourceLoader}
	 * @return	참조 가능 여부
	 */
	boolean checkLazyInitRuleFilter(String name, ResourceLoader loader);
	
}
