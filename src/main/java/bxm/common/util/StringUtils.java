package bxm.common.util;

/**
 * The container's StringUtils: Spring's, plus {@link #isDigit(String)}.
 */
public abstract class StringUtils extends org.springframework.util.StringUtils {

	/**
	 * Whether the string is non-empty and holds digits only.
	 */
	public static boolean isDigit(String str) {
		if (!hasLength(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
