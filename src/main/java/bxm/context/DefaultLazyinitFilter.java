/*
 * A LazyInitFilter that returns false for every name and loader, so no binding is ever treated as
 * resolvable.
 */
package bxm.context;

import bxm.instance.loader.resource.ResourceLoader;

/**
 * null LazyInitFilter 
 *
 */
public class DefaultLazyinitFilter implements LazyInitFilter{

	@Override
	public boolean checkLazyInitRuleFilter(String name, ResourceLoader loader) {
		return false;
	}

}
