package bxm.common.util;

/**
 * The container's CollectionUtils: Spring's.
 */
public abstract class CollectionUtils extends org.springframework.util.CollectionUtils {
}
