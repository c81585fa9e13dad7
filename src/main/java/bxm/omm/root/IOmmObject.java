package bxm.omm.root;

/**
 * A message object of the container's object message mapping.
 */
public interface IOmmObject {
}
