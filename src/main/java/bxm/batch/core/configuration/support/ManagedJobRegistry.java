/*
 * Stand-in for the container's batch runtime, which launches the jobs and is not part of this
 * module: this bean only holds the properties the context sets on it.
 */
package bxm.batch.core.configuration.support;

/**
 * Job registry bean of a batch container ("jobRegistry"). The context sets no property on it.
 */
public class ManagedJobRegistry {
}
