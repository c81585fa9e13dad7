package bxm.common.util;

/**
 * The container's ReflectionUtils: Spring's.
 */
public abstract class ReflectionUtils extends org.springframework.util.ReflectionUtils {
}
