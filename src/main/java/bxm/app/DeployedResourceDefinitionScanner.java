package bxm.app;

import java.util.Map;

import bxm.common.util.StringUtils;

public class DeployedResourceDefinitionScanner {

	/**
	 * The managed name of a resource: its annotation's <code>name</code>, else its <code>value</code>,
	 * else the class name.
	 */
	public static String determineManagedName(Map<String, Object> attributes, String beanClassName) {
		if (attributes != null) {
			for (String key : new String[] { "name", "value" }) {
				Object name = attributes.get(key);
				if (name instanceof String && StringUtils.hasText((String) name)) {
					return (String) name;
				}
			}
		}
		return beanClassName;
	}
}
