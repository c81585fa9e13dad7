package bxm.request.support;

/**
 * The descriptor of one field of a message object.
 */
public interface IOmmFieldType {

	String getName();

	int getLength();

	String getFormat();

	boolean getEncrypt();
}
