package bxm.app;

/**
 * A bean request of an application, queued while its singletons are instantiated one by one.
 */
public class GetBeanTask {

	public final String applicationName;
	public final int type;
	public String beanName;
	public final Class<?> requiredType;
	public final Object[] args;

	public GetBeanTask(String applicationName, int type, String beanName, Class<?> requiredType, Object... args) {
		this.applicationName = applicationName;
		this.type = type;
		this.beanName = beanName;
		this.requiredType = requiredType;
		this.args = args;
	}
}
