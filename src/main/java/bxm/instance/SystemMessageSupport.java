package bxm.instance;

/**
 * An exception whose message the container renders from a message code and its arguments.
 */
public interface SystemMessageSupport {

	String getMessageCode();

	Object[] getResolveArguments();

	Object[] getBasicArguments();

	Object[] getDetailArguments();
}
