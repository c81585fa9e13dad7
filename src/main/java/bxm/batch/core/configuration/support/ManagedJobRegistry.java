package bxm.batch.core.configuration.support;

/**
 * Job registry bean of a batch container ("jobRegistry"). The context sets no property on it.
 */
public class ManagedJobRegistry {
}
