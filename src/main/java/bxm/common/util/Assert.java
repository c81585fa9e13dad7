package bxm.common.util;

/**
 * The container's Assert: Spring's.
 */
public abstract class Assert extends org.springframework.util.Assert {
}
