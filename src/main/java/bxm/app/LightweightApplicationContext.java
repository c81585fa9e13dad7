package bxm.app;

/**
 * The context of one deployed application, as the container sees it.
 */
public interface LightweightApplicationContext {
}
