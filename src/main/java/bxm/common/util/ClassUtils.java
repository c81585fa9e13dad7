package bxm.common.util;

/**
 * The container's ClassUtils: Spring's.
 */
public abstract class ClassUtils extends org.springframework.util.ClassUtils {
}
