package bxm.transaction.support;

/**
 * The container's resource holder base: Spring's.
 */
public abstract class ResourceHolderSupport extends org.springframework.transaction.support.ResourceHolderSupport {
}
