package bxm.context;

/**
 * if not support initialize, return false.
 *
 */
public interface Initialized {

	
	/**
	 * init step : 1
	 * return flag cycle mark
	 */
	boolean initialized(boolean onceInit);

}
