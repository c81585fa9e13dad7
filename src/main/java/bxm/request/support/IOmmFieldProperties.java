package bxm.request.support;

import java.util.Map;

/**
 * The field descriptors of message object classes.
 */
public interface IOmmFieldProperties {

	Map<String, IOmmFieldType> getFieldDescriptors(String className);
}
