package bxm.service;

/**
 * A service bean the container manages; its context registers it with the application.
 */
public interface ContainerManagedService {
}
